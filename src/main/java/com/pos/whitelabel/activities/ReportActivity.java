/*
 * Loads a transaction report from a chosen Excel (.xls) file and lets the user narrow it down step
 * by step: merchant, then device, then settled status. The chosen subset can then be emailed as an
 * Excel or PDF report. readExcelFile parses the sheet into a ReportUSAT, and the drill-down panels
 * are shown one at a time by toggling their visibility; onBackPressed walks back through them. The
 * panels share merchantInd, deviceInd and typeTransaction, where -1 means "all".
 * searchTransactionAll must run before the status list or per-type count is built, because both
 * read reportUSATToSend and the counters it fills.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.ReportUSAT;
import com.pos.whitelabel.res.data.ReportUSATDevice;
import com.pos.whitelabel.res.data.ReportUSATMerchant;
import com.pos.whitelabel.res.data.ReportUSATTransaction;
import com.pos.whitelabel.res.data.USATTransactionReportGeneratorExcel;
import com.pos.whitelabel.res.data.USATTransactionReportGeneratorPDF;
import com.pos.whitelabel.res.util.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Single screen holding the whole report flow. It listens to its own buttons through onClick, and
 * to the merchant, device and status lists through anonymous item listeners.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class ReportActivity extends SherlockActivity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	// Read from preferences in onCreate and passed to every lifecycle log call.
	private boolean debugEnabled = false;

	// Identifies the file chooser result in onActivityResult; any other request code only reaches
	// the super call.
	private static final int REQUEST_CODE = 6384; 

	Context mContext;
	Resources mResources;

	private static final int REPORT_FORMAT_EXCEL = 0;
	private static final int REPORT_FORMAT_PDF = 1;
	// Selected output format for the emailed report. It is toggled by the Excel and PDF buttons
	// and drawn by formatButton.
	private int reportFormat = REPORT_FORMAT_EXCEL;
	// -1 means all statuses. 0 to 3 match the settled status list positions and the transType
	// values set in readExcelFile: Pending Credit, Settled Chargeback, Settled Credit, Settled
	// Refund.
	private int typeTransaction = -1;

	List<String> listSettledStatus = new ArrayList<String>();
	// Per-status counts for the current merchant/device subset, recomputed by
	// searchTransactionAll. The "All" count is the sum of the four others.
	int reportUSATTransactionAllSize = 0;
	int reportUSATTransactionPendingCreditSize = 0;
	int reportUSATTransactionSettledChargebackSize = 0;
	int reportUSATTransactionSettledCreditSize = 0;
	int reportUSATTransactionSettledRefundSize = 0;
	// Number of transactions in reportUSATToSend that match typeTransaction; recomputed by
	// searchTransactionPerType. Zero hides the email area.
	int reportUSATToSendSize = 0;

	ProcessingProvider mProvider;

	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;

	private TextView activity_title;

	private LinearLayout report_file_area;
	private TextView report_file_label;
	private TextView report_file_resume_label;

	private LinearLayout report_merchant_area;
	private TextView report_merchant_label;
	private ListView report_merchant_list;
	private Button report_merchant_all_btn;

	private LinearLayout report_device_area;
	private TextView report_device_label;
	private ListView report_device_list;
	private Button report_device_all_btn;

	private LinearLayout report_settled_status_area;
	private TextView report_settled_status_label;
	private ListView report_settled_status_list;
	private Button report_settled_status_all_btn;

	private LinearLayout report_transaction_area;
	private TextView report_transaction_label;
	private TextView report_transaction_resume_label;
	private Button report_transaction_excel_btn;
	private Button report_transaction_pdf_btn;

	private ViewSwitcher email_area_switcher;
	private LinearLayout email_btn;
	private TextView email_label;
	private Button cancel_email_btn;
	private EditText email;
	private Button send_email_btn;

	// reportUSAT holds everything parsed from the file. reportUSATToSend is the merchant/device
	// subset that gets emailed.
	ReportUSAT reportUSAT;
	ReportUSAT reportUSATToSend;

	public String merchantName = "";
	// Index into reportUSAT's merchant list, or -1 when all merchants are selected. deviceInd
	// below is an index into that merchant's device list, with the same -1 convention.
	public int merchantInd = -1;

	public String deviceSN = "";
	public int deviceInd = -1;

	InputMethodManager inputManager;

	// Starts true. Gates both opening the file chooser and finishing the activity.
	boolean authorizedAction = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		this.requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getContentResolver();
		setContentView(R.layout.activity_report);

		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = this;
		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
		mResources = mContext.getResources();
		mProvider = new ProcessingProvider();

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The progress indicator requested above stays hidden on this screen.
		setSupportProgressBarIndeterminateVisibility(false);
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// On newer APIs the home logo is looked up by android.R.id.home. If that view is missing,
		// and on older APIs, the system "action_bar_icon" id is resolved at runtime and used only
		// when it exists.
		if (android.os.Build.VERSION.SDK_INT>11) {
			ImageView home_logo = (ImageView) this.findViewById(android.R.id.home); // action home logo
			if (home_logo!=null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);				
			}
			else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);				
				}
			}
		}
		else {
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);				
			}
		}

		// Both reports start empty until a file is loaded.
		reportUSAT = new ReportUSAT(mContext);
		reportUSATToSend = new ReportUSAT(mContext);

		// setupView must run first, because setupLabels and setupController use the views it looks
		// up.
		setupView();
		setupLabels();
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


	public void setupView() {
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		// The reader status icons are hidden here, so the custom action bar shows only the File
		// button.
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		
		activity_title = (TextView) findViewById(R.id.activity_title);

		report_file_area = (LinearLayout) findViewById(R.id.report_file_area); 
		report_file_label = (TextView) findViewById(R.id.report_file_label);
		report_file_resume_label = (TextView) findViewById(R.id.report_file_resume_label);
		
		report_merchant_area = (LinearLayout) findViewById(R.id.report_merchant_area);
		report_merchant_label = (TextView) findViewById(R.id.report_merchant_label);
		report_merchant_list = (ListView) findViewById(R.id.report_merchant_list);
		report_merchant_all_btn = (Button) findViewById(R.id.report_merchant_all_btn);
		// Only the file area starts visible. The merchant, device, settled status and transaction
		// panels stay hidden until a report is loaded.
		report_merchant_area.setVisibility(View.GONE);

		report_device_area = (LinearLayout) findViewById(R.id.report_device_area); 
		report_device_label = (TextView) findViewById(R.id.report_device_label);
		report_device_list = (ListView) findViewById(R.id.report_device_list);
		report_device_all_btn = (Button) findViewById(R.id.report_device_all_btn);
		report_device_area.setVisibility(View.GONE);

		report_settled_status_area = (LinearLayout) findViewById(R.id.report_settled_status_area); 
		report_settled_status_label = (TextView) findViewById(R.id.report_settled_status_label);
		report_settled_status_list = (ListView) findViewById(R.id.report_settled_status_list);
		report_settled_status_all_btn = (Button) findViewById(R.id.report_settled_status_all_btn);
		report_settled_status_area.setVisibility(View.GONE);

		report_transaction_area = (LinearLayout) findViewById(R.id.report_transaction_area); 
		report_transaction_label = (TextView) findViewById(R.id.report_transaction_label);
		report_transaction_resume_label = (TextView) findViewById(R.id.report_transaction_resume_label);
		report_transaction_excel_btn = (Button) findViewById(R.id.report_transaction_excel_btn);
		report_transaction_pdf_btn = (Button) findViewById(R.id.report_transaction_pdf_btn);
		
		email_area_switcher = (ViewSwitcher) findViewById(R.id.email_area_switcher);
		email_btn = (LinearLayout) findViewById(R.id.email_btn);
		email_label = (TextView) findViewById(R.id.email_label);
		cancel_email_btn = (Button) findViewById(R.id.cancel_email_btn);
		email = (EditText) findViewById(R.id.email);
		send_email_btn = (Button) findViewById(R.id.send_email_btn);
		
		report_transaction_area.setVisibility(View.GONE);
	}


	public void setupLabels() {
		activity_title.setText("Report".toUpperCase(Locale.getDefault()));
		action_bar_custom_btn.setText("File".toUpperCase(Locale.getDefault()));
		
		report_file_label.setText("File");
		report_file_resume_label.setText("Select the report Excel file to build the new report.");

		report_merchant_label.setText("Merchant");
		
		report_device_label.setText("Device");
		
		report_settled_status_label.setText("Settled Status");

		report_transaction_label.setText("Transaction");
		report_transaction_resume_label.setText("Resume");

		email_label.setText(mResources.getString(R.string.email).toUpperCase(Locale.getDefault()));
		email.setHint(mResources.getString(R.string.email));

		report_merchant_all_btn.setText("All Merchant");
		
		report_device_all_btn.setText("All Device");

		// Clicking a status row stores its position as typeTransaction. That works because
		// resumeTransactionPerSettledStatus adds the rows in the same order as the type codes.
		// Example: tapping "Settled Credit", row 2, counts only settled credit transactions.
		report_settled_status_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				typeTransaction = position;

				searchTransactionPerType();
				
				resumeTransactionForReport();
			}
		});

		// Draws the initial highlight for the default Excel format.
		formatButton();
	}


	// Outlines the selected format's button and clears the background of the other one.
	public void formatButton() {
		if (reportFormat == REPORT_FORMAT_EXCEL) {
			report_transaction_excel_btn.setBackgroundResource(com.pos.secureswype.R.drawable.bg_white_rounded_stroke_app_color);
			report_transaction_pdf_btn.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));			
		}
		else {
			report_transaction_pdf_btn.setBackgroundResource(com.pos.secureswype.R.drawable.bg_white_rounded_stroke_app_color);
			report_transaction_excel_btn.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));				
		}
	}
	
	
	public void setupController() {
		action_bar_custom_btn.setOnClickListener(this);
		report_merchant_all_btn.setOnClickListener(this);
		report_device_all_btn.setOnClickListener(this);
		report_settled_status_all_btn.setOnClickListener(this);
		report_transaction_excel_btn.setOnClickListener(this);
		report_transaction_pdf_btn.setOnClickListener(this);
		email_btn.setOnClickListener(this);
		cancel_email_btn.setOnClickListener(this);
		send_email_btn.setOnClickListener(this);
		
		// Merchant rows are in the same order as reportUSAT's merchant list, because
		// showResultReport builds the adapter from that list. This lets the clicked position be
		// used directly as merchantInd.
		report_merchant_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportUSATMerchant merchant = (ReportUSATMerchant) parent.getAdapter().getItem(position);

				merchantName = merchant.getMerchantName();
				merchantInd = position;

				report_device_label.setText("Device for " + merchantName);
                
                List<ReportUSATDevice> listDeviceSN = new ArrayList<ReportUSATDevice>();
                // Copies only the chosen merchant's devices into the device list.
                for (int j = 0; j < reportUSAT.getListMerchant().get(position).getListDevice().size(); j++) {
                	listDeviceSN.add(reportUSAT.getListMerchant().get(position).getListDevice().get(j));
				}
				
				ReportUSAT.USATDeviceAdapter deviceSNAA = reportUSAT.createUSATDeviceAdapter(getLayoutInflater(), listDeviceSN);
               	report_device_list.setAdapter(deviceSNAA);

				report_file_area.setVisibility(View.GONE);
				report_merchant_area.setVisibility(View.GONE);
				report_device_area.setVisibility(View.VISIBLE);
				report_settled_status_area.setVisibility(View.GONE);
				report_transaction_area.setVisibility(View.GONE);
			}
		});
		
		// Picking a device computes the subset and its status counts, then moves to the settled
		// status panel.
		report_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportUSATDevice device = (ReportUSATDevice) parent.getAdapter().getItem(position);

				// After "All Merchant" the device list is flat across merchants, so the position
				// is not a per-merchant index. Both indices are recovered by matching the merchant
				// name and device SN; if a name or SN appears more than once, the last match wins.
				if (merchantInd == -1) {
					String searchDeviceSN = device.getDeviceSN();
					String searchMerchantName = device.getMerchantName();
					for (int i = 0; i < reportUSAT.getListMerchant().size(); i++) {
						if (reportUSAT.getListMerchant().get(i).getMerchantName().equals(searchMerchantName)) {
							merchantName = reportUSAT.getListMerchant().get(i).getMerchantName();
							merchantInd = i;
						}
					}

					for (int j = 0; j < reportUSAT.getListMerchant().get(merchantInd).getListDevice().size(); j++) {
						if (reportUSAT.getListMerchant().get(merchantInd).getListDevice().get(j).getDeviceSN().equals(searchDeviceSN)) {
							deviceSN = reportUSAT.getListMerchant().get(merchantInd).getListDevice().get(j).getDeviceSN();
							deviceInd = j;
						}
					}

					searchTransactionAll();
					
					resumeTransactionPerSettledStatus();		
				}
				else {
					// With a single merchant selected, the device list is that merchant's own
					// list, so the position is the device index.
					deviceSN = device.getDeviceSN();
					deviceInd = position;

					searchTransactionAll();
					
					resumeTransactionPerSettledStatus();		
				}
			}
		});
	}


	// Builds the four status rows plus the "All" button text from the counters. The noun is
	// pluralized only above one, e.g. 0 gives "0 transaction", 1 gives "1 transaction", 3 gives "3
	// transactions".
	public void resumeTransactionPerSettledStatus() {
		listSettledStatus = new ArrayList<String>();
		String resume = reportUSATTransactionPendingCreditSize + " transaction";
		if (reportUSATTransactionPendingCreditSize>1) {
			resume += "s";
		}
		// The order of these adds fixes the row positions that become typeTransaction (0 to 3).
		listSettledStatus.add("Pending Credit\n" + resume);
		resume = reportUSATTransactionSettledChargebackSize + " transaction";
		if (reportUSATTransactionSettledChargebackSize>1) {
			resume += "s";
		}
		listSettledStatus.add("Settled Chargeback\n" + resume);
		resume = reportUSATTransactionSettledCreditSize + " transaction";
		if (reportUSATTransactionSettledCreditSize>1) {
			resume += "s";
		}
		listSettledStatus.add("Settled Credit\n" + resume);
		resume = reportUSATTransactionSettledRefundSize + " transaction";
		if (reportUSATTransactionSettledRefundSize>1) {
			resume += "s";
		}
		listSettledStatus.add("Settled Refund\n" + resume);
		resume = reportUSATTransactionAllSize + " transaction";
		if (reportUSATTransactionAllSize>1) {
			resume += "s";
		}
		report_settled_status_all_btn.setText("All\n" + resume);
		// Rebuilt on each call, so the counts always reflect the latest searchTransactionAll.
		ArrayAdapter<String> namesAA = new ArrayAdapter<String>(this, R.layout.list_single_item, R.id.list_single_item_label, listSettledStatus);
		report_settled_status_list.setAdapter(namesAA);

		report_file_area.setVisibility(View.GONE);
		report_merchant_area.setVisibility(View.GONE);
		report_device_area.setVisibility(View.GONE);
		report_settled_status_area.setVisibility(View.VISIBLE);
		report_transaction_area.setVisibility(View.GONE);
	}


	// Shows the summary for the current selection and switches to the transaction panel.
	public void resumeTransactionForReport() {
		String resume = reportUSATToSendSize + " transaction";
		if (reportUSATToSendSize>1) {
			resume += "s";
		}
		// The label depends on the selection. Both -1 means everything, deviceInd -1 alone means
		// all devices of one merchant, otherwise one device of one merchant.
		if (deviceInd==-1 && merchantInd==-1) {
			report_transaction_resume_label.setText("Report for All Device for All Merchant" + "\n" + resume);
		}
		else {
			if (deviceInd==-1) {
				report_transaction_resume_label.setText("Report for All Device " + " for " + merchantName + "\n" + resume);
			}
			else {				
				report_transaction_resume_label.setText("Report for Device " + deviceSN + " for " + merchantName + "\n" + resume);
			}
		}
		
		report_file_area.setVisibility(View.GONE);
		report_merchant_area.setVisibility(View.GONE);
		report_device_area.setVisibility(View.GONE);
		report_settled_status_area.setVisibility(View.GONE);
		report_transaction_area.setVisibility(View.VISIBLE);

		// Sending is offered only when at least one transaction matches.
		if (reportUSATToSendSize<1) {
			email_area_switcher.setVisibility(View.GONE);
		}
		else {
			email_area_switcher.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onClick(View view) {
		// The File button opens the chooser only while actions are authorized.
		if (view == action_bar_custom_btn) {
			if (isAuthorizedAction()) {
				showChooser();
			}

		} else if (view == report_merchant_all_btn) {            
			// Selecting all merchants leaves merchantInd at -1, which the device listener uses to
			// search by name instead of by position.
			merchantName = "All";
			merchantInd = -1;

			report_device_label.setText("Device for " + merchantName);
            List<ReportUSATDevice> listDeviceSN = new ArrayList<ReportUSATDevice>();
            // Flattens every merchant's devices into one list, merchant by merchant.
            for (int i = 0; i < reportUSAT.getListMerchant().size(); i++) {
				for (int j = 0; j < reportUSAT.getListMerchant().get(i).getListDevice().size(); j++) {
					listDeviceSN.add(reportUSAT.getListMerchant().get(i).getListDevice().get(j));							
				}
			}
			ReportUSAT.USATDeviceAdapter deviceSNAA = reportUSAT.createUSATDeviceAdapter(getLayoutInflater(), listDeviceSN);
		    report_device_list.setAdapter(deviceSNAA);
           
			report_file_area.setVisibility(View.GONE);
			report_merchant_area.setVisibility(View.GONE);
			report_device_area.setVisibility(View.VISIBLE);
			report_settled_status_area.setVisibility(View.GONE);
			report_transaction_area.setVisibility(View.GONE);
			// Hides the File button while drilling down; onBackPressed shows it again from the
			// merchant panel.
			action_bar_custom_btn.setVisibility(View.GONE);
			
		} else if (view == report_device_all_btn) {            
			// All devices of the current selection: merchantInd stays as chosen and deviceInd
			// becomes -1.
			deviceSN = "All";
			deviceInd = -1;
			
			searchTransactionAll();
			
			resumeTransactionPerSettledStatus();
			
		} else if (view == report_settled_status_all_btn) {            
			// -1 makes searchTransactionPerType count all four statuses.
			typeTransaction = -1;

			searchTransactionPerType();
			
			resumeTransactionForReport();
			
		} else if (view == report_transaction_excel_btn) {            
			reportFormat = REPORT_FORMAT_EXCEL;
			formatButton();

		} else if (view == report_transaction_pdf_btn) {            
			reportFormat = REPORT_FORMAT_PDF;
			formatButton();

		} else if (view == email_btn) {            
			// The switcher flips between its two children, the email button and the address entry,
			// so the same showNext both opens and cancels.
			email_area_switcher.showNext();

		} else if (view == cancel_email_btn) {            
			email_area_switcher.showNext();

		} else if (view == send_email_btn) { // email report
			String customer_email = email.getText().toString();

			// Only a valid address triggers generation; otherwise the switcher shakes and the
			// entry stays open.
			if (ToolsConstant.isValidEmail(customer_email)) {
				Toast.makeText(mContext, "Preparing email..", Toast.LENGTH_SHORT).show();

				// Both generators receive the same subset, count and status filter; only the
				// output format differs.
				if (reportFormat == REPORT_FORMAT_EXCEL) {
					USATTransactionReportGeneratorExcel usatReportGenerator = new USATTransactionReportGeneratorExcel(mContext);					
					usatReportGenerator.sendEmailTransactionReport(customer_email, "",
							reportUSATToSend, reportUSATToSendSize, 
							typeTransaction);
				}
				else {
					USATTransactionReportGeneratorPDF usatReportGenerator = new USATTransactionReportGeneratorPDF(mContext);
					usatReportGenerator.sendEmailTransactionReport(customer_email, "", 
							reportUSATToSend, reportUSATToSendSize,
							typeTransaction);
				}

				// Hides the keyboard using the focused view's window token, then flips back to the
				// email button.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				email_area_switcher.showNext();

			} else {
				Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
				shake.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) { }
					@Override public void onAnimationRepeat(Animation animation) { }
					@Override public void onAnimationEnd(Animation animation) { }
				});
				email_area_switcher.startAnimation(shake);
			}		
		}
	}


	// Builds reportUSATToSend for the current merchant/device selection and recounts transactions
	// per status.
	public void searchTransactionAll() {
		// Starts a fresh subset carrying the loaded run date.
		reportUSATToSend = new ReportUSAT(mContext);
		reportUSATToSend.setRunDate(reportUSAT.getRunDate());
		if (merchantInd==-1 && deviceInd==-1) {
			// With everything selected, the loaded report object itself is used as the subset.
			reportUSATToSend = reportUSAT;
		}
		else if (deviceInd==-1) {
			reportUSATToSend.addSingleMerchant(reportUSAT.getListMerchant().get(merchantInd));								
		}
		else {
			reportUSATToSend.addSingleDevice(reportUSAT.getListMerchant().get(merchantInd), 
					reportUSAT.getListMerchant().get(merchantInd).getListDevice().get(deviceInd));
		}

		// Counters are reset before recounting, so repeated selections don't accumulate. Each loop
		// adds one per list entry. Example: a device with 2 pending credits and 1 refund adds 3 to
		// All, 2 to pending and 1 to refund.
		reportUSATTransactionAllSize = 0;
		reportUSATTransactionPendingCreditSize = 0;
		reportUSATTransactionSettledChargebackSize = 0;
		reportUSATTransactionSettledCreditSize = 0;
		reportUSATTransactionSettledRefundSize = 0;
		for (int i = 0; i < reportUSATToSend.getListMerchant().size(); i++) {
			ReportUSATMerchant m = reportUSATToSend.getListMerchant().get(i);
			for (int j = 0; j < m.getListDevice().size(); j++) {
				ReportUSATDevice d = m.getListDevice().get(j);

				for (int k = 0; k < d.getListTransactionPendingCredit().size(); k++) {
					reportUSATTransactionAllSize++;
					reportUSATTransactionPendingCreditSize++;
				}
				for (int k = 0; k < d.getListTransactionSettledChargeback().size(); k++) {
					reportUSATTransactionAllSize++;
					reportUSATTransactionSettledChargebackSize++;
				}
				for (int k = 0; k < d.getListTransactionSettledCredit().size(); k++) {
					reportUSATTransactionAllSize++;
					reportUSATTransactionSettledCreditSize++;
				}
				for (int k = 0; k < d.getListTransactionSettledRefund().size(); k++) {
					reportUSATTransactionAllSize++;
					reportUSATTransactionSettledRefundSize++;
				}
			}
		}
	}

	
	// Counts the transactions in reportUSATToSend that match typeTransaction. With -1 every status
	// is counted, so the result equals reportUSATTransactionAllSize. With 2 only settled credit
	// lists are counted.
	public void searchTransactionPerType() {
		reportUSATToSendSize = 0;
		for (int i = 0; i < reportUSATToSend.getListMerchant().size(); i++) {
			ReportUSATMerchant m = reportUSATToSend.getListMerchant().get(i);
			for (int j = 0; j < m.getListDevice().size(); j++) {
				ReportUSATDevice d = m.getListDevice().get(j);

				if (typeTransaction==-1 || typeTransaction==0) {
					for (int k = 0; k < d.getListTransactionPendingCredit().size(); k++) {
						reportUSATToSendSize++;
					}					
				}
				if (typeTransaction==-1 || typeTransaction==1) {
					for (int k = 0; k < d.getListTransactionSettledChargeback().size(); k++) {
						reportUSATToSendSize++;
					}
				}
				if (typeTransaction==-1 || typeTransaction==2) {
					for (int k = 0; k < d.getListTransactionSettledCredit().size(); k++) {
						reportUSATToSendSize++;
					}
				}
				if (typeTransaction==-1 || typeTransaction==3) {
					for (int k = 0; k < d.getListTransactionSettledRefund().size(); k++) {
						reportUSATToSendSize++;
					}					
				}
			}
		}
	}


	// Display Result Report
	public void showResultReport() {
		// Moves to the merchant panel only when the parsed file produced at least one merchant;
		// otherwise a toast is shown and the file area stays.
		if (reportUSAT.getListMerchant().size()>0) {          
			List<ReportUSATMerchant> listMerchant = new ArrayList<ReportUSATMerchant>();
			for (int i = 0; i < reportUSAT.getListMerchant().size(); i++) {
				listMerchant.add(reportUSAT.getListMerchant().get(i));
			}
		    
			ReportUSAT.USATMerchantAdapter merchantNameAA = reportUSAT.createUSATMerchantAdapter(getLayoutInflater(), listMerchant);
		    report_merchant_list.setAdapter(merchantNameAA);

			report_file_area.setVisibility(View.GONE);
			report_merchant_area.setVisibility(View.VISIBLE);
			report_device_area.setVisibility(View.GONE);
			report_settled_status_area.setVisibility(View.GONE);
			report_transaction_area.setVisibility(View.GONE);
			action_bar_custom_btn.setVisibility(View.GONE);
		}
		else {
            Toast.makeText(mContext, "No Merchant Found!", Toast.LENGTH_LONG).show();				
		}
	}


	// File Chooser + Action
	private void showChooser() { // Create the ACTION_GET_CONTENT Intent
		// Wraps a get-content intent in a system chooser. If no app can handle it, the exception
		// is caught and nothing happens.
		Intent target = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(target, "Chooser");
		try {
			startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (requestCode) {
		case REQUEST_CODE:
			// Only a successful result with data is processed; every other case falls through to
			// the super call.
			if (resultCode == RESULT_OK) {
				if (data != null) { // The URI of the selected file 
					final Uri uri = data.getData();
					Log.i(TAG, "Uri = " + uri.toString());

					try { // Get the file path from the URI 
						final String path = FileUtils.getPath(this, uri); 

						// The file's path must contain "report_usat" and its text after the last
						// dot must be exactly "xls". Example: ".../report_usat_week.xls" gives
						// "xls". A path with no dot gives "", and "XLS" does not match either.
						if (path.contains("report_usat")) {
							try {
								File file = new File(path);

								String ext = ""; 
								int dotIndex = path.lastIndexOf('.');
								if (dotIndex >= 0) { ext = path.substring(dotIndex + 1); }

								if (file.exists() && ext.equals("xls")) {
									Toast.makeText(mContext, "File Selected: " + path, Toast.LENGTH_LONG).show();

									// Replaces the loaded report with the freshly parsed one and
									// shows its merchants.
									reportUSAT = readExcelFile(mContext, file);
									showResultReport();
								} 
								else {
									Toast.makeText(mContext, "File Selected - Invalid Format", Toast.LENGTH_LONG).show();
								}
							} 
							catch(Exception e) {
							}							
						}
						else {
							Toast.makeText(mContext, "File Selected - Invalid Name", Toast.LENGTH_LONG).show();
						}
					} 
					catch (Exception e) { 
						Log.e("FileSelectorTestActivity", "File select error", e); 
					}        
				}
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data); 
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultFinalBool;
		switch (item.getItemId()) {
		// The action bar home button follows the same authorization check as leaving from the file
		// area.
		case android.R.id.home:
			leaveActivity(); 
			resultFinalBool = true;
			break;
		default:
			resultFinalBool = super.onOptionsItemSelected(item);
			break;
		}
		return resultFinalBool;
	}


	public void setAuthorizedAction(boolean authorized) {
		authorizedAction = authorized;
	}  


	public boolean isAuthorizedAction() {
		return authorizedAction;
	}  

	
	// Steps back one panel. From transaction it goes to settled status, keeping the selection.
	// From settled status or device it goes to merchant, clearing every selection. From merchant
	// it goes to the file area and shows the File button again. From the file area it leaves. If
	// no panel is visible, nothing happens.
	@Override
	public void onBackPressed() { 		
		if (report_transaction_area.getVisibility()==View.VISIBLE) {
			report_file_area.setVisibility(View.GONE);
			report_device_area.setVisibility(View.GONE);
			report_transaction_area.setVisibility(View.GONE);
			report_settled_status_area.setVisibility(View.VISIBLE);
			report_merchant_area.setVisibility(View.GONE);			
		}
		else if (report_settled_status_area.getVisibility()==View.VISIBLE || report_device_area.getVisibility()==View.VISIBLE) {
			// Selections are cleared here so the next merchant or device pick starts from "none
			// chosen".
			merchantName = "";
			merchantInd = -1;
			
			deviceSN = "";
			deviceInd = -1;

			typeTransaction = -1;

			report_file_area.setVisibility(View.GONE);
			report_device_area.setVisibility(View.GONE);
			report_transaction_area.setVisibility(View.GONE);
			report_settled_status_area.setVisibility(View.GONE);
			report_merchant_area.setVisibility(View.VISIBLE);			
		}
		else if (report_merchant_area.getVisibility()==View.VISIBLE) {
			report_merchant_area.setVisibility(View.GONE);
			report_device_area.setVisibility(View.GONE);
			report_transaction_area.setVisibility(View.GONE);
			report_settled_status_area.setVisibility(View.GONE);
			report_file_area.setVisibility(View.VISIBLE);			
			action_bar_custom_btn.setVisibility(View.VISIBLE);			
		}
		else if (report_file_area.getVisibility()==View.VISIBLE) {
			leaveActivity(); 
		}
	}


	// Finishes only while authorized; otherwise back and home are ignored.
	public void leaveActivity() {
		if (isAuthorizedAction()) {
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


	// Reads the first sheet row by row. Heading cells update the run date, device, merchant and
	// status that apply to the rows after them. Rows shaped like transactions are added to a new
	// ReportUSAT, which is returned. Any exception returns whatever was parsed before it.
	private ReportUSAT readExcelFile(Context context, File file) {
		// This local report shadows the field; the caller assigns the result to the field.
		ReportUSAT reportUSAT = new ReportUSAT(context);
		
		try {
			FileInputStream myInput = new FileInputStream(file);

			// Create a POIFSFileSystem object
			POIFSFileSystem myFileSystem = new POIFSFileSystem(myInput);

			// Create a workbook using the File System
			HSSFWorkbook myWorkBook = new HSSFWorkbook(myFileSystem);

			// Get the first sheet from workbook
			HSSFSheet mySheet = myWorkBook.getSheetAt(0);

			// We now need something to iterate through the cells.
			Iterator<Row> rowIter = mySheet.rowIterator();

			ReportUSATTransaction transaction = new ReportUSATTransaction();
			// These values carry over from row to row, so each transaction inherits the last
			// heading seen above it.
			String runDate = "";
			String merchantName = "";
			String deviceSN = "";
			String type = "";
			int nbTransaction = 0;
			int totalAmount = 0;

			while (rowIter.hasNext()) { 
				HSSFRow myRow = (HSSFRow) rowIter.next();

				// Each row gets a new transaction stamped with the merchant, device and status
				// from earlier rows. A heading's effect therefore starts on the next row, not the
				// row it is in.
				transaction = new ReportUSATTransaction();

				transaction.setMerchantName(merchantName);
				transaction.setDeviceSN(deviceSN);

				// The status text maps to the same 0 to 3 codes used by typeTransaction and the
				// settled status list.
				if (type.equals("Pending Credit")) {
					transaction.setTransType(0);
				}
				else if (type.equals("Settled Chargeback")) {
					transaction.setTransType(1);
				}
				else if (type.equals("Settled Credit")) {
					transaction.setTransType(2);
				}
				else if (type.equals("Settled Refund")) {
					transaction.setTransType(3);
				}

				Iterator<Cell> cellIter = myRow.cellIterator();

				int cellInd = 0;

				while (cellIter.hasNext()) {
					String cellText = ((HSSFCell) cellIter.next()).toString();
					// Blank cells are skipped among the first five, but once cellInd is past 4
					// they still advance the index. This keeps trailing columns like item and item
					// count aligned even when empty.
					if ((cellText!=null && !cellText.equals("")) || (cellText!=null && cellText.equals("") && cellInd>4)) {

						// "Run Date: " is 10 characters, so substring(10) keeps only the text
						// after it.
						if (cellText.contains("Run Date: ")) {
							runDate = cellText.substring(10);
						}
						// The device and location values are the text after the first space.
						// Example: "Device: ABC1" gives "ABC1".
						if (cellText.contains("Device: ")) {
							deviceSN = cellText.substring(cellText.indexOf(" ")+1);
						}
						if (cellText.contains("Location: ")) {
							merchantName = cellText.substring(cellText.indexOf(" ")+1);
						}
						if (cellText.contains("Pending Credit")) {
							type = "Pending Credit";
						}
						else if (cellText.contains("Settled Chargeback")) {
							type = "Settled Chargeback";
						}
						else if (cellText.contains("Settled Credit")) {
							type = "Settled Credit";
						}
						else if (cellText.contains("Settled Refund")) {
							type = "Settled Refund";
						}

						// Column order is transaction id, date, card type, card id, card number,
						// amount, approval code, item and item count, at positions 0 to 8.
						if (cellInd==0) {
							transaction.setTransId(cellText);
						}
						else if (cellInd==1) {
							transaction.setDate(cellText);
						}

						else if (cellInd==2) {
							transaction.setCardType(cellText);
						}
						else if (cellInd==3) {
							transaction.setCardId(cellText);
						}
						else if (cellInd==4) {
							transaction.setCardNumber(cellText);
						}

						else if (cellInd==5) {
							int amount = 0;
							try {
								// Takes the text after the first "$", or the whole text if there
								// is none, and stores it as integer cents. Example: "$5.25" gives
								// 5.25 and then 525. The cast drops any fraction of a cent, and
								// unparsable text leaves 0.
								String amountString = cellText.substring(cellText.indexOf("$")+1, cellText.length());
								double amountValue = Double.parseDouble(amountString);
								amount = (int) (amountValue*100);
							} catch (Exception e) {
							}
							transaction.setAmount(amount);
						}
						else if (cellInd==6) {
							transaction.setApCode(cellText);
						}
						else if (cellInd==7) {
							transaction.setItem(cellText);
						}
						else if (cellInd==8) {
							transaction.setNumberItem(cellText);
						}
						cellInd++;
					}
				}
				// Set on every row, so the report ends up with the last run date found in the
				// sheet.
				reportUSAT.setRunDate(runDate);

				// Only rows with 8 or 9 counted cells are kept, and rows whose first cell contains
				// "Tran" are excluded. Headings and short rows fail this test and are not added.
				if (transaction!=null && (cellInd==9 || cellInd==8) && !transaction.getTransId().contains("Tran")) {
					reportUSAT.addTransaction(transaction);

					nbTransaction++;

					// Sums the amounts of the four known statuses in cents; the total is only
					// logged.
					int transType = transaction.getTransType();
					if (transType==0) {
						totalAmount += transaction.getAmount();
					}
					else if (transType==1) {
						totalAmount += transaction.getAmount();
					}
					else if (transType==2) {
						totalAmount += transaction.getAmount();
					}
					else if (transType==3) {
						totalAmount += transaction.getAmount();
					}
				}
			}

			Log.d("Cell", "Total Merchant: " + reportUSAT.getListMerchant().size());
			Log.d("Cell", "Total Transaction: " + nbTransaction);
			Log.d("Cell", "Total Amount: " + totalAmount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportUSAT;
	}

}
