/*
 * Runs a twelve-page merchant sign-up wizard in a view pager that the user cannot swipe until a
 * contract type is chosen on the first page. The activity's fields are the single store of
 * contract data. Each page change first copies the page being left into those fields through
 * getContractValue, then pushes the stored fields into the page being entered through
 * initContractValue. Entering the last page runs getContractError over every stored field. After
 * confirmation, the contract is sent as ordered label/value entries with both signatures, and the
 * details can then be saved as device and receipt preferences. Wheel-picker results arrive through
 * mViewHandler, and card BIN lookups arrive as local broadcasts that toggle authorizedAction,
 * which gates leaving and the action-bar button.
 */
package com.pos.whitelabel.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.data.ContractEntry;
import com.pos.whitelabel.res.data.ContractGenerator;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.view.CustomViewPager;
import com.pos.whitelabel.res.view.WheelChoiceView;
import com.pos.whitelabel.service.LocationService;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The activity listens for the step 1, 3, 5 and 12 fragments and the action-bar button. Every
 * other page is reached only through the adapter, by casting getItem results to the step classes.
 */
@SuppressLint({"HandlerLeak", "InlinedApi"})
public class SignUpActivity extends SherlockFragmentActivity  implements
														ContractStep1Fragment.UiListenerStep1,
														ContractStep3Fragment.UiListenerStep3,
									                 	ContractStep5Fragment.UiListenerStep5,
									                 	ContractStep12Fragment.UiListenerStep12,
									                 	View.OnClickListener {

	// Runtime simple class name, passed with debugEnabled to Logging on every lifecycle trace.
	private final String TAG = this.getClass().getSimpleName();
	
	// ActionBar Custom
	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
	// One shared button: it reads "DEFAULT" on the rates page and "CLEAR" on the two signature
	// pages, and onClick decides its effect from currentPage.
	private Button action_bar_custom_btn;
	// Loading
	private LinearLayout loading_area;
	private ImageView loading_wheel;
	private AnimationDrawable loading_anim;
	// Overlay shown while a BIN control request runs. The receiver starts and stops loading_anim
	// together with its visibility.
	private TextView loading_label;
	// Title
	private TextView activity_title;
	// Choice Wheel
	private WheelChoiceView wheel_choice_view;
	// Contract
	private LinearLayout contract_area;
	private CustomViewPager contract_pager;
	// Page changes are observed through the indicator, because setupController attaches the
	// OnPageChangeListener to it rather than to the pager.
	private LinePageIndicator contract_pager_indicator;
	
	// Points at this activity once onCreate runs; it is used as the Context for dialogs, toasts,
	// preferences and services.
	Context mContext;
	Resources mResources;
	private boolean debugEnabled = false;
	// Starts BIN control for the first six card digits. Its progress and results come back through
	// mServerReceiver, not as return values.
	ProcessingProvider mProvider;
	// Created in onCreate, started in onResume and stopped in onPause.
	private LocationService locService = null;
	
	// Contract
	int oldPage = 0;
	// Set only by onPageSelected. oldPage keeps the page the user just left, so getContractValue
	// reads the right fragment.
	int currentPage = 0;
	// Wheel positions of the last category and type picks. updateMerchantCode uses them as array
	// indexes to derive merchantCode, which is never typed by the user.
	int merchantCategoryInd = 0;
	int merchantTypeInd = 0;
	String merchantCode = "";
	MyContractAdapter contractAdapter;
	// Defaults to business until the first page's buttons set it. initContractValue passes it to
	// the account holder page.
	int contractType = CONTRACT_TYPE_BUSINESS;
	// Text fields start as empty strings rather than null, so the equals("") checks work even for
	// pages the user never left.
	String dba = "";
	String taxId = "";
	String firstName = "";
	String lastName = "";
	String ssn = "";
	String address = "";
	String aptSuite = "";
	String city = "";
	String zip_code = "";
	String state = "";
	String phone = "";
	String email = "";
	String merchantCategory = "";
	String merchantType = "";
	// Besides the bank page, getContractValue also fills this from the account holder names while
	// it is still empty.
	String contractAccountName = "";
	String contractRoutingNumber = "";
	String contractAccountNumber = "";
	String contractCardHolder = "";
	String contractCardNumber = "";
	String contractExpirationMonth = "";
	String contractExpirationYear = "";
	String contractCvvNumber = "";
	String contractZipCode = "";
	// Read from the launching intent. When true, the card fields become optional, the rates page
	// offers DEFAULT, and the last page is titled as an agent contract.
	boolean contractAsAgent = false;
	// Merchant Rates
	String monthlyPaymentDollars;
	String visaPercent;
	String visaCents;
	String mastercardPercent;
	String mastercardCents;
	String discoverPercent;
	String discoverCents;
	String dinerPercent;
	String dinerCents;
	String amexPercent;
	String amexCents;
	String loyaltyPercent;
	String loyaltyCents;
	String manualPercent;
	String manualCents;
	String chargeBackDollars;
	// Signatures
	byte[] signaturePersonalGuarantee = null;
	// Each signature stays null until its page is left with a drawing. The matching location is
	// copied from MyApplication.myLocation at that moment.
	Location locSignaturePersonalGuarantee = null;
	byte[] signatureAuthorization = null;
	Location locSignatureAuthorization = null;
	
	// Page indexes 0 to 11 must match the order in which getFragments adds the twelve fragments,
	// because every lookup goes through contractAdapter.getItem(index).
	public static final int PAGE_ACCOUNT_TYPE = 0;
	public static final int PAGE_ACCOUNT_HOLDER = 1;
	public static final int PAGE_ACCOUNT_DETAILS = 2;
    public static final int PAGE_BANK_INFORMATION = 3;
    public static final int PAGE_CREDIT_CARD_INFORMATION = 4;
    public static final int PAGE_MERCHANT_RATES = 5;
    public static final int PAGE_PERSONAL_GUARANTEE = 6;
    public static final int PAGE_SIGNATURE_PERSONAL_GUARANTEE = 7;
    public static final int PAGE_TERMS_AND_CONDITIONS = 8;
    public static final int PAGE_AUTHORIZATION = 9;
    public static final int PAGE_SIGNATURE_AUTHORIZATION = 10;
    public static final int PAGE_CONTRACT_VALIDATION = 11;
    // Only business and personal are ever assigned in this activity.
    public static final int CONTRACT_TYPE_BUSINESS = 1;
    public static final int CONTRACT_TYPE_PERSONAL = 2;
    public static final int CONTRACT_TYPE_UNKNOWN = 0;
    public static final String CONTRACT_TYPE = "contract";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call comes
		// before super.onCreate and setContentView.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);	
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the display awake while the form is being filled and signed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_sign_up);     
		
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
        mContext = this;
        debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
        mResources = mContext.getResources();
		mProvider = new ProcessingProvider();
		   
		// The activity must be started with an extras bundle, because getExtras() is dereferenced
		// directly; getBoolean returns false when the key is absent. The flag must be read before
		// getFragments runs below, because that method picks the last page's title from it.
		contractAsAgent = getIntent().getExtras().getBoolean("contractAsAgent");
		
        // Stored in the field declared beside the adapter class.
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Hides the indeterminate progress spinner that was requested above.
		setSupportProgressBarIndeterminateVisibility(false);
		
		// ------ ACTION BAR ------
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		// Right-aligned, vertically centred custom view that holds the reader icons and the shared
		// action button.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);	
        
		// Set Logo
		if (Build.VERSION.SDK_INT > 11) {
			// Get the ActionBar's Home Widget, which represents the "Up" icon
			ImageView home_logo = (ImageView)findViewById(android.R.id.home);
			if (home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					home_logo = (ImageView)findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				}
			}
		} else {
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView)findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}
		}
		
		// Initiate Location Service 
		locService = new LocationService(mContext);

        // -- CONTRACT --
        contract_area = (LinearLayout)findViewById(R.id.contract_area);
        // The adapter holds a fixed list of fragment instances, so getItem(PAGE_x) returns the
        // same object the pager displays, and the activity reads and writes page fields through it
        // directly.
        contractAdapter = new MyContractAdapter(getSupportFragmentManager(), getFragments());
        contract_pager = (CustomViewPager)findViewById(R.id.contract_pager);
        contract_pager.setAdapter(contractAdapter);
        // Every page stays alive, so the signature pads keep their strokes when the user pages back and forth.
        contract_pager.setOffscreenPageLimit(contractAdapter.getCount() - 1);
        // Swiping stays off until onBusinessContractClicked or onPersonalContractClicked turns it
        // on, so the user must choose a contract type first.
        contract_pager.setPagingEnabled(false);
        contract_pager_indicator = (LinePageIndicator)findViewById(R.id.contract_pager_indicator);
        contract_pager_indicator.setViewPager(contract_pager);
        
		// -- Choice Wheel View --
		wheel_choice_view = (WheelChoiceView)findViewById(R.id.wheel_choice_view);
		// Gives the wheel view the handler it posts its close and result messages to.
		wheel_choice_view.initView(mViewHandler);
		wheel_choice_view.setVisibility(View.GONE);
		
		// -- Loading --
		loading_area = (LinearLayout)findViewById(R.id.loading_area);
		loading_area.setVisibility(View.GONE);
		loading_wheel = (ImageView) findViewById(R.id.loading_wheel);
		loading_wheel.setBackgroundResource(R.anim.loading);
		// The loading drawable is an AnimationDrawable set as background, so the cast is valid
		// only while R.anim.loading defines a frame animation.
		loading_anim = (AnimationDrawable) loading_wheel.getBackground();
		loading_label = (TextView)findViewById(R.id.loading_label);
		
		// Init Merchant Rates
		monthlyPaymentDollars = "14.95";
		visaPercent = "3";
		visaCents = "0";
		mastercardPercent = "3";
		mastercardCents = "0";
		discoverPercent = "3";
		discoverCents = "0";
		dinerPercent = "3";
		dinerCents = "0";
		amexPercent = "3";
		amexCents = "0";
		loyaltyPercent = "5";
		loyaltyCents = "0";
		manualPercent = "0.8";
		manualCents = "10";
		chargeBackDollars = "25.00";
					
		// Setup Controller
		setupView();
		setupLabels();
        setupController();
 	   
    }
	

	// -------------------- LIFECYCLE --------------------
	@Override
    protected void onStart() {
        super.onStart();
        // TRACE
        Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}
	@Override
	protected void onResume() {	
	    super.onResume();
	    // TRACE
        Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
        
        // Initiate Location Service
        locService.startLocationService();
        
        // Local Broadcast Receiver
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mServerReceiver, new IntentFilter("DIALIE_PROVIDER"));

	}
	// Both reader icons and the action button start hidden; onPageSelected later decides when the
	// button shows.
	public void setupView() {	
		// -- Action Bar Custom --
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		action_bar_custom_btn.setVisibility(View.GONE);
		
		// -- Activity Title --
		activity_title = (TextView)findViewById(R.id.activity_title);
		}
	// Sets the title and pre-fills phone and email from the device. The values sit in the fields
	// until initContractValue pushes them into the account details page.
	public void setupLabels() {	
		// Set Activity Title
		activity_title.setText(mResources.getString(R.string.contract));
		
		//  -- Prefill Phone and Email from Device --
		TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// An 11-character number that starts with "1" loses its first character. For example,
		// "15551234567" becomes "5551234567"; any other number is stored as returned.
		if (tMgr != null) {
			if (tMgr.getLine1Number() != null) {
	    		String phone = tMgr.getLine1Number();
	    	    if (phone.length() == 11 && phone.startsWith("1")) {
	    	    	phone = phone.substring(1, phone.length());
	    	    }
	    	    // The local variable shadows the field, so this.phone is needed to store it.
	    	    this.phone = phone;
			}
		}
		String email = "";
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Every account name is tested against the platform email pattern. The loop keeps the last
		// match, so with several email-like accounts the last one wins, and none leaves the email
		// empty.
		Account[] accounts = AccountManager.get(mContext).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				email = account.name;
			}
		}
		this.email = email;
	}
    // Wires the action button to onClick and page changes to the save-then-load sequence.
    public void setupController() {
 	   action_bar_custom_btn.setOnClickListener(this);
 	   contract_pager_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				
				// oldPage is captured before currentPage changes; both are handed to
				// getContractValue and initContractValue below.
				oldPage = currentPage;
				currentPage = position;
				
				// Returning to the first page locks swiping again, so the contract type has to be
				// re-chosen with its buttons to move on.
				if (position == 0) {
					contract_pager.setPagingEnabled(false);
				}
				
				// Example: on page 5, a merchant (agent false) sees no button and an agent sees
				// DEFAULT; on pages 7 and 10 anyone sees CLEAR; on every other page it is hidden.
				if (position == PAGE_MERCHANT_RATES ||
					position == PAGE_SIGNATURE_PERSONAL_GUARANTEE ||
					position == PAGE_SIGNATURE_AUTHORIZATION) {
					if (position == PAGE_MERCHANT_RATES) {
						action_bar_custom_btn.setText(mResources.getString(R.string.default_txt).toUpperCase(Locale.getDefault()));
						if (contractAsAgent == false) {
							action_bar_custom_btn.setVisibility(View.GONE);
						} else {
							action_bar_custom_btn.setVisibility(View.VISIBLE);
						}
					} else {
						action_bar_custom_btn.setText(mResources.getString(R.string.clear).toUpperCase(Locale.getDefault()));
						action_bar_custom_btn.setVisibility(View.VISIBLE);
					}
				} else {
					action_bar_custom_btn.setVisibility(View.GONE);
				}
				
				// The page being left must be saved before the new one is filled, so that values
				// derived when leaving, such as the prefilled account name, are already in the
				// fields when the next page reads them.
				getContractValue(currentPage, oldPage);
				initContractValue(currentPage, oldPage);
				
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// DO NOTHING
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// DO NOTHING
			}
		});
    }
    // -------------------- ACTION BAR CUSTOM --------------------
  	public void onClick(View v) {
    	// Clicks are ignored while BIN control is running. The rates check is a separate if, but
    	// only one branch can run because the three pages differ.
    	if (v == action_bar_custom_btn && isAuthorizedAction()) {
   			if (currentPage == PAGE_MERCHANT_RATES) {
   				askConfirmDefault();
    		}
   			if (currentPage == PAGE_SIGNATURE_PERSONAL_GUARANTEE) {
	   			// Signature Personal Guarantee
	   			ContractStep8Fragment frag_signature_personal_guarantee = (ContractStep8Fragment)contractAdapter.getItem(PAGE_SIGNATURE_PERSONAL_GUARANTEE);
	   			// Clears the pad only. The stored signature bytes change the next time this page
	   			// is left.
	   			frag_signature_personal_guarantee.clearSignaturePersonalGuarantee();
   			} else if (currentPage == PAGE_SIGNATURE_AUTHORIZATION) {
	   			// Signature Authorization
	   			ContractStep11Fragment frag_signature_authorization = (ContractStep11Fragment)contractAdapter.getItem(PAGE_SIGNATURE_AUTHORIZATION);
	   			frag_signature_authorization.clearSignatureAuthorization();
   			}
		}
    }
	// -- MERCHANT RATES --
    public void askConfirmDefault() {
		// Only Yes resets the rates; No passes a null listener, which just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(mResources.getString(R.string.app_name))
		.setMessage("Confirm this action?")
		.setNegativeButton("No", null)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				initMerchantRates();
			}
		}).create().show();
	}
    // Writes the default rates into the page only. The activity fields take them on the next time
    // the rates page is left through getContractValue.
    public void initMerchantRates() {
		ContractStep6Fragment frag_merchant_rates = (ContractStep6Fragment)contractAdapter.getItem(PAGE_MERCHANT_RATES);
		frag_merchant_rates.setMonthlyPaymentDollars("14.95");
		frag_merchant_rates.setVisaPercent("3");
		frag_merchant_rates.setVisaCents("0");
		frag_merchant_rates.setMastercardPercent("3");
		frag_merchant_rates.setMastercardCents("0");
		frag_merchant_rates.setDiscoverPercent("3");
		frag_merchant_rates.setDiscoverCents("0");
		frag_merchant_rates.setDinerPercent("3");
		frag_merchant_rates.setDinerCents("0");
		frag_merchant_rates.setAmexPercent("3");
		frag_merchant_rates.setAmexCents("0");
		frag_merchant_rates.setLoyaltyPercent("5");
		frag_merchant_rates.setLoyaltyCents("0");
		frag_merchant_rates.setManualPercent("0.8");
		frag_merchant_rates.setManualCents("10");
		frag_merchant_rates.setChargeBackDollars("25.00");
	}
    // -------------------- CONTRACT --------------------
    public void getContractValue(int pNew, int pOld) {
    	List<String> errorContract = new ArrayList<String>();
		switch(pOld) {
		case PAGE_ACCOUNT_HOLDER:
			// Account Holder
			ContractStep2Fragment frag_account_holder = (ContractStep2Fragment)contractAdapter.getItem(PAGE_ACCOUNT_HOLDER);
			dba = frag_account_holder.getDBA();
			taxId = frag_account_holder.getTaxId();
			firstName = frag_account_holder.getFirstName();
			lastName = frag_account_holder.getLastName();
			ssn = frag_account_holder.getSSN();
			// The account name is derived only while it is still empty, so a name typed on the
			// bank page is kept. Example: personal with first "Ann" and last "Lee" gives "Ann
			// Lee"; only "Ann" gives "Ann"; both empty leaves it empty.
			if (contractType == CONTRACT_TYPE_BUSINESS && contractAccountName.equals("")) {
				contractAccountName = dba;
			} else if (contractType == CONTRACT_TYPE_PERSONAL && contractAccountName.equals("")) {
				if (!firstName.equals("") && !lastName.equals("")) {
					contractAccountName = new StringBuilder(firstName).append(" ").append(lastName).toString();
				} else if (!firstName.equals("")) {
					contractAccountName = firstName;
				} else if (!lastName.equals("")) {
					contractAccountName = lastName;
				}
			}
			// ---- ERROR CONTRACT ----
			if (contractType == CONTRACT_TYPE_BUSINESS && dba.equals("")) {
				errorContract.add("DBA");
			}
			if (contractType == CONTRACT_TYPE_BUSINESS && taxId.equals("")) {
				errorContract.add("Tax Id");
			} else if (contractType == CONTRACT_TYPE_BUSINESS && taxId.length() != 9) {
				errorContract.add("Tax Id - lenght");
			}
			if (firstName.equals("")) {
				errorContract.add("First Name");
			}
			if (lastName.equals("")) {
				errorContract.add("Last Name");
			}
			if (ssn.equals("")) {
				errorContract.add("SSN");
			} else if (ssn.length() != 9) {
				errorContract.add("SSN - length");
			}
			break;
		case PAGE_ACCOUNT_DETAILS:
			// Account Details
			ContractStep3Fragment frag_account_details = (ContractStep3Fragment)contractAdapter.getItem(PAGE_ACCOUNT_DETAILS);
			address = frag_account_details.getAddress();
			aptSuite = frag_account_details.getAptSuite();
			city = frag_account_details.getCity();
			zip_code = frag_account_details.getZipCode();
			state = frag_account_details.getState();
			// Phone and email read from the page replace the device values pre-filled in
			// setupLabels.
			phone = frag_account_details.getPhone();
			email = frag_account_details.getEmail();
			merchantCategory = frag_account_details.getMerchantCategory();
			merchantType = frag_account_details.getMerchantType();
			// ---- ERROR CONTRACT ----
			if (address.equals("")) {
				errorContract.add("Address");
			}
			if (aptSuite.equals("")) {
				// Apt./Suite is optional
			}
			if (city.equals("")) {
				errorContract.add("City");
			}
			if (zip_code.equals("")) {
				errorContract.add("Zip Code");
			}
			if (zip_code.length() != 5) {
				errorContract.add("Zip Code - length");
			}
			if (state.equals("")) {
				errorContract.add("State");
			}
			if (phone.equals("")) {
				errorContract.add("Phone");
			} else if (phone.length() != 14) {
				errorContract.add("Phone - length");
			}
			if (email.equals("")) {
				errorContract.add("Email");
			}
			if (merchantCategory.equals("")) {
				errorContract.add("Merchant Category");
			}
			if (merchantType.equals("")) {
				errorContract.add("Merchant Type");
			}
			if (merchantCode.equals("")) {
				errorContract.add("Merchant Code");
			}
			break;
		case PAGE_BANK_INFORMATION:
			// Bank information		
			ContractStep4Fragment frag_bank_information = (ContractStep4Fragment)contractAdapter.getItem(PAGE_BANK_INFORMATION);
			contractAccountName = frag_bank_information.getContractAccountName();
			contractRoutingNumber = frag_bank_information.getContractRoutingNumber();
			// Leaving the bank page with an empty name stores "", which lets the account holder
			// page derive it again next time.
			contractAccountNumber = frag_bank_information.getContractAccountNumber();
			// ---- ERROR CONTRACT ----
			if (contractAccountName.equals("")) {
				errorContract.add("Account Name");
			}
			if (contractRoutingNumber.equals("")) {
				errorContract.add("Routing Number");
			} else if (contractRoutingNumber.length() != 9) {
				errorContract.add("Routing Number - length");
			}
			if (contractAccountNumber.equals("")) {
				errorContract.add("Account Number");
			}
			break;
		case PAGE_CREDIT_CARD_INFORMATION:
			// Credit Card Information
			ContractStep5Fragment frag_credit_card_information = (ContractStep5Fragment)contractAdapter.getItem(PAGE_CREDIT_CARD_INFORMATION);
			contractCardHolder = frag_credit_card_information.getContractCardHolder();
			contractCardNumber = frag_credit_card_information.getContractCardNumber();
			contractExpirationMonth = frag_credit_card_information.getContractExpirationMonth();
			contractExpirationYear = frag_credit_card_information.getContractExpirationYear();
			contractCvvNumber = frag_credit_card_information.getContractCvvNumber();
			contractZipCode = frag_credit_card_information.getContractZipCode();
			// ---- ERROR CONTRACT ----
			if (contractAsAgent == false) {
				if (contractCardHolder.equals("")) {
					errorContract.add("Card Holder");
				}
				if (contractCardNumber.equals("")) {
					errorContract.add("Card Number");
				}
				if (contractExpirationMonth.equals("")) {
					errorContract.add("Expiration Month");
				}
				if (contractExpirationYear.equals("")) {
					errorContract.add("Expiration Year");
				}
				if (contractCvvNumber.equals("")) {
					errorContract.add("CVV");
				}
				if (contractZipCode.equals("")) {
					errorContract.add("Zip Code");
				}
			}
			if (!contractZipCode.equals("") && contractZipCode.length() != 5) {
				errorContract.add("Credit Card - Zip Code - length");
			}
			break;
		case PAGE_MERCHANT_RATES:
			// Merchant Rates
			ContractStep6Fragment frag_merchant_rates = (ContractStep6Fragment)contractAdapter.getItem(PAGE_MERCHANT_RATES);
			monthlyPaymentDollars = frag_merchant_rates.getMonthlyPaymentDollars();
			visaPercent = frag_merchant_rates.getVisaPercent();
			visaCents = frag_merchant_rates.getVisaCents();
			mastercardPercent = frag_merchant_rates.getMastercardPercent();
			mastercardCents = frag_merchant_rates.getMastercardCents();
			discoverPercent = frag_merchant_rates.getDiscoverPercent();
			discoverCents = frag_merchant_rates.getDiscoverCents();
			dinerPercent = frag_merchant_rates.getDinerPercent();
			dinerCents = frag_merchant_rates.getDinerCents();
			amexPercent = frag_merchant_rates.getAmexPercent();
			amexCents = frag_merchant_rates.getAmexCents();
			loyaltyPercent = frag_merchant_rates.getLoyaltyPercent();
			loyaltyCents = frag_merchant_rates.getLoyaltyCents();
			manualPercent = frag_merchant_rates.getManualPercent();
			manualCents = frag_merchant_rates.getManualCents();
			manualCents = frag_merchant_rates.getManualCents();
			chargeBackDollars = frag_merchant_rates.getChargeBackDollars();
			// ---- ERROR CONTRACT ----
			
			if (monthlyPaymentDollars.equals("")) {
				errorContract.add("Monthly Payment");
			}
			if (visaPercent.equals("")) {
				errorContract.add("Visa Percent");
			}
			if (visaCents.equals("")) {
				errorContract.add("Vise Cents");
			}
			if (mastercardPercent.equals("")) {
				errorContract.add("Mastercard Percent");
			}
			if (mastercardCents.equals("")) {
				errorContract.add("Mastercard Cents");
			}
			if (discoverPercent.equals("")) {
				errorContract.add("Discover Pourcent");
			}
			if (discoverCents.equals("")) {
				errorContract.add("Discover Cents");
			}
			if (dinerPercent.equals("")) {
				errorContract.add("Diner Percent");
			}
			if (dinerCents.equals("")) {
				errorContract.add("Diner Cents");
			}
			if (amexPercent.equals("")) {
				errorContract.add("Amex Percent");
			}
			if (amexCents.equals("")) {
				errorContract.add("Amex Cents");
			}
			if (loyaltyPercent.equals("")) {
				errorContract.add("Layoalty Percent");
			}
			if (loyaltyCents.equals("")) {
				errorContract.add("Loyalty Cents");
			}
			if (manualPercent.equals("")) {
				errorContract.add("Manual Percent");
			}
			if (manualCents.equals("")) {
				errorContract.add("Manual Cents");
			}
			break;
		case PAGE_SIGNATURE_PERSONAL_GUARANTEE:
			// Signature Personal Guarantee
			ContractStep8Fragment frag_signature_personal_guarantee = (ContractStep8Fragment)contractAdapter.getItem(PAGE_SIGNATURE_PERSONAL_GUARANTEE);
			// A null result means the pad gave no signature, so the location is left as it was.
			signaturePersonalGuarantee = frag_signature_personal_guarantee.getSignaturePersonalGuarantee();
			// ---- ERROR CONTRACT ----
			if (signaturePersonalGuarantee == null) {
				errorContract.add("Signature Personal Guarantee");
			} else {
				// Whatever MyApplication.myLocation holds at this moment is paired with the
				// signature for sending.
				locSignaturePersonalGuarantee = MyApplication.myLocation;
			}
			break;
		case PAGE_SIGNATURE_AUTHORIZATION:
			// Signature Authorization
			ContractStep11Fragment frag_signature_authorization = (ContractStep11Fragment)contractAdapter.getItem(PAGE_SIGNATURE_AUTHORIZATION);
			
			signatureAuthorization = frag_signature_authorization.getSignatureAuthorization();
			// ---- ERROR CONTRACT ----
			if (signatureAuthorization == null) {
				errorContract.add("Signature Authorization");		
			} else {
				locSignatureAuthorization = MyApplication.myLocation;
			}
			break;
		}
		// Merchant-only prompts. Moving forward onto the card page with no stored card number
		// explains why a credit card is needed. Landing on the rates page from either direction
		// shows the not-editable toast.
		if (contractAsAgent == false) {
			if (pNew > pOld && pNew == PAGE_CREDIT_CARD_INFORMATION && contractCardNumber.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("SecureSwype").
				setMessage("Enter your credit card information for real time approval of your merchant account. It has to be a credit card, not a debit card.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
						    	dialog.dismiss();
							}
					   });			
				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (pNew == PAGE_MERCHANT_RATES) {
				Toast.makeText(mContext, "Rates are not editable!", Toast.LENGTH_LONG).show();
			}
		}
    }
    // Pushes stored fields into page pNew; pOld is not used. Entering the last page runs the full
    // check instead of filling fields.
    public void initContractValue(int pNew, int pOld) {
    	
		switch(pNew) {
		case PAGE_ACCOUNT_HOLDER:
			// Account Holder
			ContractStep2Fragment frag_account_holder = (ContractStep2Fragment)contractAdapter.getItem(PAGE_ACCOUNT_HOLDER);
			frag_account_holder.setContractType(contractType);
			frag_account_holder.setDBA(dba);
			frag_account_holder.setTaxId(taxId);
			frag_account_holder.setFirstName(firstName);
			frag_account_holder.setLastName(lastName);
			frag_account_holder.setSSN(ssn);
			break;
		case PAGE_ACCOUNT_DETAILS:
			// Account Details
			ContractStep3Fragment frag_account_details = (ContractStep3Fragment)contractAdapter.getItem(PAGE_ACCOUNT_DETAILS);
			frag_account_details.setAddress(address);
			frag_account_details.setAptSuite(aptSuite);
			frag_account_details.setCity(city);
			frag_account_details.setZipCode(zip_code);
			// State and merchant category are restored with false here, while wheel results pass
			// true for the same setters.
			frag_account_details.setState(state, false);
			frag_account_details.setPhone(phone);
			frag_account_details.setEmail(email);
			frag_account_details.setMerchantCategory(merchantCategory, false);
			frag_account_details.setMerchantType(merchantType);
			break;
		case PAGE_BANK_INFORMATION:
			// Bank information		
			ContractStep4Fragment frag_bank_information = (ContractStep4Fragment)contractAdapter.getItem(PAGE_BANK_INFORMATION);
			frag_bank_information.setContractAccountName(contractAccountName);
			frag_bank_information.setContractRoutingNumber(contractRoutingNumber);
			frag_bank_information.setContractAccountNumber(contractAccountNumber);
			break;
		case PAGE_CREDIT_CARD_INFORMATION:
			// Credit Card Information
			ContractStep5Fragment frag_credit_card_information = (ContractStep5Fragment)contractAdapter.getItem(PAGE_CREDIT_CARD_INFORMATION);
			// With no stored holder, it is derived from the names. Example: "Ann" and "Lee" give
			// "Ann Lee"; with both names empty the page's holder field is left untouched.
			if (contractCardHolder.equals("")) {
				if (!firstName.equals("") && !lastName.equals("")) {
					frag_credit_card_information.setContractCardHolder( new StringBuilder(firstName).append(" ").append(lastName).toString());
				} else if (!firstName.equals("")) {
					frag_credit_card_information.setContractCardHolder(firstName);
				} else if (!lastName.equals("")) {
					frag_credit_card_information.setContractCardHolder(lastName);
				}
			} else {
				frag_credit_card_information.setContractCardHolder(contractCardHolder);
			}
			frag_credit_card_information.setContractCardNumber(contractCardNumber);
			frag_credit_card_information.setContractExpirationYear(contractExpirationYear, false);
			frag_credit_card_information.setContractExpirationMonth(contractExpirationMonth, false);
			frag_credit_card_information.setContractCvvNumber(contractCvvNumber);
			frag_credit_card_information.setContractZipCode(contractZipCode);
			break;
		case PAGE_MERCHANT_RATES:
			// Merchant Rates
			ContractStep6Fragment frag_merchant_rates = (ContractStep6Fragment)contractAdapter.getItem(PAGE_MERCHANT_RATES);
			frag_merchant_rates.setMonthlyPaymentDollars(monthlyPaymentDollars);
			frag_merchant_rates.setVisaPercent(visaPercent);
			frag_merchant_rates.setVisaCents(visaCents);
			frag_merchant_rates.setMastercardPercent(mastercardPercent);
			frag_merchant_rates.setMastercardCents(mastercardCents);
			frag_merchant_rates.setDiscoverPercent(discoverPercent);
			frag_merchant_rates.setDiscoverCents(discoverCents);
			frag_merchant_rates.setDinerPercent(dinerPercent);
			frag_merchant_rates.setDinerCents(dinerCents);
			frag_merchant_rates.setAmexPercent(amexPercent);
			frag_merchant_rates.setAmexCents(amexCents);
			frag_merchant_rates.setLoyaltyPercent(loyaltyPercent);
			frag_merchant_rates.setLoyaltyCents(loyaltyCents);
			frag_merchant_rates.setManualPercent(manualPercent);
			frag_merchant_rates.setManualCents(manualCents);
			frag_merchant_rates.setManualCents(manualCents);
			frag_merchant_rates.setChargeBackDollars(chargeBackDollars);
			// Hands the agent flag to the rates page along with the values.
			frag_merchant_rates.setContractAsAgent(contractAsAgent);
			break;
		case PAGE_SIGNATURE_PERSONAL_GUARANTEE:
			// Signature Personal Guarantee
			ContractStep8Fragment frag_signature_personal_guarantee = (ContractStep8Fragment)contractAdapter.getItem(PAGE_SIGNATURE_PERSONAL_GUARANTEE);
			// The pad is cleared only when no signature is stored. A stored one stays drawn
			// because every page is kept alive.
			if (signaturePersonalGuarantee == null) {
				frag_signature_personal_guarantee.clearSignaturePersonalGuarantee();
			}
			break;
		case PAGE_SIGNATURE_AUTHORIZATION:
			// Signature Authorization
			ContractStep11Fragment frag_signature_authorization = (ContractStep11Fragment)contractAdapter.getItem(PAGE_SIGNATURE_AUTHORIZATION);
			if (signatureAuthorization == null) {
				frag_signature_authorization.clearSignatureAuthorization();
			}
			break;
		case PAGE_CONTRACT_VALIDATION:
			// Contract Validation
			verifyContract();
			break;
		}
		
    }

    // -------------------- ACTION --------------------
	@Override
	public void onBusinessContractClicked() {
		// Business Contract
		// Enable pager
		contract_pager.setPagingEnabled(true);
		// Get Fragment 2
		ContractStep2Fragment frag_account_holder = (ContractStep2Fragment)contractAdapter.getItem(PAGE_ACCOUNT_HOLDER);
		contractType = CONTRACT_TYPE_BUSINESS;
		// Set Business Contract
		frag_account_holder.setContractType(contractType);
		// Change Pager
		contract_pager.setCurrentItem(PAGE_ACCOUNT_HOLDER);
	}
	@Override
	public void onPersonalContractClicked() {
		// Personal Contract
		// Enable pager
		contract_pager.setPagingEnabled(true);
		// Get Fragment 2
		ContractStep2Fragment frag_account_holder = (ContractStep2Fragment)contractAdapter.getItem(PAGE_ACCOUNT_HOLDER);
		contractType = CONTRACT_TYPE_PERSONAL;
		// Set Personal Contract
		frag_account_holder.setContractType(contractType);
		// Change Pager
		contract_pager.setCurrentItem(PAGE_ACCOUNT_HOLDER);
	}
	// Each picker call sets the wheel's requested selection, which the handler later reads back to
	// route the result in viewResultAction.
	@Override
	public void onStateClicked() {
		// Open Wheel Choice View
		wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_STATE, "", 0);
		showView(Index.WHEEL_ACTION_CMD);
	}
	@Override
	public void onMerchantCategoryClicked() {
		// Open Wheel Choice View
		wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_MERCHANT_CATEGORY, "", 0);
		showView(Index.WHEEL_ACTION_CMD);
	}
	@Override
	public void onMerchantTypeClicked() {
		// Open Wheel Choice View
		wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_MERCHANT_TYPE, "", merchantCategoryInd);
		showView(Index.WHEEL_ACTION_CMD);
	}
	// Runs when the card number field changes focus. A valid number sends its first six characters
	// for BIN control; an invalid, non-empty one shows at most four leading characters. Example:
	// "41" shows "Card Number 41 Invalid". Any exception is printed and swallowed.
	@Override
	public void onCardNumberChangeFocus() {
		// Get Fragment Credit Card
    	ContractStep5Fragment frag_credit_card_information = (ContractStep5Fragment)contractAdapter.getItem(PAGE_CREDIT_CARD_INFORMATION);
    	String cardNumber = frag_credit_card_information.getContractCardNumber();
    	try {
    		if (!cardNumber.equals("") && Transaction.isCardNumberValid(cardNumber)) { 
        		String BIN = cardNumber.substring(0, 6);
        		
        		mProvider.startBINControl(mContext, BIN);
          } else {
            	if (!cardNumber.equals("")) {
            		String BIN;
            		if (cardNumber.length() >= 4) {
            			BIN = cardNumber.substring(0, 4);
            		} else {
            			BIN = cardNumber;
            		}
                	Toast.makeText(mContext, "Card Number " + BIN + " Invalid", Toast.LENGTH_SHORT).show();
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	public boolean isDebitCard(String card) {
		return true;
	}
	@Override
	public void onCardExpirationMonthClicked() {
		// Open Wheel Choice View
		wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_MONTH, "", 0);
		showView(Index.WHEEL_ACTION_CMD);
	}
	@Override
	public void onCardExpirationYearClicked() {
		// Open Wheel Choice View
		wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_YEAR, "", 0);
		showView(Index.WHEEL_ACTION_CMD);
	}
	// Sending needs a network connection; without one only a toast appears and nothing is sent.
	@Override
	public void onValidateContractClicked() {
		if (!ToolsConstant.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
		} else {
			askConfirmSendContract();
		}
	}
	
	public void askConfirmSendContract() {
		new AlertDialog.Builder(this)
		.setTitle(mResources.getString(R.string.app_name))
		.setMessage("Confirm this action?")
		.setNegativeButton("No", null)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				contractNextStep();
			}
		}).create().show();
	}
	
	// Tells the validation page the outcome. On errors it also passes the error labels and shows a
	// dialog that can only be closed with Ok. Exactly one error gives the singular wording; two or
	// more give the plural.
	public void verifyContract() {
		// Verify Contract
		List<String> errorContract = getContractError();
		if (errorContract.size() == 0) {
			// Contract Validated
			// Open Validation Contract
			ContractStep12Fragment frag_contract_validation = (ContractStep12Fragment)contractAdapter.getItem(PAGE_CONTRACT_VALIDATION);
			frag_contract_validation.isContractValidated(true, contractAsAgent, null, null);
		} else {
			// Error Contract
			// Open Validation Contract
			ContractStep12Fragment frag_contract_validation = (ContractStep12Fragment)contractAdapter.getItem(PAGE_CONTRACT_VALIDATION);
			frag_contract_validation.isContractValidated(false, contractAsAgent, errorContract, null);
			// Open Alert Dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setTitle("Error Contract");
			String message;
			if (errorContract.size() != 1) {
				message = "The contract contains errors. Please, correct them.";
			} else {
				message = "The contract contains an error. Please, correct it";
			}
			alertDialogBuilder
					.setMessage(message)
					.setCancelable(false)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									})
							;
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	// Builds the entry list and sends it with both legal texts, signature bytes and locations. It
	// then shows a toast and asks at once whether to set up the device.
	public void contractNextStep() {
		// Open Contract Generator declaration
		ContractGenerator contractGenerator = new ContractGenerator(mContext);
		// Get Personal Guarantee Text
		String personalGuarantee = mResources.getString(R.string.personal_guarantee);
		// Get Authorization Text
		String authorization = mResources.getString(R.string.authorization);
		// Send Contract File
		contractGenerator.sendContractFile(getContractEntry(), personalGuarantee, signaturePersonalGuarantee, locSignaturePersonalGuarantee, authorization, signatureAuthorization, locSignatureAuthorization);
		Toast.makeText(mContext, "Sending contract...", Toast.LENGTH_LONG).show();
		initializeDevice();
	}
	// Full check of the stored fields, giving labels suffixed "(Missing)" or "(Length)". Length
	// rules are exact character counts: tax id 9 (business only), SSN 9, zip 5, phone 14, routing
	// 9, and card zip 5 when present. An empty list means the contract may be sent.
	public List<String> getContractError() {
    	List<String> errorContract = new ArrayList<String>();
    	
		// ---- ACCOUNT HOLDER ----
		if (contractType == CONTRACT_TYPE_BUSINESS && dba.equals("")) {
			errorContract.add("DBA (Missing)");
		}
		if (contractType == CONTRACT_TYPE_BUSINESS && taxId.equals("")) {
			errorContract.add("Tax Id (Missing)");
		} else if (contractType == CONTRACT_TYPE_BUSINESS && taxId.length() != 9) {
			errorContract.add("Tax Id (Length)");
		}
		if (firstName.equals("")) {
			errorContract.add("First Name (Missing)");
		}
		if (lastName.equals("")) {
			errorContract.add("Last Name (Missing)");
		}
		if (ssn.equals("")) {
			errorContract.add("SSN (Missing)");
		} else if (ssn.length() != 9) {
			errorContract.add("SSN (Length)");
		}
		
		// ---- ACCOUNT DETAILS ----
		if (address.equals("")) {
			errorContract.add("Address (Missing)");
		}
		if (aptSuite.equals("")) {
			// Apt./Suite is optional
		}
		if (city.equals("")) {
			errorContract.add("City (Missing)");
		}
		if (zip_code.equals("")) {
			errorContract.add("Zip Code (Missing)");
		} else if (zip_code.length() != 5) {
			errorContract.add("Zip Code (Length)");
		}
		if (state.equals("")) {
			errorContract.add("State (Missing)");
		}
		if (phone.equals("")) {
			errorContract.add("Phone (Missing)");
		} else if (phone.length() != 14) {
			errorContract.add("Phone (Length)");
		}
		if (email.equals("")) {
			errorContract.add("Email (Missing)");
		}
		if (merchantCategory.equals("")) {
			errorContract.add("Merchant Category (Missing)");
		}
		if (merchantType.equals("")) {
			errorContract.add("Merchant Type (Missing)");
		}
		if (merchantCode.equals("")) {
			errorContract.add("Merchant Code (Missing)");
		}
		
		// ---- BANK ACCOUNT ----
		if (contractAccountName.equals("")) {
			errorContract.add("Bank Account Name (Missing)");
		}
		if (contractRoutingNumber.equals("")) {
			errorContract.add("Bank Routing Number (Missing)");
		} else if (contractRoutingNumber.length() != 9) {
			errorContract.add("Bank Routing Number (Length)");
		}
		if (contractAccountNumber.equals("")) {
			errorContract.add("Bank Account Number (Missing)");
		}
		
		// ---- CREDIT CARD ----
		if (contractAsAgent == false) {
			if (contractCardHolder.equals("")) {
				errorContract.add("Card Holder Name (Missing)");
			}
			if (contractCardNumber.equals("")) {
				errorContract.add("Card Number (Missing)");
			}
			if (contractExpirationMonth.equals("")) {
				errorContract.add("Card Expiration Month (Missing)");
			}
			if (contractExpirationYear.equals("")) {
				errorContract.add("Card Expiration Year (Missing)");
			}
			if (contractCvvNumber.equals("")) {
				errorContract.add("Card CVV (Missing)");
			}
			if (contractZipCode.equals("")) {
				errorContract.add("Card Zip Code (Missing)");
			}
		}
		if (!contractZipCode.equals("") && contractZipCode.length() != 5) {
			errorContract.add("Card - Zip Code (Length)");
		}
		
		// ---- MERCHANT RATES ----
		if (monthlyPaymentDollars.equals("")) {
			errorContract.add("Monthly Payment (Missing)");
		}
		if (visaPercent.equals("")) {
			errorContract.add("Visa Percent (Missing)");
		}
		if (visaCents.equals("")) {
			errorContract.add("Vise Cents (Missing)");
		}
		if (mastercardPercent.equals("")) {
			errorContract.add("Mastercard Percent (Missing)");
		}
		if (mastercardCents.equals("")) {
			errorContract.add("Mastercard Cents (Missing)");
		}
		if (discoverPercent.equals("")) {
			errorContract.add("Discover Percent (Missing)");
		}
		if (discoverCents.equals("")) {
			errorContract.add("Discover Cents (Missing)");
		}
		if (dinerPercent.equals("")) {
			errorContract.add("Diner Percent (Missing)");
		}
		if (dinerCents.equals("")) {
			errorContract.add("Diner Cents (Missing)");
		}
		if (amexPercent.equals("")) {
			errorContract.add("Amex Percent (Missing)");
		}
		if (amexCents.equals("")) {
			errorContract.add("Amex Cents (Missing)");
		}
		if (loyaltyPercent.equals("")) {
			errorContract.add("Layoalty Percent (Missing)");
		}
		if (loyaltyCents.equals("")) {
			errorContract.add("Loyalty Cents (Missing)");
		}
		if (manualPercent.equals("")) {
			errorContract.add("Manual Percent (Missing)");
		}
		if (manualCents.equals("")) {
			errorContract.add("Manual Cents (Missing)");
		}

		// ---- SIGNATURES ----
		if (signaturePersonalGuarantee == null) {
			errorContract.add("Signature Personal Guarantee (Missing)");
		}
		if (signatureAuthorization == null) {
			errorContract.add("Signature Authorization (Missing)");
		}
		
		return errorContract;
	}
	// Ordered label/value pairs sent as the contract body. Both the address and card zip codes use
	// the label "Zip Code".
	public List<ContractEntry> getContractEntry() {
		
		List<ContractEntry> ceList = new ArrayList<ContractEntry>();
		
		// Contract Type
		if (dba.equals("")) {
			ceList.add(new ContractEntry("Contract Type", "Personal"));
		} else {
			ceList.add(new ContractEntry("Contract Type", "Business"));
		}
		
		// Account Holder
		ceList.add(new ContractEntry("DBA", dba));
		ceList.add(new ContractEntry("Tax Id", taxId));
		ceList.add(new ContractEntry("First Name", firstName));
		ceList.add(new ContractEntry("Last Name", lastName));
		ceList.add(new ContractEntry("SSN", ssn));
		
		// Account Details
		ceList.add(new ContractEntry("Address", address));
		ceList.add(new ContractEntry("Apt/Suite", aptSuite));
		ceList.add(new ContractEntry("City", city));
		ceList.add(new ContractEntry("Zip Code", zip_code));
		ceList.add(new ContractEntry("State", state));
		ceList.add(new ContractEntry("Phone", phone));
		ceList.add(new ContractEntry("Email", email));
		ceList.add(new ContractEntry("Merchant Category", merchantCategory));
		ceList.add(new ContractEntry("Merchant Type", merchantType));
		ceList.add(new ContractEntry("Merchant Code", merchantCode));
		
		// Bank Information
		ceList.add(new ContractEntry("Account Name", contractAccountName));
		ceList.add(new ContractEntry("Routing Number", contractRoutingNumber));
		ceList.add(new ContractEntry("Account Number", contractAccountNumber));
		
		// Credit Card Information
		ceList.add(new ContractEntry("Card Holder", contractCardHolder));
		ceList.add(new ContractEntry("Card Number", contractCardNumber));
		ceList.add(new ContractEntry("Exp Month", contractExpirationMonth));
		ceList.add(new ContractEntry("Exp Year", contractExpirationYear));
		ceList.add(new ContractEntry("CVV", contractCvvNumber));
		ceList.add(new ContractEntry("Zip Code", contractZipCode));
		
		// Merchant Rates
		ceList.add(new ContractEntry("Monthly Payment", "$ " + monthlyPaymentDollars));
		ceList.add(new ContractEntry("Visa", visaPercent + "% + " + visaCents + " cts"));
		ceList.add(new ContractEntry("Master Card", mastercardPercent + "% + " + mastercardCents + " cts"));
		ceList.add(new ContractEntry("Discovery", discoverPercent + "% + " + discoverCents + " cts"));
		ceList.add(new ContractEntry("Diner", dinerPercent + "% + " + dinerCents + " cts"));
		ceList.add(new ContractEntry("American Express", amexPercent + "% + " + amexCents + " cts"));
		ceList.add(new ContractEntry("Loyalty Card", loyaltyPercent + "% + " + loyaltyCents + " cts"));
		ceList.add(new ContractEntry("Additional Manual Fee", manualPercent + "% + " + manualCents + " cts"));
		ceList.add(new ContractEntry("Charge Back", "$ " + chargeBackDollars));
		
		return ceList;
	}
	// Yes resets the terminal id and reader settings, saves the contract identity as DBA and
	// receipt header lines, then opens ReceiptActivity. No just finishes. The dialog cannot be
	// cancelled, so one of the two runs.
	public void initializeDevice() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle("SecureSwype");
		String message;
		message = "Would you like to initialize this device with the information you entered for the contract?";
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										
										// Set Terminal Id
										AppPreferences.setTerminalId(mContext, "");
										
										// Set information
										AppPreferences.setCardReaderAudioType(mContext, Index.DEVICE_TYPE_UNKNOWN);
										AppPreferences.setCardReaderActivated(mContext, false);
										AppPreferences.setCardReaderSerialNumber(mContext, "");
										// Set Bluetooth
										AppPreferences.setCardReaderBluetoothType(mContext, Index.DEVICE_TYPE_UNKNOWN);
										AppPreferences.setCardReaderBluetoothAddress(mContext, "");
										// Save DBA
										if (contractType == CONTRACT_TYPE_BUSINESS) {
											AppPreferences.setDBA(mContext, dba);
											AppPreferences.setHeadReceipt1(mContext, dba);
										} else {
											AppPreferences.setDBA(mContext, new StringBuilder(firstName).append(" ").append(lastName).toString());
											AppPreferences.setHeadReceipt1(mContext, new StringBuilder(firstName).append(" ").append(lastName).toString());
										}
										AppPreferences.setHeadReceipt2(mContext, phone);
										// Set Head Receipt 3 w/ Email
										AppPreferences.setHeadReceipt3(mContext, email);
										AppPreferences.setHeadReceipt4(mContext, "Thank You!");
										// Device
										Intent intent = new Intent(SignUpActivity.this, ReceiptActivity.class);	
										startActivity(intent);
										// finish() closes this activity after launching the next
										// one, so back from ReceiptActivity does not return to the
										// wizard.
										finish();	
										dialog.cancel();
									}
								})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										finish();
										dialog.cancel();
									}
								});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	// Called from the handler only with what == 3, which fills pickedValue and wheel_pos. For any other
	// value pickedValue stays null and wheel_pos stays 0. data_requested is the first argument that was
	// passed to openWheelChoiceView.
	public void viewResultAction(Message msg, int data_requested) {
		String pickedValue = null;
		int wheel_pos = 0;
		
		if (msg.what == Index.WHEEL_ACTION_CMD) {
			// -- RECEIVED INFORMATION FROM WHEEL VIEW --
			pickedValue = msg.getData().getString(Index.RESULT_DATA_1);
			wheel_pos = msg.getData().getInt(Index.RESULT_WHEEL_POS);
			hideView(Index.WHEEL_ACTION_CMD);
		}
		switch(data_requested) {
		case WheelChoiceView.SELECTION_STATE:
			// State
			ContractStep3Fragment frag_account_details = (ContractStep3Fragment)contractAdapter.getItem(PAGE_ACCOUNT_DETAILS);
			frag_account_details.setState(pickedValue, true);
			break;
		case WheelChoiceView.SELECTION_MERCHANT_CATEGORY:
			// Merchant Category
			merchantCategoryInd = wheel_pos;
			ContractStep3Fragment frag_account_details_2 = (ContractStep3Fragment)contractAdapter.getItem(PAGE_ACCOUNT_DETAILS);
			frag_account_details_2.setMerchantCategory(pickedValue, true);
			break;
		case WheelChoiceView.SELECTION_MERCHANT_TYPE:
			// Merchant Type
			merchantTypeInd = wheel_pos;
			// The code is derived from both stored positions before the page shows the chosen
			// type.
			updateMerchantCode();
			ContractStep3Fragment frag_account_details_3 = (ContractStep3Fragment)contractAdapter.getItem(PAGE_ACCOUNT_DETAILS);
			frag_account_details_3.setMerchantType(pickedValue);
			break;
		case WheelChoiceView.SELECTION_EXPIRATION_MONTH:
			// Card Expiration Month
			ContractStep5Fragment frag_credit_card_information_2 = (ContractStep5Fragment)contractAdapter.getItem(PAGE_CREDIT_CARD_INFORMATION);
			frag_credit_card_information_2.setContractExpirationMonth(pickedValue, true);
			break;
		case WheelChoiceView.SELECTION_EXPIRATION_YEAR:
			// Card Expiration Year, keep the last two digits
			ContractStep5Fragment frag_credit_card_information_3 = (ContractStep5Fragment)contractAdapter.getItem(PAGE_CREDIT_CARD_INFORMATION);
			// Values shorter than two characters are stored unchanged.
			if (pickedValue.length() >= 2) {
				pickedValue = pickedValue.substring(pickedValue.length() - 2, pickedValue.length());
			}
			frag_credit_card_information_3.setContractExpirationYear(pickedValue, true);
			break;
		default:
			break;
		}
	}
	
	// Category positions 0 to 9 select arrays merchant_1_code to merchant_10_code, and the type
	// position indexes that array. Example: category 2 and type 4 give merchant_3_code[4]. Any
	// other category, or a type past the array's end, keeps the previous code, and the toast still
	// shows it.
	public void updateMerchantCode() {
		String[] selection = null;
		switch(merchantCategoryInd) {
		case 0:
			selection = mContext.getResources().getStringArray(R.array.merchant_1_code);
			break;
		case 1:
			selection = mContext.getResources().getStringArray(R.array.merchant_2_code);
			break;
		case 2:
			selection = mContext.getResources().getStringArray(R.array.merchant_3_code);
			break;
		case 3:
			selection = mContext.getResources().getStringArray(R.array.merchant_4_code);
			break;
		case 4:
			selection = mContext.getResources().getStringArray(R.array.merchant_5_code);
			break;
		case 5:
			selection = mContext.getResources().getStringArray(R.array.merchant_6_code);
			break;
		case 6:
			selection = mContext.getResources().getStringArray(R.array.merchant_7_code);
			break;
		case 7:
			selection = mContext.getResources().getStringArray(R.array.merchant_8_code);
			break;
		case 8:
			selection = mContext.getResources().getStringArray(R.array.merchant_9_code);
			break;
		case 9:
			selection = mContext.getResources().getStringArray(R.array.merchant_10_code);
			break;
		default:
			break;
		}
		if (selection != null && selection.length > merchantTypeInd) {
			merchantCode = selection[merchantTypeInd];
		}
		Toast.makeText(mContext, "Merchant Code: " + merchantCode, Toast.LENGTH_LONG).show();
	}
	
	// The view is made visible before its show call. Hiding is split: hideView asks the wheel to
	// hide, and the handler sets it GONE only when the wheel reports it has closed.
	public void showView(int view) {
		switch(view) {
		case Index.WHEEL_ACTION_CMD:
			// Wheel Choice View
			wheel_choice_view.setVisibility(View.VISIBLE);
			wheel_choice_view.showView();
		}
	}
	public void hideView(int view) {
		switch(view) {
		case Index.WHEEL_ACTION_CMD:
			// Wheel Choice View
			wheel_choice_view.hideView();
		}
	}
	
	// -------------------- VIEW HANDLER --------------------
    private final Handler mViewHandler = new Handler() {  	
        @Override
        public void handleMessage(Message msg) {       	
        	switch (msg.what) {
        	case Index.WHEEL_ACTION_CMD:
        		// Message from Wheel Choice View
        		switch (msg.arg2) {
        		case Index.VIEW_STATE_CLOSE_ACTION:
        			// Cancel Wheel Choice View
        			hideView(Index.WHEEL_ACTION_CMD);
        			break;
        		case Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT:
        			// View Result Wheel Choice View
        			viewResultAction(msg, wheel_choice_view.getRequestedData());
        			break;
        		case Index.VIEW_STATE_CLOSED:
        			// Wheel Choice View hidden
        			wheel_choice_view.setVisibility(View.GONE);
        			break;
        		}
        		break;
        	}
        }
    };
	   
	// -------------------- LOCAL BROADCAST RECEIVER --------------------
    private BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			switch(intent.getExtras().getInt("dialie_action")) {
			case ProcessingProvider.SERVER_BIN_CONTROL_STARTED:
				// BIN control in progress
				setAuthorizedAction(false);
				// Loading View
				loading_area.setVisibility(View.VISIBLE);
				loading_label.setText("Card Verification..");
				loading_anim.start();
		   		break;
			case ProcessingProvider.SERVER_BIN_CONTROL_SUCCEED:
				// BIN control succeeded
				loading_area.setVisibility(View.GONE);
				loading_anim.stop();
				setAuthorizedAction(true);
				// All seven results are read from the broadcast extras under ProcessingProvider
				// keys and passed on.
				String bin = intent.getExtras().getString(ProcessingProvider.BIN);
				String brand = intent.getExtras().getString(ProcessingProvider.BRAND);
				String sub_brand = intent.getExtras().getString(ProcessingProvider.SUB_BRAND);
				String country_code = intent.getExtras().getString(ProcessingProvider.COUNTRY_CODE);
				String bank = intent.getExtras().getString(ProcessingProvider.BANK);
				String card_type = intent.getExtras().getString(ProcessingProvider.CARD_TYPE);
				String card_category = intent.getExtras().getString(ProcessingProvider.CARD_CATEGORY);
		    	binControlSucceed(bin, brand, sub_brand, country_code, bank, card_type, card_category);
				break;
			case ProcessingProvider.SERVER_BIN_CONTROL_FAILED:
				// BIN control failed
				loading_area.setVisibility(View.GONE);
				loading_anim.stop();
				setAuthorizedAction(true);
		    	binControlFailed();
				break;
			}
		}
    };
    // Plays the shake animation on the whole contract area; the listener callbacks do nothing.
    public void contractRefused() {
		final Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		shake.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// DO NOTHING
			}
			public void onAnimationRepeat(Animation animation) {
				// DO NOTHING
			}
			public void onAnimationEnd(Animation animation) {
				// DO NOTHING
			}
		});
		contract_area.startAnimation(shake);
	}
	public void binControlFailed() {
		Toast.makeText(mContext, "Card verification failed..", Toast.LENGTH_SHORT).show();
	}
	// A card type of exactly "CREDIT", or any agent contract, only shows a toast. Any other type
	// shows a dialog asking a merchant to use a credit card.
	public void binControlSucceed(String bin, String brand, String sub_brand, String country_code, String bank, String card_type, String card_category) {
		if (card_type.equals("CREDIT") || contractAsAgent) {
			// Credit Card, only display the card type
			final String CARD_DISPLAY = "Card Type: " + card_type;
			Toast.makeText(mContext, CARD_DISPLAY, Toast.LENGTH_SHORT).show();
		} else {
			// Not a Credit Card, suggest to use one
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("SecureSwype").
			setMessage("Please enter a credit card instead of a debit card for real time approval of your merchant application. With a debit card your application will be submitted to underwriting and could take 3 business days for approval.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					    	dialog.dismiss();
						}
				   });			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	
	 // -------------------- LEAVE --------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	   case android.R.id.home:
		   leaveActivity();
		   return true;
	   default:
	      return super.onOptionsItemSelected(item);
	   }
	}
	
    // False only between the BIN control started and finished broadcasts. While false, back, up
    // and the action-bar button do nothing.
    boolean authorizedAction = true;
    public void setAuthorizedAction(boolean authorized) {
		authorizedAction = authorized;
	}
	public boolean isAuthorizedAction() {
		return authorizedAction;
	}
	@Override
	public void onBackPressed() {
	   leaveActivity();
	}
	public void leaveActivity() {
		// Leaving is refused while a BIN check is running, so the user cannot close the screen
		// mid-request.
		if (isAuthorizedAction()) {
			finish();
		}	
	}

	// -------------------- LIFECYCLE --------------------
	@Override
	protected void onPause() {
		// Stops location updates and unregisters the receiver that onResume registered, keeping
		// the two calls paired.
		super.onPause();	
		// TRACE
        Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
        
        // Stop Location Service
        locService.stopLocationService();
        
        // Local Broadcast Receiver
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mServerReceiver);
	}
	@Override
    protected void onStop() {
        super.onStop();
        // TRACE
        Logging.writeLogError(debugEnabled, TAG, "--- STOP ---");
	}	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// TRACE
    	Logging.writeLogError(debugEnabled, TAG, "--- DESTROY ---");
	}	
	
	// -------------------- CONTRACT --------------------
    public List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
	    fList.add(ContractStep1Fragment.newInstance("Account Type (1/12)"));
	    fList.add(ContractStep2Fragment.newInstance("Account Holder (2/12)"));
	    fList.add(ContractStep3Fragment.newInstance("Account Details (3/12)"));
	    fList.add(ContractStep4Fragment.newInstance("Bank (4/12)"));
	    fList.add(ContractStep5Fragment.newInstance("Credit Card (5/12)"));
	    fList.add(ContractStep6Fragment.newInstance("Merchant Rates (6/12)"));
	    fList.add(ContractStep7Fragment.newInstance("Personal Guarantee (7/12)"));
	    fList.add(ContractStep8Fragment.newInstance("Signature Personal\nGuarantee (8/12)"));
	    fList.add(ContractStep9Fragment.newInstance("Terms & Conditions (9/12)"));
	    fList.add(ContractStep10Fragment.newInstance("Authorization (10/12)"));
	    fList.add(ContractStep11Fragment.newInstance("Signature\nAuthorization (11/12)"));
	    // Merchant or Agent Contract Validation
	    if (contractAsAgent) {
	    	fList.add(ContractStep12Fragment.newInstance("Agent Contract (12/12)"));
	    } else {
	    	fList.add(ContractStep12Fragment.newInstance("Merchant Contract (12/12)"));
	    }
	    return fList;
    }
    InputMethodManager inputManager;
    // getItem returns prebuilt instances rather than creating new ones, so the pager and the
    // activity share the same page objects.
    class MyContractAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;
		public MyContractAdapter(FragmentManager fm, List<Fragment> fragments) {
		    super(fm);
		    this.fragments = fragments;
		}
		@Override
		public Fragment getItem(int position) {
		    return fragments.get(position);
		}
		@Override
		public int getCount() {
		    return fragments.size();
		}
	}

}
