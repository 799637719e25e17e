/*
 * Runs the point-of-sale cart screen. The merchant types an item amount on a numeric keypad, names
 * it or picks a saved name, adds it to the current Transaction, reviews the cart, and then pays by
 * card swipe or manual entry. Keypad and side-menu events arrive through mViewHandler. Audio card
 * reader events arrive through mCardReaderAudioHandler, and Bluetooth service events arrive
 * through the Handler.Callback method. Each path updates the action bar reader icons or ends in
 * cardSwipedOnCardReaderAction. That method fills the transaction, publishes it through
 * MyApplication.myTransaction and starts the signature screen. Child activities report back
 * through onActivityResult, which can reset the transaction or close this screen.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.Item;
import com.elvero.lib.Transaction;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.EmailManager;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;
import com.pos.whitelabel.res.view.CartMenuView;
import com.pos.whitelabel.res.view.KeyboardNumView;
import com.pos.whitelabel.res.view.popup.ActionItem;
import com.pos.whitelabel.res.view.popup.QuickAction;
import com.pos.whitelabel.res.widget.AutoResizeTextView;
import com.pos.whitelabel.service.BluetoothDeviceService;
import com.pos.whitelabel.service.CardReaderAudioService;
import com.pos.whitelabel.service.LocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity behind the sliding menu that owns the cart transaction, the typed amount, the reader
 * indicators and the routing of reader messages to payment.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class CartActivity extends SlidingActivity implements View.OnClickListener, SlidingMenu.OnOpenedListener, Handler.Callback {

	private final String TAG = this.getClass().getSimpleName();
	// Read from preferences in onCreate and passed to every Logging call in the lifecycle methods,
	// which decide from it whether to write.
	private boolean debug = false;

	/**
	 * layout elements
	 */
	private View action_bar_custom;
	private Button action_bar_custom_btn;
	private ImageView action_bar_custom_bt_reader_img, action_bar_custom_audio_reader_img;
	private LinearLayout add_item_area,new_item_area,cart_area,card_total_area;
	private AutoResizeTextView new_item_amount;
	private TextView cart_total_label, cart_total_amount;
	private KeyboardNumView keyboard_num;
	private QuickAction mQuickAction;
	private TextView saved_item_list_show_btn,new_item_detail_label,cart_empty_label;
	private ListView saved_item_list,cart_item_list;
	private CardAdapter cardAdapter;
	private EditText new_item_detail_name;

	/**
	 * necessary objects
	 */
	Context mContext;
	LayoutInflater mInflater;
	Resources mResources;
	InputMethodManager inputManager;
	Vibrator vibrator;
	CartMenuView menuView;
	private AudioManager mAudioMgr;
	private BluetoothDeviceService btService = null;
	private CardReaderAudioService mCardReaderAudioService = null;
	private LocationService locService = null;
	// Names shown in the saved-item list; setupView fills it with twenty fixed labels before the
	// list adapter wraps it.
	List<String> savedItemList = new ArrayList<String>();

	/**
	 * current transaction and the amount being typed
	 */
	Transaction mTransaction;
	// Digits typed on the keypad. It never starts with 0 because a leading "0" or "00" is
	// rejected, so it is either empty or a plain positive integer string.
	private String currentItemAmountString = "";
	// Integer value of currentItemAmountString, 0 when the string is empty; only
	// updateDisplayedAmount and updateDisplayedCardAmount set it, keeping the two in step.
	private int currentItemAmount = 0;

	/**
	 * Quick Action Listener
	 */
	private QuickAction.OnActionItemClickListener mQuickActionClicked = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			// The action ids match the ActionItems built in onClick: 1 is Swipe, 2 is Disconnect,
			// 3 is Connect. Swipe goes through btService, which is set only while the Bluetooth
			// service is bound.
			if (actionId == 1) {
				btService.askForSwipeCard();
			} else if (actionId == 2) {
				BluetoothDeviceService.stopAllConnection(true);
			} else if (actionId == 3) {
				BluetoothDeviceService.connectDevice(Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_cart);
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		// Kept as a field so that the anonymous handlers, receivers and adapter use the activity
		// as their Context.
		mContext = this;
		debug = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mAudioMgr = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
		// The audio reader service reports plug state and card data to mCardReaderAudioHandler,
		// which this activity defines below.
		mCardReaderAudioService = new CardReaderAudioService(mContext, mCardReaderAudioHandler, mAudioMgr);
		locService = new LocationService(mContext);

		setBehindContentView(R.layout.activity_cart);
		setBehindContentView(R.layout.activity_cart);
		setSlidingActionBarEnabled(false);

		// The menu view posts its item taps to mViewHandler; showCartLayout and the other show
		// methods re-init it later to switch between the regular and cart menus.
		menuView = new CartMenuView(mContext, mInflater, 0);
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		
		setSupportProgressBarIndeterminateVisibility(false);

		// CUSTOM ACTION BAR
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// replace the home logo of the action bar
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// On newer platforms the home icon is looked up by android.R.id.home. If that view is
			// absent, the system resource id named action_bar_icon is resolved at runtime and used
			// instead.
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if (home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					ImageView home_logo1 = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo1);
				}
			}
		} else {
			// Older platforms only get the runtime-resolved system icon id; a result of 0 means no
			// such id exists, and the logo is left untouched.
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}	
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// The menu slides from the left and can be dragged from anywhere on the screen; the later
		// setShadowWidth call replaces the width set from resources.
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.90f);
		sm.setShadowWidth(10);

		getSlidingMenu().setOnOpenedListener(this);

		getSlidingMenu().setMenu(menuView.getView());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The transaction must exist before setupView, because the cart adapter is built on its
		// cart list.
		mTransaction = new Transaction();

		// setupLabels and setupController both use views that setupView finds, so the three calls
		// must keep this order.
		setupView();
		setupLabels();
		setupController();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logging.writeLogError(debug, TAG,"+++ START +++");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Logging.writeLogError(debug, TAG,"+++ RESUME +++");

		// Starts the Location Service
		locService.startLocationService();
		
		// bind the service to the activity
		((MyApplication) getApplication()).setCallback(this);
		// Binding delivers the BluetoothDeviceService instance to mBTServiceConnection;
		// actionStart then starts the service explicitly through its own static helper.
		Intent intent = new Intent(this, BluetoothDeviceService.class);
		bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
		// The audio indicator is refreshed from preferences, and the Bluetooth indicator from the
		// state last stored in MyApplication.mIndicator.
		BluetoothDeviceService.actionStart(mContext);

		updateCardReaderAudioState();
		updateCardReaderBluetoothState();

		// Both receivers are registered on every resume and unregistered in onPause, so they are
		// only active while the screen is in front.
		registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerReceiver(mNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		// A non-empty stored crash log is emailed together with the display metrics, then cleared,
		// so each stored log is sent only once.
		if (!AppPreferences.getCrashInfo(mContext).equals("")) {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			String log = AppPreferences.getCrashInfo(mContext);
			EmailManager emailMgr = new EmailManager(mContext);
			emailMgr.sendCrashInfo(log, metrics, getContentResolver());
			AppPreferences.setCrashInfo(mContext, "");
		}

		// All reader connections are dropped on each resume; the Bluetooth popup then offers
		// Connect until the service reports a full connection again.
		BluetoothDeviceService.stopAllConnection(true);
	}

	/**
	 * METHOD that defines the views and their properties
	 */
	public void setupView() {

		// The indicator images and the Add button live in the custom action bar view, so they are
		// found in action_bar_custom rather than in the activity content.
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
		// An initial popup exists so that the isDismissed checks in onClick, the handlers and the
		// back and home handling always have an object to test before the first tap.
		mQuickAction = new QuickAction(this, 1);
		
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);

		card_total_area = (LinearLayout) findViewById(R.id.cart_total_area);
		
		cart_total_label = (TextView) findViewById(R.id.cart_total_label);
		cart_total_amount = (TextView) findViewById(R.id.cart_total_amount);
		
		add_item_area = (LinearLayout) findViewById(R.id.add_item_area);
		new_item_detail_label = (TextView) findViewById(R.id.new_item_detail_label);
		
		new_item_detail_name = (EditText) findViewById(R.id.new_item_detail_name);
		// The Done key on the item-name field only hides the soft keyboard; other editor actions
		// return false and keep their default handling.
		new_item_detail_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					View view = getCurrentFocus();
					if (view != null) {
						if (inputManager!=null) {
							inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					handled = true;
				}
				return handled;
			}
		});
		saved_item_list_show_btn = (TextView) findViewById(R.id.saved_item_list_show_btn);
		
		new_item_area = (LinearLayout) findViewById(R.id.new_item_area);
		new_item_amount = (AutoResizeTextView) findViewById(R.id.new_item_amount);
		new_item_amount.setTextSize(mResources.getInteger(R.integer.new_item_amount_txt_size_int));
		// The initial refresh passes false so that no vibration fires while the screen is built.
		updateDisplayedAmount(false);
		
		keyboard_num = (KeyboardNumView) findViewById(R.id.keyboard_num);
		// The keypad posts its presses to mViewHandler as KEYBOARD_NUM_ACTION_CMD messages; arg1
		// gives the short or long press and arg2 gives the key.
		keyboard_num.initView(mViewHandler);
		
		saved_item_list = (ListView) findViewById(R.id.saved_item_list);
		saved_item_list.setVisibility(View.GONE);
		
		// Twenty fixed names fill the saved list, from "Item 1" to "Item 20".
		savedItemList.add("Item 1");
		savedItemList.add("Item 2");
		savedItemList.add("Item 3");
		savedItemList.add("Item 4");
		savedItemList.add("Item 5");
		savedItemList.add("Item 6");
		savedItemList.add("Item 7");
		savedItemList.add("Item 8");
		savedItemList.add("Item 9");
		savedItemList.add("Item 10");
		savedItemList.add("Item 11");
		savedItemList.add("Item 12");
		savedItemList.add("Item 13");
		savedItemList.add("Item 14");
		savedItemList.add("Item 15");
		savedItemList.add("Item 16");
		savedItemList.add("Item 17");
		savedItemList.add("Item 18");
		savedItemList.add("Item 19");
		savedItemList.add("Item 20");
		

		ArrayAdapter<String> namesAA = new ArrayAdapter<String>(this, R.layout.list_single_item, R.id.list_single_item_label,savedItemList) ;
		saved_item_list.setAdapter(namesAA);
		saved_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		        // Each row's view is cast to TextView and its text is copied into the name field,
		        // after which the keypad layout returns.
		        String itemSelected = ((TextView) view).getText().toString();
		        new_item_detail_name.setText(itemSelected);
		        
		        showNewItemLayout();
			}
		});
		
		cart_area = (LinearLayout) findViewById(R.id.cart_area);
		cart_area.setVisibility(View.GONE);
		
		cart_item_list = (ListView) findViewById(R.id.cart_item_list);
		// This adapter is replaced each time updateAdapterCard runs, so the list follows whichever
		// Transaction is current.
		cardAdapter = new CardAdapter(mContext, mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
		
		cart_empty_label = (TextView) findViewById(R.id.cart_empty_label);
		

	}
	
	/**
	 * METHOD that defines the labels
	 */
	public void setupLabels() {
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));
		cart_total_label.setText(mResources.getString(R.string.total).toUpperCase(Locale.getDefault()));
		// currentItemAmount is still 0 here, so the total starts as the formatted zero value.
		cart_total_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
		new_item_detail_label.setText(mResources.getString(R.string.item).toUpperCase(Locale.getDefault()));
		new_item_detail_name.setHint(mResources.getString(R.string.item));	
		cart_empty_label.setText(mResources.getString(R.string.empty).toUpperCase(Locale.getDefault()));
	}
	
	/**
	 * METHOD that defines the interaction logic
	 */
	public void setupController() {
		// All five views send their taps to onClick, which tells them apart by reference.
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		card_total_area.setOnClickListener(this);
		saved_item_list_show_btn.setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenedListener#onOpened()
	 */
	@Override
	public void onOpened() {
 
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Tapping while the popup is open only closes it. The flag stops the same tap from opening
		// the popup again below.
		boolean mQuickActionJustDismissed = false;
		if (!mQuickAction.isDismissed) {
			mQuickAction.dismiss();
			mQuickActionJustDismissed = true;
		}
		
		// The Bluetooth icon only reacts when a valid Bluetooth reader is stored in preferences;
		// otherwise the tap has no effect beyond closing an open popup.
		if (v == action_bar_custom_bt_reader_img) {
			
			/**
			 * check if the card reader bluetooth is present
			 */
			if (AppPreferences.isValidCardReaderBluetooth(mContext)) {

				/**
				 * if already connected offer the 'Swipe' and 'Disconnect' actions
				 */
				if (BluetoothDeviceService.isDeviceCompletlyConnected()) {

					// When connected, the popup offers ids 1 (Swipe) and 2 (Disconnect); otherwise
					// it offers only id 3 (Connect), as handled by mQuickActionClicked.
					ActionItem itm1 = new ActionItem(1, "Swipe", null);
					ActionItem itm2 = new ActionItem(2, "Disconnect", null);

					// A new popup is built on every tap, so its actions always match the
					// connection state at the time of the tap.
					mQuickAction = new QuickAction(this, 1);
					mQuickAction.addActionItem(itm1);
					mQuickAction.addActionItem(itm2);
					mQuickAction.setOnActionItemClickListener(mQuickActionClicked);
					mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});

					
				} else {
					
					ActionItem itm1 = new ActionItem(3, "Connect", null);

					mQuickAction = new QuickAction(this, 1);
					mQuickAction.addActionItem(itm1);
					mQuickAction.setOnActionItemClickListener(mQuickActionClicked);
					mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});

				}

				// If this tap just closed an open popup, the new one is built but not shown, so a
				// second tap is needed to open it.
				if (!mQuickActionJustDismissed) {
					mQuickAction.show(v);
				}
			
			}
			
		} else if (v == action_bar_custom_audio_reader_img) {
			
		} else if (v == action_bar_custom_btn) {
			
			// Add only works while the keypad area is showing. An amount of 0, for example after
			// deleting every digit, is refused with a toast.
			if (add_item_area.getVisibility()==View.VISIBLE) {
				if (currentItemAmount!=0) {
					// The item is created with id 0L, the typed name (possibly empty) and the
					// integer amount. updateDisplayedCardAmount then clears the keypad and shows
					// the new cart total.
					mTransaction.addItemToCart(new Item(0L, new_item_detail_name.getText().toString(),currentItemAmount,Item.AMOUNT_TYPE_UNIT,Item.UNIT_TYPE_QUANTITY));
					new_item_detail_name.setText("");
					updateDisplayedCardAmount();
				} else {
					Toast.makeText(mContext, "Please enter an amount for this item!", Toast.LENGTH_LONG).show();
				}
			}

		} else if (v == card_total_area) {
			
			// The total bar toggles between the cart list and the keypad layout.
			if (cart_area.getVisibility()==View.VISIBLE) {
				showNewItemLayout();
			} else {
				showCartLayout();
			}
		
		} else if (v == saved_item_list_show_btn) {
			
			// Toggles the saved list: hides it when shown, opens it otherwise.
			if (saved_item_list.getVisibility()==View.VISIBLE) {
				showNewItemLayout();
			} else {
				showSavedItemLayout();
			}
			
		}

	}
	
	/**
	 * Handlers for the widgets
	 */
	private final Handler mViewHandler = new Handler() {
		// Messages come from the menu view and the keypad. Any open popup is closed first, and for
		// both message kinds an open sliding menu is closed before acting.
		@Override
		public void handleMessage(Message msg) {

			if (!mQuickAction.isDismissed) {
				mQuickAction.dismiss();
			}

			switch (msg.what) {

			// menu action
			case Index.MENU_ACTION_CMD:
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().toggle();
				}
				switch (msg.arg1) {
				case Index.MENU_ACTION_CART:
					showCartLayout();
					break;
				case Index.MENU_ACTION_ADD_ITEM:
					showNewItemLayout();
					break;
				case Index.MENU_ACTION_MANUAL_CARD:
					showManualCardLayout();
					break;
				case Index.MENU_ACTION_HISTORY:
					// Each menu entry that opens another screen first drops every reader
					// connection. The child is started with REQUEST_CODE_ACTIVITY, and its result
					// code is handled in onActivityResult.
					BluetoothDeviceService.stopAllConnection(true);
					Intent hist = new Intent(CartActivity.this, HistoryActivity.class);
					startActivityForResult(hist, Index.REQUEST_CODE_ACTIVITY);
					break;
				case Index.MENU_ACTION_SETTINGS:
					BluetoothDeviceService.stopAllConnection(true);
					Intent settings = new Intent(CartActivity.this, SettingsActivity.class);
					startActivityForResult(settings, Index.REQUEST_CODE_ACTIVITY);
					break;
				case Index.MENU_ACTION_ACCOUNT:
					BluetoothDeviceService.stopAllConnection(true);
					Intent account = new Intent(CartActivity.this, AccountActivity.class);
					startActivityForResult(account, Index.REQUEST_CODE_ACTIVITY);
					break;
				case Index.MENU_ACTION_CONTACT:
					BluetoothDeviceService.stopAllConnection(true);
					Intent contact = new Intent(CartActivity.this, ContactActivity.class);
					startActivityForResult(contact, Index.REQUEST_CODE_ACTIVITY);
					break;
				}
				break;
				
			 // keyboard action
			 case Index.KEYBOARD_NUM_ACTION_CMD:
				 // Key presses close the sliding menu so that typing goes to the visible keypad.
				 if (getSlidingMenu().isMenuShowing()) {
						getSlidingMenu().toggle();
				 }
				 
				 switch(msg.arg1) {
				 case Index.KEYBOARD_ACTION_SHORT:
					 keyboardActionShort(msg.arg2);
					 break;
				 case Index.KEYBOARD_ACTION_LONG:
					 keyboardActionLong(msg.arg2);
					 break;
				 }
			 break;
				
			}
		}
	};


	/**
	 * Action for the keyboard short press buttons
	 * @param key
	 */
	public void keyboardActionShort(int key) {
		
		// Key -1 is delete: it removes the last digit if there is one, and it still refreshes and
		// vibrates when the string is already empty.
		if (key == -1) {
			
			//delete button
			if (currentItemAmountString.length() > 0) {
				currentItemAmountString = currentItemAmountString.substring(0, currentItemAmountString.length() - 1);
			}
			updateDisplayedAmount(true);
			
			
		} else {
			
			//numbers
			String digit = "";
			// Keys 0 to 9 map to one digit and key 10 maps to "00". For example, pressing 1, 2 and
			// then key 10 builds "1200".
			switch (key) {
			case 0:
				digit = "0";
				break;
			case 1:
				digit = "1";
				break;
			case 2:
				digit = "2";
				break;
			case 3:
				digit = "3";
				break;
			case 4:
				digit = "4";
				break;
			case 5:
				digit = "5";
				break;
			case 6:
				digit = "6";
				break;
			case 7:
				digit = "7";
				break;
			case 8:
				digit = "8";
				break;
			case 9:
				digit = "9";
				break;
			case 10:
				digit = "00";
				break;
			}
			
			// A leading 0 or 00 is refused, so "00" is accepted only after at least one other
			// digit has been typed.
			if (currentItemAmountString.equals("") && (key == 0 || key == 10)) {
					Toast.makeText(mContext, "Key not valid!", Toast.LENGTH_SHORT).show();
			} else {
				
				// ToolsConstant.isValidAmount decides whether the new digit may be appended to the
				// current string; when it may not, the string stays unchanged and a toast is
				// shown.
				if (ToolsConstant.isValidAmount(currentItemAmountString, digit)) {
					currentItemAmountString = currentItemAmountString + digit;
					updateDisplayedAmount(true);
				} else {
					Toast.makeText(mContext, "Amount too excessive!", Toast.LENGTH_SHORT).show();
				}
				
			}
		
		}
		
	}
	
	/**
	 * Action for the keyboard long press buttons
	 * @param key
	 */
	public void keyboardActionLong(int key) {
		
		// Only a long press on delete (key -1) does anything; it clears the whole typed amount at
		// once.
		switch(key) {
		case -1:
			//delete button
			currentItemAmountString ="";
			updateDisplayedAmount(true);
			break;
			
		}
		
		
	}
	
	/**
	 * update the temporary amount of money
	 */
	public void updateDisplayedAmount(boolean vib) {
		// The 100 ms vibration is keypad feedback; refreshes that are not caused by a key press
		// pass false.
		if (vib) {
			vibrator.vibrate(100);
		}
		if (currentItemAmountString.equals("")) {
			currentItemAmount = 0;
		} else {
			// The string holds only keypad digits with no leading zero, so parsing turns, for
			// example, "125" into 125, and that integer is what gets formatted and added to the
			// cart.
			currentItemAmount = Integer.parseInt(currentItemAmountString);
		}
		
		// The displayed amount always comes from the integer, so "" and "0" would both show the
		// formatted zero value.
		new_item_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
	}
	
	
	/**
	 * update the total amount of money in the cart
	 */
	public void updateDisplayedCardAmount() {
		
		// Clearing the typed amount here means that adding or deleting a cart item also resets the
		// keypad entry.
		currentItemAmountString = "";
		currentItemAmount = 0;
		cart_total_amount.setText(Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));
		updateDisplayedAmount(false);
		
	}
	
	// Keypad mode: the cart is hidden, the saved list is closed, and the Add button is visible
	// with its label restored.
	public void showNewItemLayout() {
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		new_item_area.setVisibility(View.VISIBLE);
		saved_item_list.setVisibility(View.GONE);
		saved_item_list_show_btn.setText("+");
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));
	}
	
	// Saved-list mode: the keypad area is replaced by the saved list and the Add button is made
	// invisible, so no item can be added until a name is picked or the list is closed.
	public void showSavedItemLayout() {
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		new_item_area.setVisibility(View.GONE);
		saved_item_list.setVisibility(View.VISIBLE);
		saved_item_list_show_btn.setText("-");
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
	}
	
	// Cart mode switches the side menu to its cart variant and rebuilds the adapter before the
	// list is shown.
	public void showCartLayout() {
		menuView.initView(mViewHandler, Index.MENU_ACTION_CART);
		updateAdapterCard();
		add_item_area.setVisibility(View.GONE);
		cart_area.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
	}
	
	// Manual entry needs a non-zero cart total. The transaction is handed over through the static
	// MyApplication.myTransaction rather than through the intent.
	public void showManualCardLayout() {
		if (mTransaction.getTotalAmount()==0) {
			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		} else {
			MyApplication.myTransaction = mTransaction;
			Intent intent = new Intent(this, ManualCardEntryActivity.class);
			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
		}
	}
	
	/**
	 * Handles the home button: closes the menu, the popup or the sub layout, otherwise opens the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button unwinds one level at a time, in this order: it closes the menu, then the
		// popup, then the cart or saved list, and only then opens the menu.
		switch (item.getItemId()) {
		case android.R.id.home:

			if (getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().toggle();
			} else if (!mQuickAction.isDismissed) {
				mQuickAction.dismiss();
			} else if (cart_area.getVisibility()==View.VISIBLE) {
				this.showNewItemLayout();
			} else if (saved_item_list.getVisibility()==View.VISIBLE) {
				this.showNewItemLayout();
			} else {
				getSlidingMenu().toggle();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

	/**
	 * sets the given result code and closes the activity
	 * 
	 * @param resultCode
	 */
	public void leaveActivity(int resultCode) {
		// The result code goes to whatever started this activity; for example, a sign-out result
		// from a child is passed on unchanged.
		setResult(resultCode);
		finish();
	}

	/**
	 * handles the result codes returned by the child activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean leave_activity = false;
		// Dispatch is on the result code only, since every child here is started with the same
		// request code.
		switch (resultCode) {

		case Index.REQUEST_RESULT_SIGN_OUT:
			// Sign-out closes this screen as well, using the same result code so that the caller
			// sees the sign-out.
			leave_activity = true;
			break;

		case Index.REQUEST_RESULT_NEW_TRANSACTION:
			// start a new transaction
			MyApplication.myTransaction = null;
			// A new transaction replaces the old one. updateDisplayedCardAmount then shows its
			// zero total and clears the keypad, and the cart adapter is rebuilt on the next
			// showCartLayout.
			mTransaction = new Transaction();
			updateDisplayedCardAmount();
			showNewItemLayout();
			break;
			
		case Index.REQUEST_RESULT_KEEP_TRANSACTION:
			this.showNewItemLayout();
			break;
			
		case Index.REQUEST_RESULT_MANUAL_CARD_ENTRY:
			// card data entered in the child activity
			String holder_name = data.getExtras().getString(Index.MANUAL_CARD_HOLDER_NAME);
			String number = data.getExtras().getString(Index.MANUAL_CARD_NUMBER);
			String exp_month = data.getExtras().getString(Index.MANUAL_CARD_EXP_MONTH);
			String exp_year = data.getExtras().getString(Index.MANUAL_CARD_EXP_YEAR);
			String card_cvv = data.getExtras().getString(Index.MANUAL_CARD_CVV);
			String zip_code = data.getExtras().getString(Index.MANUAL_CARD_ZIP_CODE);

			// The result intent must carry these extras. The values are passed to
			// manualCardEntryResult, which routes them through the audio handler like a
			// non-encrypted reading.
			this.manualCardEntryResult(holder_name, number, exp_month,exp_year, card_cvv, zip_code);
			break;

		}

		if (leave_activity) {
			this.leaveActivity(resultCode);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logging.writeLogError(debug, TAG,"--- PAUSE ---");
		// Location updates and the audio reader stop while the screen is in the background, and
		// the application callback is cleared so that Bluetooth messages stop reaching this
		// activity.
		locService.stopLocationService();
		stopAudioDevice();
		((MyApplication) getApplication()).setCallback(null);

		// unbind from service
		unbindService(mBTServiceConnection);
		// Any exception from unregistering is caught and ignored.
		try {
			unregisterReceiver(mHeadsetReceiver);
			unregisterReceiver(mNoisyAudioStreamReceiver);
		} catch (Exception e) {
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logging.writeLogError(debug, TAG,"--- STOP ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logging.writeLogError(debug, TAG,"--- DESTROY ---");
	}

	public void startAudioDevice() {
		/**
		 * only if the audio headset is plugged-in 
		 */
		if (mCardReaderAudioService.isDeviceConnected()) {
			// The reader is started only when the service is marked as connected; otherwise the
			// user sees a not-connected toast.
			mCardReaderAudioService.start();
		} else {
			Toast.makeText(mContext, mResources.getString(R.string.card_reader_not_connected), Toast.LENGTH_LONG).show();
		}
	}

	public void stopAudioDevice() {
		/**
		 * only if the audio headset is plugged-in 
		 */
		if (mCardReaderAudioService.isDeviceConnected()) {
			// When no device is marked as connected there is nothing to stop, so the call does
			// nothing.
			mCardReaderAudioService.stop();
		}
	}
	
	public void updateCardReaderAudioState() {
		

		// With a valid audio reader set up, the icon shows "missing" until a plug event arrives;
		// without one it shows "none".
		if (AppPreferences.isValidCardReaderAudio(mContext)) {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
		} else {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
		
	}

	public void updateCardReaderBluetoothState() {
		// The state comes from the static MyApplication.mIndicator. States not listed in the
		// switch leave the current image in place.
		int state = MyApplication.mIndicator;
		if (AppPreferences.isValidCardReaderBluetooth(mContext)) {
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
			switch (state){
			case Index.BLUETOOTH_STATE_CONNECTING:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting);
				break;
			case Index.BLUETOOTH_STATE_CONNECTED:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
				break;
			case Index.BLUETOOTH_STATE_INITIALIZED:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
				break;
			case Index.BLUETOOTH_STATE_OFF:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case Index.BLUETOOTH_STATE_TURNING:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case Index.BLUETOOTH_STATE_ON:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_on);
				break;
			}
		} else {
			// Without a valid Bluetooth reader, the indicator is hidden completely.
			action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
			action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		}
	}

	private ServiceConnection mBTServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// called when the connection is made
			BluetoothDeviceService.BluetoothDeviceBinder binder = (BluetoothDeviceService.BluetoothDeviceBinder) service;
			// The local binder gives direct access to the service instance that the Swipe popup
			// action uses.
			btService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// received when the service unexpectedly disconnects
			// we can null out the connection to the services
			btService = null;
		}
	};

	/**
	 * Handler for the audio interface
	 */
	private final Handler mCardReaderAudioHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handles messages from CardReaderAudioService and also the synthetic manual-entry
			// message built by manualCardEntryResult.
			switch (msg.what) {

			// state change
			case Index.BLUETOOTH_CONNECTION_STATE_CHANGED:
				switch (msg.arg1) {
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					switch (msg.arg2) {
					// In the audio connection state, arg2 0 shows the "missing" icon and arg2 2
					// hides the indicator; other values leave it as it is.
					case 0:
						// show the missing status
						action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
						action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
						break;
					case 2:
						// hide the indicator
						action_bar_custom_audio_reader_img.setVisibility(View.GONE);
						break;
					}
					break;
				}
				break;

			// card data read
			case Index.CARD_SWIPED:
				switch (msg.arg1) {
				// arg1 1 is the value manualCardEntryResult sends, so manual entries take the
				// non-encrypted path, while audio reader swipes are treated as encrypted.
				case 1:
					cardSwipedOnCardReaderAction(msg, false);
					break;
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					cardSwipedOnCardReaderAction(msg, true);
					break;
				}
				break;

			// card parsing error
			case Index.CARD_SWIPED_ERROR_PARSING:
				switch (msg.arg1) {
				case 1:
					errorCardParsingOnCardReaderAction();
					break;
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					errorCardParsingOnCardReaderAction();
					break;
				}
				break;

			}
		}
	};

	/**
	 * Receiver for the audio 'headset plug' action
	 */
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (AppPreferences.isValidCardReaderAudio(mContext)) {
					if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
						/**
						 * check if the audio interface is plugged in the device
						 */
						int headSetState = intent.getIntExtra("state", 0);
						// The plug broadcast's "state" extra is 1 when plugged in. The device is
						// marked connected before starting, because startAudioDevice checks that
						// flag.
						if (headSetState == 1) {
							mCardReaderAudioService.setDeviceConnected(true);
							startAudioDevice();
						} else {
							// On unplug the reader is stopped before the flag is cleared, because
							// stopAudioDevice only stops a device that is still marked connected.
							stopAudioDevice();
							mCardReaderAudioService.setDeviceConnected(false);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Receiver for the 'disconnect audio device' action
	 */
	private BroadcastReceiver mNoisyAudioStreamReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (AppPreferences.isValidCardReaderAudio(mContext)) {
				// The audio-becoming-noisy broadcast stops the reader, but it leaves the connected
				// flag unchanged.
				if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
					stopAudioDevice();
				}
			}
		}
	};

	/**
	 * Handler for the Bluetooth Service
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Receives Bluetooth service messages through the application callback registered in
		// onResume; it always returns true, marking every message as handled.
		switch (msg.what) {
		// bluetooth adapter state change
		case Index.BLUETOOTH_STATE_CHANGED:
			switch (msg.arg2) {
			case BluetoothAdapter.STATE_OFF:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case BluetoothAdapter.STATE_ON:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_on);
				break;
			// While the adapter is turning on, the icon stays on "off" until STATE_ON arrives.
			case BluetoothAdapter.STATE_TURNING_ON:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			}
			break;

		// connection state change
		case Index.BLUETOOTH_CONNECTION_STATE_CHANGED:
			switch (msg.arg1) {
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
				// For both Bluetooth reader types, arg2 0 means connecting, 1 means disconnected,
				// and 2 and 3 both show the connected icon.
				switch (msg.arg2) {
				case 0:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting);
					break;
				case 1:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_disconnected);
					break;
				case 2:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
					break;
				case 3:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
					break;
				}
				break;
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
				switch (msg.arg2) {
				case 0:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting);
					break;
				case 1:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_disconnected);
					break;
				case 2:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
					break;
				case 3:
					action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected);
					break;
				}
				break;
			}
			break;

		// connection lost
		case Index.BLUETOOTH_CONNECTION_LOST:
			switch (msg.arg1) {
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
				Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
				break;
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
				Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
				break;
			}
			break;

		// restart the bluetooth service in steps
		case Index.BLUETOOTH_SERVICE_DESTROYED:
			Toast.makeText(mContext, "Bluetooth Service Destroy Basic", Toast.LENGTH_SHORT).show();
			// The restart runs in steps. After 1.5 s the service is started and
			// BLUETOOTH_SERVICE_RESTART is posted through the application handler, which starts it
			// again after another 1.5 s and then posts BLUETOOTH_SERVICE_RESTART_CONNECTION.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					BluetoothDeviceService.actionStart(mContext);
	
					((MyApplication) getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART).sendToTarget();

				}
			}, 1500);
			break;

		case Index.BLUETOOTH_SERVICE_RESTART:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					
					BluetoothDeviceService.actionStart(mContext);
	
					((MyApplication) getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART_CONNECTION).sendToTarget();

				}
			}, 1500);
			break;
		
		case Index.BLUETOOTH_SERVICE_RESTART_CONNECTION:
			
			// This is the last step of the restart sequence: the service re-establishes the reader
			// connection.
			BluetoothDeviceService.restartConnection();
			break;

		// card data read
		case Index.CARD_SWIPED:
			switch (msg.arg1) {
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
				cardSwipedOnCardReaderAction(msg, false);
				break;
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
				cardSwipedOnCardReaderAction(msg, false);
				break;
			}
			break;

		// card parsing error
		case Index.CARD_SWIPED_ERROR_PARSING:
			switch (msg.arg1) {
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
				errorCardParsingOnCardReaderAction();
				break;
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
				errorCardParsingOnCardReaderAction();
				break;
			}
			break;

		}
		return true;
	}
	
	
	/**
	 * passes the manually entered card data to the audio handler as a non encrypted reading
	 */
	public void manualCardEntryResult(String holder_name, String number, String exp_month, String exp_year, String card_cvv, String zip_code) {
		
		
		// The seven slots follow the layout that cardSwipedOnCardReaderAction reads: name, number,
		// month, year, additional data, CVV and ZIP.
		String[] toBeReturned = new String[7];
		toBeReturned[0] = holder_name;
		toBeReturned[1] = number;
		toBeReturned[2] = exp_month;
		toBeReturned[3] = exp_year;
		// Leaving slot 4 empty is what makes cardSwipedOnCardReaderAction record the payment as a
		// manual, non-encrypted entry.
		toBeReturned[4] = "";
		toBeReturned[5] = card_cvv;
		toBeReturned[6] = zip_code;

		// arg1 1 selects the non-encrypted branch of the audio handler. Sending the message queues
		// it, so processing happens later on the handler's thread rather than inside
		// onActivityResult.
		Message msg = this.mCardReaderAudioHandler.obtainMessage(Index.CARD_SWIPED, 1, -1);
		Bundle bundle = new Bundle();
		bundle.putStringArray(Index.CARD_DATA, toBeReturned);
		bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, null);
		msg.setData(bundle);
		this.mCardReaderAudioHandler.sendMessage(msg);
	}


	/**
	 * method called when the card data could not be parsed
	 */
	public void errorCardParsingOnCardReaderAction() {
		/**
		 * Called when an error in parsing the card data occurs..
		 */
		Toast.makeText(mContext, "Card Parsing Error!", Toast.LENGTH_LONG).show();
	}

	/**
	 * method called when card data has been read
	 * @param msg message holding the card data
	 * @param isEncrypted whether the reading is encrypted
	 */
	public void cardSwipedOnCardReaderAction(Message msg, boolean isEncrypted) {

		// The checks run in order: network first, then a non-zero cart total. Either failure only
		// shows a toast and ignores the card data.
		if (!ToolsConstant.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		} else {

			if (mTransaction.getTotalAmount()==0) {
				Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
			} else {

				// Both readers and manual entry must supply the seven-slot CARD_DATA array;
				// CARD_DATA_ENCRYPTED may be null, and only an encrypted reading uses it.
				String[] cardData = msg.getData().getStringArray(Index.CARD_DATA);
				String[] cardEncryptedData = msg.getData().getStringArray(Index.CARD_DATA_ENCRYPTED);
				String card_holder_name = cardData[0];
				String card_number = cardData[1];
				String card_expiration_month = cardData[2];
				String card_expiration_year = cardData[3];
				String additional_data = cardData[4];
				String card_cvv = cardData[5];
				String card_zip_code = cardData[6];
				
				if (isEncrypted && cardEncryptedData!=null) {
					// Slot 0 of the encrypted data is the reader serial number. When it differs
					// from the stored one, it is saved and the reader is marked as not activated.
					String sn = cardEncryptedData[0];
					
					if (!AppPreferences.getCardReaderSerialNumber(mContext).equals(sn)) {
						AppPreferences.setCardReaderSerialNumber(mContext, sn);
						AppPreferences.setCardReaderActivated(mContext, false);
					}
				}

				//add card number to the transaction object
				String paymentMethod = Transaction.getPaymentMethodId(card_number);
				
				// The payment method id comes from the card number. The value "CA" is refused with
				// an invalid-payment toast, and nothing is stored in the transaction.
				if (!paymentMethod.equals("CA")) {
				
					mTransaction.setPaymentMethod(paymentMethod);
					mTransaction.setCardHolderName(card_holder_name);
					mTransaction.setCardNumber(card_number);
					mTransaction.setCardExpirationMonth(card_expiration_month);
					mTransaction.setCardExpirationYear(card_expiration_year);
					mTransaction.setCardAdditionalData(additional_data);
					mTransaction.setCardCvv(card_cvv);
					mTransaction.setBillingZipCode(card_zip_code);
					mTransaction.setCardEncryptedData(cardEncryptedData);
					
					// Coordinates are added only when a location has been recorded in
					// MyApplication; otherwise the transaction keeps its existing values.
					if (MyApplication.myLocation!=null) {
						mTransaction.setTransactionLatitude(MyApplication.myLocation.getLatitude());
						mTransaction.setTransactionLongitude(MyApplication.myLocation.getLongitude());
					}
					
					/**
					 * Save the payment type
					 */
					if (isEncrypted) {
						/**
						 * this is supposed to be an encrypted reading
						 */
						mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_ENCRYPTED);
						
					} else {
						
						/**
						 * if there isn't any additional data, it is a manual entry
						 */
						if (additional_data.equals("")) {
							mTransaction.setPaymentType(Index.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED);
							
						/**
						 * this is supposed to be a swiped card reading
						 */
						} else {
							mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_NON_ENCRYPTED);
						}
					}
					
					// The filled transaction is handed to SignatureActivity through the static
					// field, and its result returns to onActivityResult.
					MyApplication.myTransaction = mTransaction;
					Intent intent = new Intent(this, SignatureActivity.class);
					startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
					
				} else {
					Toast.makeText(mContext, mResources.getString(R.string.invalid_payment), Toast.LENGTH_LONG).show();
				}

			}

		}

	}
	
	
	public void updateAdapterCard() {

		// The adapter is rebuilt rather than just notified, so that it wraps the current
		// transaction's list even after onActivityResult has replaced mTransaction.
		cardAdapter = new CardAdapter(mContext, mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
		
		// An empty cart shows the "empty" label in place of the list.
		if (mTransaction.getCartList().size()>0) {
			cart_empty_label.setVisibility(View.GONE);
			cart_item_list.setVisibility(View.VISIBLE);
		} else {
			cart_empty_label.setVisibility(View.VISIBLE);
			cart_item_list.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onBackPressed() {
		
		// Back unwinds the same way as home: popup, then the cart or saved list. When nothing is
		// open, it drops the reader connections and closes the screen with the leave-application
		// result.
		if (!mQuickAction.isDismissed) {
			mQuickAction.dismiss();
		} else if (cart_area.getVisibility()==View.VISIBLE) {
			this.showNewItemLayout();
		} else if (saved_item_list.getVisibility()==View.VISIBLE) {
			this.showNewItemLayout();
		} else {
			BluetoothDeviceService.stopAllConnection(true);
			leaveActivity(Index.REQUEST_RESULT_LEAVE_APPLICATION);
		}
		
	}

	// Binds each cart Item to a row with its name, formatted amount and a delete button.
	public class CardAdapter extends ArrayAdapter<Item> {
		private final Context context;
		private final List<Item> items;

		public CardAdapter(Context context, List<Item> items) {
			super(context, R.layout.list_cart_item, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated for every call, and convertView is not reused.
			View cart_item_row = inflater.inflate(R.layout.list_cart_item, parent, false);
			TextView list_cart_item_label = (TextView) cart_item_row.findViewById(R.id.list_cart_item_label);
			TextView list_cart_item_amount = (TextView) cart_item_row.findViewById(R.id.list_cart_item_amount);
			ImageView list_cart_item_delete = (ImageView) cart_item_row.findViewById(R.id.list_cart_item_delete);
			
			// An item added with an empty name shows the no-description text.
			if (items.get(position).getName().equals("")) {
				list_cart_item_label.setText(mResources.getString(R.string.no_description));
			} else {
				list_cart_item_label.setText(items.get(position).getName());
			}
			
			list_cart_item_amount.setText(Tools.getValueFormattedLabel(items.get(position).getAmount()));
			
			list_cart_item_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Deleting removes the item by its row position, rebuilds the adapter so that
					// positions match again, and then refreshes the total, which also clears the
					// typed amount.
					mTransaction.removeItemToCart(position);
					updateAdapterCard();
					updateDisplayedCardAmount();
				
				}
			});
			
			return cart_item_row;
		}

	}

}
