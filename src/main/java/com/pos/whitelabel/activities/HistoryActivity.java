/*
 * Lists the saved transactions of the current terminal, or the demo records in demo mode, in an
 * expandable list, and lets the user filter them by date, approval code and the last four card
 * digits. The user can email the shown list as a report and act on map and refund requests raised
 * from list rows. onCreate builds the action bar, then calls setupView, setupLabels and
 * setupController in that order, because labels, data loading and listeners all need the views
 * found first. The list adapter is given mMainHandler, whose messages open the map or refund
 * dialogs; a confirmed refund saves the new status and reloadPage queries the records again.
 * Screen mode is not kept in a field: a visible search form means search mode, and the action bar
 * button reading "SEE ALL" means result mode.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.EmailManager;
import com.pos.whitelabel.res.data.TransactionReportGenerator;
import com.pos.whitelabel.res.db.DatabaseAdapter;
import com.pos.whitelabel.res.db.RecordNotFoundException;
import com.pos.whitelabel.res.db.model.TransactionRec;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The HandlerLeak warning is suppressed because mMainHandler is an anonymous Handler subclass held
 * by this activity.
 */
@SuppressLint({"HandlerLeak","InlinedApi"})
public class HistoryActivity extends SherlockActivity implements View.OnClickListener {
	// Taken from the runtime class, so a subclass would log under its own simple name.
	private final String TAG = getClass().getSimpleName();
	// Read from preferences in onCreate and passed to every Logging call, which decides from it
	// whether the lifecycle lines are written.
	private boolean debugEnabled = false;
	
	//VARIABLE
	Context mContext;
    Resources mResources;
    
    //Controller Variables
	InputMethodManager inputManager;
	
    //Main Vars
    List<TransactionRec> listAllTransactionRec = new ArrayList<TransactionRec>();
    // listAllTransactionRec holds every record loaded in setupLabels or reloadPage.
    // listSearchTransactionRec holds the result of the last startResearch, and the email report
    // sends it while the screen is in result mode.
    List<TransactionRec> listSearchTransactionRec = new ArrayList<TransactionRec>();

    //XML VIEW
    //Action Bar VIEW
    private View action_bar_custom;
    // Both reader icons are found and hidden in setupView; nothing else in this activity shows
    // them.
    private ImageView action_bar_custom_bt_reader_img;
    private ImageView action_bar_custom_audio_reader_img;
    // This button has two roles, chosen by its text: "SEARCH" opens the search form and "SEE ALL"
    // goes back to the full list. onClick, onBackPressed, onOptionsItemSelected and the email
    // sender all read the text as state.
    private Button action_bar_custom_btn;
    //Main VIEW
    private TextView activity_title;
    //HISTORY AREA
    private LinearLayout history_area;
    private TextView history_date_label;
    private TextView history_transaction_label;
    private TextView history_amount_label;
    private ExpandableListView history_list;
    private LinearLayout history_empty;
    private TextView history_empty_label;
    //EMAIL AREA
    private ViewSwitcher email_area_switcher;
    // Tapping email_btn flips email_area_switcher to its other child, which holds the address
    // field and the send and cancel buttons.
    private LinearLayout email_btn;
    private TextView email_label;
    private Button cancel_email_btn;
    private EditText email;
    private Button send_email_btn;
    //SEARCH AREA
    private ScrollView search_form_area;
    private TextView search_date_label;
    // The visible text is only a label in month/day/year form; the date that is compared is kept
    // in searchCal.
    private EditText search_date;
    private TextView search_approval_label;
    private EditText search_approval;
    private TextView search_card_label;
    // verifySearchCriteria requires exactly four characters here, which are matched against the
    // last four characters of each stored card number.
    private EditText search_card;
    private Button search_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before super.onCreate and setContentView; it enables the indeterminate
		// spinner shown during the search delay.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the screen awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(com.pos.secureswype.R.layout.activity_history);
		overridePendingTransition(com.pos.secureswype.R.anim.push_in_left, com.pos.secureswype.R.anim.push_out_left);
		
		mContext = this;
		// mContext is assigned first because every later call that reads preferences, resources or
		// the database goes through it.
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
        mResources = mContext.getResources();
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The spinner starts hidden and is shown only between a search click and startResearch.
        setSupportProgressBarIndeterminateVisibility(false);
        
        // Inflated without a parent; the right-aligned layout params below attach it as the action
        // bar's custom view.
        action_bar_custom = LayoutInflater.from(this).inflate(com.pos.secureswype.R.layout.action_bar_custom, null);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	getSupportActionBar().setIcon(com.pos.secureswype.R.drawable.company_logo);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        getSupportActionBar().setCustomView(action_bar_custom,layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    	// Above API 11 the home icon is looked up by android.R.id.home, falling back to the system
    	// "action_bar_icon" id; on older levels only the system id is tried. Each found view goes
    	// to ToolsConstant.changeHomeLogo.
    	if (Build.VERSION.SDK_INT > 11) {
    		ImageView home_logo = (ImageView) findViewById(android.R.id.home);
    		if(home_logo != null){
    			ToolsConstant.changeHomeLogo(mResources,home_logo);
    		}else{
    			// getIdentifier returns 0 when no such id exists, so the check below skips the
    			// lookup in that case.
    			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
    			if (actionBarTitleId > 0) {
    			    home_logo = (ImageView) findViewById(actionBarTitleId);
    			    ToolsConstant.changeHomeLogo(mResources,home_logo);
    			}
    		}
    	}else{
    		int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
			    ToolsConstant.changeHomeLogo(mResources,home_logo);
			}
    	}
        
        // setupLabels also loads the records and binds the adapter, so it must run after setupView
        // has found the list and switcher views.
        setupView();
	    setupLabels();
	    setupController();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback writes one marker line through Logging with the debugEnabled
        // flag.
        Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
    }
	
	// Finds every view, hides the reader icons and the search form so the screen opens in history
	// mode, and makes the Done key on the approval and card fields close the soft keyboard.
	@SuppressLint("UseSparseArrays")
	public void setupView() {
		//Action Bar and Title
		action_bar_custom_bt_reader_img = (ImageView)action_bar_custom.findViewById(com.pos.secureswype.R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(com.pos.secureswype.R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		action_bar_custom_btn = (Button)action_bar_custom.findViewById(com.pos.secureswype.R.id.action_bar_custom_btn);
        activity_title = (TextView)findViewById(com.pos.secureswype.R.id.activity_title);
        
        //HISTORY AREA
        history_area = (LinearLayout)findViewById(com.pos.secureswype.R.id.history_area);
        history_date_label = (TextView)findViewById(com.pos.secureswype.R.id.history_date_label);
        history_transaction_label = (TextView)findViewById(com.pos.secureswype.R.id.history_transaction_label);
        history_amount_label = (TextView)findViewById(com.pos.secureswype.R.id.history_amount_label);
        history_list = (ExpandableListView)findViewById(com.pos.secureswype.R.id.history_list);
        history_empty = (LinearLayout)findViewById(com.pos.secureswype.R.id.history_empty);
        history_empty_label = (TextView)findViewById(com.pos.secureswype.R.id.history_empty_label);
        
        //EMAIL AREA
        email_area_switcher = (ViewSwitcher)findViewById(com.pos.secureswype.R.id.email_area_switcher);
        email_btn = (LinearLayout)findViewById(com.pos.secureswype.R.id.email_btn);
        email_label = (TextView)findViewById(com.pos.secureswype.R.id.email_label);
        cancel_email_btn = (Button)findViewById(com.pos.secureswype.R.id.cancel_email_btn);
        email = (EditText)findViewById(com.pos.secureswype.R.id.email);
        send_email_btn = (Button)findViewById(com.pos.secureswype.R.id.send_email_btn);
        
        //SEARCH AREA
        search_form_area = (ScrollView)findViewById(com.pos.secureswype.R.id.search_form_area);
        search_form_area.setVisibility(View.GONE);
        search_date_label = (TextView)findViewById(com.pos.secureswype.R.id.search_date_label);
        search_date = (EditText)findViewById(com.pos.secureswype.R.id.search_date);
        search_approval_label = (TextView)findViewById(com.pos.secureswype.R.id.search_approval_label);
        search_approval = (EditText)findViewById(com.pos.secureswype.R.id.search_approval);
        search_card_label = (TextView)findViewById(com.pos.secureswype.R.id.search_card_label);
        search_card = (EditText)findViewById(com.pos.secureswype.R.id.search_card);
        search_btn = (Button)findViewById(com.pos.secureswype.R.id.search_btn);
        // On Done the keyboard is hidden with the focused view's window token and true consumes
        // the action; any other action returns false so the field keeps its default handling.
        search_approval.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });
        search_card.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    handled = true;
                }
                return handled;
            }
        });
	}
	
	// Besides setting the upper-case labels and hints, this queries the database and chooses
	// between the list and the empty view. An empty result also hides the search button and email
	// area, so the user can neither search nor email.
	public void setupLabels() {
		action_bar_custom_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
        activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
        
        //HISTORY AREA
        history_date_label.setText(mResources.getString(com.pos.secureswype.R.string.date));
        history_transaction_label.setText(mResources.getString(com.pos.secureswype.R.string.transaction));
        history_amount_label.setText(mResources.getString(com.pos.secureswype.R.string.total));
        history_empty_label.setText(mResources.getString(com.pos.secureswype.R.string.empty).toUpperCase(Locale.getDefault()));
		
        //SEARCH AREA
        search_date_label.setText(mResources.getString(com.pos.secureswype.R.string.date).toUpperCase(Locale.getDefault()));
        search_date.setHint(mResources.getString(com.pos.secureswype.R.string.date));
        search_approval_label.setText(mResources.getString(com.pos.secureswype.R.string.approval).toUpperCase(Locale.getDefault()));
        search_approval.setHint(mResources.getString(com.pos.secureswype.R.string.approval));
        search_card_label.setText(mResources.getString(com.pos.secureswype.R.string.card).toUpperCase(Locale.getDefault()));
        search_card.setHint(mResources.getString(com.pos.secureswype.R.string.card_hint));
        search_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
        
        //CREATE THE TRANSACTION RECORD ARRAY LIST ADAPTER
        TransactionRec ts = new TransactionRec(mResources,mContext);
        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
		ts.setSQLiteDatabase(dbAdapter.getDatabase());
        try {
        	// Demo mode queries a fixed terminal id instead of the one stored in preferences; the
        	// two trailing zeros are passed through unchanged.
        	if(ProcessingProvider.isUsingDemoMode(mContext)){
      		  //Request ALL Demo Transactions
        		listAllTransactionRec = ts.getAllTransactionRecByTerminal("SecureSwype", 0, 0);
      	  	}else{
      		  //Request ALL Transactions of this terminal
      		  listAllTransactionRec = ts.getAllTransactionRecByTerminal(AppPreferences.getTerminalId(mContext), 0, 0);
      	  	}
		} catch (RecordNotFoundException e) {
			// On RecordNotFoundException no assignment happens, so listAllTransactionRec keeps its
			// earlier value, the empty list on first load, and the empty branch below runs.
			e.printStackTrace();
		}
        // The adapter is given mMainHandler so that row actions can reach this activity as
        // REQUEST_LOCATION or REQUEST_REFUND messages.
        if(listAllTransactionRec.size() > 0){
            action_bar_custom_btn.setVisibility(View.VISIBLE);
      	    history_list.setVisibility(View.VISIBLE);
      	    history_empty.setVisibility(View.GONE);
      	    history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listAllTransactionRec));
      	    email_area_switcher.setVisibility(View.VISIBLE);
        }else{
      	    action_bar_custom_btn.setVisibility(View.GONE);
      	    history_list.setVisibility(View.GONE);
      	    history_empty.setVisibility(View.VISIBLE);
      	    email_area_switcher.setVisibility(View.GONE);
      	    Toast.makeText(mContext, "No transaction record found!", Toast.LENGTH_LONG).show();
        }
      	
      	//EMAIL AREA
        email_label.setText(mResources.getString(com.pos.secureswype.R.string.email).toUpperCase(Locale.getDefault()));
        email.setHint(mResources.getString(com.pos.secureswype.R.string.email));
	}
	
	// search_date gets both a click listener and a focus listener. The focus listener opens the
	// picker when the field gains focus, and the click listener covers taps while it already has
	// focus.
	public void setupController() {
		action_bar_custom_btn.setOnClickListener(this);
		search_date.setOnClickListener(this);
		search_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Any exception while building or showing the picker is ignored and leaves the
					// field as it was.
					try{
						Calendar cal = Calendar.getInstance(TimeZone.getDefault());
						// The picker starts on today's date in the default time zone;
						// setCancelable(false) stops the back key and outside taps from dismissing
						// it.
						DatePickerDialog datePicker = new DatePickerDialog(mContext,datePickerListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
						datePicker.setCancelable(false);
						datePicker.setTitle(mResources.getString(com.pos.secureswype.R.string.select_date));
						datePicker.show();
					}catch(Exception e){}
				}
			}
		});
		search_btn.setOnClickListener(this);
		email_btn.setOnClickListener(this);
		cancel_email_btn.setOnClickListener(this);
		send_email_btn.setOnClickListener(this);
	}
	
	// Set only by datePickerListener, and read by startResearch only when search_date holds text;
	// until a date is picked it holds the time this activity was created.
	Calendar searchCal = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			String year = String.valueOf(selectedYear);
			// DatePicker months are zero-based, so one is added for display; selectedMonth 0 and
			// selectedDay 5 show as "1/5/" followed by the year, while searchCal keeps month 0.
			String month = String.valueOf(selectedMonth + 1);
			String day = String.valueOf(selectedDay);
			// Milliseconds are left as they were, which does not matter because areSameDay
			// compares only the year and the day of the year.
			searchCal.set(selectedYear,selectedMonth,selectedDay,0,0,0);
			search_date.setText(new StringBuilder().append(month).append("/").append(day).append("/").append(year));
		}
	};
	
	// Picks the action by comparing v's identity with each known view; views not listed here are
	// ignored.
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		// Acts only while no search is pending and the history area is showing, so it is inactive
		// while the search form is open.
		if(v == action_bar_custom_btn){
			if(isAuthorizedAction()){
				if(history_area.getVisibility() == View.VISIBLE){
					// startResearch writes the same literal, upper-cased the same way, so this
					// match tells whether the screen is in result mode.
					if(action_bar_custom_btn.getText().toString().equals("See All".toUpperCase(Locale.getDefault()))){
						action_bar_custom_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
						activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
						//CREATE THE TRANSACTION RECORD ARRAY LIST ADAPTER
				        TransactionRec ts = new TransactionRec(mResources,mContext);
				        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
						ts.setSQLiteDatabase(dbAdapter.getDatabase());
						history_list.setVisibility(View.VISIBLE);
						history_empty.setVisibility(View.GONE);
						email_area_switcher.setVisibility(View.VISIBLE);
				      	// Binds the cached full list again without querying the database.
				      	history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listAllTransactionRec));
					}else{
						history_area.setVisibility(View.GONE);
						// Keeps focus on the button rather than on a form field, since the date
						// field opens the picker whenever it gains focus.
						search_btn.requestFocus();
						search_form_area.setVisibility(View.VISIBLE);
						action_bar_custom_btn.setVisibility(View.GONE);
						activity_title.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
						email_area_switcher.setVisibility(View.GONE);
					}
				}
			}
		}else if(v == search_date){
			try{
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				DatePickerDialog datePicker = new DatePickerDialog(mContext,datePickerListener,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
				datePicker.setCancelable(false);
				datePicker.setTitle(mResources.getString(com.pos.secureswype.R.string.select_date));
				datePicker.show();
			}catch(Exception e){}
		}else if(v == search_btn){
			// While the search runs, authorizedAction is false, which blocks this button, the
			// action bar button, home and back. The custom action bar view is hidden and the
			// spinner shown until startResearch puts them back.
			if(isAuthorizedAction()){
				if(verifySearchCriteria()){
					setAuthorizedAction(false);
					getSupportActionBar().setDisplayShowCustomEnabled(false);
					setSupportProgressBarIndeterminateVisibility(true);
					
					// Created on the UI thread, so it posts to the main looper and startResearch
					// runs on the UI thread after 3000 ms.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() { 
		     		     public void run() { 
		     		    	startResearch();
		     		     } 
		     		}, 3000);
				}else{
					Toast.makeText(mContext, "Please, verify the search criteria!", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(v == email_btn){
			// A ViewSwitcher has at most two children, so showNext here and on cancel alternates
			// between the email button and the address form.
			email_area_switcher.showNext();
		}else if(v == cancel_email_btn){
			email_area_switcher.showNext();
		}else if(v == send_email_btn){
			String customer_email = email.getText().toString();
			if(ToolsConstant.isValidEmail(customer_email)){
				// Builds the report heading from whichever fields are filled; approval "A1" and
				// card "1234" with no date give "Approval: A1\nCard: XX 1234".
				String searchCriteria = "";
				if(!search_date.getText().toString().equals("")){
					searchCriteria += "Date: " + search_date.getText().toString();
				}
					
				if(!searchCriteria.equals("")){
					searchCriteria += "\n";
				}
				if(!search_approval.getText().toString().equals("")){
					searchCriteria += "Approval: " + search_approval.getText().toString();
				}
					
				if(!searchCriteria.equals("")){
					searchCriteria += "\n";
				}
				if(!search_card.getText().toString().equals("")){
					searchCriteria += "Card: XX " + search_card.getText().toString();
				}
				TransactionReportGenerator trGenerator = new TransactionReportGenerator(mContext);
				// In result mode the filtered list is sent with the criteria text; otherwise the
				// full list is sent with an empty criteria string.
				if(action_bar_custom_btn.getText().toString().equals("See All".toUpperCase(Locale.getDefault()))){
					trGenerator.sendEmailTransactionReport(customer_email,searchCriteria,listSearchTransactionRec);
				}else{
					trGenerator.sendEmailTransactionReport(customer_email,"",listAllTransactionRec);
				}
				Toast.makeText(mContext, "Sending email!", Toast.LENGTH_SHORT).show();
				// Hides the keyboard, then flips the switcher back to the email button.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				email_area_switcher.showNext();
			}else{
				// An invalid address shakes the email area instead of sending; the listener's
				// callbacks do nothing.
				Animation shake = AnimationUtils.loadAnimation(mContext, com.pos.secureswype.R.anim.shake);
				shake.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {}  
				});
				email_area_switcher.startAnimation(shake);
			}
		}
	}
	
	// Fails when all three fields are empty or when a card value is not exactly four characters
	// long. Date and approval text are not checked; approval "X" with an empty card passes, while
	// card "123" fails.
	public boolean verifySearchCriteria(){
		boolean verified = true;
		if( search_date.getText().toString().equals("") &&
			search_approval.getText().toString().equals("")&&
			search_card.getText().toString().equals("") ){
			verified = false;
		}
		if(!search_card.getText().toString().equals("")){
			if(search_card.getText().toString().length() != 4){
				verified = false;
			}
		}
		return verified;
	}
	
	// Puts back the controls disabled by the search click, switches the screen to result mode and
	// builds the result by running listAllTransactionRec through the date, approval and card
	// filters in turn. Each filter applies only when its field has text and narrows the output of
	// the one before.
	public void startResearch(){
		setAuthorizedAction(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		search_form_area.setVisibility(View.GONE);
		history_area.setVisibility(View.VISIBLE);
		activity_title.setText(mResources.getString(com.pos.secureswype.R.string.result).toUpperCase(Locale.getDefault()));
        action_bar_custom_btn.setText("See All".toUpperCase(Locale.getDefault()));
        email_area_switcher.setVisibility(View.VISIBLE);
        
        //SEARCH FILTERS
        List<TransactionRec> listTempSearch = listAllTransactionRec;
        // listTempSearch starts as a reference to the full list; each active filter replaces it
        // with a new list, and a skipped filter leaves it unchanged.
        List<TransactionRec> listTempSearchRes = new ArrayList<TransactionRec>();
        
        //DATE FILTER
        if(!search_date.getText().toString().equals("")){
        	for(int i = 0; i < listTempSearch.size(); i++){
        		// Each transaction date is read as epoch milliseconds in the default time zone and
        		// kept when its calendar day matches searchCal.
        		Calendar cal = Calendar.getInstance();
        		cal.setTimeInMillis(listTempSearch.get(i).getTransactionDate());
        		if(areSameDay(cal,searchCal)){
        			listTempSearchRes.add(listTempSearch.get(i));
        		}
        	}
        	listTempSearch = listTempSearchRes;
        }
        
        //APPROVAL FILTER
        listTempSearchRes = new ArrayList<TransactionRec>();
        String app = search_approval.getText().toString();
        // Exact, case-sensitive match; calling equals on the entered text means a record with no
        // approval simply does not match.
        if(!app.equals("")){
        	for(int i = 0; i < listTempSearch.size(); i++){
        		if(app.equals(listTempSearch.get(i).getApproval())){
        			listTempSearchRes.add(listTempSearch.get(i));
        		}
        	}
        	listTempSearch = listTempSearchRes;
        }
        
        //CARD FILTER
        listTempSearchRes = new ArrayList<TransactionRec>();
        String card = search_card.getText().toString();  
        if(!card.equals("")){
        	for(int i = 0; i < listTempSearch.size(); i++){
        		// Card numbers shorter than four characters are skipped; a stored value ending in
        		// "4321" keeps only "4321", which must equal the entered text.
        		String tempCard = listTempSearch.get(i).getCardNumber();
        		if(tempCard.length() >= 4){
        			tempCard = tempCard.substring(tempCard.length() - 4);
        			if(card.equals(tempCard)){
            			listTempSearchRes.add(listTempSearch.get(i));
            		}
        		}
        	}
        	listTempSearch = listTempSearchRes;
        }
        
        // Kept for the email report, which sends this list while the button reads "SEE ALL".
        listSearchTransactionRec = listTempSearch;
        
        //CREATE THE TRANSACTION RECORD ARRAY LIST ADAPTER
        TransactionRec ts = new TransactionRec(mResources,mContext);
        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
		ts.setSQLiteDatabase(dbAdapter.getDatabase());

        // An empty result hides the list and the email area and shows the empty view, while "SEE
        // ALL" stays available to return to the full list.
        if(listSearchTransactionRec.size() > 0){
            history_list.setVisibility(View.VISIBLE);
            history_empty.setVisibility(View.GONE);
          	history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listSearchTransactionRec));
          	email_area_switcher.setVisibility(View.VISIBLE);
        }else{
      	    history_list.setVisibility(View.GONE);
      	    history_empty.setVisibility(View.VISIBLE);
      	    email_area_switcher.setVisibility(View.GONE);
      	    Toast.makeText(mContext, "No transaction record found!", Toast.LENGTH_LONG).show();
        }
	}
	
	// Compares the year and the day of the year, each in its calendar's own time zone; day 365 of
	// one year and day 1 of the next differ in year and so do not match.
	public boolean areSameDay(Calendar cal1 , Calendar cal2){
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
	
	// A zero latitude or longitude counts as having no location and only shows a toast. Otherwise
	// the user confirms, and a geo: URI opens an external viewer.
	public void showTransactionMap(int id, String transId, final double latitude, final double longitude) {
		if(latitude != 0 && longitude != 0){
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle("Location");
			
			String message = "You are about to leave this application to view the transaction " + transId + " location, please confirm.";
			alertDialogBuilder.setMessage(message).setCancelable(false)
			.setPositiveButton("Confirm",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					// Locale.ENGLISH keeps a dot as the decimal separator; latitude 40.5 and
					// longitude -3.25 give "geo:40.500000,-3.250000".
					String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				    mContext.startActivity(intent);
					dialog.cancel();
				}
			})
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog,int id) {
			   		dialog.cancel();
			   	}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else{
			Toast.makeText(mContext, "No location!", Toast.LENGTH_SHORT).show();
		}
	}
	
	// Home steps back the same way as onBackPressed: from the search form to the history, from
	// results to the full list, otherwise out of the activity. While a search is pending it does
	// nothing but still reports the item as handled.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
    	    case android.R.id.home:
	    		if(isAuthorizedAction()){
	    			if(search_form_area.getVisibility() == View.VISIBLE) {
	    				getSupportActionBar().setDisplayShowCustomEnabled(true);
	    				setSupportProgressBarIndeterminateVisibility(false);
	    				history_area.setVisibility(View.VISIBLE);
	    				action_bar_custom_btn.setVisibility(View.VISIBLE);
	    				search_form_area.setVisibility(View.GONE);
	    				action_bar_custom_btn.setVisibility(View.VISIBLE);
	    				activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
	    				email_area_switcher.setVisibility(View.VISIBLE);
	    			}else if(action_bar_custom_btn.getText().toString().equals("See All".toUpperCase(Locale.getDefault()))){
	    				action_bar_custom_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
	    				activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
	    				
	    				//CREATE THE TRANSACTION RECORD ARRAY LIST ADAPTER
	    		        TransactionRec ts = new TransactionRec(mResources,mContext);
	    		        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
						ts.setSQLiteDatabase(dbAdapter.getDatabase());
						history_list.setVisibility(View.VISIBLE);
						history_empty.setVisibility(View.GONE);
						email_area_switcher.setVisibility(View.VISIBLE);
				      	history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listAllTransactionRec));
	    			}else{
	    				leaveActivity();
	    			}
	    		}
	    	break;
    	    default:
    	    	handled = super.onOptionsItemSelected(item);
    	    break;
	    }
	    return handled;
	}
	
	// Created at construction as a field initializer, so it already exists when setupLabels passes
	// it to the adapter. Message data is read from a Bundle using the Index keys; what values
	// other than the two cases are ignored.
	private final Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case Index.REQUEST_LOCATION:{
            		int id = msg.getData().getInt(Index.LOCATION_ID);
            		String transId = msg.getData().getString(Index.LOCATION_TRANSACTION_ID);
            		double latitude = msg.getData().getDouble(Index.LOCATION_LATITUDE);
            		double longitude = msg.getData().getDouble(Index.LOCATION_LONGITUDE);
            		showTransactionMap(id,transId,latitude,longitude);
            	}break;
            	case Index.REQUEST_REFUND:{
            		int refundId = msg.getData().getInt(Index.REFUND_ID);
            		String refundTransId = msg.getData().getString(Index.REFUND_TRANSACTION_ID);
            		int refundTransAmount = msg.getData().getInt(Index.REFUND_AMOUNT);
            		int refundTransStatus = msg.getData().getInt(Index.REFUND_STATUS);
            		// STATUS_PROCEED leads to the first-time confirmation; any other status leads
            		// to the dialog warning that a refund was already requested.
            		if(refundTransStatus == Transaction.STATUS_PROCEED){
            			requestRefundConfirmation(refundId,refundTransId,refundTransAmount);
            		}else{
            			requestRefundAgainConfirmation(refundId,refundTransId,refundTransAmount);
            		}
            	}break;
            }
        }
    };
    
    // Cancel has a null listener, so it only closes the dialog; Refund calls requestRefund with
    // alreadyRequested false.
    public void requestRefundConfirmation(final int refundId, String transId, int transAmount){
    	new AlertDialog.Builder(this).setTitle(mResources.getString(com.pos.secureswype.R.string.app_name))
		.setMessage("Transaction " + transId + " for " + Tools.getValueFormattedLabel(transAmount) + "." + "\n" + mResources.getString(com.pos.secureswype.R.string.refund_question))
		.setNegativeButton(mResources.getString(android.R.string.cancel),null)
		.setPositiveButton(mResources.getString(com.pos.secureswype.R.string.refund),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				requestRefund(refundId,false);
			}
		}).create().show();
    }
    
    // Same dialog with an "already requested" line added; confirming passes true, which is
    // forwarded to EmailManager.
    public void requestRefundAgainConfirmation(final int refundId, String transId, int transAmount){
    	new AlertDialog.Builder(this).setTitle(mResources.getString(com.pos.secureswype.R.string.app_name))
		.setMessage("Refund Already Requested!" + "\n" + "Transaction " + transId + " for " + Tools.getValueFormattedLabel(transAmount) + "." + "\n" + mResources.getString(com.pos.secureswype.R.string.refund_question))
		.setNegativeButton(mResources.getString(android.R.string.cancel),null)
		.setPositiveButton(mResources.getString(com.pos.secureswype.R.string.refund),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				requestRefund(refundId,true);
			}
		}).create().show();
    }
    
    // Needs a network connection. It loads the record by id, sends the refund email, sets the
    // status to STATUS_REFUND_REQUEST and saves, and reloadPage runs after the save so the list
    // shows the new status.
    public void requestRefund(int refundId, boolean alreadyRequested){
    	if(ToolsConstant.checkInternetConnection(mContext) == true){
    		TransactionRec ts = new TransactionRec(mResources,mContext);
			DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
			ts.setSQLiteDatabase(dbAdapter.getDatabase());
			
			boolean loaded = false;
        	try {
        		// If the record cannot be loaded, loaded stays false: no email is sent, the status
        		// is not changed and an error toast is shown.
        		ts.load(refundId);
				loaded = true;
			} catch (RecordNotFoundException e) {
				e.printStackTrace();
			}
        	
        	if(loaded){
        		// The terminal label is a fixed prefix plus the stored terminal id, or for
        		// encrypted swiped payments another prefix plus the card reader serial number.
        		String terminal = "K3DIAL" + AppPreferences.getTerminalId(mContext);
        		if(ts.getPaymentType() == Transaction.PAYMENT_TYPE_SWIPED_ENCRYPTED){
        			terminal = "K3MT" + ts.getCardReaderSN();
        		}
        		EmailManager emailMgr = new EmailManager(mContext);
        		emailMgr.sendEmailRefund(terminal,ts.getTransactionDate(),ts.getTotalAmount(),ts.getCardNumber(),alreadyRequested);
        		ts.setStatus(Transaction.STATUS_REFUND_REQUEST);
        		ts.save();
        		reloadPage();
        		Toast.makeText(mContext, "Refund Requested!", Toast.LENGTH_SHORT).show();
        	}else{
	  	  		Toast.makeText(mContext, "Error while loading the transaction.", Toast.LENGTH_SHORT).show();
	  	  	}
    	} else {
  	  		Toast.makeText(mContext, mResources.getString(com.pos.secureswype.R.string.no_internet_connection), Toast.LENGTH_LONG).show();
  	  	}
    }
    
    // Resets the screen to history mode, undoes any search UI state, queries the records again and
    // binds them. Unlike setupLabels, it always shows the list and hides the empty view.
    public void reloadPage(){
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		history_area.setVisibility(View.VISIBLE);
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		search_form_area.setVisibility(View.GONE);
		action_bar_custom_btn.setVisibility(View.VISIBLE);
		email_area_switcher.setVisibility(View.VISIBLE);
		
		action_bar_custom_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
		activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
		
		//CREATE THE TRANSACTION RECORD ARRAY LIST ADAPTER
        TransactionRec ts = new TransactionRec(mResources,mContext);
        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
		ts.setSQLiteDatabase(dbAdapter.getDatabase());
        try {
        	if(ProcessingProvider.isUsingDemoMode(mContext)){
      		  //Request ALL Demo Transactions
        		listAllTransactionRec = ts.getAllTransactionRecByTerminal("SecureSwype", 0, 0);
      	  	}else{
      		  //Request ALL Transactions of this terminal
      		  listAllTransactionRec = ts.getAllTransactionRecByTerminal(AppPreferences.getTerminalId(mContext), 0, 0);
      	  	}
		} catch (RecordNotFoundException e) {
			e.printStackTrace();
		}
		history_list.setVisibility(View.VISIBLE);
		history_empty.setVisibility(View.GONE);
      	history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listAllTransactionRec));
    }
	
	// True by default; it is false only between a search click and startResearch, and every
	// navigation path checks it.
	boolean authorizedAction = true;
	public void setAuthorizedAction(boolean value){
		authorizedAction = value;
	}
	public boolean isAuthorizedAction(){
		return authorizedAction;
	}
	
	// super is never called, so the activity closes only through leaveActivity. While a search is
	// pending, back does nothing.
	@Override
	public void onBackPressed() {
		if(isAuthorizedAction()){
			if(search_form_area.getVisibility() == View.VISIBLE) {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				setSupportProgressBarIndeterminateVisibility(false);
				history_area.setVisibility(View.VISIBLE);
				action_bar_custom_btn.setVisibility(View.VISIBLE);
				search_form_area.setVisibility(View.GONE);
				action_bar_custom_btn.setVisibility(View.VISIBLE);
				activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
				email_area_switcher.setVisibility(View.VISIBLE);
			}else if(action_bar_custom_btn.getText().toString().equals("See All".toUpperCase(Locale.getDefault()))){
				action_bar_custom_btn.setText(mResources.getString(com.pos.secureswype.R.string.search).toUpperCase(Locale.getDefault()));
				activity_title.setText(mResources.getString(com.pos.secureswype.R.string.history).toUpperCase(Locale.getDefault()));
				TransactionRec ts = new TransactionRec(mResources,mContext);
		        DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(mContext);
				ts.setSQLiteDatabase(dbAdapter.getDatabase());
				history_list.setVisibility(View.VISIBLE);
				history_empty.setVisibility(View.GONE);
				email_area_switcher.setVisibility(View.VISIBLE);
		      	history_list.setAdapter(ts.createTransactionRecAdapter(mMainHandler,listAllTransactionRec));
			}else{
				leaveActivity();
			}
		}
	}
	
	// finish runs only while no search is pending.
	public void leaveActivity() {
		if(isAuthorizedAction()){
			finish();
		}
	}
	
	@Override
    protected void onPause() {
        // Logging happens after super.onPause, so the marker follows the framework's own pause
        // handling.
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
        // Only logs; the database comes from the DatabaseAdapter singleton and is not closed here.
        super.onDestroy();
        Logging.writeLogError(debugEnabled, TAG, "--- DESTROY ---");
    }
}
