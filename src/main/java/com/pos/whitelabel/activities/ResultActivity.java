/*
 * Shows the outcome of the payment held by MyApplication and lets the user e-mail or print a
 * receipt before leaving. onCreate builds the action bar and views, routes every click to onClick,
 * and stores the transaction row. onResume and onPause bind and unbind the Bluetooth service,
 * whose binder supplies btService for printing. The next button, home and back all go through the
 * clear-cart dialog, whose answer reaches mHandler, which sets the result and finishes.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.data.DialogManager;
import com.pos.whitelabel.data.Printer;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.EmailManager;
import com.pos.whitelabel.res.db.DatabaseAdapter;
import com.pos.whitelabel.res.db.model.TransactionRec;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;
import com.pos.whitelabel.service.BluetoothDeviceService;

import java.util.List;
import java.util.Locale;

/**
 * Outcome of the payment held in MyApplication.myTransaction. The transaction is recorded for the
 * history once; the screen offers an e-mail and a printed receipt and closes with result 5 (new
 * sale) or 6 (keep the cart), as the keep-cart dialog answers.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class ResultActivity extends SherlockActivity implements View.OnClickListener {

	// Taken from the runtime class, so a subclass logs under its own name.
	private final String TAG = getClass().getSimpleName();
	// Read once in onCreate from the preferences; it decides whether the Logging calls write
	// anything.
	private boolean debugEnabled = false;

	Context mContext;
	Resources mResources;
	Transaction mTransaction;
	// Non-null only between onServiceConnected and the next onPause or disconnect; printReceipt
	// treats null as not connected.
	BluetoothDeviceService btService = null;

	private View action_bar_custom;
	private Button action_bar_custom_btn;

	private TextView activity_title, result_label, transaction_id_label, app_label, total_label;
	private ViewSwitcher email_area_switcher, print_area_switcher;
	private LinearLayout email_btn, print_btn, print_status_btn;
	private TextView email_label, print_label, print_status_label;
	private Button cancel_email_btn, send_email_btn;
	private EditText email;

	// Dialog answers (what 71): dialog 4 keeps the cart on positive (6), starts a new sale on
	// negative (5).
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Answers to other dialogs, and messages with other what values, are ignored; arg1
			// carries the button pressed and arg2 the dialog id.
			if (msg.what == Index.DIALOG_RESPONSE_KEY && msg.arg2 == DialogManager.DIALOG_CLEAR_CART) {
				leaveActivity(msg.arg1 == DialogManager.POSITIVE_KEY ? Index.REQUEST_RESULT_KEEP_TRANSACTION : Index.REQUEST_RESULT_NEW_TRANSACTION);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes first; the
		// progress indicator is then hidden below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_result);
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = this;
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		// mTransaction is the same object as MyApplication.myTransaction, not a copy of it.
		mTransaction = MyApplication.myTransaction;

		setSupportProgressBarIndeterminateVisibility(false);
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		ImageView home_logo = (ImageView) findViewById(android.R.id.home);
		// The logo is changed only when a home view is found.
		if (home_logo != null)
			ToolsConstant.changeHomeLogo(mResources, home_logo);

		// Views and listeners are set up before the null check; setupLabels comes after it,
		// because it reads the transaction.
		setupView();
		setupController();

		if (mTransaction == null) {
			// With no transaction the screen leaves at once with a new-sale result, and nothing is
			// recorded.
			leaveActivity(Index.REQUEST_RESULT_NEW_TRANSACTION);
			return;
		}
		setupLabels();
		// A recreated screen (e.g. after rotation) has already stored its row.
		if (savedInstanceState == null)
			recordTransaction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
		// Bound in onResume and unbound in onPause, so each bind has its unbind; btService is
		// filled in asynchronously by mBTServiceConnection.
		bindService(new Intent(this, BluetoothDeviceService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
		unbindService(mBTServiceConnection);
		// Unbinding does not call onServiceDisconnected, so the reference is cleared here.
		btService = null;
	}

	public void setupView() {
		// Both reader icons are hidden, so this screen shows no reader state.
		action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img).setVisibility(View.GONE);
		action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img).setVisibility(View.GONE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);

		activity_title = (TextView) findViewById(R.id.activity_title);
		result_label = (TextView) findViewById(R.id.result_label);
		transaction_id_label = (TextView) findViewById(R.id.transaction_id_label);
		app_label = (TextView) findViewById(R.id.app_label);
		total_label = (TextView) findViewById(R.id.total_label);

		email_area_switcher = (ViewSwitcher) findViewById(R.id.email_area_switcher);
		email_btn = (LinearLayout) findViewById(R.id.email_btn);
		email_label = (TextView) findViewById(R.id.email_label);
		cancel_email_btn = (Button) findViewById(R.id.cancel_email_btn);
		email = (EditText) findViewById(R.id.email);
		send_email_btn = (Button) findViewById(R.id.send_email_btn);

		// The printer is the one of the Bluetooth reader (Blue Bamboo P25).
		print_area_switcher = (ViewSwitcher) findViewById(R.id.print_area_switcher);
		print_btn = (LinearLayout) findViewById(R.id.print_btn);
		print_label = (TextView) findViewById(R.id.print_label);
		print_status_btn = (LinearLayout) findViewById(R.id.print_status_btn);
		print_status_label = (TextView) findViewById(R.id.print_status_label);
		// The print area is shown only when a Bluetooth card reader is configured.
		print_area_switcher.setVisibility(AppPreferences.isValidCardReaderBluetooth(mContext) ? View.VISIBLE : View.GONE);
	}

	public void setupLabels() {
		// Approved exactly when the approval is non-empty, matching the choice between the
		// approved and declined messages.
		boolean approved = !mTransaction.getApproval().equals("");
		action_bar_custom_btn.setText(mResources.getString(R.string.next).toUpperCase(Locale.getDefault()));
		activity_title.setText(mResources.getString(R.string.result).toUpperCase(Locale.getDefault()));

		result_label.setText(approved ? R.string.approved : R.string.declined);
		result_label.setTextColor(mResources.getColor(approved ? R.color.holo_green_dark : R.color.holo_red_dark));
		transaction_id_label.setText(mResources.getString(R.string.transaction) + ": " + mTransaction.getTransactionId());
		app_label.setText(mResources.getString(R.string.approval) + ": " + mTransaction.getApproval());
		// The approval line is shown only for an approved payment.
		app_label.setVisibility(approved ? View.VISIBLE : View.GONE);
		total_label.setText(mResources.getString(R.string.total) + ": " + Tools.getValueFormattedLabel(mTransaction.getTotalAmount()));

		email_label.setText(R.string.email);
		email.setHint(mResources.getString(R.string.email));
		print_label.setText(R.string.print);
	}

	public void setupController() {
		action_bar_custom_btn.setOnClickListener(this);
		email_btn.setOnClickListener(this);
		cancel_email_btn.setOnClickListener(this);
		send_email_btn.setOnClickListener(this);
		print_btn.setOnClickListener(this);
		print_status_btn.setOnClickListener(this);
	}

	/**
	 * One row in transaction_rec, under the terminal id HistoryActivity reads ("SecureSwype" in
	 * demo mode). Only the last four card digits are kept.
	 */
	public long recordTransaction() {
		TransactionRec rec = new TransactionRec(mResources, mContext);
		// The row is written through the shared DatabaseAdapter database; onCreate ignores the id
		// that save returns.
		rec.setSQLiteDatabase(DatabaseAdapter.getInstance(mContext).getDatabase());
		rec.setTerminalId(ProcessingProvider.isUsingDemoMode(mContext) ? "SecureSwype" : AppPreferences.getTerminalId(mContext));
		rec.setTransactionId(mTransaction.getTransactionId());
		rec.setTransactionDate(mTransaction.getTransactionDate());
		rec.setTransactionLatitude(mTransaction.getTransactionLatitude());
		rec.setTransactionLongitude(mTransaction.getTransactionLongitude());
		rec.setTransactionAmount(mTransaction.getTransactionAmount());
		rec.setTaxAmount(mTransaction.getTaxAmount());
		rec.setGratuityAmount(mTransaction.getGratuityAmount());
		rec.setTotalAmount(mTransaction.getTotalAmount());
		rec.setPaymentType(mTransaction.getPaymentType());
		rec.setPaymentMethod(mTransaction.getPaymentMethod());
		// The reader serial number is stored only for encrypted swipes; other payment types store
		// an empty string.
		rec.setCardReaderSN(mTransaction.getPaymentType() == Transaction.PAYMENT_TYPE_SWIPED_ENCRYPTED
				? AppPreferences.getCardReaderSerialNumber(mContext) : "");
		// An empty card number stores "" without calling getCardNumberEncrypted.
		rec.setCardNumber(mTransaction.getCardNumber().equals("") ? "" : mTransaction.getCardNumberEncrypted());
		rec.setApproval(mTransaction.getApproval());
		// Every row is saved with STATUS_PROCEED, whether the payment was approved or declined.
		rec.setStatus(Transaction.STATUS_PROCEED);
		return rec.save();
	}

	@Override
	public void onClick(View v) {
		if (v == action_bar_custom_btn) {
			requestLeaveActivity();
		} else if (v == email_btn || v == cancel_email_btn) {
			// Both buttons flip the switcher, so it toggles between the e-mail button and the
			// address form.
			email_area_switcher.showNext();
		} else if (v == send_email_btn) {
			String address = email.getText().toString().trim();
			// An invalid address keeps the form open and shakes it; a valid one is handed to
			// EmailManager and the form closes.
			if (ToolsConstant.isValidEmail(address)) {
				new EmailManager(mContext).sendEmailReceipt(address, mTransaction, EmailManager.RECEIPT_TYPE_EMAIL);
				Toast.makeText(mContext, R.string.sending, Toast.LENGTH_SHORT).show();
				email_area_switcher.showNext();
			} else {
				Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message),
						mResources.getString(R.string.email)), Toast.LENGTH_SHORT).show();
				email_area_switcher.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake));
			}
		} else if (v == print_btn) {
			// The status text reports the printReceipt result; print_status_btn then flips the
			// area back to the print button.
			print_status_label.setText(printReceipt() ? R.string.message_sent : R.string.card_reader_not_connected);
			print_area_switcher.showNext();
		} else if (v == print_status_btn) {
			print_area_switcher.showNext();
		}
	}

	/**
	 * Sends the receipt lines to the reader's printer, one print frame per line. False when the
	 * reader is not connected or a write fails.
	 */
	public boolean printReceipt() {
		// A local copy keeps one service reference for the whole loop.
		BluetoothDeviceService service = btService;
		if (service == null || !BluetoothDeviceService.isDeviceCompletlyConnected())
			return false;
		Printer printer = new Printer(mContext, 32, 2, 4, "_");
		printer.setCurrencySymbol("$");
		List<String> lines = printer.createReceiptProcessingResult(mTransaction, AppPreferences.getAccountUser(mContext));
		for (String line : lines) {
			// Blank lines are sent as one space, so each receipt line, blank or not, gets its own
			// frame. The first failed write stops the loop, but earlier lines have already been
			// sent.
			if (!service.write(Printer.printfont(line.equals("") ? " " : line, (byte) 0, (byte) 0, (byte) 0, (byte) 0)))
				return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			requestLeaveActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back does not finish directly; the dialog's answer decides the result.
		requestLeaveActivity();
	}

	public void requestLeaveActivity() {
		// The answer comes back to mHandler, which checks the dialog id before leaving.
		DialogManager.showDialog(mContext, mHandler, DialogManager.DIALOG_CLEAR_CART, null);
	}

	public void leaveActivity(int resultCode) {
		// The result is set before finish, so the calling activity receives it.
		setResult(resultCode);
		finish();
	}

	private ServiceConnection mBTServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Robolectric hands a null binder unless one is registered.
			if (binder instanceof BluetoothDeviceService.BluetoothDeviceBinder)
				btService = ((BluetoothDeviceService.BluetoothDeviceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Until the service binds again, printing reports the reader as not connected.
			btService = null;
		}
	};
}
