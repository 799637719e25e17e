/*
 * Collects a name, phone number and message, and on the action-bar send button hands them, with
 * the display metrics and content resolver, to EmailManager.sendEmailSupport when a network
 * connection is present. onCreate prepares the window and a custom action-bar view, then calls
 * setupView, setupLabels and setupController in that order, since the later two use views found by
 * the first. The keyboard's next action walks focus from name to number to message, and done on
 * the message hides the keyboard. The authorizedAction flag gates sending, the home button and the
 * back key.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.EmailManager;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

/**
 *
 * <p>Represents a support activity. </p>
 * 
 */
@SuppressLint({"HandlerLeak", "InlinedApi"})
public class SupportActivity extends SherlockActivity implements View.OnClickListener {
	
	 // Simple name of the runtime class, used as the tag of the lifecycle traces.
	 private final String TAG = this.getClass().getSimpleName();
	
	 // Read from AppPreferences in onCreate and passed to each Logging call.
	 private boolean debugEnabled = false;
	
	
	 Context mContext;
	 Resources mResources;
	 ProcessingProvider mProvider;
	
	 // Obtained in onCreate before setupView installs the editor listeners, so the message field's
	 // done handler has it available when it hides the keyboard.
	 InputMethodManager inputManager;
	 	
	 // Inflated in onCreate and installed as the action bar's custom view; the send button and
	 // reader icons are looked up inside this view.
	 private View action_bar_custom;
	    
	 private ImageView action_bar_custom_bt_reader_img;
	 private ImageView action_bar_custom_audio_reader_img;
	 private Button action_bar_custom_btn;
	    
	 
	 private TextView activity_title;
     private EditText support_name;
     private EditText support_number;
     private EditText support_message;
     
     private TextView support_name_label;
     private TextView support_number_label;
     private TextView support_message_label;
     
	
     String currentTerminalId = "";
     // Starts true and is written only through setAuthorizedAction; while false, sending, the home
     // button and the back key all do nothing.
     boolean authorizedAction = true;
     
     @Override
     protected void onCreate(Bundle savedInstanceState) {
    	 
 		// Window features must be requested before any content is added, so this comes ahead of
 		// super.onCreate and setContentView.
 		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
       
        setContentView(R.layout.activity_support);
        
        // Applies the push-left animations to the transition that opened this screen.
        overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
        
		//***************************************************************
		// CONFIGURATION
		//***************************************************************
        
	  	mContext = this;
	  	debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
        
        mProvider = new ProcessingProvider();
              
		//***************************************************************
		// INPUT MANAGER
		//***************************************************************
        
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//***************************************************************
  		// ACTION BAR
  		//***************************************************************
        
        setSupportProgressBarIndeterminateVisibility(false);
        
        // With a null parent the layout root's own params are not applied; the
        // ActionBar.LayoutParams below place it right-aligned and vertically centred.
        action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.company_logo);
        
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
              
        getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
    	// API 12 and above look for android.R.id.home first and fall back to the framework's
    	// action_bar_icon id; older releases use only that fallback.
    	if(Build.VERSION.SDK_INT > 11) {
			
        	ImageView home_logo = (ImageView) findViewById(android.R.id.home);
        	
        	if(home_logo != null) {
        	
        		ToolsConstant.changeHomeLogo(mResources, home_logo);
        		
	    	} else {
	    		
	    		// getIdentifier yields 0 when the framework defines no such id, and the guard then
	    		// leaves the logo unchanged.
	    		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				
	    		if (actionBarTitleId > 0) {
					
					ImageView actionBarTitle = (ImageView) findViewById(actionBarTitleId);
							
					ToolsConstant.changeHomeLogo(mResources, actionBarTitle);
				}
	    		
	    	}
        	
		} else {
        	
		    int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			    
			if (actionBarTitleId > 0) {
				
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				
				ToolsConstant.changeHomeLogo(mResources, home_logo);
				
			}
			
		}
		
		//***************************************************************
        // VIEW
		//***************************************************************
  		
		setupView();
        
		//***************************************************************
		// LABELS
		//***************************************************************
		
		setupLabels();
		
		//***************************************************************
        // SETUP CONTROLLERS
		//***************************************************************
		
		setupController();    	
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
 	}
       
    // Must run before setupLabels and setupController, which use every field assigned here; the
    // two reader icons are hidden on this screen.
    public void setupView() {
    	
    	action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		
        action_bar_custom_bt_reader_img.setVisibility(View.GONE);
    	
    	action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
    	action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
    	
    	
    	activity_title = (TextView) findViewById(R.id.activity_title);
    	
    	support_name_label = (TextView) findViewById(R.id.support_name_label);
    	support_name = (EditText) findViewById(R.id.support_name);
   
    	support_number_label = (TextView) findViewById(R.id.support_number_label);
    	support_number = (EditText) findViewById(R.id.support_number);
    	    	
    	support_message_label = (TextView) findViewById(R.id.support_message_label);
    	support_message = (EditText) findViewById(R.id.support_message);
    	
    	// Each editor listener returns true only for the one action it handles, which consumes
    	// that action; any other action returns false so the default handling still runs.
    	support_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean result = false;
  				
  				if(actionId == EditorInfo.IME_ACTION_NEXT) {
  					
  		  			// Pressing next on the keyboard thus walks the fields in the order name,
  		  			// number, message.
  		  			support_number.requestFocus();
  		  			
  		  			result = true;
  		  			
  		  		}
  				
  				return result;
			}
		});
    	
    	support_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean result = false;
  				
  				if(actionId == EditorInfo.IME_ACTION_NEXT) {
  					
  		  			support_message.requestFocus();
  		  			
  		  			result = true;
  		  			
  		  		}
  				
  				return result;
			}
		});
    	
    	support_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean result = false;
  				
  				if(actionId == EditorInfo.IME_ACTION_DONE) {					
  					
  					// Uses the window token of whichever view has focus, normally this message
  					// field; HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it
  					// explicitly.
  					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  		  			
  		  			result = true;
  		  			
  		  		}
  				
  				return result;
			}
		});
    	
    }
       
    public void setupLabels() {
    
    	// Labels are upper-cased with the default locale, while the hints keep the resource
    	// strings as written.
    	activity_title.setText(mResources.getString(R.string.support).toUpperCase(Locale.getDefault()));
    	    	
    	action_bar_custom_btn.setText(mResources.getString(R.string.send).toUpperCase(Locale.getDefault()));
    	
    	support_name_label.setText(mResources.getString(R.string.name).toUpperCase(Locale.getDefault()));
    	support_name.setHint(mResources.getString(R.string.name));
   
    	support_number_label.setText(mResources.getString(R.string.number).toUpperCase(Locale.getDefault()));
    	support_number.setHint(mResources.getString(R.string.number));
    	    
    	// Attached before the device number is filled in below, so that prefilled text passes
    	// through the formatter as well as anything typed later.
    	support_number.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    	
    	// *** PHONE IF DEVICE PROVIDE IT
    	
		TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		  
 	    // The telephony service may report no line number; the field is then left empty, showing
 	    // only its hint.
 	    if(tMgr != null && tMgr.getLine1Number() != null) {
 	     	
 	    	String n = tMgr.getLine1Number();
 	     	
 	     	// An 11-digit number starting with 1 loses that leading digit: "12345678901" becomes
 	     	// "2345678901". A number of any other length or first digit is shown as returned.
 	     	if(n.length() == 11 && n.startsWith("1")) {
 	     		 
 	     		n = n.substring(1, n.length());
 	     	}
 	     	
 	     	support_number.setText(n);
 	    }
 	    
    	support_message_label.setText(mResources.getString(R.string.message).toUpperCase(Locale.getDefault()));
    	support_message.setHint(mResources.getString(R.string.message));	
    }
    
    public void setupController() {
    	
    	action_bar_custom_btn.setOnClickListener(this);
    	
    }
      
    @Override
    public void onClick(View v) {
    	
    	if(v == action_bar_custom_btn) {
    		
    		if(isAuthorizedAction()) {
    		
    			// A send is attempted only with a connection; without one a long toast reports it
    			// and the typed fields are kept for another try.
    			boolean isNetworkConnected = ToolsConstant.checkInternetConnection(mContext);
    			
    			if(isNetworkConnected) {
    				
    				// Filled from the default display and passed along with the field texts.
    				DisplayMetrics metrics = new DisplayMetrics();
				    getWindowManager().getDefaultDisplay().getMetrics(metrics);
				    
				    EmailManager emailMgr = new EmailManager(mContext);
					
				    // Field texts are read at click time, so empty fields are passed on as empty
				    // strings.
				    emailMgr.sendEmailSupport(support_name.getText().toString(), support_number.getText().toString(), support_message.getText().toString(), metrics, getContentResolver());
					
    			} else {
    			
    				Toast toast = Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
					
					toast.show();
    			}
    			
    			
    		}
			
		}
    	
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            	
            // The action-bar home button leaves through the same authorizedAction check as the
            // back key; other items fall through to the superclass.
            case android.R.id.home:
            	
        		leaveActivity();
            	
            	return true;
            	
            default:
            	
                return super.onOptionsItemSelected(item);
        }
    }
    
    public void setAuthorizedAction(boolean authorizedAction) {
    	
    	this.authorizedAction = authorizedAction;
    }
    
    public boolean isAuthorizedAction() {
    	
    	return authorizedAction;
    	
    }
  	
  	// super is not called, so the screen closes only through leaveActivity, and only while
  	// authorizedAction is true.
  	@Override
    public void onBackPressed() {
  		
  		leaveActivity();
  		
    }
    
    // Shared by the home button and the back key; while unauthorized, both are swallowed.
    public void leaveActivity() {
    	
    	if(isAuthorizedAction()) {
	    	
	    	finish();
	    	
    	}
    	
    }
    
    @Override
	protected void onPause() {
    	
    	super.onPause();
    	
    	Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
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
         
}
