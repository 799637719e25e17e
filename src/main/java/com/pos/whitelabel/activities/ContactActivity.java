/*
 * Shows fixed contact details that cannot be edited, plus a button that opens SupportActivity.
 * onCreate sets up the window and the action bar, then runs setupView, setupLabels and
 * setupController in that order, since the later steps use views found by the first. setupLabels
 * fills the contact fields from literals, and setupController makes them read-only. The
 * send-ticket button, Up and Back are all governed by authorizedAction.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class ContactActivity extends SherlockActivity implements View.OnClickListener {

	Context   mContext;
	ProcessingProvider mProvider;
	Resources mResources;
	
	private View action_bar_custom;
	private ImageView 		   action_bar_custom_bt_reader_img;
	private ImageView 		   action_bar_custom_audio_reader_img;
	private Button    		   action_bar_custom_btn;

	InputMethodManager inputManager;

	private TextView  activity_title;
	
	private EditText  contact_name;
	private TextView  contact_address_label;
	private EditText  contact_address;
	private TextView  contact_web_label;
	private EditText  contact_web;
	private TextView  contact_email_label;
	private EditText  contact_email;
		
	// The log tag is the simple name of the runtime class.
	private final String TAG = getClass().getSimpleName();

	// Loaded from AppPreferences in onCreate; every lifecycle Logging call passes it along.
	private boolean debug = false;
	
	// Starts true. While it is false, the send-ticket button, Up and Back all do nothing.
	boolean authorizedAction = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// long overload so the request goes through ActionBarSherlock
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		setContentView(R.layout.activity_contact);
		
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = ContactActivity.this;
		
		// enable-disable logging
		debug = AppPreferences.isDebuggingEnabled(mContext);
		
		mResources = mContext.getResources();
		
		mProvider = new ProcessingProvider();
				
		inputManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
				
		// progress bar not visible
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Inflated with no parent; the ActionBar.LayoutParams given to setCustomView place it at
		// the right, centered vertically.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);			
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);			
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
		    ActionBar.LayoutParams.WRAP_CONTENT,
		    ActionBar.LayoutParams.WRAP_CONTENT,
		    Gravity.CENTER_VERTICAL | Gravity.RIGHT
		);
		
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// Finds the home icon through android.R.id.home above API level 11. Otherwise, or if that
		// lookup is null, it looks up the icon id by name in the system resources; an id of 0
		// leaves the logo unchanged.
		if(Build.VERSION.SDK_INT > 11 ){
			//use android.R.id.home, instead R.id.home, because it is the Actionbar
			ImageView home_logo = (ImageView)findViewById(android.R.id.home);
			if(home_logo != null){
				ToolsConstant.changeHomeLogo(mResources,home_logo);
			}else{
				@SuppressWarnings("deprecation")
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if(actionBarTitleId > 0){
					home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources,home_logo);
				}
			}
		}else{
			@SuppressWarnings("deprecation")
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if(actionBarTitleId > 0){
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources,home_logo);
			}
		}
		
		// The order matters, because setupLabels and setupController use the views that setupView
		// looks up.
		setupView();
		
		setupLabels();
		
		setupController();
	
    }

	@Override
    protected void onStart() {
        super.onStart();
        Logging.writeLogError(debug, TAG, "+++ START +++");
        
    }
		
	@Override
	protected void onResume() {
        super.onResume();
        // Unlike the configuration screen, resume does not call setupLabels again. The contact
        // text is fixed, so filling it once in onCreate is enough.
        Logging.writeLogError(debug, TAG, "+++ RESUME +++");
                
	}
    
	public void setupView(){
		// custom view of action bar
		action_bar_custom_bt_reader_img  = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
		// The two reader icons are hidden, but this button stays visible and becomes the
		// send-ticket button.
		action_bar_custom_btn            = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
						
		activity_title = (TextView)findViewById(R.id.activity_title);
		
		contact_name = (EditText)findViewById(R.id.contact_name);
		
		contact_address_label = (TextView)findViewById(R.id.contact_address_label);
		contact_address = (EditText)findViewById(R.id.contact_address);
		
		contact_web_label = (TextView)findViewById(R.id.contact_web_label);
		contact_web = (EditText)findViewById(R.id.contact_web);			
		
		contact_email_label = (TextView)findViewById(R.id.contact_email_label);
		contact_email = (EditText)findViewById(R.id.contact_email);			
	}
	
	/**
	 * Setup labels of the view of the activity
	 */
	public void setupLabels(){
		// getting title of activity and assigning it
		activity_title.setText(mResources.getString(R.string.contact).toUpperCase(Locale.getDefault()));
			
		action_bar_custom_btn.setText(mResources.getString(R.string.send_ticket).toUpperCase(Locale.getDefault()));
		
		// The contact details are literals rather than resources, so only the labels follow the
		// device language.
		contact_name.setText("PayApp\u2122\n"+
							 "Example Payments, LLC.");
		
		contact_address_label.setText(mResources.getString(R.string.address).toUpperCase(Locale.getDefault()));
		contact_address.setText("100 Example Street, Suite 100,\n"+
								"Springfield, ST 00000");
		
		contact_web_label.setText(mResources.getString(R.string.web).toUpperCase(Locale.getDefault()));
		contact_web.setText("http://www.payments.example");
		
		contact_email_label.setText(mResources.getString(R.string.email).toUpperCase(Locale.getDefault()));		
		contact_email.setText("helpdesk@payments.example");
		
	}
	
	/**
	 * Setup controller of the view of the activity
	 */
	public void setupController(){
			
		action_bar_custom_btn.setOnClickListener(this);
	
		
		// Removing the key listeners blocks typing in all four contact fields but keeps their text
		// shown.
		contact_name.setKeyListener(null);// read only
		contact_address.setKeyListener(null);// read only
		contact_web.setKeyListener(null);// read only
		contact_email.setKeyListener(null);// read only

	}

	/**
	 * handle click events
	 */
	public void onClick(View v) {
		
		if (v == action_bar_custom_btn) {
			
			// Opens the support screen with Index.REQUEST_CODE_ACTIVITY as the request code, so
			// any result comes back tagged with that code.
			if(isAuthorizedAction()){	
				Intent intent = new Intent(this, SupportActivity.class);
				startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
			}
			
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Up goes through leaveActivity, so it follows authorizedAction the same way Back
            	// does.
            	leaveActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }		
	}

	/**
	 * If we set true authorizedAction, we will be able to perform the action associated with the button
	 * @param authorizedAction
	 */
	public void setAuthorizedAction(boolean authorizedAction){
		this.authorizedAction = authorizedAction;
	}
	
	/**
	 * Return if the action is authorized or not
	 * @return true or false
	 */
	public boolean isAuthorizedAction(){
		return this.authorizedAction;
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so Back can leave only through leaveActivity and does nothing while
		// authorizedAction is false.
		leaveActivity();
	}
	
	/**
	 * Leave current activity
	 */
	public void leaveActivity(){
		if(isAuthorizedAction()){
			finish();
		}
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        // Pausing only logs; this screen has no state to store.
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
        
        Logging.writeLogError(debug, TAG, "--- DESTROY ---");
        
    }
       
}// ContactActivity
