/*
 * Runs the point-of-sale cart screen, where a merchant keys in item amounts on a numeric keypad,
 * builds a cart in a Transaction, and starts a card payment from a Bluetooth reader, an audio-jack
 * reader or manual entry. Keypad and menu views post messages to mViewHandler, and the audio
 * reader and manual entry post to mCardReaderAudioHandler. Bluetooth events reach handleMessage
 * through the callback registered with MyApplication in onResume. Every card path ends in
 * cardSwipedOnCardReaderAction, which fills mTransaction, publishes it in
 * MyApplication.myTransaction and opens the signature screen. Results from child screens come back
 * through onActivityResult.
 */
package com.pos.whitelabel.activities;

import android.bluetooth.BluetoothAdapter;
import android.annotation.SuppressLint;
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
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.Item;
import com.elvero.lib.Transaction;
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
 * The HandlerLeak suppression covers the anonymous Handler subclasses below; as inner classes they
 * hold a reference to this activity.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class CartNoSlidingActivity extends SherlockActivity implements View.OnClickListener, Handler.Callback {
	/* Tag */
	private final String TAG = this.getClass().getSimpleName();
	// Read from preferences in onCreate and passed to every Logging call, so logging follows the
	// stored setting.
	private boolean debugEnabled = false;
	
	/* Context */
	Context mContext;
	
	/* Services */
	private BluetoothDeviceService btService = null;
	// Built in onCreate with mCardReaderAudioHandler, so reader state and swipe messages from this
	// service arrive in that handler.
	private CardReaderAudioService mCardReaderAudioService = null;
	// Started in onResume and stopped in onPause, so location updates run only while the screen is
	// in front.
	private LocationService locService = null;

	/* Resources */
	Resources mResources;
	LayoutInflater mInflater;
	// The current cart. It is replaced with a fresh Transaction on a new-transaction result, and
	// it is stored in MyApplication.myTransaction before the manual-entry and signature screens
	// start.
	Transaction mTransaction;
	InputMethodManager inputManager;
	Vibrator vibrator;
	private AudioManager	mAudioMgr;

	/* Action */
	private View action_bar_custom;
	// These three views live inside the inflated action bar layout, so setupView looks them up on
	// action_bar_custom rather than on the activity.
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;

	/* Views */
	private LinearLayout main_area;
	private LinearLayout card_total_area;
	private TextView cart_total_label;
	private TextView cart_total_amount;
	private LinearLayout add_item_area;
	private TextView new_item_detail_label;
	private EditText new_item_detail_name;
	private TextView saved_item_list_show_btn;
	private LinearLayout new_item_area;
	private AutoResizeTextView new_item_amount;
	private KeyboardNumView keyboard_num;
	private ListView saved_item_list;
	private LinearLayout cart_area;
	private ListView cart_item_list;
	private TextView cart_empty_label;
	private CartMenuView menu_area;
	
	/* Popup */
	private QuickAction mQuickAction;

	/* Adapter */
	private CardAdapter cardAdapter;

	/* Variables */
	List<String> savedItemList = new ArrayList<String>();
	// The digits typed so far, with no separator; "" means nothing has been typed yet.
	private String currentItemAmountString = "";
	// Always derived from currentItemAmountString by updateDisplayedAmount ("" gives 0, "1250"
	// gives 1250), and used as the amount of the next item added.
	private int currentItemAmount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, which is why this
		// call comes first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		setContentView(R.layout.activity_cart_no_sliding);
		this.overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		// The context is captured before the services below, which all take it.
		mContext = this;
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The handler field is assigned by its initializer when the object is constructed, so it
		// already exists when onCreate passes it here.
		mCardReaderAudioService = new CardReaderAudioService(mContext, mCardReaderAudioHandler, mAudioMgr);
		locService = new LocationService(mContext);
		
		this.setSupportProgressBarIndeterminateVisibility(false);

		// The custom view is inflated with no parent; its placement comes from the
		// ActionBar.LayoutParams set just below.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);

		// Show the customized app icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);

		// Show the customized menu button
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// On SDK above 11 the home logo is looked up by android.R.id.home, and the system
		// "action_bar_icon" id is used only when that lookup fails. Older SDKs go straight to the
		// system id. getIdentifier returns 0 when no such id exists, so the logo change is skipped
		// then.
		if (Build.VERSION.SDK_INT > 11) {
			ImageView home_logo = (ImageView) this.findViewById(android.R.id.home);
			if (home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					home_logo = (ImageView) this.findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				}
			}
		} else {
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) this.findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Activate Transaction Object
		mTransaction = new Transaction();

		// Setup views
		setupView();
		// setupView runs after mTransaction exists, because the cart adapter wraps its cart list.
		// The label and listener setup run after setupView, because they use the view fields that
		// setupView assigns.
		setupLabels();
		setupController();

	}

	@Override
	protected void onStart() {
		super.onStart();

		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}

	// Each resume starts location updates, registers this activity as the application's message
	// callback, binds to and starts the Bluetooth service, refreshes both reader icons, and
	// registers the two audio receivers. onPause undoes each of these steps.
	@Override
	protected void onResume() {
		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		
		/* Start location service */
		locService.startLocationService();

		((MyApplication) this.getApplication()).setCallback(this);
		
		/* Connect to BT service */
		Intent intent = new Intent(this, BluetoothDeviceService.class);

		// Bind Service
		this.bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Start service
		BluetoothDeviceService.actionStart(mContext);
		
		// Audio
		updateCardReaderAudioState();
		updateCardReaderBluetoothState();
		// Both receivers are unregistered in onPause, inside a try that ignores failures.
		this.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		this.registerReceiver(mNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		
		// Crash Report
		if (!AppPreferences.getCrashInfo(mContext).equals("")) {

			// A non-empty stored crash text is passed to EmailManager together with the display
			// metrics and the content resolver.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			String log = AppPreferences.getCrashInfo(mContext);
			EmailManager emailMgr = new EmailManager(mContext);
			emailMgr.sendCrashInfo(log, metrics, getContentResolver());
			
			// Clearing the stored text keeps later resumes from passing the same report again.
			AppPreferences.setCrashInfo(mContext, "");
		}
		
		// Disconnect in any case
		BluetoothDeviceService.stopAllConnection(true);
	}
	
	// Looks up every view, attaches the listeners that do not go through onClick, fills the
	// saved-item list and sets the starting layout: keypad visible, with the cart, the saved list
	// and the menu hidden.
	public void setupView() {
		// Setup Views
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
		// A popup is created up front so that the isDismissed checks in onClick, onBackPressed,
		// the home button and mViewHandler always have an object to read.
		mQuickAction = new QuickAction(this, 1);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		main_area = (LinearLayout) this.findViewById(R.id.main_area);
		card_total_area = (LinearLayout) this.findViewById(R.id.cart_total_area);
		cart_total_label = (TextView) this.findViewById(R.id.cart_total_label);
		cart_total_amount = (TextView) this.findViewById(R.id.cart_total_amount);
		add_item_area = (LinearLayout) this.findViewById(R.id.add_item_area);
		new_item_detail_label = (TextView) this.findViewById(R.id.new_item_detail_label);
		new_item_detail_name = (EditText) this.findViewById(R.id.new_item_detail_name);
		// On the Done key the soft keyboard is hidden and the event is consumed by returning true.
		// Any other editor action returns false and gets the default handling.
		new_item_detail_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					View view = CartNoSlidingActivity.this.getCurrentFocus();
					if (view != null && inputManager != null) {
						inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					return true;
				}
				return false;
			}
		});
		saved_item_list_show_btn = (TextView) this.findViewById(R.id.saved_item_list_show_btn);
		new_item_area = (LinearLayout) this.findViewById(R.id.new_item_area);
		new_item_amount = (AutoResizeTextView) this.findViewById(R.id.new_item_amount);
		new_item_amount.setTextSize(mResources.getInteger(R.integer.new_item_amount_txt_size_int));
		// No vibration during setup. The string is still empty here, so the field shows the
		// formatted value of 0.
		updateDisplayedAmount(false);
		keyboard_num = (KeyboardNumView) this.findViewById(R.id.keyboard_num);
		// Short and long key presses come back as KEYBOARD_NUM_ACTION_CMD messages on
		// mViewHandler.
		keyboard_num.initView(mViewHandler);
		saved_item_list = (ListView) this.findViewById(R.id.saved_item_list);
		saved_item_list.setVisibility(View.GONE);
		// The saved list is filled with twenty fixed labels, "Item 1" through "Item 20".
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
		ArrayAdapter<String> namesAA = new ArrayAdapter<String>(this, R.layout.list_single_item, R.id.list_single_item_label, savedItemList);
		saved_item_list.setAdapter(namesAA);
		// Tapping a row copies its text into the item name field and switches back to the keypad
		// layout, so the next Add uses that name.
		saved_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemSelected = ((TextView) view).getText().toString();
				new_item_detail_name.setText(itemSelected);
				showNewItemLayout();
			}
		});
		cart_area = (LinearLayout) this.findViewById(R.id.cart_area);
		cart_area.setVisibility(View.GONE);
		cart_item_list = (ListView) this.findViewById(R.id.cart_item_list);
		// The adapter wraps the list returned by getCartList, and updateAdapterCard rebuilds it
		// whenever the cart layout is shown.
		cardAdapter = new CardAdapter(mContext, mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
		cart_empty_label = (TextView) this.findViewById(R.id.cart_empty_label);
		menu_area = (CartMenuView) this.findViewById(R.id.menu_area);
		// The menu reports its choices to mViewHandler as MENU_ACTION_CMD messages. It starts
		// hidden and is opened from the home button.
		menu_area.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		menu_area.setVisibility(View.GONE);
	}

	// Labels are upper-cased with the device's default locale. The total shows currentItemAmount,
	// which is 0 at this point.
	public void setupLabels() {
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));
		cart_total_label.setText(mResources.getString(R.string.total).toUpperCase(Locale.getDefault()));
		cart_total_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
		new_item_detail_label.setText(mResources.getString(R.string.item).toUpperCase(Locale.getDefault()));
		new_item_detail_name.setHint(mResources.getString(R.string.item));
		cart_empty_label.setText(mResources.getString(R.string.empty).toUpperCase(Locale.getDefault()));
	}

	// Only these five views route through onClick. The keypad and the menu post to mViewHandler,
	// and the saved list has its own item listener.
	public void setupController() {
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		card_total_area.setOnClickListener(this);
		saved_item_list_show_btn.setOnClickListener(this);
	}

	// Any open popup is closed first. If one was open, a tap on the Bluetooth icon only closes it
	// and does not reopen it, so the icon toggles its popup.
	@Override
	public void onClick(View v) {
		boolean mQuickActionJustDismissed = false;
		if (!mQuickAction.isDismissed) {
			mQuickAction.dismiss();
			mQuickActionJustDismissed = true;
		}
		if (v == action_bar_custom_bt_reader_img) {
			// The popup opens only when preferences hold a valid Bluetooth reader. When the reader
			// is fully connected it offers Swipe (id 1) and Disconnect (id 2); otherwise it offers
			// Connect (id 3). These ids are matched in mQuickActionClicked.
			if (AppPreferences.isValidCardReaderBluetooth(mContext)) {
				if (BluetoothDeviceService.isDeviceCompletlyConnected()) {
					ActionItem itm1 = new ActionItem(1, "Swipe", null);
					ActionItem itm2 = new ActionItem(2, "Disconnect", null);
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
				if (!mQuickActionJustDismissed) {
					mQuickAction.show(v);
				}
			}
		} else if (v == action_bar_custom_audio_reader_img) {
			
		} else if (v == action_bar_custom_btn) {
			// Adding works only while the add area is shown. An amount of 0 is refused so that no
			// blank item enters the cart.
			if (add_item_area.getVisibility() == View.VISIBLE) {
				if (currentItemAmount != 0) { // Avoid blank items
					// The item gets id 0L, the typed name, and the typed integer as its amount, so
					// keys "1","2","5","0" give 1250. updateDisplayedCardAmount then clears the
					// entry and refreshes the total.
					mTransaction.addItemToCart(new Item(0L, new_item_detail_name.getText().toString(), currentItemAmount, Item.AMOUNT_TYPE_UNIT, Item.UNIT_TYPE_QUANTITY));
					new_item_detail_name.setText("");
					updateDisplayedCardAmount();
				} else {
					Toast.makeText(mContext, "Please enter an amount for this item!", Toast.LENGTH_LONG).show();
				}
			}
		} else if (v == card_total_area) {
			// Tapping the total switches between the cart list and the keypad layout.
			if (cart_area.getVisibility() == View.VISIBLE) {
				showNewItemLayout();
			} else {
				showCartLayout();
			}
		} else if (v == saved_item_list_show_btn) {
			// Toggles the saved list: back to the keypad layout when open, opens it otherwise.
			if (saved_item_list.getVisibility() == View.VISIBLE) {
				showNewItemLayout();
			} else {
				showSavedItemLayout();
			}
		}
	}

	// Action 1 goes through the bound service instance that onServiceConnected assigns. Actions 2
	// and 3 call static methods on the service class.
	private QuickAction.OnActionItemClickListener mQuickActionClicked = new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			if (actionId == 1) {
				// Swipe the card
				btService.askForSwipeCard();
			} else if (actionId == 2) {
				// Disconnect
				BluetoothDeviceService.stopAllConnection(true);
			} else if (actionId == 3) {
				// Connect
				BluetoothDeviceService.connectDevice(Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25);
			} 
		}
	};
	
	// Key -1 deletes the last typed digit, keys 0 to 9 append that digit, and key 10 appends "00".
	// Any other key leaves digit as "". For example, "12" followed by key 10 is checked as
	// ("12","00") and becomes "1200". Starting with key 0 or 10 shows a toast, while key 5 on an
	// empty entry gives "5".
	public void keyboardActionShort(int key) {
		if (key == -1) {
			if (currentItemAmountString.length() > 0) {
				// A backspace on an empty entry changes nothing but still refreshes the display
				// and vibrates.
				currentItemAmountString = currentItemAmountString.substring(0, currentItemAmountString.length() - 1);
			}
			updateDisplayedAmount(true);
		} else {
			String digit = "";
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
				default:
					break;
			}
			// A leading "0" or "00" is rejected
			if (currentItemAmountString.equals("") && (key == 0 || key == 10)) {
				Toast.makeText(mContext, "Key not valid!", Toast.LENGTH_SHORT).show();
			} else {
				// ToolsConstant.isValidAmount decides whether the longer string is allowed. When
				// it returns false the entry stays as it was and only a toast appears.
				if (ToolsConstant.isValidAmount(currentItemAmountString, digit)) {
					currentItemAmountString = currentItemAmountString + digit;
					updateDisplayedAmount(true);
				} else {
					Toast.makeText(mContext, "Amount too excessive!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	// A long press on key -1 clears the whole entry at once. Other long presses do nothing.
	public void keyboardActionLong(int key) {
		switch (key) {
			case -1:
				currentItemAmountString = "";
				updateDisplayedAmount(true);
				break;
			default:
				// Do nothing
				break;
		}
	}

	// Re-derives currentItemAmount from the typed string each time, so the string is the only
	// source of the amount. With vib set, the device vibrates for 100 ms as key feedback.
	public void updateDisplayedAmount(boolean vib) {
		if(vib){ vibrator.vibrate(100); }
		if (currentItemAmountString.equals("")) {
			currentItemAmount = 0;
		} else {
			currentItemAmount = Integer.parseInt(currentItemAmountString);
		}
		new_item_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
	}

	// Resets the typed entry to empty and shows the transaction's total. It is called after an
	// item is added or removed and after a new transaction starts.
	public void updateDisplayedCardAmount() {
		currentItemAmountString = "";
		currentItemAmount = 0;
		cart_total_amount.setText(Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));
		updateDisplayedAmount(false);
	}

	// The keypad view: the add area and keypad are shown, the cart and saved list are hidden, and
	// the toggle reads "+" because the list is closed.
	public void showNewItemLayout() {
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		new_item_area.setVisibility(View.VISIBLE);
		saved_item_list.setVisibility(View.GONE);
		saved_item_list_show_btn.setText("+");
		showNewItem();
	}

	// Restores the Add button and the main area and hides the menu. It leaves the visibility of
	// the sub-areas inside the main area unchanged.
	public void showNewItem() {
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));
		menu_area.setVisibility(View.GONE);
		main_area.setVisibility(View.VISIBLE);
	}

	// The saved list takes the keypad's place and the toggle reads "-". INVISIBLE hides the Add
	// button but keeps its space in the action bar.
	public void showSavedItemLayout() {
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		new_item_area.setVisibility(View.GONE);
		saved_item_list.setVisibility(View.VISIBLE);
		saved_item_list_show_btn.setText("-");
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
		menu_area.setVisibility(View.GONE);
		main_area.setVisibility(View.VISIBLE);
	}

	// The adapter is rebuilt first, so the list and the empty label match the cart as it is now.
	public void showCartLayout() {
		updateAdapterCard();
		add_item_area.setVisibility(View.GONE);
		cart_area.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
		menu_area.setVisibility(View.GONE);
		main_area.setVisibility(View.VISIBLE);
	}
	
	// An empty cart (total 0) stops here with a toast. Otherwise the cart is shared through
	// MyApplication.myTransaction before the manual-entry screen starts, and its outcome returns
	// through onActivityResult.
	public void showManualCardLayout(){
		if (mTransaction.getTotalAmount() == 0) {
			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		} else {
			MyApplication.myTransaction = mTransaction;
			Intent intent = new Intent(this, ManualCardEntryActivity.class);
			this.startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
		}
	}

	// ************************************************** MENU OPTIONS **************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button walks back the same steps as onBackPressed: it closes a popup, then the
		// menu, then the cart or saved list. At the last step it opens the menu instead of leaving
		// the screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!mQuickAction.isDismissed) {
				mQuickAction.dismiss();
			} else {
				if (menu_area.getVisibility() == View.VISIBLE) {
					showNewItem();
				} else if (cart_area.getVisibility() == View.VISIBLE) {
					showNewItemLayout();
				} else if (saved_item_list.getVisibility() == View.VISIBLE) {
					showNewItemLayout();
				} else {
					// The menu replaces the whole main area, and the Add button is hidden while
					// the menu is shown.
					main_area.setVisibility(View.GONE);
					menu_area.setVisibility(View.VISIBLE);
					action_bar_custom_btn.setVisibility(View.INVISIBLE);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Every message first closes any open popup. msg.what names the source (keyboard or menu) and
	// arg1 names the action; for the keyboard, arg2 carries the key code.
	private final Handler mViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mQuickAction.isDismissed) {
				mQuickAction.dismiss();
			}
			switch (msg.what) {
				case Index.KEYBOARD_NUM_ACTION_CMD: // Keyboard
					switch (msg.arg1) {
						case Index.KEYBOARD_ACTION_SHORT: // Short click
							keyboardActionShort(msg.arg2);
							break;
						case Index.KEYBOARD_ACTION_LONG: // Long click
							keyboardActionLong(msg.arg2);
							break;
						default:
							break;
					}
					break;
				case Index.MENU_ACTION_CMD: // Menu
					switch (msg.arg1) {
						// Closing the menu shows the main area again and leaves the keypad, cart
						// or list in the state it had before.
						case Index.MENU_ACTION_CLOSE_MENU: // Back from menu to keyboard
							menu_area.setVisibility(View.GONE);
							main_area.setVisibility(View.VISIBLE);
							break;
						case Index.MENU_ACTION_CART: // Cart
							showCartLayout();
							break;
						case Index.MENU_ACTION_ADD_ITEM: // New item
							showNewItemLayout();
							break;
						case Index.MENU_ACTION_MANUAL_CARD: // Manual entry
							showManualCardLayout();
							break;
						case Index.MENU_ACTION_HISTORY: // History
							// Before another screen opens, the action bar is reset and all
							// Bluetooth connections are stopped. The same steps are used for
							// Settings, Account and Contact.
							showNewItem();
							BluetoothDeviceService.stopAllConnection(true);
							Intent intent = new Intent(CartNoSlidingActivity.this, HistoryActivity.class);
				    		CartNoSlidingActivity.this.startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
							break;
						case Index.MENU_ACTION_SETTINGS: // Settings
							showNewItem();
							BluetoothDeviceService.stopAllConnection(true);
							Intent intent2 = new Intent(CartNoSlidingActivity.this, SettingsActivity.class);
				    		CartNoSlidingActivity.this.startActivityForResult(intent2, Index.REQUEST_CODE_ACTIVITY);
							break;
						case Index.MENU_ACTION_ACCOUNT: // Account
							showNewItem();
							BluetoothDeviceService.stopAllConnection(true);
							Intent intent3 = new Intent(CartNoSlidingActivity.this, AccountActivity.class);
				    		CartNoSlidingActivity.this.startActivityForResult(intent3, Index.REQUEST_CODE_ACTIVITY);
							break;
						case Index.MENU_ACTION_CONTACT: // Contact
							showNewItem();
							BluetoothDeviceService.stopAllConnection(true);
							Intent intent4 = new Intent(CartNoSlidingActivity.this, ContactActivity.class);
				    		CartNoSlidingActivity.this.startActivityForResult(intent4, Index.REQUEST_CODE_ACTIVITY);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	};

	// ************************************************** ACTIVITIES FUNCTIONS **************************************************
	public void leaveActivity(int code) {
		// The result code goes back to whichever screen started this one, and then the activity
		// finishes.
		setResult(code);
		finish();
	}

	// Branches on the result code alone, so any child screen can ask for any of these outcomes.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case Index.REQUEST_RESULT_NEW_TRANSACTION:
				// A new sale drops the shared transaction, starts an empty cart and zeroes the
				// entry and the total. The cart adapter is rebuilt from the new cart the next time
				// showCartLayout runs.
				MyApplication.myTransaction = null;
				mTransaction = new Transaction();
				updateDisplayedCardAmount();
				showNewItemLayout();
				break;
			case Index.REQUEST_RESULT_KEEP_TRANSACTION:
				showNewItemLayout();
				break;
			case Index.REQUEST_RESULT_SIGN_OUT:
				leaveActivity(resultCode);
				break;
			case Index.REQUEST_RESULT_MANUAL_CARD_ENTRY: // Manual card entry
				// Six strings are read from the result extras and handed on as if they were a card
				// read.
				String holder_name = data.getExtras().getString(Index.MANUAL_CARD_HOLDER_NAME);
				String number = data.getExtras().getString(Index.MANUAL_CARD_NUMBER);
				String exp_month = data.getExtras().getString(Index.MANUAL_CARD_EXP_MONTH);
				String exp_year = data.getExtras().getString(Index.MANUAL_CARD_EXP_YEAR);
				String card_cvv = data.getExtras().getString(Index.MANUAL_CARD_CVV);
				String zip_code = data.getExtras().getString(Index.MANUAL_CARD_ZIP_CODE);
				manualCardEntryResult(holder_name, number, exp_month, exp_year, card_cvv, zip_code);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
		
		// Location
		locService.stopLocationService();
		
		// Audio
		stopAudioDevice();
		
		((MyApplication) this.getApplication()).setCallback(null);
		
		// Unbind BT Service
		this.unbindService(mBTServiceConnection);
		
		try{
			this.unregisterReceiver(mHeadsetReceiver);
			this.unregisterReceiver(mNoisyAudioStreamReceiver);
		}catch(Exception e){
			
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logging.writeLogError(debugEnabled, TAG, "--- STOP ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logging.writeLogError(debugEnabled, TAG, "--- DESTROY ---");
	}
	
	// Each back press undoes one step: close the popup, close the menu, leave the cart or saved
	// list for the keypad. Only from the plain keypad view does it stop Bluetooth and finish with
	// REQUEST_RESULT_LEAVE_APPLICATION.
	@Override
	public void onBackPressed() {
		if (!mQuickAction.isDismissed) {
			mQuickAction.dismiss();
		} else {
			if (menu_area.getVisibility() == View.VISIBLE) {
				showNewItem();
			} else if (cart_area.getVisibility() == View.VISIBLE) {
				showNewItemLayout();
			} else if (saved_item_list.getVisibility() == View.VISIBLE) {
				showNewItemLayout();
			} else {
				BluetoothDeviceService.stopAllConnection(true);
				leaveActivity(Index.REQUEST_RESULT_LEAVE_APPLICATION);
			}
		}
	}

	// ************************************************** CART FUNCTIONS **************************************************
	public class CardAdapter extends ArrayAdapter<Item> {
		/**
		 * items is the same list object that the adapter was built from, so it reflects the cart
		 * as it was when updateAdapterCard last ran.
		 */
		private final Context context;
		private final List<Item> items;

		public CardAdapter(Context context, List<Item> items) {
			super(context, R.layout.list_cart_item, items);
			this.context = context;
			this.items = items;
		}

		/**
		 * Inflates a fresh row for each call. A blank item name is shown as the no_description
		 * string, and the amount goes through the same formatter as the total.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cart_item_row;
			cart_item_row = inflater.inflate(R.layout.list_cart_item, parent, false);
			TextView list_cart_item_label = (TextView) cart_item_row.findViewById(R.id.list_cart_item_label);
			TextView list_cart_item_amount = (TextView) cart_item_row.findViewById(R.id.list_cart_item_amount);
			ImageView list_cart_item_delete = (ImageView) cart_item_row.findViewById(R.id.list_cart_item_delete);
			if (items.get(position).getName().equals("")) {
				list_cart_item_label.setText(mResources.getString(R.string.no_description));
			} else {
				list_cart_item_label.setText(items.get(position).getName());
			}
			list_cart_item_amount.setText(Tools.getValueFormattedLabel(items.get(position).getAmount()));
			list_cart_item_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the item by its row position, then rebuilds the adapter so positions
					// match the shorter list, and refreshes the total.
					mTransaction.removeItemToCart(position);
					updateAdapterCard();
					updateDisplayedCardAmount();
				}
			});
			return cart_item_row;
		}
	}

	// A new adapter is set on each call. An empty cart shows the empty label in place of the list.
	public void updateAdapterCard() {
		cardAdapter = new CardAdapter(mContext, mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
		if (mTransaction.getCartList().size() > 0) {
			cart_empty_label.setVisibility(View.GONE);
			cart_item_list.setVisibility(View.VISIBLE);
		} else {
			cart_empty_label.setVisibility(View.VISIBLE);
			cart_item_list.setVisibility(View.GONE);
		}
	}
	
	// Receives messages from the audio reader service and the ones posted by
	// manualCardEntryResult. arg1 names the source: 1 marks a manual entry and is handled as not
	// encrypted, while the audio reader type is handled as encrypted.
	private final Handler mCardReaderAudioHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Index.BLUETOOTH_CONNECTION_STATE_CHANGED: // Reader state
				switch(msg.arg1){
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					// For the audio reader, state 2 hides the icon and state 0 shows the
					// missing-reader icon. Other states leave the icon unchanged.
					switch(msg.arg2){
					case 2:
						action_bar_custom_audio_reader_img.setVisibility(View.GONE);
						break;
					case 0:
						action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
						action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			case Index.CARD_SWIPED: // Card data
				switch (msg.arg1) {
				case 1:
					cardSwipedOnCardReaderAction(msg, false);
					break;
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					cardSwipedOnCardReaderAction(msg, true);
					break;
				default:
					break;
				}
				break;
			case Index.CARD_SWIPED_ERROR_PARSING: // Card parsing error
				switch (msg.arg1) {
				case 1:
					errorCardParsingOnCardReaderAction();
					break;
				case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
					errorCardParsingOnCardReaderAction();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	
	// Packs the manual fields into the seven-slot order that cardSwipedOnCardReaderAction reads.
	// Slot 4 (additional data) is empty, so the payment type becomes MANUAL_NON_ENCRYPTED. The
	// message carries arg1 1 and is queued on the handler, so it is processed on a later pass of
	// the main looper rather than inside onActivityResult.
	public void manualCardEntryResult(String holder_name, String number, String exp_month, String exp_year, String card_cvv, String zip_code) {
		String[] toBeReturned = new String[] {holder_name, number, exp_month, exp_year, "", card_cvv, zip_code};
		Message msg = mCardReaderAudioHandler.obtainMessage(Index.CARD_SWIPED, 1, -1);
		Bundle bundle = new Bundle();
		bundle.putStringArray(Index.CARD_DATA, toBeReturned);
		bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, null);
		msg.setData(bundle);
		mCardReaderAudioHandler.sendMessage(msg);
		
	}
	
	public void errorCardParsingOnCardReaderAction() {
		Toast.makeText(mContext, "Card Parsing Error!", Toast.LENGTH_LONG).show();
	}

	// There are two gates: an internet connection, then a non-empty cart (total not 0). Past them,
	// card fields are read from slots 0 to 6 of CARD_DATA and copied into the transaction. The
	// transaction is then shared, and the signature screen is started.
	public void cardSwipedOnCardReaderAction(Message msg, boolean isEncrypted) {
		if (!ToolsConstant.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		} else if (mTransaction.getTotalAmount() == 0) {
			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		} else {
			String[] cardData = msg.getData().getStringArray(Index.CARD_DATA);
			String[] cardEncryptedData = msg.getData().getStringArray(Index.CARD_DATA_ENCRYPTED);
			String card_holder_name = cardData[0];
			String card_number = cardData[1];
			String card_expiration_month = cardData[2];
			String card_expiration_year = cardData[3];
			String additional_data = cardData[4];
			String card_cvv = cardData[5];
			String card_zip_code = cardData[6];
			// For encrypted reads, slot 0 of the encrypted array holds a serial number. When it
			// differs from the stored one, it is saved and the reader is marked not activated.
			if(isEncrypted && cardEncryptedData != null) {
				String sn = cardEncryptedData[0];
				if(!AppPreferences.getCardReaderSerialNumber(mContext).equals(sn)){
					AppPreferences.setCardReaderSerialNumber(mContext, sn);
					AppPreferences.setCardReaderActivated(mContext, false);
				}
			}
			// A payment method id of "CA" from the card number is refused with the invalid_payment
			// message, and the transaction is left untouched.
			String paymentMethod = Transaction.getPaymentMethodId(card_number);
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
				// The location is attached only when the application has one stored.
				if (MyApplication.myLocation != null) {
					mTransaction.setTransactionLatitude(MyApplication.myLocation.getLatitude());
					mTransaction.setTransactionLongitude(MyApplication.myLocation.getLongitude());
				}
				// The encrypted flag selects SWIPED_ENCRYPTED. Otherwise an empty additional-data
				// field selects MANUAL_NON_ENCRYPTED, which is what manualCardEntryResult
				// produces, and a non-empty one selects SWIPED_NON_ENCRYPTED.
				if (isEncrypted) {
					mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_ENCRYPTED);
				} else {
					if (additional_data.equals("")) {
						mTransaction.setPaymentType(Index.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED);
					} else {
						mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_NON_ENCRYPTED);
					}
				}
				MyApplication.myTransaction = mTransaction;
				Intent intent = new Intent(this, SignatureActivity.class);
	    		this.startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
			} else {
				Toast.makeText(mContext, mResources.getString(R.string.invalid_payment), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/* Bluetooth Service connection */
    private ServiceConnection mBTServiceConnection = new ServiceConnection() {
        // The binder is cast to the service's own binder type to reach the service instance used
        // for swipe requests.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Bind the service binder to the activities BT Service
            BluetoothDeviceService.BluetoothDeviceBinder b = (BluetoothDeviceService.BluetoothDeviceBinder) service;
            btService = b.getService();                  
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	btService = null;
        }
    };
    
    // The Handler.Callback that onResume registers with MyApplication and onPause clears, so
    // Bluetooth events reach this screen only while it is resumed. It returns true for every
    // message.
    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// After 1.5 s the service is started again and BLUETOOTH_SERVICE_RESTART is posted to
			// the application's handler. When that arrives here, another 1.5 s delay leads to
			// RESTART_CONNECTION, which calls restartConnection, about 3 s after the destroy
			// event.
			case Index.BLUETOOTH_SERVICE_DESTROYED:
				Toast.makeText(mContext, "Bluetooth Service Destroy Basic", Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	BluetoothDeviceService.actionStart(mContext);
		            	((MyApplication) CartNoSlidingActivity.this.getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART).sendToTarget();
		            }
		        }, 1500); 
				break;
			case Index.BLUETOOTH_SERVICE_RESTART:
				 new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	BluetoothDeviceService.actionStart(mContext);
		            	((MyApplication) CartNoSlidingActivity.this.getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART_CONNECTION).sendToTarget();
		            }
        		}, 1500); 
				break;
			case Index.BLUETOOTH_SERVICE_RESTART_CONNECTION:
				BluetoothDeviceService.restartConnection();
				break;
			case Index.BLUETOOTH_CONNECTION_FAILED:
				break;
			case Index.BLUETOOTH_CONNECTION_STATE_CHANGED:
				// Update status icon
				switch (msg.arg1) {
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
							default:
								break;
						}
						break;
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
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
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case Index.BLUETOOTH_STATE_CHANGED:
				// Bluetooth adapter state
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
					case BluetoothAdapter.STATE_TURNING_ON:
						action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
						break;
					default:
						break;
				}
				break;
			case Index.CARD_SWIPED:
				// Reads from either Bluetooth reader type are handled as not encrypted, so the
				// payment type then depends on the additional-data slot.
				switch (msg.arg1) {
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
						cardSwipedOnCardReaderAction(msg, false);
						break;
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
						cardSwipedOnCardReaderAction(msg, false);
						break;
					default:
						break;
				}
				break;
			case Index.CARD_SWIPED_ERROR_PARSING:
				switch (msg.arg1) {
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
						errorCardParsingOnCardReaderAction();
						break;
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
						errorCardParsingOnCardReaderAction();
						break;
					default:
						break;
				}
				break;
			case Index.BLUETOOTH_FAILURE:
				break;
			case Index.BLUETOOTH_CONNECTION_LOST:
				// Only the two Bluetooth reader types get a toast; other sources are ignored.
				switch (msg.arg1) {
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
						Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
						break;
					case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
						Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
				break;
			case Index.SWIPE_STATE:
				break;
			default:
				break;
		}
		return true;
	}
    
    /* Headset receiver */
  	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
  		
  		// Acts only when the preferences hold a valid audio reader. On plug-in the device is
  		// marked connected before starting. On unplug it stops before being marked disconnected,
  		// because stopAudioDevice does nothing once the flag is false. Any exception is swallowed.
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			try {
				if (AppPreferences.isValidCardReaderAudio(mContext)) {
					if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
						// A missing "state" extra defaults to 0 and is handled as an unplug.
						int headSetState = intent.getIntExtra("state", 0);
						if (headSetState == 1) {
							mCardReaderAudioService.setDeviceConnected(true);
							startAudioDevice();
						} else {
							stopAudioDevice();
							mCardReaderAudioService.setDeviceConnected(false);
						}
					}
				}
			} catch (Exception e) {
				;
			}
  		}
  	};
  	
  	// When audio becomes noisy, the reader is stopped but the connected flag is left as is, so a
  	// later plug-in event can start it again.
  	private BroadcastReceiver mNoisyAudioStreamReceiver = new BroadcastReceiver() {
  	    @Override
  	    public void onReceive(Context context, Intent intent) {
  	    	if (AppPreferences.isValidCardReaderAudio(mContext)) {
  	    		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
  	    			stopAudioDevice();
  	    		}
  	    	}
  	    }
  	}; 
  	
  	// Starts only when the headset receiver has marked the device connected. Otherwise it shows
  	// the not-connected message.
  	public void startAudioDevice() {
		if (mCardReaderAudioService.isDeviceConnected()) {
			mCardReaderAudioService.start();
		} else {
			Toast.makeText(mContext, mResources.getString(R.string.card_reader_not_connected), Toast.LENGTH_LONG).show();
		}
	}
  	
  	// Stops only a device marked connected, which is why the headset receiver stops the device
  	// before clearing the flag.
  	public void stopAudioDevice() {
		if (mCardReaderAudioService.isDeviceConnected()) {
			mCardReaderAudioService.stop();
		}
	}
	
	// The icon starts as missing when an audio reader is configured and as none when it is not.
	// Later state messages in mCardReaderAudioHandler change it.
	public void updateCardReaderAudioState(){
		if (AppPreferences.isValidCardReaderAudio(mContext)) {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
		} else {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
	}
	
	// Takes the icon from the state last stored in MyApplication.mIndicator. With no valid
	// Bluetooth reader configured, the icon is set to none and hidden.
	public void updateCardReaderBluetoothState(){
		int state = MyApplication.mIndicator;
		if (AppPreferences.isValidCardReaderBluetooth(mContext)) {
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
			switch(state){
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
				default:
					break;
			}
		} else {
			action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
			action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		}
	}
	
}
