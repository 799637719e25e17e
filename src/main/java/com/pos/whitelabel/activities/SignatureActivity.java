/*
 * Collects a customer's signature for the transaction held in MyApplication.myTransaction and
 * hands the signature and transaction to ProcessingProvider, picking the start method by payment
 * type. Progress and outcomes arrive as local broadcasts with action "DIALIE_PROVIDER". They drive
 * a loading overlay and the authorizedAction flag, which blocks clearing, confirming and leaving
 * while processing runs. Dialog answers return through mHandler. Bluetooth reader events reach
 * handleMessage while the activity is registered as the application's callback, from onResume to
 * onPause. Outcomes are stored on the transaction, after which either a duplicate-warning dialog
 * or ResultActivity follows, and ResultActivity's result code makes this activity finish with that
 * same code.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.data.DialogManager;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;
import com.pos.whitelabel.res.view.SignatureView;
import com.pos.whitelabel.service.BluetoothDeviceService;
import com.pos.whitelabel.service.LocationService;

import java.util.Locale;

/**
 * HandlerLeak covers the anonymous Handler subclass in mHandler; InlinedApi covers platform
 * constants that are compiled in as values.
 */
@SuppressLint({"HandlerLeak", "InlinedApi"})
public class SignatureActivity extends SherlockActivity implements View.OnClickListener, Handler.Callback {

	private final String TAG = getClass().getSimpleName(); 
	// Read from preferences in onCreate; every Logging call in the lifecycle methods passes it
	// along.
	private boolean debugEnabled = false;
	
	Context mContext;	
	Resources mResources;
	
	// A single provider instance per activity; all three process methods start their work through
	// it.
	ProcessingProvider mProvider;
	
	// The same object as MyApplication.myTransaction; when it is null, onCreate leaves at once
	// without setting any labels.
	Transaction mTransaction;

	private LocationService locService = null;
	
	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img, action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;
	
	private TextView activity_title, total_label, card_label;
	private LinearLayout signature_content_area, signature_draw_area;
	private Button signature_confirm_btn;
	// Rebuilt by setupView and added to signature_draw_area to fill it.
	private SignatureView mSignatureView = null;
	// Filled only when confirm is pressed with a valid signature, and then passed to whichever
	// provider start method runs.
	private byte[] user_signature = null;
	
	private LinearLayout loading_area;
	private ImageView loading_wheel;
	private AnimationDrawable loading_anim;
	private TextView loading_label;
	
	// Dialogs shown with this handler answer with what DIALOG_RESPONSE_KEY, the pressed button in
	// arg1 and the dialog id in arg2; the dialog id becomes action_id in the response methods.
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) { 		
 
			switch (msg.what) {

			// dialog response
			case Index.DIALOG_RESPONSE_KEY:
				switch(msg.arg1) {				
				case DialogManager.POSITIVE_KEY: // positive
					dialogResponsePositive(msg.arg2);				
					break;
				
				case DialogManager.NEGATIVE_KEY: // negative
					dialogResponseNegative(msg.arg2);				
					break;
				
				case DialogManager.NEUTRAL_KEY: // neutral
					dialogResponseNeutral(msg.arg2);
					break;
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, or Android throws; the progress
		// indicator is hidden again below.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT );	
		// Keeps the screen on while the customer signs and while the processing overlay is up.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		setContentView(R.layout.activity_signature);
		
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		mContext = this;
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);		
		mResources = mContext.getResources();
		
		mProvider = new ProcessingProvider();
		
		// location service, started in onResume
		locService = new LocationService(mContext);
		
		// Views are still built when this is null, because leaveActivity below only finishes the
		// activity and does not stop the rest of onCreate.
		mTransaction = MyApplication.myTransaction;
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom,null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		
		// set up the custom action bar layout
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		// set up title logo size
		if(Build.VERSION.SDK_INT > 11) {		
			   
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if(home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {				
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
	            if (actionBarTitleId > 0) {
	            	ImageView home_logo2 = (ImageView) findViewById(actionBarTitleId);
	            	ToolsConstant.changeHomeLogo(mResources, home_logo2);
	            }
			} 		
		} else {			
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
            if (actionBarTitleId > 0) {
            	ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
            	ToolsConstant.changeHomeLogo(mResources, home_logo);
            }
		}
		
		// setupView must run first, because setupController and setupLabels use the fields it
		// assigns.
		setupView();
		setupController();
		
		// authorizedAction starts true, so a missing transaction finishes at once with
		// REQUEST_RESULT_NEW_TRANSACTION, and setupLabels never dereferences the null transaction.
		if(mTransaction == null) {
			leaveActivity(Index.REQUEST_RESULT_NEW_TRANSACTION);
		} else {
			// set the labels
			setupLabels();
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}
	
	// Registered in onResume and unregistered in onPause, so provider broadcasts sent while the
	// activity is paused are not handled here.
	private BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
				
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The event kind is the int extra "dialie_action"; a value matching no case leaves the
			// screen unchanged.
			int serverResponse = intent.getExtras().getInt("dialie_action");
			// Only the APPROVED case assigns this, so the DECLINED case passes along this initial
			// value.
			String approval = "";
			
			switch (serverResponse) {
			
			// on init step
			case ProcessingProvider.SERVER_PROCESSING_STARTED:
				
				// From here until a failed, approved or declined broadcast arrives, clear,
				// confirm, back and home do nothing.
				setAuthorizedAction(false);
				loading_area.setVisibility(View.VISIBLE);
				loading_anim.start();
				
				int step = intent.getExtras().getInt(ProcessingProvider.STEP);			
				
				// Step values other than these three keep whatever text the label already had.
				if(step == ProcessingProvider.STEP_INIT_1) {					
					loading_label.setText("Initialization\nStep 1..");
				} else if(step == ProcessingProvider.STEP_INIT_2) {
					loading_label.setText("Initialization\nStep 2..");
				} else if(step == ProcessingProvider.STEP_EXCHANGE) {
					// Shows the card text from getCardNumberEncrypted and the formatted total, for
					// example "Processing Card <card>" followed by "for <total>" on a second line.
					loading_label.setText("Processing Card " +
				        mTransaction.getCardNumberEncrypted() + "\nfor " +
				        Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));
				}
			
				break;
			
			// on failed
			case ProcessingProvider.SERVER_PROCESSING_FAILED:	
				
				// Each ending event hides the overlay, stops the wheel and re-enables user actions
				// before showing its result.
				loading_area.setVisibility(View.GONE);
				loading_anim.stop();
				setAuthorizedAction(true);
				
				int failed_step = intent.getExtras().getInt(ProcessingProvider.STEP);				
				String error = intent.getExtras().getString(ProcessingProvider.ERROR);
				int code = intent.getExtras().getInt(ProcessingProvider.CODE);
				
				// The step, error text and code decide which dialog processingFailed shows.
				processingFailed(failed_step, error, code);				
				break;
			
			// on processing succeed
			case ProcessingProvider.SERVER_PROCESSING_APPROVED:
				
				loading_area.setVisibility(View.GONE);
				loading_anim.stop();				
				setAuthorizedAction(true);
				
				String transaction_id = intent.getExtras().getString(ProcessingProvider.TRANSACTION_ID);
				approval = intent.getExtras().getString(ProcessingProvider.APPROVAL);
				String amount_proceed = intent.getExtras().getString(ProcessingProvider.AMOUNT_PROCEED);
				String message = intent.getExtras().getString(ProcessingProvider.MESSAGE);
				String error_message = intent.getExtras().getString(ProcessingProvider.ERROR);
				intent.getExtras().getInt(ProcessingProvider.CODE);
				
				// Both approved and declined outcomes go through processingSucceed, which chooses
				// between the duplicate dialog and ResultActivity.
				processingSucceed(transaction_id, approval, message, amount_proceed, error_message);			
				break;
			
			// on response without approval
			case ProcessingProvider.SERVER_PROCESSING_DECLINED:
				
				loading_area.setVisibility(View.GONE);
				loading_anim.stop();				
				setAuthorizedAction(true);
				
				String transaction_id2 = intent.getExtras().getString(ProcessingProvider.TRANSACTION_ID);
				String message2 = intent.getExtras().getString(ProcessingProvider.MESSAGE);			
				String amount_proceed2 = intent.getExtras().getString(ProcessingProvider.AMOUNT_PROCEED);
				String error_message2 = intent.getExtras().getString(ProcessingProvider.ERROR);
				intent.getExtras().getInt(ProcessingProvider.CODE);
				
				// Passing the unassigned approval makes a duplicate response use the "already
				// declined" wording in processingSucceed.
				processingSucceed(transaction_id2, approval, message2, amount_proceed2, error_message2);			
				break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		
		// Started on every resume and stopped in onPause.
		locService.startLocationService();
		
		((MyApplication) getApplication()).setCallback(this);
		
		//start bluetooth service
		Intent serviceIntent = new Intent(this, BluetoothDeviceService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released by
        // unbindService in onPause.
        bindService(serviceIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        BluetoothDeviceService.actionStart(mContext);
        
		// Icons are refreshed on each resume, because reader state may have changed while the
		// activity was paused.
		updateCardReaderAudioState();
		updateCardReaderBluetoothState();
		
		// Registered last, after views and services are ready for the broadcasts it handles.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mServerReceiver, new IntentFilter("DIALIE_PROVIDER"));
	}
	
	// Finds the action bar and content views and shows the Bluetooth icon while hiding the audio
	// icon. It then replaces any existing signature view, clearing it and the captured bytes, so a
	// repeated call starts from a blank pad.
	public void setupView() {
		
		action_bar_custom_bt_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);		
		action_bar_custom_audio_reader_img.setVisibility(View.GONE); // for this activity
		action_bar_custom_btn = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
				
		activity_title = (TextView)findViewById(R.id.activity_title);
		total_label = (TextView)findViewById(R.id.total_label);
		
		// Only the visibility changes here; setupLabels still writes the total into the hidden
		// view.
		if(AppPreferences.getScreenSize(mContext) == Index.SCREEN_SIZE_SMALL)
			total_label.setVisibility(View.GONE);
		
		card_label = (TextView)findViewById(R.id.card_label);
		signature_content_area = (LinearLayout)findViewById(R.id.signature_content_area);
		signature_draw_area = (LinearLayout)findViewById(R.id.signature_draw_area);
		signature_confirm_btn = (Button)findViewById(R.id.signature_confirm_btn);
		
		// loading 
		loading_area = (LinearLayout)findViewById(R.id.loading_area);
		loading_area.setVisibility(View.GONE);
		loading_wheel = (ImageView)findViewById(R.id.loading_wheel);
		loading_wheel.setBackgroundResource(R.anim.loading);
		// The loading animation is the wheel's background, started and stopped by mServerReceiver.
		loading_anim = (AnimationDrawable)loading_wheel.getBackground();
		loading_label = (TextView)findViewById(R.id.loading_label);
		
		if(mSignatureView != null) {
			mSignatureView.clear();
			signature_draw_area.removeView(mSignatureView);
			mSignatureView = null;
			user_signature = null;
		}
		
		mSignatureView = new SignatureView(mContext, null);
		// The signature view is sized by the stored screen size setting and fills the draw area
		// both ways.
		mSignatureView.initView(AppPreferences.getScreenSize(mContext));
		mSignatureView.setBackgroundResource(R.drawable.signature_bg);
		signature_draw_area.addView(mSignatureView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);		
	}
	
	// Requires mTransaction to be non-null. Button and title texts are upper-cased with the
	// device's default locale.
	public void setupLabels() {
		
		action_bar_custom_btn.setText(mResources.getString(R.string.clear).toUpperCase(Locale.getDefault()));
		activity_title.setText(mResources.getString(R.string.signature).toUpperCase(Locale.getDefault()));
		signature_confirm_btn.setText(mResources.getString(R.string.confirm).toUpperCase(Locale.getDefault()));		
		loading_label.setText(mResources.getString(R.string.processing) + "..");
		total_label.setText(Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));
		
		// The card label is the payment method name, a space, then the card text, for example
		// "<method> <card>".
		card_label.setText(ToolsConstant.getPaymentMethodName(mContext, mTransaction.getPaymentMethod()) + " " + mTransaction.getCardNumberEncrypted());
	}
	
	public void setupController() {
		
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		
		action_bar_custom_btn.setOnClickListener(this);
		signature_confirm_btn.setOnClickListener(this);
	}
	
	// Views are matched by identity against the stored fields; any other view is ignored.
	@Override
	public void onClick(View v) {
		
		if(v == action_bar_custom_btn) {
			
			// Clearing is ignored while processing is in progress.
			if(isAuthorizedAction())
				mSignatureView.clear();
		}
		// Like clearing, confirming is ignored while processing is in progress.
		else if(v == signature_confirm_btn && isAuthorizedAction()) {
			
			// A null view or an invalid signature falls through to the toast and shake below, and
			// nothing is sent.
			if(mSignatureView != null && mSignatureView.isSignatureValid()) {				 
				// The signature is captured at the draw area's current size in pixels.
				user_signature = mSignatureView.getSignature(signature_draw_area.getWidth(), signature_draw_area.getHeight());
				
				// check if there is an internet connection
				if(!ToolsConstant.checkInternetConnection(mContext) && !ProcessingProvider.isUsingDemoMode(mContext)) {
					// Without a connection, and outside demo mode, nothing starts; pressing
					// confirm again captures the signature again.
					Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
				} else {
					// start the processing 
					startProcessing(false);
				}	
			}
			else {
				
				Toast.makeText(mContext, mResources.getString(R.string.invalid_signature_processing), Toast.LENGTH_SHORT).show();
				
				// shake the signature area
				Animation animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
				animShake.setAnimationListener(new Animation.AnimationListener() {
					
					@Override public void onAnimationStart(Animation animation) {}					
					@Override public void onAnimationRepeat(Animation animation) {}				
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
				// The shake runs on the whole content area, not only on the pad.
				signature_content_area.startAnimation(animShake);
			}
		}
	}
	
	// Dispatches on payment type, and any other type starts nothing. The flag is false on a normal
	// confirm or after a key clear, and true only after the user forces a duplicate through
	// DIALOG_FORCE_TRANSACTION.
	public void startProcessing(boolean usePrivativeProcessing) {
	
		if(mTransaction.getPaymentType() == Transaction.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED) {
			// manual
				processManualNonEncrypted(usePrivativeProcessing);
			
		} else if(mTransaction.getPaymentType() == Transaction.PAYMENT_TYPE_SWIPED_ENCRYPTED) {
			// swiped
				processSwipedEncrypted(usePrivativeProcessing);
			
		} else if(mTransaction.getPaymentType() == Transaction.PAYMENT_TYPE_SWIPED_NON_ENCRYPTED) {
			// non encrypted
				processSwipedNonEncrypted(usePrivativeProcessing);			
		}
	}
	
	// Passes the terminal id from preferences, the transaction, the flag and the captured
	// signature; the result comes back through mServerReceiver.
	public void processManualNonEncrypted(boolean usePrivativeProcessing) {
		
		mProvider.startManualNonEncryptedProcessing(mContext, 
				AppPreferences.getTerminalId(mContext), mTransaction, 
				usePrivativeProcessing, user_signature);
	}
	
	// Same arguments as the manual path, for swiped cards without encryption.
	public void processSwipedNonEncrypted(boolean usePrivativeProcessing) {

		mProvider.startSwipedNonEncryptedProcessing(mContext, 
				AppPreferences.getTerminalId(mContext), mTransaction, 
				usePrivativeProcessing, user_signature);
	}
	
	// Same arguments again, for encrypted swipes.
	public void processSwipedEncrypted(boolean usePrivativeProcessing) {
		
		mProvider.startSwipedEncryptedProcessing(mContext, 
				AppPreferences.getTerminalId(mContext), mTransaction, 
				usePrivativeProcessing, user_signature);
	}
	
	public void sendUserSignature() {
		
		user_signature.toString();
	}
	
	// The action bar home icon leads to the same leave dialog as the back key.
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {	     
	    case android.R.id.home:
	        // app icon in action bar clicked; ask for the leave reason
	    	requestLeaveActivityReason();
	        return true;	    
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	// Duplicate leads to askAgain, and a yes there calls startProcessing(true). Key clear wipes
	// provider data before retrying normally. Clear cart leaves but keeps the transaction.
	public void dialogResponsePositive(int action_id) {
		
		switch(action_id) {
		
		case DialogManager.DIALOG_DUPLICATE_TRANSACTION:
			// duplicated transaction, ask again
			askAgain();
			break;
		
		case DialogManager.DIALOG_FORCE_TRANSACTION:
			// start processing again
			startProcessing(true);
			break;
		
		case DialogManager.DIALOG_CLEAR_KEY_TRANSACTION:
		
			// clear provider data
			ProcessingProvider.clearData(mContext);						
			// start processing
			startProcessing(false);
			break;
		
		case DialogManager.DIALOG_CLEAR_CART:
			leaveActivity(Index.REQUEST_RESULT_KEEP_TRANSACTION);
			break;
		}
	}
	
	// Only the clear-cart dialog reacts to "no": the activity finishes asking for a new
	// transaction.
	public void dialogResponseNegative(int action_id) {
		
		switch(action_id) {
		
		case DialogManager.DIALOG_CLEAR_CART:
			leaveActivity(Index.REQUEST_RESULT_NEW_TRANSACTION);
			break;
		}
	}
	
	public void dialogResponseNeutral(int action_id) {
		
	}
	
	// Steps 1 and 2 add a suffix to the message. For example, step STEP_INIT_2, error "Timeout"
	// and code 5 read "<processing failed> after step 2 - Timeout (Code: 5)".
	public void processingFailed(int step, String error, int code) {
		
		String error_info = "";
		
		if(step == ProcessingProvider.STEP_INIT_1) {
			error_info = " after step 1";
		} else if(step == ProcessingProvider.STEP_INIT_2) {
			error_info = " after step 2";
		}

		// Code 8 with error text "Key Error" offers to clear provider data; the text is compared
		// only after the code matches.
		if(code == 8 && error.equals("Key Error")) {
			DialogManager.showDialog(mContext,
					mHandler, DialogManager.DIALOG_CLEAR_KEY_TRANSACTION,
					null);
		} else {
			DialogManager.showDialog(mContext, 
					"Result", mResources.getString(R.string.processing_failed) + 
					error_info + " - " + error + " (Code: " + code + ")", null);
		}
	}
	
	// Results are written to the transaction before branching, so both the forced retry and
	// ResultActivity see them.
	public void processingSucceed(String transaction_id, String approval, String message, 
			String amount, String error) {
		
		mTransaction.setTransactionId(transaction_id);
		mTransaction.setApproval(approval);
		mTransaction.setTransactionMessage(message);
		mTransaction.setTransactionError(error);
		
		String duplicateAttribute = "Duplicate request";
		
		// The marker may appear anywhere in the error text.
		if(error.contains(duplicateAttribute)) {
			// duplicate transaction
			// Ask the customer is he agrees to continue with the new transaction
			
			String time = "", date = "", dialog_message = "";
			
			try {
				// The timestamp begins one character after the marker. For "Duplicate request X"
				// the substring starts at index 17 + 1 = 18, which gives "X".
				long millis = ToolsConstant.getTimeMilliUS(error.substring(duplicateAttribute.length() + 1, error.length()));
				time = ToolsConstant.parseTimeUS(millis);
				date = ToolsConstant.parseDateUS(millis);
			} catch(Exception e) {
				// Any failure, including a text too short for the substring, leaves time empty.
				// Because date is set after time, a failure in parseDateUS also leaves date empty.
				time = "";
			}
			
			// With no usable timestamp, the wording omits date and time. In both branches an empty
			// approval selects "declined"; otherwise the approval code is added.
			if(date.equals("") || time.equals("")) {				
				if(approval.equals(""))
					dialog_message = "A transaction in the amount of " + Tools.getValueFormattedLabel(mTransaction.getTotalAmount()) + 
						" was already declined for this card. \nTransaction " + transaction_id + 
						"\nWould you like to proceed with the current transaction anyway?";
				else
					dialog_message = "A transaction in the amount of " + Tools.getValueFormattedLabel(mTransaction.getTotalAmount()) + 
						" was already approved for this card. \nTransaction " + transaction_id +						
						"\nApproval " + approval + 
						"\nWould you like to proceed with the current transaction anyway?"; 
				
			} else {				
				if(approval.equals(""))
					dialog_message = "A transaction in the amount of " + Tools.getValueFormattedLabel(mTransaction.getTotalAmount()) + 
						" was already declined for this card on " + date + " at " + time + ". \nTransaction " + transaction_id + 
						"\nWould you like to proceed with the current transaction anyway?";
				else
					dialog_message = "A transaction in the amount of " + Tools.getValueFormattedLabel(mTransaction.getTotalAmount()) + 
						" was already approved for this card on " + date + " at " + time + ". \nTransaction " + transaction_id +						
						"\nApproval " + approval + 
						"\nWould you like to proceed with the current transaction anyway?"; 
			}
				
			// A yes here leads to askAgain, a second confirmation before forcing the transaction.
			DialogManager.showDialog(mContext, mHandler, DialogManager.DIALOG_DUPLICATE_TRANSACTION, 
					dialog_message);
			 
		} else {
			
			// new transaction
			// open the result activity
			
			MyApplication.myTransaction = mTransaction;
			
			// ResultActivity's result code is handled in onActivityResult, which may finish this
			// activity with the same code.
			Intent resultActivity = new Intent(this, ResultActivity.class);
			startActivityForResult(resultActivity, Index.REQUEST_CODE_ACTIVITY);
		}
	}
	
	// Second confirmation step; dialogResponsePositive turns a yes into startProcessing(true).
	public void askAgain() {
		
		DialogManager.showDialog(mContext, mHandler, 
				DialogManager.DIALOG_FORCE_TRANSACTION, null);		
	}

	// Sets the audio icon from the stored reader setting; setupView keeps this icon hidden on this
	// screen.
	public void updateCardReaderAudioState() {
		
		if(AppPreferences.isValidCardReaderAudio(mContext)) {			
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_missing);
		} else {			
			action_bar_custom_audio_reader_img.setImageResource(R.drawable.card_reader_audio_none);
		}
	}
	
	// Uses the Bluetooth state stored in MyApplication.mIndicator. If a Bluetooth reader is
	// configured, the icon matches the state, and a state matching no case keeps the current
	// image. With no reader, the icon is hidden.
	public void updateCardReaderBluetoothState() {
		
		int state = MyApplication.mIndicator;
		int icon = R.drawable.device_bluetooth_none;
		
		if(AppPreferences.isValidCardReaderBluetooth(mContext)) {
			
			action_bar_custom_bt_reader_img.setVisibility(View.VISIBLE);						
			
			switch(state) {
				case Index.BLUETOOTH_STATE_CONNECTING:
					icon = R.drawable.device_bluetooth_connecting;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;					
				case Index.BLUETOOTH_STATE_CONNECTED:
					icon = R.drawable.device_bluetooth_connected;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;						
				case Index.BLUETOOTH_STATE_INITIALIZED:
					icon = R.drawable.device_bluetooth_connected;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;						
				case Index.BLUETOOTH_STATE_OFF:
					icon = R.drawable.device_bluetooth_off;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;					
				case Index.BLUETOOTH_STATE_TURNING:
					icon = R.drawable.device_bluetooth_off;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;						
				case Index.BLUETOOTH_STATE_ON:
					icon = R.drawable.device_bluetooth_on;
					action_bar_custom_bt_reader_img.setImageResource(icon);
					break;						
			}
			
		} else { // no bluetooth card reader
			icon = R.drawable.device_bluetooth_none;		
			action_bar_custom_bt_reader_img.setImageResource(icon);
			action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		}
	}
	
	//----------------------------------------------------------------------
	// HANDLER FOR BLUETOOTH DEVICE IO
	//----------------------------------------------------------------------
	
	public boolean handleMessage(Message msg) {
    	
		// Runs only while the activity is the application's callback, between onResume and
		// onPause, and only updates the Bluetooth icon or restarts the service.
		switch (msg.what) {
		
		// BLUETOOTH ADAPTER STATE
		case Index.BLUETOOTH_STATE_CHANGED:
			
			// Adapter state comes in arg2; both transitional states show the off icon until
			// STATE_ON arrives.
			switch(msg.arg2) {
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
		
		// UPDATE SPM STATUS ICON	
        case Index.BLUETOOTH_CONNECTION_STATE_CHANGED:
        	
        	// arg1 holds the reader type and arg2 the connection state. Both reader types map 0 to
        	// connecting, 1 to disconnected, and 2 or 3 to connected; other values keep the
        	// current image.
        	switch(msg.arg1) {        	
	        	case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
	        		
	        		// update spm status icon
		        	switch(msg.arg2) {
		        		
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
		        	}	        		
		        	break;
		        	
	        	case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:	        		
	        		switch(msg.arg2) {
	        		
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
	        		}	        		
	        		break;
        	}        		
        	break;
    		
        // ERROR MESSAGE
        case Index.BLUETOOTH_CONNECTION_LOST:
    		
        	// Reader types other than these two produce no toast.
        	switch(msg.arg1) {	        		
	        	case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_MAGTEK:
	        		Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
	        		break;	        		
	        	case Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25:
	        		Toast.makeText(mContext, "Connection Lost..", Toast.LENGTH_SHORT).show();
	        		break;
        	}
        	break;
        
        case Index.BLUETOOTH_CONNECTION_FAILED:
        	break;
        	
        case Index.BLUETOOTH_SERVICE_DESTROYED:
        	
        	Toast.makeText(mContext, "Bluetooth Service Destroy Basic", Toast.LENGTH_SHORT).show();
        	// After 1500 ms the service is started again and BLUETOOTH_SERVICE_RESTART is sent to
        	// the application's handler. When that reaches this callback, the next case repeats
        	// the delay and sends BLUETOOTH_SERVICE_RESTART_CONNECTION.
        	new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					BluetoothDeviceService.actionStart(mContext);
					((MyApplication) SignatureActivity.this.getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART).sendToTarget();
				}
			}, 1500);
        	
        	break;
        	
        case Index.BLUETOOTH_SERVICE_RESTART:

        	// Second step of the restart chain: start the service again, then ask for the reader
        	// connection to be restarted.
        	new Handler().postDelayed(new Runnable() {				
				@Override
				public void run() {
					BluetoothDeviceService.actionStart(mContext);
					((MyApplication) SignatureActivity.this.getApplication()).getHandler().obtainMessage(Index.BLUETOOTH_SERVICE_RESTART_CONNECTION).sendToTarget();
				}
			}, 1500);
        	
        	break;
        
        case Index.BLUETOOTH_SERVICE_RESTART_CONNECTION:
        	
        	// Last step of the restart chain.
        	BluetoothDeviceService.restartConnection();
        	
        	break;
        	
        case Index.BLUETOOTH_FAILURE:
        	break;
        	
        case Index.SWIPE_STATE:
        	break;
		}		
		// Every message is reported as handled, including ones that match no case.
		return true;
    }

	//----------------------------------------------------------------------
	// BLUETOOTH SERVICE CONNECTION
	//----------------------------------------------------------------------
	
    private ServiceConnection mBTServiceConnection = new ServiceConnection() {

    	public void onServiceConnected(ComponentName className, IBinder binder) {
    		
        }
    	
        public void onServiceDisconnected(ComponentName className){
                       
        }
    };
    
    // Back does not finish directly; it asks through the clear-cart dialog.
    @Override
    public void onBackPressed() {
    	// show a dialog and ask for users reason request  
    	requestLeaveActivityReason();
    }
    
    public void requestLeaveActivityReason() {
    	
    	// Yes keeps the transaction and no asks for a new one; leaveActivity ignores either answer
    	// while processing runs.
    	DialogManager.showDialog(mContext, mHandler, DialogManager.DIALOG_CLEAR_CART, null);    	
    }
    
    // Nothing happens while processing runs, so a leave request during processing is dropped, not
    // queued.
    public void leaveActivity(int resultCode) {
    	
    	if(isAuthorizedAction()) {
    		setResult(resultCode);
	    	finish();
    	}
    }
    
    // Only the two leave codes from ResultActivity close this activity, passing the same code
    // upward; any other code keeps the signature screen open.
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch(resultCode) {
    	
    	case Index.REQUEST_RESULT_NEW_TRANSACTION:    	
    		leaveActivity(resultCode);
    		break;    	
    	case Index.REQUEST_RESULT_KEEP_TRANSACTION:    	
    		leaveActivity(resultCode);    		
    		break;    		
    	}    	    	
    }
    
    // True from the start, false from the provider's start broadcast until its failed, approved or
    // declined broadcast.
    boolean authorizedAction = true;
    
    public void setAuthorizedAction(boolean status) {
    	authorizedAction = status;
    }
    
    public boolean isAuthorizedAction() {
    	return authorizedAction;
    }
    
	@Override
	protected void onPause() {
		// Undoes each registration made in onResume: location, application callback, service
		// binding and broadcast receiver.
		super.onPause();
		
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
		
		locService.stopLocationService();
		
		((MyApplication) getApplication()).setCallback(null);
		
		// Pairs with bindService in onResume, which runs again on the next resume.
		unbindService(mBTServiceConnection);
		
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServerReceiver);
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
