/*
 * Shows the signed-in account screen with a sign-out button in a custom action bar and a button
 * that opens card reader ordering. onCreate builds the window and action bar, then calls
 * setupView, setupLabels and setupController in that order, because each uses the views the step
 * before it looked up. Sign-out asks for confirmation, clears the stored account user and finishes
 * with the sign-out result code. Back and home finish with the no-result code. The
 * authorizedAction flag gates sign-out and every leaveActivity call, so while it is false these
 * paths leave the screen open.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class AccountActivity extends SherlockActivity implements View.OnClickListener {
	
	// DECLARATION 
	// Debug
	private final String TAG = getClass().getSimpleName();
	private boolean debug = false;
	
	// Custom Action Bar
	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;
	private TextView activity_title;
	
	// Other scope
	private TextView account_user_label;
	private Button order_card_reader_btn;
	Context mContext;
	Resources mResources;
	
	// OnTouch boolean - default is true for action event
	boolean authorizedAction = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before super.onCreate and setContentView; requesting
		// them after content is set makes the framework throw.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_account);
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		// Assignment
		mContext = this;
		// Read once here; the lifecycle methods pass this flag to Logging with each message.
		debug = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		
		// Hides the spinner that the progress feature requested above would otherwise allow, so
		// the screen starts without it.
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Get inflater of action bar custom layout
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Define logo for action bar
		getSupportActionBar().setIcon(R.drawable.company_logo);
		// The custom view is sized to its content and placed at the right, vertically centred, so
		// the sign-out button sits at the far end of the bar.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(	
			    ActionBar.LayoutParams.WRAP_CONTENT,
			    ActionBar.LayoutParams.WRAP_CONTENT,
			    Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		/**
		 * API levels above 11
		 **/
		if (Build.VERSION.SDK_INT > 11) {
			// Newer API levels expose the home icon as android.R.id.home; when that lookup returns
			// null, the system "action_bar_icon" id is tried instead.
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if (home_logo!=null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				// getIdentifier returns 0 when no such id exists, in which case the logo is left
				// unchanged.
				if (actionBarTitleId > 0) {
					ImageView home_logo1 = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo1);
				}
			}
		} 
		
		/**
		 * API level 11 and below
		 **/
		else {
			// Only the system identifier lookup is used on these levels, with the same 0 check as
			// above.
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} 
		}
		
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
		Logging.writeLogError(debug, TAG, "+++ RESUME +++");
	}
	
	public void setupView() {
		// Custom action bar element
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		// Both reader status icons are hidden, so only the custom button shows in the action bar
		// here.
		action_bar_custom_bt_reader_img.setVisibility(ImageView.GONE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(ImageView.GONE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		
		activity_title = (TextView) findViewById(R.id.activity_title);
		// setupLabels runs right after and replaces this text with the uppercased "account"
		// string, so the user name stays visible only through account_user_label.
		activity_title.setText(AppPreferences.getAccountUser(mContext));
		
		account_user_label = (TextView) findViewById(R.id.account_user_label);
		order_card_reader_btn = (Button) findViewById(R.id.order_card_reader_btn);
		
	}
	
	public void setupLabels() {
		// Labels are uppercased with the device's default locale.
		action_bar_custom_btn.setText(mResources.getString(R.string.sign_out).toUpperCase(Locale.getDefault()));
		activity_title.setText(mResources.getString(R.string.account).toUpperCase(Locale.getDefault()));
		account_user_label.setText(AppPreferences.getAccountUser(mContext));
		order_card_reader_btn.setText(mResources.getString(R.string.oder_card_reader).toUpperCase(Locale.getDefault()));
	}
	
	public void setupController() {
		action_bar_custom_btn.setOnClickListener(this);
		order_card_reader_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		/* Sign Out */
		if (v == action_bar_custom_btn) {		
			if (isAuthorizedAction()) {
				// UI Alert Dialog Confirmation 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The negative button has a null listener, so "stay" just dismisses the dialog.
				builder.setTitle(mResources.getString(R.string.app_name))
					   .setMessage(mResources.getString(R.string.sign_out_question)) 
					   .setNegativeButton(mResources.getString(R.string.stay),null) 
					   .setPositiveButton(mResources.getString(R.string.sign_out), 
					   new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{					
							// The stored account user is cleared before finishing, and the caller
							// receives REQUEST_RESULT_SIGN_OUT as the result code.
							AppPreferences.setAccountUser(mContext, "");

							// Making user "Sign Out" !!!	
							leaveActivity(Index.REQUEST_RESULT_SIGN_OUT);

						}
				}).create().show();
			}
		}
		
		else if(v == order_card_reader_btn) {
			Intent intent = new Intent(this, OrderCardReaderActivity.class);
			// Started for a result with REQUEST_CODE_ACTIVITY rather than plainly, so that
			// activity can hand a result code back here.
			startActivityForResult(intent, Index.REQUEST_CODE_ACTIVITY);
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is consumed by returning true; every other item falls through to the superclass,
		// which decides whether it was handled.
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			leaveActivity(Index.REQUEST_RESULT_NONE);
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	public void setAuthorizedAction(boolean auth) {
		authorizedAction = auth;
	}
	
	public boolean isAuthorizedAction() {
		return authorizedAction;
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through leaveActivity instead of super.onBackPressed, so it obeys the
		// authorizedAction gate and always sets REQUEST_RESULT_NONE.
		leaveActivity(Index.REQUEST_RESULT_NONE);
	}
	
	// rootID becomes the activity result code; when isAuthorizedAction returns false, neither
	// setResult nor finish runs.
	public void leaveActivity(final int rootID) {
		if (isAuthorizedAction()) {
			setResult(rootID);
			finish();
		}
	} 
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Each lifecycle step passes the debug flag from onCreate along with its tag and marker to
    	// Logging.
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
}
