/*
 * Shows the terms and conditions from a bundled HTML asset in a WebView and records acceptance.
 * When the action-bar accept button is pressed, onClick stores acceptance in AppPreferences,
 * starts AuthenticationActivity and finishes this screen. onCreate prepares the window and a
 * custom action bar, then runs setupView, setupLabels and setupController in that order, since the
 * later two use views set up by the first. The authorizedAction flag gates acceptance, the home
 * button and the back key.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

/**
 *
 * <p>Represents a terms and conditions activity. </p>
 * 
 */
@SuppressLint({"HandlerLeak", "InlinedApi"})
public class TermsAndConditionsActivity extends SherlockActivity implements View.OnClickListener {
	
	// Simple name of the runtime class, used as the tag of the lifecycle traces.
	private final String TAG = this.getClass().getSimpleName();
		
	private boolean debugEnabled = false;
		
	Context mContext;
	Resources mResources;
	ProcessingProvider mProvider;
		
	InputMethodManager inputManager;
		 	
	// Inflated in onCreate and installed as the action bar's custom view; the accept button and
	// reader icons are looked up inside it.
	private View action_bar_custom;
		    
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
    private Button action_bar_custom_btn;
    // Found and configured in setupView; shows the bundled asset page and any link followed from
    // it.
    private WebView terms_and_conditions_viewer;
	 
	private TextView activity_title;
     
     
     // *** TO CHECK !!!
     
     String currentTerminalId = "";
     // Starts true and is written only through setAuthorizedAction; while false, accepting, the
     // home button and the back key do nothing.
     boolean authorizedAction = true;
     
	@Override
     protected void onCreate(Bundle savedInstanceState) {
    	 
 		// Window features must be requested before content is added, so this comes ahead of
 		// super.onCreate and setContentView.
 		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
               
        setContentView(R.layout.activity_terms_and_conditions);
        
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
        // ActionBar.LayoutParams below place the view right-aligned and vertically centred.
        action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.company_logo);
        
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
              
        getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
    	// API 12 and above try android.R.id.home first, with the framework's action_bar_icon id as
    	// fallback; older releases use only that fallback.
    	if(Build.VERSION.SDK_INT > 11) {
			
        	ImageView home_logo = (ImageView) findViewById(android.R.id.home);
        	
        	if(home_logo != null) {
        	
        		ToolsConstant.changeHomeLogo(mResources, home_logo);
        		
	    	} else {
	    		
	    		// getIdentifier returns 0 for an unknown framework id, and the guard then leaves
	    		// the logo unchanged.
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
       
	// The lint suppression covers the JavaScript setting below. This method must run before
	// setupLabels and setupController, which use the fields assigned here.
	@SuppressLint("SetJavaScriptEnabled") 
	public void setupView() {
    	
    	action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		
        action_bar_custom_bt_reader_img.setVisibility(View.GONE);
    	
    	action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
    	action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
    	
       	activity_title = (TextView) findViewById(R.id.activity_title);
    	
    	terms_and_conditions_viewer = (WebView) findViewById(R.id.terms_and_conditions_viewer);
    	terms_and_conditions_viewer.setVerticalScrollBarEnabled(true);
    	terms_and_conditions_viewer.setHorizontalScrollBarEnabled(true);
    	
    	// *** LOAD TERMS AND CONDITIONS CONTENT
    	
    	terms_and_conditions_viewer.loadUrl("file:///android_asset/mobile_payment_app_terms_and_conditions.html");
    	    	
        terms_and_conditions_viewer.getSettings().setJavaScriptEnabled(true);
        terms_and_conditions_viewer.getSettings().setSaveFormData(true);
        // Turns on the WebView's built-in zoom controls; scroll bars are already enabled in both
        // directions above.
        terms_and_conditions_viewer.getSettings().setBuiltInZoomControls(true);
                      
        // A colour value of 0 is fully transparent, so the layout's background shows behind the
        // page.
        terms_and_conditions_viewer.setBackgroundColor(0);
        
        // Link navigation from the page is routed through MyWebViewClient instead of the WebView's
        // default handling.
        terms_and_conditions_viewer.setWebViewClient(new MyWebViewClient());
        
       
	}
	
	// Keeps followed links inside the viewer
	private class MyWebViewClient extends WebViewClient {
	    
		/**
		 * Loading the URL into the same view and returning true marks the navigation as handled
		 * here, so no other app is asked to open it.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            
			view.loadUrl(url);
	        
			return true;
	    }
	}
	
    public void setupLabels() {
    
    	// The title is a literal string, not a resource, so it stays in English; like the button
    	// label, it is upper-cased with the default locale.
    	activity_title.setText("Terms and Conditions".toUpperCase(Locale.getDefault()));
    	    	
    	action_bar_custom_btn.setText(mResources.getString(R.string.accept).toUpperCase(Locale.getDefault()));
    }
    
    public void setupController() {
    	
    	action_bar_custom_btn.setOnClickListener(this);
    	    	
    }
      
    @Override
    public void onClick(View v) {
    	
    	if(v == action_bar_custom_btn) {
    		
    		if(isAuthorizedAction()) {
    		
    			// ENABLED AUTHENTICATION AFTER ACCEPTING TERMS AND CONDITIONS
    			
    			AppPreferences.setTermsAndConditionsAccepted(mContext, true);
    			
    		    // Acceptance is saved before the next screen starts, so AuthenticationActivity can
    		    // already read it. finish then drops this screen from the back stack, so back does
    		    // not return to the terms.
    		    Intent intent = new Intent(this, AuthenticationActivity.class);
    	    	startActivity(intent);
    	    	
    	    	finish();
    			
			} 
			
		} 
    	
    }
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            	
            // The action-bar home button leaves through the same authorizedAction check as the
            // back key; other items go to the superclass.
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
  	
  	// super is not called, so back closes the screen only through leaveActivity, and only while
  	// authorizedAction is true.
  	@Override
    public void onBackPressed() {

  		leaveActivity();
  		
    }
    
    // Leaving here does not record acceptance; only the accept button in onClick sets that
    // preference.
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
