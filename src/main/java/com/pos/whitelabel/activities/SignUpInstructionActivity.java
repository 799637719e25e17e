/*
 * Shows an instruction screen before sign-up, titled for either an agent or a merchant contract,
 * and opens SignUpActivity when the action-bar button is pressed. onCreate takes the
 * contractAsAgent flag from the launching intent and builds a custom action-bar view. It then runs
 * setupView, setupLabels and setupController in that order, because the later two dereference
 * views that setupView looks up. The authorizedAction flag, writable through setAuthorizedAction,
 * gates both the forward navigation in onClick and leaving by the back key.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

/**
 *
 * <p>The sign up instruction.</p>
 *
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class SignUpInstructionActivity extends SherlockActivity implements View.OnClickListener {

	// Simple name of the runtime class, used as the tag of every lifecycle trace below.
	private final String TAG = this.getClass().getSimpleName();
	
	// Read from AppPreferences in onCreate, before the first lifecycle trace, and passed to each
	// Logging call.
	private boolean debugEnabled = false;
	
	Context mContext;
	Resources mResources;
    
	InputMethodManager inputManager;
	
    // Inflated in onCreate and installed as the action bar's custom view; setupView finds the
    // button and reader icons inside this view, not in the activity layout.
    private View action_bar_custom;
    
    private ImageView action_bar_custom_bt_reader_img;
    private ImageView action_bar_custom_audio_reader_img;
    private Button action_bar_custom_btn;
    
    private TextView activity_title;
    private TextView activity_subtitle;

    // Read from the launching intent's extras in onCreate, which requires those extras to be
    // present; a missing key reads as false. It picks the title in setupLabels and is passed on
    // unchanged to SignUpActivity.
    boolean contractAsAgent = false;
    // Starts true and is written only through setAuthorizedAction; while false, the next button
    // does nothing and back presses are swallowed.
    boolean authorizedAction = true;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_sign_up_instruction);
	    
	  	// Applies the push-left animations to the transition that opened this activity.
	  	overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
	  	
	  	//***************************************************************
		// CONFIGURATION
		//***************************************************************
	  	
	  	mContext = this;
	  	debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		
		//***************************************************************
		// GET PARAMETER
		//***************************************************************
		
		contractAsAgent = getIntent().getExtras().getBoolean("contractAsAgent"); 
		
		//***************************************************************
		// INPUT MANAGER
		//***************************************************************
		
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  		
  		//***************************************************************
  		// ACTION BAR
  		//***************************************************************
        
        setSupportProgressBarIndeterminateVisibility(false);
        
        // With a null parent the layout root's own layout params are not applied; the
        // ActionBar.LayoutParams below size and place the view instead.
        action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.company_logo);
        
        // Wraps the custom view to its content and pins it to the right of the action bar,
        // vertically centred.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
              
        getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
    	// On API 12 and above the home icon is looked up by android.R.id.home first, with the
    	// framework's action_bar_icon id as fallback; older releases use only that fallback.
    	if(Build.VERSION.SDK_INT > 11) {
			
        	ImageView home_logo = (ImageView) findViewById(android.R.id.home);
        	
        	if(home_logo != null) {
        	
        		ToolsConstant.changeHomeLogo(mResources, home_logo);
        		
	    	} else {
	    		
	    		// getIdentifier returns 0 when the framework has no id of that name, so the check
	    		// below skips the logo change in that case.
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
    
    // Must run before setupLabels and setupController, which use the fields assigned here. Both
    // reader icons in the custom action bar are hidden on this screen.
    public void setupView() {
    	
    	action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		
        action_bar_custom_bt_reader_img.setVisibility(View.GONE);
    	
    	action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
    	action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
    	
    	activity_title = (TextView) findViewById(R.id.activity_title);
    	activity_subtitle = (TextView) findViewById(R.id.activity_subtitle);
    	
    }
    
    public void setupLabels() {    
    	
    	// Upper-cased with the device's default locale, so that locale's casing rules apply; in
    	// English "next" becomes "NEXT".
    	action_bar_custom_btn.setText(mResources.getString(R.string.next).toUpperCase(Locale.getDefault()));
    	
    	// Title choice: an agent in demo mode gets "Agent Demo", an agent otherwise gets "Agent",
    	// and a merchant gets "Merchant" without demo mode being checked.
    	if(contractAsAgent) {
    		
    		if(!ProcessingProvider.isUsingDemoMode(mContext)) {
    		
	    		activity_title.setText("Agent");
	    		
    		} else {
    			
    			activity_title.setText("Agent Demo");
    			
    		}
    		
    	} else {
    		
    		activity_title.setText("Merchant");
    		
    	}
    	activity_subtitle.setText("Instruction");
    }
    
    public void setupController() {
    	action_bar_custom_btn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
		
    	// Compared by identity, since the button is the only view that setupController registers
    	// with this listener.
    	if(v == action_bar_custom_btn) {
			
			if(isAuthorizedAction()) {
					
			    Intent intent = new Intent(this, SignUpActivity.class);
			    	
			    // Passes the same contract flag on; this activity is not finished, so backing out
			    // of SignUpActivity returns here.
			    intent.putExtra("contractAsAgent", contractAsAgent);
			    
			    startActivity(intent);
			    	
			}
		}
	}
    
    public void setAuthorizedAction(boolean authorizedAction) {
    	
    	this.authorizedAction = authorizedAction;
    }
    
    public boolean isAuthorizedAction() {
    	
    	return authorizedAction;
    	
    }
  	
  	// super is not called, so the screen closes only through leaveActivity's finish, and only
  	// while authorizedAction is true.
  	@Override
    public void onBackPressed() {
  		
  		leaveActivity();
  		
    }
    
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
