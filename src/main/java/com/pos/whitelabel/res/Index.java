/*
 * Shared integer codes and string keys that other parts of the app pass between screens, services
 * and handlers: menu actions, taximeter commands, Bluetooth and card-reader states, activity
 * request and result codes, update, view, printing and receipt events, and key names for stored
 * values. Every value is a literal, and numbers are unique only within a group, not across the
 * class, so a code has to be read together with the message or channel it arrived on.
 */
package com.pos.whitelabel.res;

public class Index {
	
	public static final int EXTRA = 2;
	public static final int FARE = 1;
	public static final int KEYBOARD_ACTION_SHORT = 0;
	public static final int KEYBOARD_ACTION_LONG = 1;
	public static final int KEYBOARD_NUM_ACTION_CMD = 2;
	/**
	 * Menu action codes run 0 to 8 without gaps; MENU_ACTION_REGULAR further down reuses 1, the
	 * value of MENU_ACTION_CMD, so the two can't be told apart by value.
	 */
	public static final int MENU_ACTION_CLOSE_MENU = 0;
	public static final int MENU_ACTION_CMD = 1;
	public static final int MENU_ACTION_CART = 2;
	public static final int MENU_ACTION_ADD_ITEM = 3;
	public static final int MENU_ACTION_MANUAL_CARD = 4;
	public static final int MENU_ACTION_HISTORY = 5;
	public static final int MENU_ACTION_SETTINGS = 6;
	public static final int MENU_ACTION_ACCOUNT = 7;
	public static final int MENU_ACTION_CONTACT = 8;
	public static final int MENU_ACTION_REGULAR = 1;
	public static final int REQUEST_CODE_ACTIVITY = 1;
	public static final int REGULAR_VALUE = 5;
	public static final String REFUND_AMOUNT = "refund_amount";
	public static final String REFUND_ID = "refund_id";
	public static final String REFUND_TRANSACTION_ID = "refund_trans_id";
	public static final String REFUND_STATUS = "refund_status";
	
	public static final String LOCATION_ID = "location_id";
	public static final String LOCATION_LATITUDE = "location_latitude";
	public static final String LOCATION_LONGITUDE = "location_longitude";
	public static final String LOCATION_TRANSACTION_ID = "location_trans_id";
	
	public static final String MANUAL_CARD_NUMBER = "card_number";
	public static final String MANUAL_CARD_EXP_MONTH = "exp_month";
	public static final String MANUAL_CARD_EXP_YEAR = "exp_year";
	public static final String MANUAL_CARD_CVV = "card_cvv";
	public static final String MANUAL_CARD_HOLDER_NAME = "holder_name";
	public static final String MANUAL_CARD_ZIP_CODE = "zip_code";

	public static final String SWIPE_STATE_RES = "swipe_state";
	public static final String RESULT_DATA_1 = "res_1";
	public static final String RESULT_WHEEL_POS = "wheel_pos";

	//constants d'actions
	public static final int CMD_SNIFFER = 0;
	/**
	 * -1 lies outside the 0-to-30 range of the other CMD_ codes, so it can mark an unparsed
	 * command without colliding with a real one.
	 */
	public static final int CMD_UNKNOWN = -1; //when cmds aren't understandable.

	/**
	 * The command codes form one sequence up to 30. CMD_PRINT_OTHER (29) and CMD_PRINT_TXT (30)
	 * equal SWIPE_STATE and CARD_SWIPED, so a handler that receives both kinds on one channel
	 * needs another field to tell them apart.
	 */
	public static final int CMD_ACK = 1; //command should be processed.
	public static final int CMD_NACK = 2;//command shouldn't be processed.
	public static final int CMD_ENABLE_METER = 3;//enable the meter
	public static final int CMD_DISABLE_METER = 4;//stop the meter
	public static final int CMD_RATE = 5;//start the meter with given rate index
	public static final int CMD_TRIP_INFO = 6;//return trip infos
	public static final int CMD_STATISTICS = 7;//return statistics
	public static final int CMD_METER_STATE = 8; //return if the taximeter is hired, on or vacant
	public static final int CMD_METER_VACANT = 9;
	public static final int CMD_METER_HIRED = 10;
	public static final int CMD_METER_TIME_OFF = 11;
	public static final int CMD_TAXIMETER_IDENTIFICATION = 12;
	public static final int CMD_PING = 13;
	public static final int CMD_CREDIT_CARD = 14;
	public static final int CMD_CREDIT_CARD_ERROR = 15;
	public static final int CMD_SCREEN_IDENTIFICATION = 16;
	public static final int CMD_PROG_EVENEMENTS = 17;
	public static final int CMD_PRINTER_STATE = 18;
	public static final int CMD_SWIPE_STATE = 19;
	public static final int CMD_RATE_TABLE = 20;
	public static final int CMD_GPS_RECEPTION_STATE = 21;
	public static final int CMD_GPS_RECEPTION_MESSAGE_STATE = 22;
	public static final int CMD_HEADER_MODIFICATION = 23;
	public static final int CMD_FOOTER_MODIFICATION = 24;
	public static final int CMD_PRINT = 25;
	public static final int CMD_PRINT_BARCODE = 26;
	public static final int CMD_PRINT_HEADER = 27;
	public static final int CMD_PRINT_IMAGE = 28;
	public static final int CMD_PRINT_OTHER = 29;
	public static final int CMD_PRINT_TXT = 30;
	
	//send by interface
	public static final int CARD_NUMBER_CMD = 4;
	public static final int CARD_EXPIRATION_MONTH_CMD = 5;
	public static final int CARD_EXPIRATION_YEAR_CMD = 6;
	public static final int WHEEL_ACTION_CMD = 3;

	
	public static final String CARD_DATA = "card_data";
	public static final String CARD_DATA_ENCRYPTED = "card_data_enc";
	
	public static final int CARD_SWIPED = 30;
	public static final int CARD_SWIPED_ERROR_PARSING = 31;
	
	/**
	 * Bluetooth adapter and link states take 0 to 6 across this block and the one below
	 * (INITIALIZED 3, OFF 4, TURNING 5), and connection events continue at 7 to 11, so a state
	 * value and an event value never clash.
	 */
	public static final int BLUETOOTH_STATE_NONE = 0;
	public static final int BLUETOOTH_STATE_CONNECTING = 1;
	public static final int BLUETOOTH_STATE_CONNECTED = 2;
	
	public static final int BLUETOOTH_STATE_ON = 6;
	
	public static final int BLUETOOTH_CONNECTION_LOST = 10;
	public static final int BLUETOOTH_CONNECTION_FAILED = 11;
	public static final int BLUETOOTH_CONNECTION_STATE_CHANGED = 9;
	public static final int BLUETOOTH_CONNECTION_START = 7;
	public static final int BLUETOOTH_STATE_CHANGED = 8;
	/**
	 * This shares 14 with BLUETOOTH_SERVICE_RESTART_CONNECTION, and REQUEST_RESTART_BLUETOOTH
	 * shares 12 with BLUETOOTH_SERVICE_DESTROYED; one switch cannot list both of a pair, since
	 * Java rejects duplicate case labels.
	 */
	public static final int REQUESTED_BLUETOOTH_DEVICE = 14;
	public static final int REQUEST_RESTART_BLUETOOTH = 12;
	

	public static final int BLUETOOTH_STATE_INITIALIZED = 3;
	public static final int BLUETOOTH_STATE_OFF = 4;

	public static final int BLUETOOTH_STATE_TURNING = 5;
	
	public static final int BLUETOOTH_SERVICE_DESTROYED = 12;

	public static final int BLUETOOTH_SERVICE_RESTART = 13;
	public static final int BLUETOOTH_SERVICE_RESTART_CONNECTION = 14;
	public static final int BLUETOOTH_FAILURE = 15;
	
	public static final int DIALOG_RESPONSE_KEY = 71;
	
	public static final int TIPS = 3;
	
	public static final int TOTAL = 4;
	public static final int VOUCHER = 7;
	
	//Keys Request / Results
	public static final int REQUEST_TURN_BLUETOOTH_ON = 10;
	public static final int REQUEST_TURN_BLUETOOTH_OFF = 11;

	/**
	 * Result values cover 2 to 8 with no gaps but are declared out of order; the next free one is
	 * 9.
	 */
	public static final int REQUEST_RESULT_LEAVE_APPLICATION = 3;
	public static final int REQUEST_RESULT_KEEP_TRANSACTION = 6;
	public static final int REQUEST_RESULT_NEW_TRANSACTION = 5;
	public final static int REQUEST_RESULT_NONE = 2;
	public final static int REQUEST_RESULT_SIGN_OUT = 4;
	public final static int REQUEST_RESULT_BLUETOOTH_ADDRESS = 7;
	public final static int REQUEST_RESULT_MANUAL_CARD_ENTRY = 8;
	public final static int REQUEST_LOCATION = 37;
	public final static int REQUEST_REFUND = 36;
	
	public static final String MENU_ACTION = "menu_action";
	
	//card type
	public static int PAYMENT_TYPE_UNKNOWN = 0;
	public static int PAYMENT_TYPE_SWIPED_NON_ENCRYPTED = 1;
	public static int PAYMENT_TYPE_SWIPED_ENCRYPTED = 2;
	public static int PAYMENT_TYPE_MANUAL_NON_ENCRYPTED = 3;
		
	//UPDATE_MANAGEMENT
	public static final int UPDATE_STARTED = 0;
	public static final int UPDATE_FAILED = 1;
	public static final int UPDATE_COMPLETED = 2;
	public static final int UPDATE_PROGRESS = 3;
	/**
	 * UPDATE_STATE_CHANGE uses 35, well away from the 0-to-3 update codes, which fall in the range
	 * many other groups here reuse.
	 */
	public static final int UPDATE_STATE_CHANGE = 35;

	//details the view of the application
	public static final int VIEW_STATE_CLOSE_ACTION = 1;
	public static final int VIEW_STATE_CLOSE_ACTION_WITH_RESULT = 2;
	public static final int VIEW_STATE_OPEN_ACTION = 3;
	public static final int VIEW_STATE_OPENED = 4;
	public static final int VIEW_STATE_CLOSED = 5;
	/**
	 * The printer codes 50 to 52 pair with the START/END_PRINT_ codes 59 to 62 further down, each
	 * start code one below its end code.
	 */
	public static final int PRINTER_READY = 50;
	public static final int START_PRINT_CASH_RECEIPT = 51;
	public static final int END_PRINT_CASH_RECEIPT = 52;
	
	//Screen size for XML update.
	public static final int SCREEN_SIZE_UNDEFINED = 0;
	public static final int SCREEN_SIZE_SMALL = 1;
	public static final int SCREEN_SIZE_NORMAL =2;
	public static final int SCREEN_SIZE_LARGE = 3;
	public static final int SCREEN_SIZE_XLARGE = 4;
	
	//Currency accepted parsing
	public final static String CURRENCY_DOLLAR = "DOL";
	public final static String CURRENCY_EURO = "EUR";
	public final static String CURRENCY_RUBLE = "RUB";
	public final static String CURRENCY_YEN = "YEN";
	
	//Device type
	public static final int DEVICE_TYPE_UNKNOWN = 1;
	public static final int DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK = 2;
	public static final int DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25 = 3;
	public static final int DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK = 4;
	public static final int DEVICE_TYPE_CARD_READER_AUDIO_IDTECH = 5;

	//Swipe states
	public static final int SWIPE_STATE = 29;
	public static final int SWIPE_STATE_DISCONNECTED = 1;
	public static final int SWIPE_STATE_DEACTIVATED = 2;
	public static final int SWIPE_STATE_CONNECTED = 3;
	
	//Receipt type content
	public final static int RECEIPT_ASK_FOR_TIPS = 1;
	public final static int RECEIPT_PROCESSING_RESULT = 2;
	public final static int RECEIPT_CASH = 3;
	public final static int RECEIPT_UNKNOWN_TYPE = 0;
	
	public static final int START_PRINT_ASK_TIPS_RECEIPT = 59;
	public static final int END_PRINT_ASK_TIPS_RECEIPT = 60;
	public static final int START_PRINT_TRIP_PROCESSING_RECEIPT = 61;
	public static final int END_PRINT_TRIP_PROCESSING_RECEIPT = 62;
	
	public static final int TIPS_SELECTION = 6;

	
}
