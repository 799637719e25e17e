/*
 * Lets the user choose audio and Bluetooth card reader types, a Bluetooth reader address and an
 * email account, and saves them to AppPreferences when the action-bar button is pressed.
 * setupLabels loads the stored values into read-only text fields. Tapping a type field opens the
 * WheelChoiceView, whose messages come back through mViewHandler into viewResultAction. The
 * address field launches DeviceSelectionActivity, and its result arrives in onActivityResult. The
 * displayed field text is the shared state: save maps it back to device type constants, and the
 * two update methods turn it into action-bar icons.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.view.WheelChoiceView;
import com.pos.whitelabel.res.widget.ClearableEditText;

import java.util.Locale;

@SuppressLint({"HandlerLeak", "InlinedApi"})
public class SettingsActivity extends SherlockActivity implements View.OnClickListener  {
	private final String TAG = this.getClass().getSimpleName();
	// Read once in onCreate and passed to every Logging call, so a change to the debugging
	// preference takes effect only when the activity is created again.
	private boolean debug;

	// Inflated in onCreate and installed as the action bar's custom view; the reader icons and the
	// save button live inside it, not in the content layout, so setupView looks them up on this
	// view.
	private View action_bar_custom;
	private ImageView action_bar_custom_audio_reader_img;
	private ImageView action_bar_custom_bt_reader_img;
	private Button action_bar_custom_btn;
	private TextView activity_title;
	private TextView card_reader_audio_label;
	private EditText card_reader_audio;
	private TextView card_reader_bluetooth_label;
	private EditText card_reader_bluetooth;
	private TextView card_reader_bluetooth_address_label;
	private ClearableEditText card_reader_bluetooth_address;
	private TextView settings_email_username_label;
	private EditText settings_email_username;
	private TextView settings_email_password_label;
	private EditText settings_email_password;
	private Button receipt_btn;
	private WheelChoiceView wheel_choice_view;

	Context mContext;
	Resources mResources;
	
	ProcessingProvider mProvider;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set; this enables the
		// indeterminate progress spinner, which is then hidden until needed.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
				
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		setContentView(R.layout.activity_settings);

		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = this;

		debug = AppPreferences.isDebuggingEnabled(mContext);

		mResources = mContext.getResources();
		
		mProvider = new ProcessingProvider();
		
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Inflated with a null parent, so its size and placement come from lp below rather than
		// from the layout's root attributes.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
				
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		com.actionbarsherlock.app.ActionBar.LayoutParams lp = 
    			new com.actionbarsherlock.app.ActionBar.LayoutParams(
    			com.actionbarsherlock.app.ActionBar.LayoutParams.WRAP_CONTENT,
    			com.actionbarsherlock.app.ActionBar.LayoutParams.WRAP_CONTENT,
    			Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Above Honeycomb the home icon is looked up through android.R.id.home first; on older
        // releases only the platform "action_bar_icon" id is tried, and only if the system
        // resources define it (identifier above zero).
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
            ImageView home_logo = (ImageView)findViewById(android.R.id.home);
            if (home_logo!=null){
                ToolsConstant.changeHomeLogo(mResources,home_logo);
            } else {
                // Fall back to the platform's own action bar icon view
                int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
                if (actionBarTitleId > 0) {
                    home_logo = (ImageView) findViewById(actionBarTitleId);
                    ToolsConstant.changeHomeLogo(mResources,home_logo);
                }
            }
        } else {
            int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
            if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources,home_logo);
            }
        }

		// Order matters: setupLabels and setupController both use the views that setupView finds,
		// so setupView must run first.
		setupView();
  
        setupLabels();
        
        setupController();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Lifecycle callbacks only log here; the icon refresh happens in onResume.
		Logging.writeLogError(debug, TAG, "+++ START +++");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Logging.writeLogError(debug, TAG, "+++ RESUME +++");

        // Refreshes both icons from the current field text and the shared Bluetooth indicator each
        // time the screen comes to the front, including after returning from
        // DeviceSelectionActivity or ReceiptActivity.
        updateCardReaderAudioState();

        updateCardReaderBluetoothState();
	}
	
	
	public void setupView(){		
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
	    action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_bt_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
	    action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
	    action_bar_custom_btn = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		activity_title = (TextView) findViewById(R.id.activity_title);
		card_reader_audio_label = (TextView) findViewById(R.id.card_reader_audio_label);
		card_reader_audio = (EditText) findViewById(R.id.card_reader_audio);
		card_reader_bluetooth_label = (TextView) findViewById(R.id.card_reader_bluetooth_label);
		card_reader_bluetooth = (EditText) findViewById(R.id.card_reader_bluetooth);
		card_reader_bluetooth_address_label = (TextView) findViewById(R.id.card_reader_bluetooth_address_label);
		card_reader_bluetooth_address = (ClearableEditText) findViewById(R.id.card_reader_bluetooth_address);
		settings_email_username_label = (TextView) findViewById(R.id.settings_email_username_label);
		settings_email_username = (EditText) findViewById(R.id.settings_email_username);
		settings_email_password_label = (TextView) findViewById(R.id.settings_email_password_label);
		settings_email_password = (EditText) findViewById(R.id.settings_email_password);
		receipt_btn = (Button) findViewById(R.id.receipt_btn);
		wheel_choice_view = (WheelChoiceView) findViewById(R.id.wheel_choice_view);
		// The wheel gets mViewHandler so its open/close/result messages are handled by this
		// activity; it stays GONE until showView makes it visible.
		wheel_choice_view.initView(mViewHandler);
		wheel_choice_view.setVisibility(View.GONE);
	}

	public void setupLabels() {		
		// Resource strings are upper-cased with the device's default locale, so the displayed case
		// follows that locale's rules.
		activity_title.setText(mResources.getString(R.string.settings).toUpperCase(Locale.getDefault()));

		action_bar_custom_btn.setText(mResources.getString(R.string.save).toUpperCase(Locale.getDefault()));

		card_reader_audio_label.setText("Card Reader Audio".toUpperCase(Locale.getDefault()));
		card_reader_bluetooth_label.setText("Card Reader Bluetooth".toUpperCase(Locale.getDefault()));

		card_reader_bluetooth_address_label.setText("Card Reader Address".toUpperCase(Locale.getDefault()));

		card_reader_audio.setHint("Type");
		card_reader_bluetooth.setHint("Type");
		card_reader_bluetooth_address.setHint("Bluetooth Address");

		// A stored type that matches no case leaves the field with whatever text the layout gave
		// it.
		switch (AppPreferences.getCardReaderAudioType(mContext)) {
		case Index.DEVICE_TYPE_UNKNOWN:
			card_reader_audio.setText("None");
			break;
		case Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK:
			card_reader_audio.setText("Magtek");
			break;
		case Index.DEVICE_TYPE_CARD_READER_AUDIO_IDTECH:
			card_reader_audio.setText("IDTech");
			break;
		}

		// The address row is shown only for a real Bluetooth reader; for None the address is
		// blanked, so a later save stores an empty address.
		switch (AppPreferences.getCardReaderBluetoothType(mContext)) {
		case Index.DEVICE_TYPE_UNKNOWN:
			card_reader_bluetooth.setText("None");
			card_reader_bluetooth_address_label.setVisibility(View.GONE);
			card_reader_bluetooth_address.setText("");
			card_reader_bluetooth_address.setVisibility(View.GONE);
			break;
		case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
			card_reader_bluetooth.setText("Magtek");
			card_reader_bluetooth_address_label.setVisibility(View.VISIBLE);
			card_reader_bluetooth_address.setText(AppPreferences.getCardReaderBluetoothAddress(mContext));
			card_reader_bluetooth_address.setVisibility(View.VISIBLE);
			break;
		case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
			card_reader_bluetooth.setText("BlueBamboo P25");
			card_reader_bluetooth_address_label.setVisibility(View.VISIBLE);
			card_reader_bluetooth_address.setText(AppPreferences.getCardReaderBluetoothAddress(mContext));
			card_reader_bluetooth_address.setVisibility(View.VISIBLE);
			break;
		}

		settings_email_username_label.setText("Email Username".toUpperCase(Locale.getDefault()));
		// The password field is never prefilled; a stored password only adds " (saved)" to its
		// label, and the save logic keeps that stored password when the field is left empty.
		if (AppPreferences.getEmailPassword(mContext).equals(""))
		{
			settings_email_password_label.setText("Email Password".toUpperCase(Locale.getDefault()));
		}
		else
		{
			settings_email_password_label.setText("Email Password".toUpperCase(Locale.getDefault()) + " (saved)");
		}
		settings_email_username.setText(AppPreferences.getEmailUsername(mContext));

		receipt_btn.setText("Receipt".toUpperCase(Locale.getDefault()));
	}



	public void setupController() {		
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		// Removing the key listeners makes these fields impossible to type into; their values come
		// only from the wheel or from the device picker, which keeps their text within the strings
		// that save recognises.
		card_reader_audio.setKeyListener(null);
		card_reader_bluetooth.setKeyListener(null);
		card_reader_bluetooth_address.setKeyListener(null);
		card_reader_audio.setOnClickListener(this);
		card_reader_bluetooth.setOnClickListener(this);
		card_reader_bluetooth_address.setOnClickListener(this);
		receipt_btn.setOnClickListener(this);


		// Clearing the address makes the Bluetooth icon fall back to the "none" image, so the icon
		// is refreshed right away.
		card_reader_bluetooth_address.setListener(new ClearableEditText.Listener() {

            @Override
			public void didClearText() {
				updateCardReaderBluetoothState();
			}
		});
		
		// Focus listeners handle the tap that moves focus onto a field; the click listeners in
		// onClick handle later taps on a field that already has focus. Both paths hide the
		// keyboard and open the same wheel or picker.
		card_reader_audio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			  @Override
			  public void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			    	  inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			  			wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_CARD_READER_AUDIO, "", 0);
						showView(Index.WHEEL_ACTION_CMD);
			      }
			  }
		});
		
		card_reader_bluetooth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			  @Override
			  public void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			    	  inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			  			wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_CARD_READER_BT, "", 0);
						showView(Index.WHEEL_ACTION_CMD);
			      }
			  }
		});
		
		card_reader_bluetooth_address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			  @Override
			  public void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			    	  inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			  			Intent intentResult = new Intent(SettingsActivity.this, DeviceSelectionActivity.class);
			  			SettingsActivity.this.startActivityForResult(intentResult, Index.REQUEST_CODE_ACTIVITY);
			      }
			  }
		});
	}

	
	@Override
	public void onClick(View v) {
	    // The save button acts only when isAuthorizedAction() is true; otherwise the tap is
	    // ignored.
	    if (v == action_bar_custom_btn) {
	    	if (isAuthorizedAction()) {
		    	// The stored type is derived from the displayed text, so these strings must match
		    	// exactly those written by setupLabels and viewResultAction; any other text, such
		    	// as "None", saves DEVICE_TYPE_UNKNOWN.
		    	if (card_reader_audio.getText().toString().equals("Magtek")) {
		    		AppPreferences.setCardReaderAudioType(mContext, Index.DEVICE_TYPE_CARD_READER_AUDIO_MAGTEK);
		    	}
		    	else if (card_reader_audio.getText().toString().equals("IDTech")) {
		    		AppPreferences.setCardReaderAudioType(mContext, Index.DEVICE_TYPE_CARD_READER_AUDIO_IDTECH);
		    	}
		    	else  {
		    		AppPreferences.setCardReaderAudioType(mContext, Index.DEVICE_TYPE_UNKNOWN);
		    	}
		    	
		    	if (card_reader_bluetooth.getText().toString().equals("Magtek")) {
		    		AppPreferences.setCardReaderBluetoothType(mContext, Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK);
		    	}
		    	else if (card_reader_bluetooth.getText().toString().equals("BlueBamboo P25")) {
		    		AppPreferences.setCardReaderBluetoothType(mContext, Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25);
		    	}
		    	else {
		    		AppPreferences.setCardReaderBluetoothType(mContext, Index.DEVICE_TYPE_UNKNOWN);
		    	}
		
		    	// The address is always written, even for a None reader; in that case the field
		    	// was blanked when None was shown, so an empty address is saved.
		    	AppPreferences.setCardReaderBluetoothAddress(mContext, card_reader_bluetooth_address.getText().toString());

		    	boolean emailAccountValid = true;
		    	if (settings_email_username.getText().toString().equals("") && settings_email_password.getText().toString().equals("")) {
		    		emailAccountValid = true;
		    	} else if (settings_email_password.getText().toString().equals("") && AppPreferences.getEmailPassword(mContext).equals("")) {
		    		emailAccountValid = false;
		    	} else if (settings_email_username.getText().toString().equals("")) {
		    		emailAccountValid = false;
		    	} else if (settings_email_username.getText().toString().indexOf("@gmail.com")== -1) {
		    		emailAccountValid = false;
		    	}
		    	if (emailAccountValid)
		    	{
		    		AppPreferences.setEmailUsername(mContext, settings_email_username.getText().toString());
		    		// An empty password field keeps the saved password unless the account is being cleared
		    		if (!settings_email_password.getText().toString().equals("") || settings_email_username.getText().toString().equals("")) {
		    			AppPreferences.setEmailPassword(mContext, settings_email_password.getText().toString());
		    		}
		    		// The activity closes only after a successful save; card reader settings are
		    		// written even when the email check then fails.
		    		finish();
		    	}
		    	else
		    	{
		    		// indexOf on an empty username also returns -1, so a missing username with a
		    		// typed password shows the gmail message rather than the "missing" one.
		    		if (settings_email_username.getText().toString().indexOf("@gmail.com")== -1) {
		    			Toast.makeText(mContext, "The email account must be a gmail address!", Toast.LENGTH_SHORT).show();
		    		}
		    		else {
		    			Toast.makeText(mContext, "Email account: Username and/or Password missing!", Toast.LENGTH_SHORT).show();
		    		}
		    	}
	    	}
	    }
	   	else if (v == card_reader_audio) {
	    	inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_CARD_READER_AUDIO, "", 0);
			showView(Index.WHEEL_ACTION_CMD);
	    }	   
	   	else if (v == card_reader_bluetooth) {
	    	inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_CARD_READER_BT, "", 0);
			showView(Index.WHEEL_ACTION_CMD);
	    }	   
	   	else if (v == card_reader_bluetooth_address) {
	    	inputManager.hideSoftInputFromWindow(SettingsActivity.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			Intent intentResult = new Intent(this, DeviceSelectionActivity.class);
			startActivityForResult(intentResult, Index.REQUEST_CODE_ACTIVITY);
	    }	   
	   	else if (v == receipt_btn) {
   			// ReceiptActivity is started with a plain intent and no result; nothing from this
   			// screen is passed to it.
   			Intent intent = new Intent(this,ReceiptActivity.class);
   			startActivity(intent);
	    }

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button behaves like back: it first closes an open wheel and otherwise leaves,
			// which still needs authorization.
			if (wheel_choice_view.getVisibility() == View.VISIBLE) {
				hideView(Index.WHEEL_ACTION_CMD);				
			} else {
				leaveActivity();
			}
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
    public void showView(int view){
		switch (view) {
		case Index.WHEEL_ACTION_CMD:
			// The view is made VISIBLE before the wheel's own showView runs, so whatever the wheel
			// shows is not on a GONE view.
			wheel_choice_view.setVisibility(View.VISIBLE);
			wheel_choice_view.showView();
			break;			
		default:
			break;
		}		
	}

	
	public void hideView(int view){
		switch (view) {
		case Index.WHEEL_ACTION_CMD:
			// This only asks the wheel to hide itself; the view is set GONE later, when the
			// handler receives VIEW_STATE_CLOSED.
			wheel_choice_view.hideView();
			break;			
		default:
			break;
		}		
	}
	
	// Created when the activity is constructed on the main thread, so it is bound to the main
	// looper and its messages run on the UI thread, where touching views is allowed.
	private final Handler mViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Index.WHEEL_ACTION_CMD:
				// arg2 carries the wheel's view state: a close request, a close with a chosen
				// position, or notice that it has finished closing.
				switch (msg.arg2) {
                    case Index.VIEW_STATE_CLOSE_ACTION:
                        hideView(Index.WHEEL_ACTION_CMD);
                        break;

                    case Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT: {
                        // Asks the wheel which selection it was opened for, the constant passed to
                        // openWheelChoiceView, so the position can be applied to the right field.
                        int data_requested = wheel_choice_view.getRequestedData();
                        viewResultAction(msg, data_requested);
                        break;
                    }

                    case Index.VIEW_STATE_CLOSED:
						wheel_choice_view.setVisibility(View.GONE);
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

	// Reads the chosen wheel position from the message bundle under RESULT_WHEEL_POS and starts
	// hiding the wheel; for any other message type wheel_pos stays 0, which maps to "None".
	public void viewResultAction(Message msg, int data_requested) {
		int wheel_pos = 0;
		if (msg.what == Index.WHEEL_ACTION_CMD) {
			wheel_pos = msg.getData().getInt(Index.RESULT_WHEEL_POS);
			hideView(Index.WHEEL_ACTION_CMD);			
		}

		switch (data_requested) {

					
		case WheelChoiceView.SELECTION_CARD_READER_AUDIO:
			// Positions 0, 1 and 2 map to None, Magtek and IDTech; any other position leaves the
			// text unchanged, though the icon is still refreshed.
			switch (wheel_pos) {					
			case 0:
				card_reader_audio.setText("None");
				break;
			case 1:
				card_reader_audio.setText("Magtek");
				break;				
			case 2:
				card_reader_audio.setText("IDTech");
				break;				
			}
			updateCardReaderAudioState();
			break;

		case WheelChoiceView.SELECTION_CARD_READER_BT:
			switch (wheel_pos) {					
			case 0:
				card_reader_bluetooth.setText("None");
				card_reader_bluetooth_address_label.setVisibility(View.GONE);
				card_reader_bluetooth_address.setText("");
				card_reader_bluetooth_address.setVisibility(View.GONE);
				break;
			case 1:
				card_reader_bluetooth.setText("Magtek");
				card_reader_bluetooth_address_label.setVisibility(View.VISIBLE);
				// The address is refilled from preferences, not from an unsaved pick. Example:
				// switching Magtek to None blanks the field, and switching back to Magtek shows
				// the last saved address again.
				card_reader_bluetooth_address.setText(AppPreferences.getCardReaderBluetoothAddress(mContext));
				card_reader_bluetooth_address.setVisibility(View.VISIBLE);
				break;				
			case 2:
				card_reader_bluetooth.setText("BlueBamboo P25");
				card_reader_bluetooth_address_label.setVisibility(View.VISIBLE);
				card_reader_bluetooth_address.setText(AppPreferences.getCardReaderBluetoothAddress(mContext));
				card_reader_bluetooth_address.setVisibility(View.VISIBLE);
				break;				
			}
			updateCardReaderBluetoothState();
			break;

		default:
			break;
		}
	}
	
	
	public void updateCardReaderAudioState() {
		// Any text other than "None" counts as a reader being present, so only the exact "None"
		// text shows the empty audio icon.
		if (!card_reader_audio.getText().toString().equals("None")) {
	    	action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_present);
		}
		else {
	    	action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
	}



	public void updateCardReaderBluetoothState() {

		// The Bluetooth state comes from the shared MyApplication.mIndicator and is read each time
		// this runs; this method only reads it.
		int state = MyApplication.mIndicator;

		// With no reader type or no address, the "none" icon is shown whatever the connection
		// state is.
		if ((card_reader_bluetooth.getText().toString().equals("None")) ||
				(card_reader_bluetooth_address.getText().toString().equals(""))) {
			action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		}
		else {
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);

			// CONNECTED and INITIALIZED share one image, as do OFF and TURNING; a state not listed
			// leaves the image as it was.
			switch (state) {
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
	}

	// Defaults to true; when set false through setAuthorizedAction, both save and leaving through
	// back or up do nothing.
	boolean authorizedAction = true;
	public void setAuthorizedAction(boolean authorized)
	{
		authorizedAction = authorized;
	}

	public boolean isAuthorizedAction()
	{
		return authorizedAction;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// DeviceSelectionActivity reports a chosen device with result code 7
		switch (resultCode) {				
		case Index.REQUEST_RESULT_BLUETOOTH_ADDRESS:
			{
			// A null or empty address clears the field, so the icon falls back to the "none"
			// image; a real address refreshes the icon against the current Bluetooth state.
			String address = data.getExtras().getString(DeviceSelectionActivity.EXTRA_DEVICE_ADDRESS);
			if ((address != null) && (!address.equals(""))) {
				card_reader_bluetooth_address.setText(address);
				updateCardReaderBluetoothState();
			}
			else {
				card_reader_bluetooth_address.setText("");
				updateCardReaderBluetoothState();
			}
			}
			break;

		default:
			break;
		}
	}

	InputMethodManager inputManager;

	@Override
	public void onBackPressed() {
		// Back first closes an open wheel; only when the wheel is not visible does it try to leave
		// the activity.
		if (wheel_choice_view.getVisibility() == View.VISIBLE) {
			hideView(Index.WHEEL_ACTION_CMD);				
		} else {
			leaveActivity();
		}
	}

	public void leaveActivity() {
		// When not authorized the call does nothing, so the user stays on this screen.
		if (isAuthorizedAction()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Logging.writeLogError(debug, TAG, "--- PAUSE ---");
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		Logging.writeLogError(debug, TAG, "--- STOP ---");
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Logged after the superclass has torn the activity down.
		Logging.writeLogError(debug, TAG, "--- DESTROY ---");
	}
}
