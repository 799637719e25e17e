/*
 * A point-of-sale cart screen: the user types item amounts on a numeric keypad, adds them to a
 * Transaction cart, reviews or deletes cart rows, or keys card details in by hand. Card data from
 * the manual form, the headset-jack audio reader and the Bluetooth readers all ends up in
 * cardSwipedOnCardReaderAction, which fills the Transaction, publishes it as
 * MyApplication.myTransaction and opens SignatureActivity for a result. Child views post to
 * mViewHandler, audio reader events and manual submissions go through mCardReaderAudioHandler, and
 * Bluetooth service events reach handleMessage through the application callback that onResume sets
 * and onPause clears. Which of add_item_area, cart_area, manual_card_area and saved_item_list is
 * visible is the screen state that the click, back and home handlers read.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.pos.whitelabel.res.view.ManualTransactionView;
import com.pos.whitelabel.res.view.WheelChoiceView;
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
 * Implements Handler.Callback so the application can forward Bluetooth service messages to
 * handleMessage. The sliding menu content is a CartMenuView that is re-initialised with a
 * different menu action each time the visible panel changes.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi"})
public class CartWithManualActivity extends SlidingActivity implements View.OnClickListener, SlidingMenu.OnOpenedListener, Handler.Callback {

	private final String TAG = this.getClass().getSimpleName(); 
	
	// Context, System
	Context mContext;
	// The inflater, resources, input manager and vibrator are fetched once in onCreate; later
	// methods such as updateDisplayedAmount use them without null checks, so none of them may run
	// before onCreate.
	LayoutInflater mInflater; 
	Resources mResources;
	InputMethodManager inputManager;
	Vibrator vibrator;
	
	// Views
	private LinearLayout add_item_area, cart_area, manual_card_area, card_total_area, new_item_area;
	private TextView cart_total_label, cart_total_amount, cart_empty_label, new_item_detail_label, saved_item_list_show_btn;
	private EditText new_item_detail_name;
	private Button action_bar_custom_btn;
	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img, action_bar_custom_audio_reader_img;	
	private KeyboardNumView keyboard_num;
	private AutoResizeTextView new_item_amount;
	private ListView cart_item_list;
	// Wraps the current transaction's cart list; updateAdapterCard replaces it with a new adapter,
	// which is how a replaced mTransaction reaches the list view.
	private CardAdapter cardAdapter;
	private ScrollView manual_card_form_area;
	private ManualTransactionView manual_card_form;
	private ListView saved_item_list;
	// One picker shared by the expiration month and year fields; which field a picked value
	// belongs to is taken from its getRequestedData() when the result arrives.
	private WheelChoiceView wheel_choice_view;
	CartMenuView menuView;
	
	// Declare Bluetooth
	private BluetoothDeviceService btService = null;
	// Built in onCreate with mCardReaderAudioHandler, so audio reader events are delivered to that
	// handler, not to handleMessage.
	private CardReaderAudioService mCardReaderAudioService = null;
	
	//Declare Location
	private LocationService locService = null;
	
	//Button Quick-action
	private QuickAction mQuickAction;
	
	// Logging 
	private boolean debugEnabled = false;
	
	
	// Transaction Data
	Transaction mTransaction;

	// Listview
	List<String> savedItemList = new ArrayList<String>();
	
	//Variable for input manager
	private String currentItemAmountString = "";
	// The integer form of currentItemAmountString, recomputed only by updateDisplayedAmount and 0
	// while the string is empty. Example: keys 1, 2, 5 give the string "125" and the value 125,
	// which is what gets stored in the new Item.
	private int currentItemAmount = 0;
	
	// Audio
	private AudioManager mAudioMgr;
	
	// Order matters here: the window feature is requested before content is set, mTransaction must
	// exist before setupView builds the cart adapter from its list, and setupView must run before
	// setupLabels and setupController because both use the views it looks up.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	    setContentView(R.layout.activity_cart_with_manual);
	    overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
	    mContext = this;
	    debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
	    mResources = mContext.getResources();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		// Create Card Reader Audio Object
		mCardReaderAudioService = new CardReaderAudioService(mContext, mCardReaderAudioHandler, mAudioMgr);
		
		//Create Location Object
		locService = new LocationService(mContext);
		
		// Setup Sliding Menu
	    setBehindContentView(R.layout.activity_cart_with_manual);
		setBehindContentView(R.layout.activity_cart_with_manual);
		setSlidingActionBarEnabled(false);
		// The menu reports taps to mViewHandler as MENU_ACTION_CMD messages; MENU_ACTION_REGULAR
		// is the menu that goes with the add-item panel.
		menuView = new CartMenuView(mContext, mInflater, 0); 
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR); 

		// Setup ActionBar
		setSupportProgressBarIndeterminateVisibility(false);
		// Inflated without a parent and installed as the action bar's custom view; the reader
		// icons and the action button are found later through action_bar_custom.findViewById, not
		// through the activity's own findViewById.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		
		// Wrap-content size, centred vertically and pinned to the right edge of the action bar.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// On SDK levels above 11 the home icon is first looked up by android.R.id.home. When that
		// view is missing, and on older levels, the platform id "action_bar_icon" is resolved by
		// name; getIdentifier returns 0 when no such id exists, hence the > 0 guard before using
		// it.
		if(Build.VERSION.SDK_INT > 11) {

			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if(home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					ImageView home_logo2 = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo2);
				} 
			}
		} else {
		
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} 
		}    
		    
	    // customize the SlidingMenu
	    getSlidingMenu().setMode(SlidingMenu.LEFT);
	    getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	    getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
	    getSlidingMenu().setShadowDrawable(R.drawable.shadow);
	    getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    getSlidingMenu().setFadeDegree(0.9F);
	    getSlidingMenu().setShadowWidth(10);
	    getSlidingMenu().setOnOpenedListener(this);
	    // The CartMenuView built above becomes the content slid in from the left.
	    getSlidingMenu().setMenu(menuView.getView());
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    // A fresh cart for each activity instance; onActivityResult swaps in another one after
	    // REQUEST_RESULT_NEW_TRANSACTION.
	    mTransaction = new Transaction();
	    
	    // Initialize Menu, Widgets
	    setupView();
	    setupLabels();
	    setupController();
	    
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}
	
	// Acquires everything onPause releases: location updates, the application callback, the
	// service binding and both broadcast receivers, so each resume and pause pair stays balanced.
	@Override
	protected void onResume() {
		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		
		// Start Location Update
		locService.startLocationService();
		
		// Handler initialization for Bluetooth: in order to communicate with the BluetoothService we pass the Handler for the connection
		((MyApplication)this.getApplication()).setCallback(this);
		
		// Bind Bluetooth Service -> chiamato all'apertura della pagina che utilizza il bluetooth!
	    Intent intent = new Intent(this, BluetoothDeviceService.class);
	    // BIND_AUTO_CREATE creates the service if needed; btService is only assigned later in
	    // mBTServiceConnection.onServiceConnected, so it is null until that callback runs.
	    bindService(intent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
	    	    
	    // Start Bluetooth Service
	    BluetoothDeviceService.actionStart(mContext);
	    
	    // Update icon of Card Reader Audio Connection Status
	    updateCardReaderAudioState();
	    
	    // Update icon of Card Reader Bluetooth Connection Status
	    updateCardReaderBluetoothState();
	    
	    // Register Headphone Listener
	    registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	    
	    // Register Noisy Audio Stream Listener
	    registerReceiver(mNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	    
	    // Check if Crash Log need to be sent
	    if(!AppPreferences.getCrashInfo(mContext).equals("")) {
	    	
	    	// Create Metric Object
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	// Display metrics are collected so they can be sent together with the crash log.
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	
	    	// Send Crash Log via E-mail
	    	String log = AppPreferences.getCrashInfo(mContext);
	    	// The stored crash text is read again and mailed, and the preference is then set back
	    	// to empty so the next resume does not send the same log.
	    	EmailManager emailMgr = new EmailManager(mContext);
	    	emailMgr.sendCrashInfo(log, metrics, getContentResolver());
	    	
	    	// Reset Crash Info Preference
	    	AppPreferences.setCrashInfo(mContext, "");
	    	
	    	
	    }
	    
	    // Every resume ends with stopAllConnection(true) after the service has been started; the
	    // same call comes before each menu launch of another activity and before leaving in
	    // onBackPressed.
	    BluetoothDeviceService.stopAllConnection(true);
		
	}
	
	// Looks up every view and attaches the list adapters; it runs once from onCreate. Action-bar
	// widgets come from action_bar_custom, the rest from the content layout. An empty QuickAction
	// is created here so onClick, onBackPressed, the home button and mViewHandler can read
	// isDismissed before any menu has been shown.
	public void setupView() {
		
		action_bar_custom_bt_reader_img = (ImageView) (action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img));
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);	
    	
		action_bar_custom_audio_reader_img = (ImageView) (action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img));
		action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);		
		
		// Initialize Quick Action Menu 
		mQuickAction 	= new QuickAction(this, 1);
		
		action_bar_custom_btn = (Button) (action_bar_custom.findViewById(R.id.action_bar_custom_btn));
		
		card_total_area = (LinearLayout) findViewById(R.id.cart_total_area);
		
		cart_total_label = (TextView) findViewById(R.id.cart_total_label);
		cart_total_amount = (TextView) findViewById(R.id.cart_total_amount);
		
		add_item_area = (LinearLayout) findViewById(R.id.add_item_area);	
		
		new_item_detail_label = (TextView) findViewById(R.id.new_item_detail_label);
		new_item_detail_name = (EditText) findViewById(R.id.new_item_detail_name);

		// Only IME_ACTION_DONE is consumed, by hiding the soft keyboard from the focused view; for
		// any other action it returns false and leaves the event to default handling.
		new_item_detail_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

	        	boolean handled = false;
	            if ((actionId == EditorInfo.IME_ACTION_DONE)) {
	            	
	            	View view = getCurrentFocus();
	            	if (view != null && inputManager != null) {

	            		inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	            	}
	                handled = true;
	            } 
	            
	            return handled;
	        }
	    });
		
		saved_item_list_show_btn = (TextView) findViewById(R.id.saved_item_list_show_btn);		
		
		new_item_area = (LinearLayout) findViewById(R.id.new_item_area);
		
		new_item_amount = (AutoResizeTextView) findViewById(R.id.new_item_amount);
		// The starting text size comes from an integer resource.
		new_item_amount.setTextSize(mResources.getInteger(R.integer.new_item_amount_txt_size_int));
		// Shows the formatted zero amount without vibrating.
		updateDisplayedAmount(false);
		
		keyboard_num = (KeyboardNumView) findViewById(R.id.keyboard_num);
		// The keypad reports presses to mViewHandler as KEYBOARD_NUM_ACTION_CMD messages.
		keyboard_num.initView(mViewHandler);
		
		saved_item_list = (ListView) findViewById(R.id.saved_item_list);
		// The saved list starts hidden; saved_item_list_show_btn toggles it.
		saved_item_list.setVisibility(View.GONE);
		
		// Populate Test List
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
		
		// Each string is shown in list_single_item_label inside a list_single_item row.
		ArrayAdapter<String> namesAA = new ArrayAdapter<String>(this, R.layout.list_single_item, R.id.list_single_item_label, savedItemList);
		saved_item_list.setAdapter(namesAA);   
		
		saved_item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			    	// The clicked row is cast straight to TextView, so the root of
			    	// list_single_item must be that TextView; its text fills the item name and the
			    	// add panel is shown again.
			    	String itemSelected = ((TextView) view).getText().toString();
			    	
			    	new_item_detail_name.setText(itemSelected);
			    	  
			    	showNewItemLayout();
			}
		});
		
		cart_area = (LinearLayout) findViewById(R.id.cart_area);
		// The cart starts hidden, which makes the add-item panel the starting state.
		cart_area.setVisibility(View.GONE);
		cart_item_list = (ListView) findViewById(R.id.cart_item_list);
		// The adapter shares the list returned by getCartList, so row positions match cart
		// indexes.
		cardAdapter = new CardAdapter(mContext, mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
				
		cart_empty_label = (TextView) findViewById(R.id.cart_empty_label);		
		
		manual_card_area = (LinearLayout) findViewById(R.id.manual_card_area);	
		manual_card_area.setVisibility(View.GONE);
		
		manual_card_form_area = (ScrollView) findViewById(R.id.manual_card_form_area);	
		manual_card_form_area.setScrollbarFadingEnabled(false);
		
		manual_card_form = (ManualTransactionView) findViewById(R.id.manual_card_form);
		// The manual card form reports to mViewHandler.
		manual_card_form.initView(this, mViewHandler, ManualTransactionView.TYPE_TRANSACTION, true);
		
		wheel_choice_view = (WheelChoiceView) findViewById(R.id.wheel_choice_view);
		// The picker reports opening, closing and picked values to mViewHandler as
		// WHEEL_ACTION_CMD messages.
		wheel_choice_view.initView(mViewHandler);
		wheel_choice_view.setVisibility(View.GONE);
		
	}
	
	// Labels are upper-cased with the default locale. The total starts from currentItemAmount,
	// which is still 0 at this point.
	public void setupLabels() {
	    
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));

		cart_total_label.setText(mResources.getString(R.string.total).toUpperCase(Locale.getDefault()));
		cart_total_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
		
		new_item_detail_label.setText(mResources.getString(R.string.item).toUpperCase(Locale.getDefault()));
		new_item_detail_name.setHint(mResources.getString(R.string.item));
		
		cart_empty_label.setText(mResources.getString(R.string.empty).toUpperCase(Locale.getDefault()));
	}
	
	// All five targets share onClick, which tells them apart by comparing view identity.
	public void setupController() {

		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		card_total_area.setOnClickListener(this);
		saved_item_list_show_btn.setOnClickListener(this);
		
	}
	
	// Opening the sliding menu triggers no extra work.
	@Override
	public void onOpened() {
	}

	// Any click first dismisses an open quick-action menu. If one was open, a tap on the Bluetooth
	// icon only closes it and does not reopen it, so the icon toggles the menu.
	@Override
	public void onClick(View v) {
	
		// Dismiss the Quick Action Menu (if there is one!)
		boolean mQuickActionJustDismissed = false;
		if(!mQuickAction.isDismissed) {
			mQuickAction.dismiss();
			mQuickActionJustDismissed = true;
		}
		
		// Show the Quick Action Menu for BT Reader
		if (v == action_bar_custom_bt_reader_img) {

			// Check if the Bluetooth card reader is valid
			if(AppPreferences.isValidCardReaderBluetooth(mContext)) {
			
		    	// Get the right Quick Action Content
				if(BluetoothDeviceService.isDeviceCompletlyConnected()) {
			    	
					// Init Quick Action Items
					ActionItem itm1 = new ActionItem(1, "Swipe", null);
			    	// These action ids are the ones mQuickActionClicked switches on: 1 asks the
			    	// bound service for a swipe and 2 stops all connections.
			    	ActionItem itm2 = new ActionItem(2, "Disconnect", null);
			    	
			    	// A new QuickAction replaces the field on every tap so its items match the
			    	// current connection state.
			    	mQuickAction = new QuickAction(this, 1);
					mQuickAction.addActionItem(itm1);
					mQuickAction.addActionItem(itm2);
					
					// Set listener for action item clicked
					mQuickAction.setOnActionItemClickListener(mQuickActionClicked);
					
					// Set listener on window dismissed
					mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
						// Nothing needs to happen on dismissal; callers read isDismissed directly.
						@Override
						public void onDismiss() {}
					});
			    	
			    	
				} else {
					
			    	// When the reader is not fully connected, the only item is id 3, which
			    	// connects the DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25 device.
			    	ActionItem itm1 = new ActionItem(3, "Connect", null);
			    	
			    	// Initialize Menu
			    	mQuickAction 	= new QuickAction(this, 1);
					mQuickAction.addActionItem(itm1);
					
					// Set listener for action item clicked
					mQuickAction.setOnActionItemClickListener(mQuickActionClicked);
					
					// Set listener on window dismissed
					mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
						@Override
						public void onDismiss() {}
					});
				}
			
				// Show Quick Action Menu
				if(!mQuickActionJustDismissed) mQuickAction.show(v);
				
			}
		
		// Audio Reader icon: no action
		} else if (v == action_bar_custom_audio_reader_img) {
			
			

		} else if (v == action_bar_custom_btn) {

			// The same action-bar button means Add on the item panel and Submit on the manual card
			// panel; which panel is visible decides what happens. On the cart and saved-list
			// panels it is invisible.
			if (add_item_area.getVisibility() == View.VISIBLE) {
			
				// A zero amount is refused with a toast, and the item name is kept.
				if (currentItemAmount != 0) {

					// Store new item in Transaction
					mTransaction.addItemToCart(new Item(0L, new_item_detail_name.getText().toString(), currentItemAmount, Item.AMOUNT_TYPE_UNIT, Item.UNIT_TYPE_QUANTITY));
					
					// The name is cleared only after the item is stored.
					new_item_detail_name.setText("");
					
					// Clears the typed amount and shows the new cart total from
					// mTransaction.getTotalAmount().
					updateDisplayedCardAmount();
					
				} else {
					
					Toast.makeText(mContext, "Please enter an amount for this item!", Toast.LENGTH_LONG).show(); 
				}
			
			} else if (manual_card_area.getVisibility() == View.VISIBLE) {
				
				// Validates the form and, when it is valid, sends the card data on through the
				// reader handler.
				verifyManualCardEntry();
			}

		} else if (v == card_total_area) {
			
			// Tapping the total toggles between the cart and the add-item panel.
			if (cart_area.getVisibility() == View.VISIBLE) {
				
				showNewItemLayout();
				
			} else {
				showCartLayout();
			}
		
		} else if (v == saved_item_list_show_btn) {
			
			// The "+"/"-" button toggles the saved list against the item entry area.
			if (saved_item_list.getVisibility() == View.VISIBLE) {
			
				showNewItemLayout();
			} else {
				showSavedItemLayout();
			}
			
		}
		
	}
	
	// Key -1 deletes the last digit, keys 0 to 9 append that digit and key 10 appends "00". A 0 or
	// "00" typed as the first input is refused, so the string never starts with zero, and
	// ToolsConstant.isValidAmount decides whether the longer string is allowed. Example: "12"
	// followed by key 10 becomes "1200" and is shown as Tools.getValueFormattedLabel(1200).
	public void keyboardActionShort(int key) {
		
		// Deleting from an empty string still vibrates and redraws the zero amount.
		if (key == -1) {
			
			if(currentItemAmountString.length() > 0) {
				
				currentItemAmountString = (currentItemAmountString.substring(0, (currentItemAmountString.length() - 1)));
			} 
				
			updateDisplayedAmount(true);
			
		} else {
			
			String digit = "";
			
			switch(key) {
				case 0: digit = "0"; break;
				case 1: digit = "1"; break;
				case 2: digit = "2"; break;
				case 3: digit = "3"; break;
				case 4: digit = "4"; break;
				case 5: digit = "5"; break;
				case 6: digit = "6"; break;
				case 7: digit = "7"; break;
				case 8: digit = "8"; break;
				case 9: digit = "9"; break;
		        case 10: digit = "00"; break;
			}
			
			
				
			// Rejects leading zeros.
			if (currentItemAmountString.equals("") && (key == 0 || key == 10)) {
				
				Toast.makeText(mContext, "Key not valid!", Toast.LENGTH_SHORT).show();
				
			} else {
								
				// The current string and the new digit are passed separately, and the digit is
				// appended only when the check passes.
				if(!ToolsConstant.isValidAmount(currentItemAmountString, digit)) {
					
					Toast.makeText(mContext, "Amount too excessive!", Toast.LENGTH_SHORT).show();
					
				} else {
				
					currentItemAmountString += digit;
					updateDisplayedAmount(true);
				}
			}
		}
		
		
	}
	
	// A long press on -1 clears the whole amount; long presses on other keys do nothing.
	public void keyboardActionLong(int key) {
		
		switch(key) {
			case -1: currentItemAmountString = "";
			updateDisplayedAmount(true); break;
		}
			
	}

	
	
	// The only place that derives currentItemAmount from the digit string. Integer.parseInt needs
	// the string to fit an int, and digits reach the string only after ToolsConstant.isValidAmount
	// accepts them.
	public void updateDisplayedAmount(boolean vib) {
		
		// A 100 ms vibration serves as key feedback; programmatic refreshes pass false.
		if(vib) vibrator.vibrate(100L);
		
		if(currentItemAmountString.equals("")) {

			currentItemAmount = 0;
		} else {

			currentItemAmount = Integer.parseInt(currentItemAmountString);
		}
		
		new_item_amount.setText(Tools.getValueFormattedLabel(currentItemAmount));
		
	}
	
	// Called after the cart changes: clears the typed string and value, shows the cart total, then
	// redraws the zero amount without vibrating.
	public void updateDisplayedCardAmount() {
		
		currentItemAmountString = "";
		currentItemAmount = 0;
		
		cart_total_amount.setText(Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));
		this.updateDisplayedAmount(false);
		
	}
	
	// Layout Visibility
	
	public void showNewItemLayout() {
		
		// Add-item state: the regular menu, the entry area visible, the saved list collapsed with
		// a "+" toggle, and the action-bar button restored to Add.
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		manual_card_area.setVisibility(View.GONE);
		
		new_item_area.setVisibility(View.VISIBLE);
		saved_item_list.setVisibility(View.GONE);
		saved_item_list_show_btn.setText("+");
		
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setText(mResources.getString(R.string.add).toUpperCase(Locale.getDefault()));
	}
	
	public void showSavedItemLayout() {
		
		// While the saved list is open the Add button is hidden; picking a row returns to the
		// entry area.
		menuView.initView(mViewHandler, Index.MENU_ACTION_REGULAR);
		add_item_area.setVisibility(View.VISIBLE);
		cart_area.setVisibility(View.GONE);
		manual_card_area.setVisibility(View.GONE);
		
		new_item_area.setVisibility(View.GONE);
		saved_item_list.setVisibility(View.VISIBLE);
		saved_item_list_show_btn.setText("-");
		
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
	}
	
	public void showCartLayout() {
		
		// The adapter is rebuilt before the cart is shown, so changes made while the cart was
		// hidden appear. INVISIBLE hides the button but keeps its space in the action bar.
		menuView.initView(mViewHandler, Index.MENU_ACTION_CART);
		updateAdapterCard();
		add_item_area.setVisibility(View.GONE);
		cart_area.setVisibility(View.VISIBLE);
		manual_card_area.setVisibility(View.GONE);
		
		action_bar_custom_btn.setVisibility(View.INVISIBLE);
	}
	
	public void showManualCardLayout() {

		// Refused with a toast while the cart total is 0. Otherwise the form is cleared every time
		// it opens, so earlier card entries do not carry over.
		if(mTransaction.getTotalAmount() == 0) {

			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		} else {
		
			menuView.initView(mViewHandler, Index.MENU_ACTION_MANUAL_CARD);
			
			manual_card_form.clearManualCardEntry();
			
			add_item_area.setVisibility(View.GONE);
			cart_area.setVisibility(View.GONE);
			manual_card_area.setVisibility(View.VISIBLE);
			
			action_bar_custom_btn.setVisibility(View.VISIBLE);
			action_bar_custom_btn.setText(mResources.getString(R.string.submit).toUpperCase(Locale.getDefault()));
		}
	}    

	// The home button closes things in priority order: the sliding menu, the quick-action menu,
	// the picker, then any sub-panel back to the add panel. Only when none of these apply does it
	// open the sliding menu. The other item ids go to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		if(getSlidingMenu().isMenuShowing()) {
	
	    			getSlidingMenu().toggle();
	    		} else if(!mQuickAction.isDismissed) {
	    			
	    			mQuickAction.dismiss();
	    		} else if (wheel_choice_view.getVisibility() == View.VISIBLE) {
		    		
		    		hideView(Index.WHEEL_ACTION_CMD);
	    		} else if (cart_area.getVisibility() == View.VISIBLE) {
	    			
	    			showNewItemLayout();
	    		} else if (manual_card_area.getVisibility() == View.VISIBLE) {
	    			
	    			showNewItemLayout();
	    		} else if (saved_item_list.getVisibility() == View.VISIBLE) {
	    			
	    			showNewItemLayout();
	    		} else {
	    			
	    			getSlidingMenu().toggle();
	    		}
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}
	
	// The result code tells the calling activity why this screen closed.
	public void leaveActivity(int resultCode) {
		
		setResult(resultCode);
		finish();
		
	}
	
	// Branches on resultCode only, so results from the menu activities and from SignatureActivity
	// are all handled here, whatever the request code. Unknown result codes leave the screen
	// unchanged.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(resultCode) {
		
			case Index.REQUEST_RESULT_SIGN_OUT: {
				
				// Sign-out from a child activity closes this screen too and passes the same code
				// on.
				leaveActivity(resultCode);
			}; break;

			case Index.REQUEST_RESULT_NEW_TRANSACTION: {

				// Cleaning the transaction
				MyApplication.myTransaction = null;
				// Both the shared reference and the local cart are reset. The list view still
				// holds the old adapter until showCartLayout calls updateAdapterCard.
				mTransaction = new Transaction();
				updateDisplayedCardAmount();
				showNewItemLayout();
			}; break;
			
			case Index.REQUEST_RESULT_KEEP_TRANSACTION: {
				
				// Keeps the cart and its card data and returns to item entry.
				showNewItemLayout();
			}; break;
		}
	}
	
	
	// Releases in onPause what onResume acquired.
	@Override 
	protected void onPause() { 
		super.onPause();
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
		
		// Stop Location Update
		locService.stopLocationService();
		
		// Stop Audio Device
		stopAudioDevice();
		
		((MyApplication)this.getApplication()).setCallback(null); 
		// btService is not cleared here; it is only set to null by onServiceDisconnected.
		unbindService(mBTServiceConnection);
		
		// Unregister Headphone Listener
		try {	
			unregisterReceiver(mHeadsetReceiver);
			unregisterReceiver(mNoisyAudioStreamReceiver);
		} catch(Exception e) {}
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
	
	// Starts the reader only when the service's connected flag is set, which the headset receiver
	// maintains; otherwise it shows a toast.
	public void startAudioDevice() {
		
		if (mCardReaderAudioService.isDeviceConnected() == true) { 
			
			mCardReaderAudioService.start();
		} else { 
			
			Toast.makeText(mContext, mResources.getString(R.string.card_reader_not_connected), Toast.LENGTH_LONG).show();  
		}
		
	}
	    
	// Does nothing when the reader is not marked connected.
	public void stopAudioDevice() {
		
		if (mCardReaderAudioService.isDeviceConnected() == true) {
			
			mCardReaderAudioService.stop();
		}
	}


	/**************************************************************************
	* Actions
	**************************************************************************/
	
	public class CardAdapter extends ArrayAdapter<Item> {
		
	    /**
	     * items is the same list handed to the superclass, so getView indexes the Transaction's
	     * cart list directly.
	     */
	    private final Context context;
	    private final List<Item> items;

	    public CardAdapter(Context context, List<Item> items) {

	        super(context, R.layout.list_cart_item, items);
	        this.context = context;
	        this.items = items;
	    }
	    
	    /**
	     * Inflates a new row on every call without reusing convertView. An empty name shows the
	     * no_description text. The delete listener captures the row's position; after removing
	     * that index it replaces the whole adapter and refreshes the total, so no listener keeps
	     * an index that the removal has shifted.
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View cart_item_row = inflater.inflate(R.layout.list_cart_item, parent, false);
	        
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
				
					mTransaction.removeItemToCart(position);
					updateAdapterCard();
					updateDisplayedCardAmount();
					
				}
			});
	        
	        return cart_item_row;
	    }
	}
	
	/**************************************************************************
	* Listeners
	**************************************************************************/
	
	// Listener to handle Headset Plugin Events
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try {
				
				// Acts only when an audio reader is configured. A "state" extra of 1 means
				// plugged: the service is marked connected before startAudioDevice, which checks
				// that flag. On unplug the reader is stopped first, while still marked connected,
				// because stopAudioDevice only stops a connected device.
				if(AppPreferences.isValidCardReaderAudio(mContext)) {
					
					if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
						
						int headSetState = intent.getIntExtra("state", 0);
						
						if(headSetState == 1) {
							mCardReaderAudioService.setDeviceConnected(true); 
							startAudioDevice();
						} else {
							stopAudioDevice();
							mCardReaderAudioService.setDeviceConnected(false);
						}
					} 
				}
			} catch( Exception e) {}
		}
	
	};
	
	// Listener to handle Headset Noisy Events
	private BroadcastReceiver mNoisyAudioStreamReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The platform sends this broadcast when audio output is about to switch away from the
			// headset; the reader is stopped, but its connected flag is left for the plug receiver
			// to change.
			if(AppPreferences.isValidCardReaderAudio(mContext)) {
			
				if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
					
					stopAudioDevice();
				}
			}
		}
	};
	
	/**************************************************************************
	* Handlers
	**************************************************************************/
	
	// Connection To Bluetooth Service
	private ServiceConnection mBTServiceConnection = new ServiceConnection() {
		
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder iservice) {
			
	        // The bound service must return a BluetoothDeviceBinder, because the cast here is
	        // unchecked.
	        BluetoothDeviceService.BluetoothDeviceBinder binder = (BluetoothDeviceService.BluetoothDeviceBinder)iservice;
	        btService = binder.getService(); 
	    }
	
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
			// Cleared when the service process goes away unexpectedly.
			btService = null;
	    } 
	};


	// Handler Incoming Message from Card Reader Audio Layer
	private final Handler mCardReaderAudioHandler = new Handler() {
        // Handles audio reader events and manual submissions on the UI thread. For the audio
        // reader type, arg2 0 shows the missing-reader icon and 2 hides the icon; other values
        // leave it as it was.
        @Override
        public void handleMessage(Message msg) {
			
        	switch(msg.what) {
				
				// Card Reader Audio Indicator
				case Index.BLUETOOTH_CONNECTION_STATE_CHANGED: {
					
					switch(msg.arg1) {
						
						case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK: {
							
							switch(msg.arg2) {
								
								case 0: {
									action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
									action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
									
								}; break;
								
								case 2: {
									
									action_bar_custom_audio_reader_img.setVisibility(View.GONE);
									
								}; break;
								
							}
							
						}; break;
					}
					
				}; break;
				
				// Card Reader Main Layer Handler
				case Index.CARD_SWIPED: {
					
					switch(msg.arg1) {
					
						// arg1 1 is the value verifyManualCardEntry sends, handled as unencrypted;
						// the audio reader's type is handled as encrypted.
						case 1: {
							cardSwipedOnCardReaderAction(msg, false);
						}; break;
						
						case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK: {
							cardSwipedOnCardReaderAction(msg, true);
						}; break;
					}
					
					
				}; break;
				
				// Card Reader Parsing Error
				case Index.CARD_SWIPED_ERROR_PARSING: {
					
					// Manual and audio parse failures both give the same toast.
					switch(msg.arg1) {
	
						case 1: {
							errorCardParsingOnCardReaderAction();
						}; break;
						
						case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK: {
							errorCardParsingOnCardReaderAction();
						}; break;
					}

				}; break;
			}
		}
	};
	
	// View Handler
    private final Handler mViewHandler = new Handler() {
        // Any view event first dismisses an open quick-action menu. Menu, keypad and picker
        // commands also close the sliding menu when it is showing.
        @Override
        public void handleMessage(Message msg) {
           
        	// Hide the Quick Action Menu (if there is one!)
			if(!mQuickAction.isDismissed) {
				
				mQuickAction.dismiss();
			}
        	
        	switch(msg.what) {
 	        	
 	        	// Main Menu
 	        	case Index.MENU_ACTION_CMD: {
 	        	
 	        		if(getSlidingMenu().isMenuShowing()) {
 	        			getSlidingMenu().toggle();
 	        		}
 	        		
 	        		// Menu choices either switch panels here or leave for another activity.
 	        		switch(msg.arg1) {
	        		
	        		case Index.MENU_ACTION_CART: {
	        			showCartLayout();
	        		}; break;
	        		
	        		case Index.MENU_ACTION_ADD_ITEM: {
	        			showNewItemLayout();
	        		}; break;
	        		
	        		case Index.MENU_ACTION_MANUAL_CARD: {
	        			showManualCardLayout();
	        		}; break;
	        		
	        		case Index.MENU_ACTION_HISTORY: {
	        			
	        			// Each launch of another activity is preceded by stopAllConnection(true)
	        			// and started for result with REQUEST_CODE_ACTIVITY, so its result code
	        			// returns to onActivityResult.
	        			BluetoothDeviceService.stopAllConnection(true);
	        			
	        			Intent intent = new Intent(CartWithManualActivity.this, HistoryActivity.class);
	        			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
	        		}; break;
	        		
	        		case Index.MENU_ACTION_SETTINGS: {
	        			
	        			BluetoothDeviceService.stopAllConnection(true);
	        			
	        			Intent intent = new Intent(CartWithManualActivity.this, SettingsActivity.class);
	        			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
	        		}; break;
	        		
	        		case Index.MENU_ACTION_ACCOUNT: {
	        			
	        			BluetoothDeviceService.stopAllConnection(true);
	        			
	        			Intent intent = new Intent(CartWithManualActivity.this, AccountActivity.class);
	        			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
	        		}; break;
	        		
	        		case Index.MENU_ACTION_CONTACT: {
	        			
	        			BluetoothDeviceService.stopAllConnection(true);
	        			
	        			Intent intent = new Intent(CartWithManualActivity.this, ContactActivity.class);
	        			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
	        		}; break;
 	        	}
 	        }; break;
        	
        	// Numeric Keyboard
        	case Index.KEYBOARD_NUM_ACTION_CMD: {
 	        		
 	        		if(getSlidingMenu().isMenuShowing()) {
 	        			getSlidingMenu().toggle();
 	        		}
 	        		
 	        		switch(msg.arg1) {
 	        		
 	        		// arg2 carries the key code that keyboardActionShort and keyboardActionLong
 	        		// interpret.
 	        		case Index.KEYBOARD_ACTION_SHORT: 	keyboardActionShort(msg.arg2); break;
 	        		case Index.KEYBOARD_ACTION_LONG: 	keyboardActionLong(msg.arg2); break;
 	        		}
 	        	
 	        }; break;
        	
        	// Wheel Choice View
        	case Index.WHEEL_ACTION_CMD: {
 	        	
 	        		if(getSlidingMenu().isMenuShowing()) {
 	        			getSlidingMenu().toggle();
 	        		}
 	        		
 	        		// arg2 carries the picker state. hideView only calls
 	        		// wheel_choice_view.hideView(), and the view becomes GONE only when
 	        		// VIEW_STATE_CLOSED arrives; until then back and home still treat the picker
 	        		// as open.
 	        		switch(msg.arg2) {
 	        		
 	        		case Index.VIEW_STATE_CLOSE_ACTION: {  
 	        			
 	        			hideView(Index.WHEEL_ACTION_CMD);
 	        			
 	        		}; break;
 	        		
 	        		case Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT: {
 	        			
 	        			// The requested-data id tells viewResultAction whether the picked value is
 	        			// a month or a year.
 	        			viewResultAction(msg, wheel_choice_view.getRequestedData());
 	        		}; break;
 	        		
 	        		case Index.VIEW_STATE_CLOSED: {

 	        			wheel_choice_view.setVisibility(View.GONE);
 	        		}; break;
	        	}
 	        }; break;
 	        
 	       // Choose Card Expiration Month
 	       case Index.CARD_EXPIRATION_MONTH_CMD: {
 	        	// Opens the picker in month mode, then makes it visible through showView.
 	        	wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_MONTH, "", 0);
 	        	showView(Index.WHEEL_ACTION_CMD);
 	        }; break;
         
 	       // Choose Card Expiration Year
 	       case Index.CARD_EXPIRATION_YEAR_CMD: {
 	        	wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_YEAR, "", 0);
 	        	showView(Index.WHEEL_ACTION_CMD);
 	        }; break;
		}
    }
	};
	
	// Packs the form fields into the same seven-slot array a reader produces: holder, number,
	// month, year, additional data, CVV and zip code. Additional data is left empty, which makes
	// cardSwipedOnCardReaderAction classify the payment as manual and non-encrypted. An invalid
	// form only shakes.
	public void verifyManualCardEntry() {
		
		boolean authorized = manual_card_form.isManualCardEntryValid();
		
		if(authorized) {

			String[] toBeReturned = { manual_card_form.getCardHolder(), 
									  manual_card_form.getCardNumber(), 
									  manual_card_form.getCardExpirationMonth(),
									  manual_card_form.getCardExpirationYear(),
									  "",
									  manual_card_form.getCardCVVNumber(),
									  manual_card_form.getCardZipCode() }; 
			
			// CARD_SWIPED with arg1 1 takes the unencrypted branch in mCardReaderAudioHandler;
			// arg2 is not read there.
			Message msg = mCardReaderAudioHandler.obtainMessage(Index.CARD_SWIPED, 1, -1);
			Bundle bundle = new Bundle();
			bundle.putStringArray(Index.CARD_DATA, toBeReturned);
			// Null encrypted data matches the unencrypted path, which never reads it.
			bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, null);
			msg.setData(bundle);
			// Queued rather than called directly, so the card is processed on a later pass of the
			// UI thread's message loop, after this click returns.
			mCardReaderAudioHandler.sendMessage(msg);
			
		} else {
			
			manualCardRefused();
		}
	}
	
	public void manualCardRefused() {
		
        // Visual rejection only; the listener's callbacks are empty and the form keeps its
        // contents.
        Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}

		});
        
        manual_card_form_area.startAnimation(shake);
        
	       
	}
	
	public void errorCardParsingOnCardReaderAction() { 
	
		Toast.makeText(mContext, "Card Parsing Error!", Toast.LENGTH_LONG).show();
		
		
	}
	
	// Checks run in order: internet connection, then a non-zero cart total; either failure ends
	// with a toast and the card data is dropped. The rest unpacks the seven-slot card array,
	// records the reader serial for encrypted reads, rejects the "CA" payment method id, copies
	// the card data and location into mTransaction, chooses the payment type, then opens
	// SignatureActivity.
	public void cardSwipedOnCardReaderAction(Message msg, boolean isEncrypted) {

		if(!ToolsConstant.checkInternetConnection(mContext)) {
			
			Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		} else if(mTransaction.getTotalAmount() == 0) {

			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		} else {

			// Get Card Data
	    	String[] cardData = msg.getData().getStringArray(Index.CARD_DATA);
	    	String[] cardEncryptedData = msg.getData().getStringArray(Index.CARD_DATA_ENCRYPTED);
	    	// The card array must have at least seven elements in the fixed order that
	    	// verifyManualCardEntry also uses.
	    	String card_holder_name = cardData[0];
			String card_number = cardData[1];
			String card_expiration_month = cardData[2];
			String card_expiration_year = cardData[3];
			String additional_data = cardData[4];
			String card_cvv = cardData[5];
			String card_zip_code = cardData[6];
			
			// Check Encrypted Card Reader Serial Number
			if(isEncrypted) {
				
				// For encrypted reads the first element of the encrypted array is compared with
				// the stored serial; on any change the new value is stored and the activated flag
				// is reset to false.
				if (cardEncryptedData != null) {

					String sn = cardEncryptedData[0];
					
					if(!AppPreferences.getCardReaderSerialNumber(mContext).equals(sn)) {
						
						AppPreferences.setCardReaderSerialNumber(mContext, sn);
						AppPreferences.setCardReaderActivated(mContext, false);
					}
				}
			}
			
			// The payment method id is derived from the card number alone; "CA" is the one value
			// refused with the invalid_payment toast.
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
				
				// Put Latitude And Longitude
				if (MyApplication.myLocation != null) {

					// Coordinates are added only when the application has a location; otherwise
					// they are left unset.
					mTransaction.setTransactionLatitude(MyApplication.myLocation.getLatitude());
					mTransaction.setTransactionLongitude(MyApplication.myLocation.getLongitude());
				}
				
				// Payment Type
				if(isEncrypted) {
					// Encrypted reads are always SWIPED_ENCRYPTED. Unencrypted ones are told apart
					// by the additional data: empty, as manual entry sends, means
					// MANUAL_NON_ENCRYPTED, and anything else means SWIPED_NON_ENCRYPTED.
					mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_ENCRYPTED);
				} else {
					if(additional_data.equals("")) mTransaction.setPaymentType(Index.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED);
					else mTransaction.setPaymentType(Index.PAYMENT_TYPE_SWIPED_NON_ENCRYPTED);
				}
								
				// Store Transaction in MyApplication
				MyApplication.myTransaction = mTransaction;
				
				// Open SignatureActivity
				Intent intent = new Intent(CartWithManualActivity.this, SignatureActivity.class);
				// MyApplication.myTransaction now refers to the same object as mTransaction; the
				// outcome returns to onActivityResult as a result code.
				this.startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
				
			} else {
				
				Toast.makeText(mContext, mResources.getString(R.string.invalid_payment), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Only WHEEL_ACTION_CMD is handled; other ids are ignored.
	public void showView(int view) {
		
		switch(view) {

			// Wheel Choice View
			case Index.WHEEL_ACTION_CMD: {
				wheel_choice_view.setVisibility(View.VISIBLE);
				wheel_choice_view.showView();
			}; break;
		}
	}
	
	// Starts the picker's own hide; the visibility change comes later with VIEW_STATE_CLOSED.
	public void hideView(int view) {
		
		switch(view) {

			// Wheel Choice View
			case Index.WHEEL_ACTION_CMD: {
				wheel_choice_view.hideView();
			}; break;
		}
	}
	
	// Wheel Choice View
	public void viewResultAction(Message msg, int data_requested) {
		
		// pickedValue is read from the message only when what is 3; otherwise it stays null.
		String pickedValue = null;
		
		// A picker result carries its value under RESULT_DATA_1, and the picker is asked to hide
		// once it has been read.
		if(msg.what == Index.WHEEL_ACTION_CMD) {
			
			// Retrieve Message from Wheel Choice View
			pickedValue = msg.getData().getString(Index.RESULT_DATA_1);

			// Hide Wheel Choice View
			hideView(Index.WHEEL_ACTION_CMD);
		} 
		
		switch(data_requested) {
		
		// Card Expiration Month
		case WheelChoiceView.SELECTION_EXPIRATION_MONTH: {
			
			manual_card_form.setCardExpirationMonth(pickedValue, true);
			
		}; break;
		
		// Card Expiration Year
		case WheelChoiceView.SELECTION_EXPIRATION_YEAR: {
			
			// Only the last two characters are kept for the year field; for example "1234" becomes
			// "34", and values shorter than two characters pass through unchanged.
			if (pickedValue.length() >= 2) {
				pickedValue = pickedValue.substring(pickedValue.length()-2, pickedValue.length());
			}
			
			manual_card_form.setCardExpirationYear(pickedValue, true);
			
		}; break;
		
		}
	}
	
	// Function to update the Adapters
	public void updateAdapterCard() {
		
		// A new adapter over the current cart list is installed every time, which also covers a
		// replaced mTransaction. The empty label takes the list's place when the cart has no
		// items.
		cardAdapter = new CardAdapter(mContext,  mTransaction.getCartList());
		cart_item_list.setAdapter(cardAdapter);
		
		if (mTransaction.getCartList().size() > 0) {
			
			cart_empty_label.setVisibility(View.GONE);
			cart_item_list.setVisibility(View.VISIBLE);
		} else {
			
			cart_empty_label.setVisibility(View.VISIBLE);
			cart_item_list.setVisibility(View.GONE);
		}
	}

	
	// Quick Action Listeners
	private QuickAction.OnActionItemClickListener mQuickActionClicked = new QuickAction.OnActionItemClickListener() {
		
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			
			// Ids match the items built in onClick: 1 asks the bound service for a swipe, 2 stops
			// all connections, 3 connects the BB_P25 reader.
			if (actionId == 1) {
				
				btService.askForSwipeCard();
				
			} else if (actionId == 2) {
				
				BluetoothDeviceService.stopAllConnection(true);
				
			} else if (actionId == 3) {
				
				BluetoothDeviceService.connectDevice(Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25);
				
			}
		}
		
	};
	
	public void updateCardReaderAudioState() {

		// A configured audio reader starts with the missing icon until mCardReaderAudioHandler
		// reports another state; without one, the none icon is shown.
		if (AppPreferences.isValidCardReaderAudio(mContext)) {
			
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
		} else {
			
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
		
		
	}
	
	public void updateCardReaderBluetoothState() {
		
		// Reads the last Bluetooth state the application recorded, so the icon is correct on
		// resume before any new message arrives.
		int state = MyApplication.mIndicator;

		if (AppPreferences.isValidCardReaderBluetooth(mContext)) {
			
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
			
			// Connected and initialized share one icon, as do off and turning; a state not listed
			// here keeps the previous icon.
			switch (state) {
				
				case Index.BLUETOOTH_STATE_CONNECTING: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting); break;
				case Index.BLUETOOTH_STATE_CONNECTED: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
				case Index.BLUETOOTH_STATE_INITIALIZED: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
				case Index.BLUETOOTH_STATE_OFF: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off); break;
				case Index.BLUETOOTH_STATE_TURNING: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off); break;
				case Index.BLUETOOTH_STATE_ON: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_on); break;
				
			}
		} else {
			
			action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
			action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		}
		
		
	}

	// Bluetooth service callback set through MyApplication.setCallback in onResume. It returns
	// true for every message, including ones that no case matches.
	@Override
	public boolean handleMessage(Message msg) {
        
		switch(msg.what) {
        
		// SERVICE HANDLER --------------------------------------
		
		// Bluetooth Indicator
		case Index.BLUETOOTH_STATE_CHANGED: {
			
			// arg2 holds a BluetoothAdapter state; both transitional states show the off icon.
			switch(msg.arg2) {
			
				case BluetoothAdapter.STATE_OFF: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off); break;
				case BluetoothAdapter.STATE_TURNING_ON: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off); break;
				case BluetoothAdapter.STATE_ON: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_on); break;
				case BluetoothAdapter.STATE_TURNING_OFF: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off); break;
			}
			
		}; break;
		
		// Handler Card Reader Connection Layer
		
		case Index.BLUETOOTH_CONNECTION_STATE_CHANGED: {
			
			// Both Bluetooth reader types use the same arg2 mapping: 0 connecting, 1 disconnected,
			// 2 and 3 connected.
			switch(msg.arg1) {

			// Card Reader Bluetooth Connection Status
			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK: {
				
				switch(msg.arg2) {
					case 0: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting); break;
					case 1: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_disconnected); break;
					case 2: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
					case 3: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
				}
				
			} break;

			case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25: {
				
				switch(msg.arg2) {
					case 0: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connecting); break;
					case 1: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_disconnected); break;
					case 2: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
					case 3: action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_connected); break;
				}
				
			} break;
			}
			
		}; break;
		
		// Connection Lost
		case Index.BLUETOOTH_CONNECTION_LOST: {

			switch(msg.arg1) {
			
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK: {

					Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
				}; break;
					
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25: {

					Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
				}; break;
			}
		}; break;
		
		case Index.BLUETOOTH_CONNECTION_FAILED: {

			switch(msg.arg1) {
				default: break;
			}
		}; break;
		
		// Recovery runs as a chain: after 1500 ms the service is started again and
		// BLUETOOTH_SERVICE_RESTART is posted to the application's handler; that case waits
		// another 1500 ms, starts it again and posts BLUETOOTH_SERVICE_RESTART_CONNECTION, which
		// finally calls restartConnection.
		case Index.BLUETOOTH_SERVICE_DESTROYED: {
			
			Toast.makeText(mContext, "Bluetooth Service Destroy Basic", Toast.LENGTH_SHORT).show();
			
			// Restart the Bluetooth Service after a delay
			Handler myHandler = new Handler();
			myHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					BluetoothDeviceService.actionStart(mContext);
					
			    	((MyApplication)getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART).sendToTarget();
				}
			}, 1500);
		}; break;
        
		case Index.BLUETOOTH_SERVICE_RESTART: {

			Handler myHandler = new Handler();
			myHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					BluetoothDeviceService.actionStart(mContext);
					
			    	((MyApplication)getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART_CONNECTION).sendToTarget();
				}
			}, 1500);
		}; break;
		
		case Index.BLUETOOTH_SERVICE_RESTART_CONNECTION: {

			BluetoothDeviceService.restartConnection();
		}; break;
		
		// Failures, swipe states and connection failures are received but cause no action on this
		// screen.
		case Index.BLUETOOTH_FAILURE: {

			switch(msg.arg1) {
				default: break;
			}
		}; break;

		// Handler Card Reader Main Layer
		
		case Index.SWIPE_STATE: {

			switch(msg.arg1) {
				default: break;
			}
		}; break;
	    
		// Both Bluetooth reader types take the unencrypted branch, so no serial check runs for
		// them and their payment type depends only on the additional data.
		case Index.CARD_SWIPED: {

			switch(msg.arg1) {
			
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK: {
					cardSwipedOnCardReaderAction(msg, false);
				}; break;
					
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25: {
					cardSwipedOnCardReaderAction(msg, false);
				}; break;
			}

		}; break;
		
		case Index.CARD_SWIPED_ERROR_PARSING: {
	
			switch(msg.arg1) {
			
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK: {
					errorCardParsingOnCardReaderAction();
				}; break;
					
				case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25: {
					errorCardParsingOnCardReaderAction();
				}; break;
			}
		}; break;
    
		
		}
		
		return true;
	}
	
	// Same priority chain as the home button but without the sliding-menu step. When nothing is
	// left to close, connections are stopped and the activity finishes with
	// REQUEST_RESULT_LEAVE_APPLICATION.
	@Override
	public void onBackPressed() {
		
		if(!mQuickAction.isDismissed) {
			
			mQuickAction.dismiss();
		} else if (wheel_choice_view.getVisibility() == View.VISIBLE) {
            
            hideView(Index.WHEEL_ACTION_CMD);
    	} else if (cart_area.getVisibility() == View.VISIBLE) {
			
			showNewItemLayout();
		} else if (manual_card_area.getVisibility() == View.VISIBLE) {
			
			showNewItemLayout();
		} else if (saved_item_list.getVisibility() == View.VISIBLE) {
			
			showNewItemLayout();
		} else {

			BluetoothDeviceService.stopAllConnection(true);
			leaveActivity(Index.REQUEST_RESULT_LEAVE_APPLICATION);
		}
	}
}
