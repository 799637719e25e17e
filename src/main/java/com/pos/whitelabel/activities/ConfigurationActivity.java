/*
 * Shows and edits the merchant setup kept in AppPreferences: the DBA name, the terminal id, a
 * read-only card reader serial number and a sliding-menu switch. setupView finds the views and
 * chains the keyboard actions. setupLabels fills in the labels and reloads the stored values.
 * setupController decides which fields stay editable. Once a terminal id is stored, DBA and
 * terminal id become read-only and the save button is hidden. Save, Up and Back all depend on
 * authorizedAction, while the checkbox is written on every pause, separately from saving.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class ConfigurationActivity extends SherlockActivity implements View.OnClickListener {
	
	Context   mContext;
	ProcessingProvider mProvider;
	Resources mResources;
	
	private View action_bar_custom;
	private ImageView 		   action_bar_custom_bt_reader_img;
	private ImageView 		   action_bar_custom_audio_reader_img;
	private Button    		   action_bar_custom_btn;

	InputMethodManager inputManager;

	private TextView  activity_title;
	
	private TextView  dba_label;
	private EditText  dba;

	private TextView  terminal_id_label;
	private EditText  terminal_id;

	private TextView  card_reader_sn_label;
	private EditText  card_reader_sn;
	
	private CheckBox  sliding_menu_checkbox;
	
	// The log tag is the simple name of the runtime class.
	private final String TAG = getClass().getSimpleName();

	// Read from AppPreferences in onCreate and passed to every Logging call, so this setting
	// governs the lifecycle logging.
	private boolean debug = false;
	
	// Starts true. While it is false, save, Up and Back all do nothing, so none of those controls
	// can leave the screen.
	boolean authorizedAction = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// long overload so the request goes through ActionBarSherlock
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_configuration);	
		
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		// get context
		mContext = ConfigurationActivity.this;
		
		// enable-disable logging
		debug = AppPreferences.isDebuggingEnabled(mContext);
		
		mResources = mContext.getResources();
		
		mProvider = new ProcessingProvider();
		
		// Used by the terminal id field's Done action to hide the soft keyboard.
		inputManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
				
		// progress bar not visible
		setSupportProgressBarIndeterminateVisibility(false);
		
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
        Logging.writeLogError(debug, TAG, "+++ RESUME +++");
        
        // setupLabels also reloads the stored DBA, terminal id, serial number and checkbox state.
        // Each resume therefore shows the stored values and replaces any text typed but not saved.
        setupLabels();
        
	}
    
	public void setupView(){
		// custom view of action bar
		action_bar_custom_bt_reader_img  = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
		// Unlike the two reader icons, this button stays visible and works as the save button,
		// unless setupController hides it.
		action_bar_custom_btn            = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
						
		activity_title = (TextView)findViewById(R.id.activity_title);
		
		dba_label = (TextView)findViewById(R.id.dba_label);
		dba = (EditText)findViewById(R.id.dba);
		
		// Next on the keyboard in the DBA field moves focus to the terminal id. Any other action
		// returns false and is left to the default handling.
		dba.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					terminal_id.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		
		terminal_id_label = (TextView)findViewById(R.id.terminal_id_label);
		terminal_id = (EditText)findViewById(R.id.terminal_id);

		terminal_id.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done on the terminal id only hides the keyboard; values are stored only through
				// the save button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputManager.hideSoftInputFromWindow(ConfigurationActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});

		card_reader_sn_label = (TextView)findViewById(R.id.card_reader_sn_label);
		card_reader_sn = (EditText)findViewById(R.id.card_reader_sn);

		sliding_menu_checkbox = (CheckBox)findViewById(R.id.sliding_menu_checkbox);
	}
	
	/**
	 * Setup labels of the view of the activity
	 */
	public void setupLabels(){
		// getting title of activity and assigning it
		activity_title.setText(mResources.getString(R.string.sign_up).toUpperCase(Locale.getDefault()));
			
		action_bar_custom_btn.setText(mResources.getString(R.string.save).toUpperCase(Locale.getDefault()));
		
		// The DBA and terminal id labels get a trailing " *"; these are the two values the save
		// button stores.
		dba_label.setText(mResources.getString(R.string.dba).toUpperCase(Locale.getDefault())+" *");
		dba.setHint(mResources.getString(R.string.dba));
		
		terminal_id_label.setText(mResources.getString(R.string.terminal_id).toUpperCase(Locale.getDefault())+" *");
		terminal_id.setHint(mResources.getString(R.string.terminal_id));
	
		card_reader_sn_label.setText(mResources.getString(R.string.card_reader_sn).toUpperCase(Locale.getDefault()));
		card_reader_sn.setHint(mResources.getString(R.string.card_reader_sn));
		
		dba.setText(AppPreferences.getDBA(mContext));
		terminal_id.setText(AppPreferences.getTerminalId(mContext));
		card_reader_sn.setText(AppPreferences.getCardReaderSerialNumber(mContext));
		
		// The label is a literal rather than a resource, so it is only upper-cased, not
		// translated.
		sliding_menu_checkbox.setText("Sliding Menu".toUpperCase(Locale.getDefault()));
		sliding_menu_checkbox.setChecked(AppPreferences.getSlidingMenu(mContext));
	}
	
	/**
	 * Setup controller of the view of the activity
	 */
	public void setupController(){
		action_bar_custom_btn.setOnClickListener(this);
		
		// Removing the key listener blocks typing but keeps the serial number shown.
		card_reader_sn.setKeyListener(null);// read only
		
		// A non-empty stored terminal id locks DBA and terminal id and hides save, so the screen
		// becomes view-only. With an empty stored id both fields stay editable.
		if(!AppPreferences.getTerminalId(mContext).equals("")){
			dba.setKeyListener(null);// read only
			terminal_id.setKeyListener(null);// read only
			action_bar_custom_btn.setVisibility(View.GONE);			
		}
		
	}

	/**
	 * handle click events
	 */
	public void onClick(View v) {
		
		if (v == action_bar_custom_btn) {
			if(isAuthorizedAction()){
				//set terminal id to Application.preferences
				String terminalId = terminal_id.getText().toString();
				// Rejects an empty id and any id starting with either of the two listed prefixes,
				// shows a toast and stays on screen. For example, "K3MT01" is refused and "T1000"
				// is accepted.
				if(terminalId.equals("") ||  
					terminalId.startsWith("K3DIAL") ||
					terminalId.startsWith("K3MT")){					 
					Toast.makeText(mContext, "Terminal Id not valid!", Toast.LENGTH_SHORT).show();
				}else{
					// clear previously stored processing data
					ProcessingProvider.clearData(mContext);
					// Clearing comes before the new DBA and id are written, so no processing data
					// kept for an earlier terminal remains beside the new values.
					AppPreferences.setDBA(mContext,dba.getText().toString());
					AppPreferences.setTerminalId(mContext,terminal_id.getText().toString());
					// Next time the screen opens it is locked, because setupController then finds
					// a stored id.
					finish();
				}
			}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Up goes through leaveActivity, so it honors authorizedAction the same way Back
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
        Logging.writeLogError(debug, TAG, "--- PAUSE ---");
        // The checkbox is saved on every pause rather than by the save button. A change to it
        // sticks even when save is hidden or the terminal id is refused.
        AppPreferences.setSlidingMenu(mContext,sliding_menu_checkbox.isChecked());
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
       
}// ConfigurationActivity
