/*
 * Shows a sign-in form, checks the entered login and password, and passes them to
 * OLDServerCommunication. Server progress comes back as Messages on mServerHandler, which shows a
 * loading spinner and, on approval, opens a cart screen. The authorizedActionBar flag is cleared
 * while a request is in flight, and the menu handlers and leaveActivity check it before acting.
 * The headset receiver is registered in onResume and unregistered in onPause, and the card-reader
 * icons in the custom action bar view are refreshed on every resume.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.EmailManager;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.server.OLDServer;
import com.pos.whitelabel.server.OLDServerCommunication;

import java.util.Locale;

/**
 * Implementing View.OnClickListener lets one onClick method handle every view that setupController
 * registers, telling them apart by comparing view references.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class AuthenticationActivity extends SherlockActivity implements View.OnClickListener{
	// Built from the runtime class name and used as the tag for every Logging call in this
	// activity.
	private final String TAG = this.getClass().getSimpleName();
	// Common
	private boolean debugEnabled = false;
	// Assigned in onCreate from mContext, so it is null until then; all label and message strings
	// come from it.
	Resources mResources;
	Context mContext;
	// Starts true; set false by the START server message and back to true by APPROVED, FAILED or
	// DECLINED, so menu actions and the up button are ignored while authentication runs.
	boolean authorizedActionBar = true;
	InputMethodManager inputManager;
	// Created in onCreate, but the ProcessingProvider calls in this class go through static
	// methods.
	ProcessingProvider mProvider;
	// User Interface
	private View action_bar_custom;
	private ImageView action_bar_custom_audio_reader_img;
	private ImageView action_bar_custom_bt_reader_img;
	private Button action_bar_custom_btn;
	private TextView activity_title;
	private LinearLayout authentication_area;
	private TextView authentication_login_label;
	private EditText authentication_login;
	private TextView authentication_password_label;
	private EditText authentication_password;
	private Button authentication_sign_in_btn;
	private LinearLayout loading_area;
	private ImageView loading_wheel;
	private AnimationDrawable loading_anim;
	private TextView loading_label;
	// Data
	private OLDServerCommunication mServer;
	
	// Pop-up SubMenu Item
	private final int MENU_SIGN_UP = 10;
	// Submenu item ids; they differ from the submenu's own id 1 and from android.R.id.home, so
	// onOptionsItemSelected can route each one separately.
	private final int MENU_SETTINGS = 11;
	private final int MENU_ADMIN = 12;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Window features must be requested before super.onCreate and setContentView; Android
		// rejects requestWindowFeature once content has been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Layout Preferences
	    setContentView(R.layout.activity_authentication);
		// Applies the slide-in transition to this activity's own entry.
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		// Common
		mContext = this;
		// Read once here; later log calls use this cached value, so a changed preference takes
		// effect only after the activity is recreated.
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		mProvider = new ProcessingProvider();	
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Data
		mServer = new OLDServerCommunication(mContext, mServerHandler);
		
		// Action Bar
		setSupportProgressBarIndeterminateVisibility(false);
		// Inflated with no parent, so its sizing comes entirely from lp below.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		// Places the custom view at the right end of the action bar, vertically centred, at its
		// natural size.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT|Gravity.CENTER_VERTICAL); 
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	
		// Only API levels above 11 try android.R.id.home first; level 11 and below go straight to
		// the name lookup. getIdentifier returns 0 when no such id exists, hence the > 0 checks.
		if (Build.VERSION.SDK_INT > 11){
			ImageView home_logo;
			int actionBarTitleId;
			home_logo = (ImageView)findViewById(android.R.id.home);
			if (home_logo != null){
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}else{
				actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0){
					home_logo = (ImageView)findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				}			
			}
		}else{
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0){
				ImageView home_logo = (ImageView)findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}
		}

        // Order matters: setupLabels and setupController use fields that setupView assigns, and
        // would fail on nulls if run first.
        setupView();
        setupLabels();        
        setupController();
        
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
		// Only warns on each start; sign-in is still blocked later in onClick when either
		// preference is empty.
		if (AppPreferences.getDBA(mContext).equals("") || AppPreferences.getTerminalId(mContext).equals("")){
			Toast.makeText(mContext, "The app is not completely configured - DBA and/or Terminal Id is missing!", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override 
	protected void onResume() {
	    super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		// Refreshes both reader icons from the current preferences and MyApplication.mIndicator
		// every time the screen comes back to the front.
		updateCardReaderAudioState();
		updateCardReaderBluetoothState();
		// Paired with unregisterReceiver in onPause; unregistering a receiver that was never
		// registered throws, so both calls must stay in matching lifecycle methods.
		// ACTION_HEADSET_PLUG is sticky, so the receiver gets the current plug state right after
		// registering.
		registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		String crashInfo = "";
		// Stored crash info is emailed with the display metrics and then cleared, so the same
		// report is sent only once rather than on every resume.
		if (AppPreferences.getCrashInfo(mContext).equals("") == false){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			crashInfo = AppPreferences.getCrashInfo(mContext);
			EmailManager emailMgr = new EmailManager(mContext);
			emailMgr.sendCrashInfo(crashInfo, metrics, getContentResolver());
			AppPreferences.setCrashInfo(mContext, "");
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
		unregisterReceiver(mHeadsetReceiver);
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
	
	// User Interface
	public void setupView(){
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_bt_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_btn = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		action_bar_custom_btn.setVisibility(View.GONE);
		activity_title = (TextView)findViewById(R.id.activity_title);
		authentication_area = (LinearLayout)findViewById(R.id.authentication_area);
		authentication_login_label = (TextView)findViewById(R.id.authentication_login_label);
		authentication_login = (EditText)findViewById(R.id.authentication_login);
		// The keyboard's Next action moves focus to the password field; other actions return false
		// so the default handling still happens.
		authentication_login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	authentication_password.requestFocus();
		            handled = true;
		        }
		        return handled;
		    }
		});
		authentication_password_label = (TextView)findViewById(R.id.authentication_password_label);
		authentication_password = (EditText)findViewById(R.id.authentication_password);
		authentication_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            // Uses the focused view's window token to hide the soft keyboard when Done is
		            // pressed in the password field.
		            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            handled = true;
		        }
		        return handled;
		    }
		});
		authentication_sign_in_btn = (Button)findViewById(R.id.authentication_sign_in_btn);
		loading_area = (LinearLayout)findViewById(R.id.loading_area);
		// Hidden until the START server message makes it visible.
		loading_area.setVisibility(View.GONE);
		loading_wheel = (ImageView)findViewById(R.id.loading_wheel);
		// The background is set to the animation resource and then read back as an
		// AnimationDrawable, which the handler starts and stops.
		loading_wheel.setBackgroundResource(R.anim.loading);
		loading_anim = (AnimationDrawable)loading_wheel.getBackground();
		loading_label = (TextView)findViewById(R.id.loading_label);
		
	}
	
	public void setupLabels(){
		// Labels and buttons are upper-cased with the default locale, but the hints keep the
		// resource text's own case.
		action_bar_custom_btn.setText(mResources.getString(R.string.sign_up).toUpperCase(Locale.getDefault()));
		activity_title.setText(mResources.getString(R.string.account).toUpperCase(Locale.getDefault()));
		authentication_login_label.setText(mResources.getString(R.string.login).toUpperCase(Locale.getDefault()));
		authentication_login.setHint(mResources.getString(R.string.login));
		authentication_password_label.setText(mResources.getString(R.string.password).toUpperCase(Locale.getDefault()));
		authentication_password.setHint(mResources.getString(R.string.password));
		authentication_sign_in_btn.setText(mResources.getString(R.string.sign_in).toUpperCase(Locale.getDefault()));
		loading_label.setText(mResources.getString(R.string.authentication) + "..");
	}
	
	public void setupController(){
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		// All six views share this activity as their listener; onClick works out which one was
		// tapped by reference equality.
		authentication_login.setOnClickListener(this);
		authentication_password.setOnClickListener(this);
		authentication_sign_in_btn.setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Builds one submenu, id 1, holding the three items, and shows it as an icon that is
	    // always visible in the action bar.
	    SubMenu subMenu1 = menu.addSubMenu(0, 1, 0, "Menu");
	    subMenu1.add(0, MENU_SIGN_UP, 0, "Sign Up");
	    subMenu1.add(0, MENU_SETTINGS, 0, "Settings");
	    subMenu1.add(0, MENU_ADMIN, 0, "Admin");
	    MenuItem subMenu1Item = subMenu1.getItem();
	    subMenu1Item.setIcon(R.drawable.menu_image);
	    subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);        
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		if (v == authentication_login){
			
		}else if(v == authentication_password){

		}else if(v == action_bar_custom_btn){
			
		}else if(v == authentication_sign_in_btn){
			// One fixed login and password pair turns demo mode on and sends authentication
			// straight away, with true as the third argument. It skips the configuration,
			// connectivity and format checks. Any other input turns demo mode off and must pass
			// those checks before verifyAuthenticationEntry runs.
			if (authentication_login.getText().toString().equals("1234567") && authentication_password.getText().toString().equals("1234")){
	    		ProcessingProvider.setUseDemoMode(mContext, true);	
	    		mServer.sendAuthentication(authentication_login.getText().toString(), 
	    				authentication_password.getText().toString(), true);	
	    	}else{
	    		ProcessingProvider.setUseDemoMode(mContext, false);
	    		if (AppPreferences.getDBA(mContext).equals("") == false 
	    				&& AppPreferences.getTerminalId(mContext).equals("") == false){
	    			if (ToolsConstant.checkInternetConnection(mContext) == false){
	    	    		Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();	    			
	    			}else{
	    				verifyAuthenticationEntry();
	    			}
	    		}else{
	    			Toast.makeText(mContext, "The app is not completely configured - DBA and/or Terminal Id is missing!", Toast.LENGTH_LONG).show();
	    			authenticationRefused();
	    		}
	    	}
		}
	}
	
	public void verifyAuthenticationEntry(){
		// Only the first failing rule is reported. If both fields are empty, the combined message
		// appears. Otherwise the login must be exactly 7 characters and the password exactly 4.
		// For example, a 6-character login fails with the login message even when the password is
		// valid, and an empty login with a filled password fails the length check (0 is not 7).
		boolean authorized = true;
		if (authentication_login.getText().toString().equals("") && authentication_password.getText().toString().equals("")){
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), 
					mResources.getString(R.string.login_password)), Toast.LENGTH_SHORT).show();
			authorized = false;
		}else if (authentication_login.getText().toString().length() != 7){
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), 
					mResources.getString(R.string.login)), Toast.LENGTH_SHORT).show();
			authorized = false;
		}else if (authentication_password.getText().toString().length() != 4){
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), 
					mResources.getString(R.string.password)), Toast.LENGTH_SHORT).show();
			authorized = false;
		}
		if (authorized){
    		mServer.sendAuthentication(authentication_login.getText().toString(), 
    				authentication_password.getText().toString(), false);
		}else{
			authenticationRefused();
		}
	}
	
	// Returns false for null; otherwise the whole sequence must match Patterns.EMAIL_ADDRESS,
	// because matches() does not accept a partial match.
	public static final boolean isValidEmail(CharSequence target) {
	    return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public void menuSignUpBtnClicked(){
		// Every menu handler first checks authorizedActionBar, so selections made during an
		// authentication request do nothing.
		if (isAuthorizedActionBar()){
			if (authentication_login.getText().toString().equals("") && authentication_password.getText().toString().equals("")){
				if (AppPreferences.getTerminalId(mContext).equals("")){
				}
			}
			// Two fixed login and password pairs open SignUpInstructionActivity with
			// contractAsAgent set to true; they differ only in whether demo mode is switched off
			// or on. Any other input gets the invalid message and the shake.
			if (authentication_login.getText().toString().equals("4611516") && authentication_password.getText().toString().equals("2001")){
				ProcessingProvider.setUseDemoMode(mContext, false);
				Intent intent = new Intent(this, SignUpInstructionActivity.class);
				intent.putExtra("contractAsAgent", true);
				startActivity(intent);
			}else if (authentication_login.getText().toString().equals("1234567") && authentication_password.getText().toString().equals("1234")){
				ProcessingProvider.setUseDemoMode(mContext, true);
				Intent intent = new Intent(this, SignUpInstructionActivity.class);
				intent.putExtra("contractAsAgent", true);
				startActivity(intent);
			}else{
				Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), 
						mResources.getString(R.string.login_password)), Toast.LENGTH_SHORT).show();
				authenticationRefused();
			}
		}
	}
	
	// Opens ConfigurationActivity whenever the action bar is authorised, whether or not a terminal
	// id is stored.
	public void menuSettingsBtnClicked(){
		if (isAuthorizedActionBar()){
			if (AppPreferences.getTerminalId(mContext).equals("")){
				Intent intent = new Intent(this, ConfigurationActivity.class);
				startActivity(intent);				
			}else{
				Intent intent = new Intent(this, ConfigurationActivity.class);
				startActivity(intent);
			}
		}
	}
	
	// SETTINGS AND REPORTS
	public void menuAdminBtnClicked(){
		if (isAuthorizedActionBar()){
			// A fixed pair switches demo mode on and opens ReportActivity; anything else is
			// refused with a message and the shake.
			if (authentication_login.getText().toString().equals("1234567") && authentication_password.getText().toString().equals("3488")){
				ProcessingProvider.setUseDemoMode(mContext, true);
				Intent intent = new Intent(this, ReportActivity.class);
				startActivity(intent);
			}else{
				Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), 
						mResources.getString(R.string.login_password)), Toast.LENGTH_SHORT).show();
				authenticationRefused();
			}
		}
	}
	
	// Pop-up SubMenu Item
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true for the ids handled here; any other item is passed to the superclass, and
		// its return value is used.
		boolean result = true;
	    switch (item.getItemId()) {
	    	// Pop-up SubMenu Item
	        case MENU_SIGN_UP:
	        	menuSignUpBtnClicked();
	            break;
	        case MENU_SETTINGS:
	        	menuSettingsBtnClicked();
	            break;    
	        case MENU_ADMIN:
	        	menuAdminBtnClicked();
	            break;	    
	        // The up/home button only finishes the activity when no authentication request is
	        // pending.
	        case android.R.id.home:
	        	leaveActivity();
	        	break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	public void authenticationRefused(){
		// The listener callbacks are empty, so the only feedback is the shake animation on the
		// whole authentication area.
		Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		shake.setAnimationListener(new Animation.AnimationListener(){
			 
	        @Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
	         
	      });
		authentication_area.startAnimation(shake);
	}
	
	public void leaveActivity(){
		if (isAuthorizedActionBar()){
			finish();
		}		
	}
	
	public void setAuthorizedActionBar(boolean authorized) {
		this.authorizedActionBar = authorized;
	}	
	public boolean isAuthorizedActionBar() {
		return authorizedActionBar;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode, so any child activity returning these codes
		// triggers them. SIGN_OUT clears both fields and then falls through to default, which does
		// nothing more.
		switch(resultCode){
			case Index.REQUEST_RESULT_LEAVE_APPLICATION:
				leaveActivity();
				break;
			case Index.REQUEST_RESULT_SIGN_OUT:
				authentication_login.setText("");
				authentication_password.setText("");
			default:
				break;
		}
	}
		
	// Create Custom Handler
	private final Handler mServerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages come from the OLDServerCommunication created in onCreate; unknown message
			// codes are ignored.
			switch(msg.what){
				// Authentication started
				case OLDServer.SERVER_RESPONSE_AUTHENTICATION_START:
					// Blocks the menu and up button and shows the spinner until one of the result
					// messages below arrives.
					setAuthorizedActionBar(false);
					loading_area.setVisibility(View.VISIBLE);
					loading_anim.start();
			        break;
				// Authentication accepted
				case OLDServer.SERVER_RESPONSE_AUTHENTICATION_APPROVED:
					loading_area.setVisibility(View.GONE);
					loading_anim.stop();
					setAuthorizedActionBar(true);
					// Clears ProcessingProvider data before opening the cart. The getSlidingMenu
					// preference chooses between the two cart screens, and both are started for a
					// result, so their exit codes return to onActivityResult.
					ProcessingProvider.clearData(mContext);
					if(AppPreferences.getSlidingMenu(mContext)){
						Intent intent = new Intent(AuthenticationActivity.this, CartActivity.class);
						startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);						
					}else{
						Intent intent = new Intent(AuthenticationActivity.this, CartNoSlidingActivity.class);
						startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);		
					}
					break;  
				// Authentication failed
				case OLDServer.SERVER_RESPONSE_AUTHENTICATION_FAILED:
					// Failure and decline are handled the same way apart from the message text:
					// hide the spinner, re-enable the menu, show a toast and shake the form.
					loading_area.setVisibility(View.GONE);
					loading_anim.stop();
					setAuthorizedActionBar(true);
					Toast.makeText(mContext, 
							mResources.getString(R.string.authentication_failed), 
							Toast.LENGTH_SHORT).show();
					authenticationRefused();
					break;
				// Authentication declined
				case OLDServer.SERVER_RESPONSE_AUTHENTICATION_DECLINED:
					loading_area.setVisibility(View.GONE);
					loading_anim.stop();
					setAuthorizedActionBar(true);
					Toast.makeText(mContext, 
							mResources.getString(R.string.authentication_declined), 
							Toast.LENGTH_SHORT).show();
					authenticationRefused();
					break;
				default:
					break;			
			}
		}
	};
	
	// Acts only when the audio card reader is valid in preferences. A state extra of 1 (plugged)
	// hides the audio icon; any other value, including the default 0 when the extra is absent,
	// shows it. Any exception in here is caught and ignored, leaving the icon as it was.
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try {
	    		if(AppPreferences.isValidCardReaderAudio(mContext)){
	    			String action = intent.getAction();
	    			if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0){
	    				int state = intent.getIntExtra("state", 0);
	    				if (state == 1){
	    					action_bar_custom_audio_reader_img.setVisibility(ImageView.GONE);
	    				} else {
	    					action_bar_custom_audio_reader_img.setVisibility(ImageView.VISIBLE);
	    				}
	    			}
	    		}
			} catch (Exception e) {}
	    }
	};
	
	// Chooses only the image, based on the preference; the icon's visibility is set by the headset
	// receiver and setupView.
	public void updateCardReaderAudioState(){
    	if(AppPreferences.isValidCardReaderAudio(mContext)){
    		action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
    	}else{
    		action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
    	}
	}
	
	public void updateCardReaderBluetoothState(){
		// Reads the shared static MyApplication.mIndicator. CONNECTED and INITIALIZED share the
		// connected image, OFF and TURNING share the off image, and an unknown state keeps the
		// current image.
		int state = MyApplication.mIndicator;
    	if(AppPreferences.isValidCardReaderBluetooth(mContext)){
    		action_bar_custom_bt_reader_img.setVisibility(ImageView.VISIBLE);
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
    	}else{
    		// When the Bluetooth reader is not valid, the icon gets the "none" image and is
    		// hidden, overriding the VISIBLE set in setupView.
    		action_bar_custom_bt_reader_img.setImageResource(R.drawable.device_bluetooth_none);
	    	action_bar_custom_bt_reader_img.setVisibility(ImageView.GONE);
    	}
	}
	
}
