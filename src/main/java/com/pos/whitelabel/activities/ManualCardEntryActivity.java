/*
 * Collects card details typed by hand and returns them to the calling activity as result extras,
 * while showing the state of the audio and Bluetooth card readers in a custom action bar. onCreate
 * builds the form and a wheel picker and wires both to mViewHandler. That handler opens the picker
 * for the expiration month or year and sends the picked value back into the form through
 * viewResultAction. The submit button runs verifyManualCardEntry, which either finishes with the
 * card extras or shakes the form. From onResume to onPause the activity is registered as the
 * application's callback and bound to BluetoothDeviceService, so handleMessage receives reader
 * events only in that window.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.view.ManualTransactionView;
import com.pos.whitelabel.res.view.WheelChoiceView;
import com.pos.whitelabel.service.BluetoothDeviceService;
import com.pos.whitelabel.service.LocationService;

import java.util.Locale;

/**
 * Implements OnClickListener for the submit button and Handler.Callback so the application can
 * hand it Bluetooth messages while it is registered.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" }) public class ManualCardEntryActivity extends SherlockActivity implements OnClickListener, Callback {
	private final String TAG = getClass().getSimpleName();
	// Stays false until onCreate reads the preference; every Logging call receives this flag.
	private boolean debugEnabled = false;

	Context mContext;
	Resources mResources;
	InputMethodManager inputManager;
	// Reference taken from MyApplication.myTransaction in onCreate; when it is null the activity
	// leaves at once.
	Transaction mTransaction;

	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img, action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;
	private ManualTransactionView manual_card_form;
	private ScrollView manual_card_form_area;
	private WheelChoiceView wheel_choice_view;

	Vibrator vibrator;
	private LocationService locService = null;

	// Created during construction, so it is bound to the main thread's looper. msg.what tells
	// which view sent the event, and for wheel events arg2 carries the view state.
	private final Handler mViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what) {
			// Wheel choice view events
			case Index.WHEEL_ACTION_CMD:
				// Only VIEW_STATE_CLOSED sets the picker to GONE. The back and home handlers test
				// its visibility, so they keep treating the picker as open until this message
				// arrives.
				switch(msg.arg2) {
				case Index.VIEW_STATE_CLOSE_ACTION:
					hideView(Index.WHEEL_ACTION_CMD);
					break;
				case Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT:
					viewResultAction(msg, wheel_choice_view.getRequestedData());
					break;
				case Index.VIEW_STATE_CLOSED:
					wheel_choice_view.setVisibility(View.GONE);
					break;
				}
				break;
			// Expiration month picker requested
			case Index.CARD_EXPIRATION_MONTH_CMD:
				// viewResultAction later switches on the same selection constants, read back
				// through getRequestedData, to choose which form field gets the value.
				wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_MONTH, "", 0);
				showView(Index.WHEEL_ACTION_CMD);
				break;
			// Expiration year picker requested
			case Index.CARD_EXPIRATION_YEAR_CMD:
				wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_YEAR, "", 0);
				showView(Index.WHEEL_ACTION_CMD);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Indeterminate progress window feature
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// The progress feature was requested before this call, which Android requires for window
		// features.
		setContentView(R.layout.activity_manual_card_entry);
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = this;
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 

		locService = new LocationService(mContext);

		mTransaction = MyApplication.myTransaction;

		// The feature requested above makes the spinner available; it starts hidden.
		setSupportProgressBarIndeterminateVisibility(false);

		// Set up a custom Action Bar view
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo); 

		// Wraps the custom view's content and pins it to the right, vertically centred.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Set up logo
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if(home_logo != null)
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			else {
				// On these versions the home view may not carry android.R.id.home, so the
				// platform's "action_bar_icon" id is looked up by name; getIdentifier returns 0
				// when it is not found, and the logo is then left unchanged.
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0)
				{
					home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				} 
			}
		}
		else {
			// Older API levels only use the id lookup by name.
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0)
			{
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} 
		}

		// setupView must run first, because setupController and setupLabels use
		// action_bar_custom_btn, which it assigns.
		setupView();
		setupController();

		// Without a transaction the activity finishes with the keep-transaction result, and the
		// button label is never set.
		if (mTransaction==null) {
			leaveActivity(Index.REQUEST_RESULT_KEEP_TRANSACTION);
		}
		else {
			setupLabels();
		}
	}



	@Override
	protected void onStart() {
		super.onStart();
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}

	@Override
	protected void onResume() {

		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		// Started here and stopped in onPause, so location updates run only while the activity is
		// in the foreground.
		locService.startLocationService();

		((MyApplication)getApplication()).setCallback(this);
		
		// The bind is undone in onPause with the same connection object; actionStart is also
		// called to start the service.
		Intent bindIntent = new Intent(this, BluetoothDeviceService.class);
		bindService(bindIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
		BluetoothDeviceService.actionStart(mContext);
		
		// The callback is cleared in onPause, so events sent while paused never reached this
		// activity; the icons are rebuilt from the stored state instead.
		updateCardReaderAudioState();
		updateCardReaderBluetoothState();
	}
	public void setupView() {
		// These widgets live in the inflated action bar view, not in the activity layout, so they
		// are looked up on action_bar_custom.
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);

		manual_card_form_area = (ScrollView) findViewById(R.id.manual_card_form_area);
		manual_card_form_area.setScrollbarFadingEnabled(false);
		manual_card_form = (ManualTransactionView) findViewById(R.id.manual_card_form);
		// The form receives mViewHandler, so its expiration fields can post the month and year
		// picker requests handled above.
		manual_card_form.initView(this, mViewHandler, ManualTransactionView.TYPE_TRANSACTION, true);
		wheel_choice_view = (WheelChoiceView) findViewById(R.id.wheel_choice_view);
		wheel_choice_view.initView(mViewHandler);
		// The picker starts out GONE, which the back and home checks rely on.
		wheel_choice_view.setVisibility(View.GONE);
	}



	public void setupLabels() {
		// The submit label is upper-cased with the device's default locale.
		action_bar_custom_btn.setText(mResources.getString(R.string.submit).toUpperCase(Locale.getDefault()));
	}
	public void setupController() {

		action_bar_custom_btn.setOnClickListener(this);

	}
	public void onClick(View v) {
		// The submit button is the only view registered with this listener.
		if (v==action_bar_custom_btn) {
			verifyManualCardEntry();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when this method handles the home item itself.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home and back share this logic: an open picker is closed first, and only a second
			// press leaves the activity.
			if (wheel_choice_view.getVisibility()==View.VISIBLE) {
				hideView(Index.WHEEL_ACTION_CMD);
			}
			else {
				// Writes the reference back to the shared field before finishing.
				MyApplication.myTransaction = mTransaction;
				leaveActivity(Index.REQUEST_RESULT_KEEP_TRANSACTION);
			}
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}
	
	// The result code is passed straight to setResult, with no data.
	public void leaveActivity(int resultCode) {
		// No extras are attached, so a caller can tell this exit from a submit only by the result
		// code.
		setResult(resultCode);
		finish();
	}
	
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	protected void onPause() {
		super.onPause();
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");


		locService.stopLocationService();

		((MyApplication)getApplication()).setCallback(null);
		// It must match the bindService call in onResume; Android throws IllegalArgumentException
		// when unbinding a connection that is not bound.
		unbindService(mBTServiceConnection);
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

	public void verifyManualCardEntry() {
		boolean authorized;
		
		// The form does all the checking; this method only branches on the result.
		authorized = manual_card_form.isManualCardEntryValid();
		if (authorized) {

			// The six extras are stored under Index keys, and the caller reads them when it gets
			// REQUEST_RESULT_MANUAL_CARD_ENTRY.
			Intent i = new Intent();
			i.putExtra(Index.MANUAL_CARD_HOLDER_NAME, manual_card_form.getCardHolder());
			i.putExtra(Index.MANUAL_CARD_NUMBER, manual_card_form.getCardNumber());
			i.putExtra(Index.MANUAL_CARD_EXP_MONTH, manual_card_form.getCardExpirationMonth());
			i.putExtra(Index.MANUAL_CARD_EXP_YEAR, manual_card_form.getCardExpirationYear());
			i.putExtra(Index.MANUAL_CARD_CVV, manual_card_form.getCardCVVNumber());
			i.putExtra(Index.MANUAL_CARD_ZIP_CODE, manual_card_form.getCardZipCode());
			
			// The transaction is written back before finish so the caller sees the same object.
			MyApplication.myTransaction = mTransaction;
			setResult(Index.REQUEST_RESULT_MANUAL_CARD_ENTRY, i);
			finish();

		}
		else {
			manualCardRefused();
		}
	}
	
	public void manualCardRefused() {
		Animation manualCard_shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);

		manualCard_shake.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});	

		// The animation is applied to the scroll area, so the whole form shakes on a refused
		// entry.
		manual_card_form_area.startAnimation(manualCard_shake);
	}
	
	public void showView(int messageWhat) {
		switch(messageWhat) {
		case Index.WHEEL_ACTION_CMD:
			// Visibility is set before the picker's own showView runs, so its content is not drawn
			// inside a GONE parent. Any other value is ignored.
			wheel_choice_view.setVisibility(View.VISIBLE);
			wheel_choice_view.showView();
			break;
		}
	}
	public void hideView(int messageWhat) {
		switch(messageWhat) {
		case Index.WHEEL_ACTION_CMD:
			// This does not set GONE itself; that waits for the VIEW_STATE_CLOSED message handled
			// in mViewHandler.
			wheel_choice_view.hideView();
			break;
		}
	}
		
	public void viewResultAction(Message msg, int data_requested) {

		String pickedValue = null;

		// pickedValue is filled only for what 3, which is the only value mViewHandler passes in.
		if (msg.what==Index.WHEEL_ACTION_CMD) {
			// The value comes from the message bundle under RESULT_DATA_1, and the picker is
			// hidden before the value is applied.
			pickedValue = msg.getData().getString(Index.RESULT_DATA_1);
			hideView(Index.WHEEL_ACTION_CMD);
		}

		switch(data_requested) {

		// Expiration month
		case WheelChoiceView.SELECTION_EXPIRATION_MONTH:
			manual_card_form.setCardExpirationMonth(pickedValue,true);
			break;
		// Expiration year, keeping only the last two digits
		case WheelChoiceView.SELECTION_EXPIRATION_YEAR:
			// A picked value "1234" becomes "34"; a one-character value is passed through
			// unchanged.
			if (pickedValue.length()>=2) pickedValue = pickedValue.substring(pickedValue.length()-2, pickedValue.length());
			manual_card_form.setCardExpirationYear(pickedValue,true);
			break;
		}
	}
	
	
	
	public void updateCardReaderAudioState() {
		
		// The icon depends only on the stored audio reader preference, not on any live connection.
		if (AppPreferences.isValidCardReaderAudio(mContext)) {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
		}
		else {
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
	}
	public void updateCardReaderBluetoothState() {

		/* Update GUI with usual cases related to connection.
		 * Some other cases are updated further in the code if necessary...
		 */
		
		int state = MyApplication.mIndicator;

		// If no Bluetooth reader is configured, the icon is hidden entirely. INITIALIZED shows the
		// same icon as CONNECTED, and TURNING shows the same icon as OFF; a state not listed
		// leaves the icon unchanged.
		if (AppPreferences.isValidCardReaderBluetooth(mContext)) {
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
			switch(state) {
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
		}
		else {
			action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
			action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		}
	}

	// Called by the application while this activity is registered. It always returns true, so
	// every message counts as handled, including those with empty cases.
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		// Bluetooth settings state
		case Index.BLUETOOTH_STATE_CHANGED:
			switch(msg.arg2) {
			// Both transitional adapter states show the off icon; only STATE_ON shows the on icon.
			case BluetoothAdapter.STATE_OFF:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			case BluetoothAdapter.STATE_ON:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_on);
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_off);
				break;
			}
			break;
		// Bluetooth connection state
		case Index.BLUETOOTH_CONNECTION_STATE_CHANGED:
			// arg1 names the reader type and arg2 a connection code. Both reader types map the
			// codes the same way: 0 shows connecting, 1 disconnected, 2 and 3 connected, and any
			// other code leaves the icon as it was.
			switch(msg.arg1) {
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
			default:
				break;
			}
			break;
		// Connection lost
		case Index.BLUETOOTH_CONNECTION_LOST:
			// Only the two reader types get a toast; other device types are ignored.
			switch(msg.arg1) {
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
		case Index.BLUETOOTH_CONNECTION_FAILED:
			break;
		// Bluetooth service destroyed: restart it, then continue the restart sequence
		case Index.BLUETOOTH_SERVICE_DESTROYED:
			Toast.makeText(mContext, "Bluetooth Service Destroy Basic", Toast.LENGTH_SHORT).show();
			
			// Step one of a three-message chain: after 1500 ms the service is started and RESTART
			// is posted to the application's handler. RESTART waits another 1500 ms before
			// RESTART_CONNECTION, so the reconnect runs about 3000 ms after this message.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					BluetoothDeviceService.actionStart(mContext);
					((MyApplication)getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART).sendToTarget();
				}
			}, 1500);
			break;
		case Index.BLUETOOTH_SERVICE_RESTART:
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					BluetoothDeviceService.actionStart(mContext);
					((MyApplication)getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART_CONNECTION).sendToTarget();
				}
			}, 1500);
			
			break;
			
		// Final step of the restart chain.
		case Index.BLUETOOTH_SERVICE_RESTART_CONNECTION:
			BluetoothDeviceService.restartConnection();
			break;
		case Index.BLUETOOTH_FAILURE:
			break;
		case Index.SWIPE_STATE:
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Same choice as the home item: close an open picker first, otherwise write the
		// transaction back and leave.
		if (wheel_choice_view.getVisibility()==View.VISIBLE) {
			hideView(Index.WHEEL_ACTION_CMD);
		}
		else {
			MyApplication.myTransaction = mTransaction;
			leaveActivity(Index.REQUEST_RESULT_KEEP_TRANSACTION);
		}
	}
	
	// The same instance has to be passed to both bindService and unbindService for the unbind to
	// match.
	private ServiceConnection mBTServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			
		}

		public void onServiceDisconnected(ComponentName className) {
			
		}
	};
}
