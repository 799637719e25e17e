/*
 * Collects the merchant's street address, apt/suite, city, zip code, state, phone, email, merchant
 * category and merchant type for one step of a contract form, and exposes each value through
 * getter and setter pairs. onAttach keeps the host activity as a UiListenerStep3 and gets the
 * resources and the keyboard service. onCreateView inflates the layout, sets the labels and hints,
 * pre-fills phone and email from the device, and links the typed fields so Next moves from one to
 * the next. State, merchant category and merchant type cannot be typed into: when one of them
 * gains focus, the keyboard is hidden and the host is asked to show a chooser. setState,
 * setMerchantCategory and setMerchantType write the chosen value back into those fields.
 */
package com.pos.whitelabel.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pos.secureswype.R;

import java.util.Locale;
import java.util.regex.Pattern;

public class ContractStep3Fragment extends Fragment{
	
	/**
	 * Host activity, kept so the focus handlers can find the window of the focused view when they
	 * hide the keyboard.
	 */
	private Activity myActivity;
	/**
	 * The same host activity seen as its listener; it receives the chooser requests for state,
	 * merchant category and merchant type.
	 */
	private UiListenerStep3 uiCallbackStep3;
	/**
	 * Application context rather than the activity, used for resources, system services and the
	 * device account list.
	 */
	private Context mContext;
	/**
	 * Keyboard service, used by the three focus handlers to close the soft keyboard before the
	 * host is called.
	 */
	InputMethodManager inputManager;
	Resources mResources;

	//UI ELEMENTS
	private TextView contract_step_title;
	private ScrollView contract_step_3_form_area;
	private TextView address_label;
	private EditText address;
	private TextView apt_suite_label;
	private EditText apt_suite;
	private TextView city_label;
	private EditText city;
	private TextView zip_code_label;
	private EditText zip_code;
	private TextView state_label;
	private EditText state;
	private TextView phone_label;
	private EditText phone;
	private TextView email_label;
	private EditText email;
	private TextView merchant_category_label;
	private EditText merchant_category;
	private TextView merchant_type_label;
	private EditText merchant_type;

	/**
	 * myActivity is stored before the cast, so it is set even when the cast throws. The host must
	 * implement UiListenerStep3, because a failed cast skips the context, resources and keyboard
	 * fields that onCreateView and the handlers rely on.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			 myActivity = activity;
			 uiCallbackStep3 = (UiListenerStep3) activity;
			 mContext = activity.getApplicationContext();
			 mResources = mContext.getResources();
			 inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each method is called when its read-only field gains focus. The matching setters, setState,
	 * setMerchantCategory and setMerchantType, are the only way a chosen value gets into those
	 * fields.
	 */
	public interface UiListenerStep3{
		public void onStateClicked();
		public void onMerchantCategoryClicked();
		public void onMerchantTypeClicked();
    }
	
	/**
	 * Bundle key under which newInstance stores the step title.
	 */
	public static final String LABEL = "LABEL";
	
	/**
	 * The title is stored in the arguments bundle, which the framework keeps when it re-creates
	 * the fragment, so onCreateView can read it back. The label must not be null, since
	 * onCreateView upper-cases it.
	 */
	public static final ContractStep3Fragment newInstance(String label) {
		
        ContractStep3Fragment f = new ContractStep3Fragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(LABEL, label);
        f.setArguments(bdl);
        return f; 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		final View v = inflater.inflate(R.layout.fragment_contract_step_3, container, false);
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		contract_step_3_form_area = (ScrollView) v.findViewById(R.id.contract_step_3_form_area);
		address_label = (TextView) v.findViewById(R.id.address_label);
		address = (EditText) v.findViewById(R.id.address);
		apt_suite_label = (TextView) v.findViewById(R.id.apt_suite_label);
		apt_suite = (EditText) v.findViewById(R.id.apt_suite);
		city_label = (TextView) v.findViewById(R.id.city_label);
		city = (EditText) v.findViewById(R.id.city);
		zip_code_label = (TextView) v.findViewById(R.id.zip_code_label);
		zip_code = (EditText) v.findViewById(R.id.zip_code);
		state_label = (TextView) v.findViewById(R.id.state_label);
		state = (EditText) v.findViewById(R.id.state);
		phone_label = (TextView) v.findViewById(R.id.phone_label);
		phone = (EditText) v.findViewById(R.id.phone);
		email_label = (TextView) v.findViewById(R.id.email_label);
		email = (EditText) v.findViewById(R.id.email);
		merchant_category_label = (TextView) v.findViewById(R.id.merchant_category_label);
		merchant_category = (EditText) v.findViewById(R.id.merchant_category);
		merchant_type_label = (TextView) v.findViewById(R.id.merchant_type_label);
		merchant_type = (EditText) v.findViewById(R.id.merchant_type);
		
		// The title and labels are upper-cased in the device's default locale, while the hints
		// keep the string's own case.
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		// Keeps the scroll bar shown instead of letting it fade out after scrolling.
		contract_step_3_form_area.setScrollbarFadingEnabled(false);
		
		address_label.setText(mResources.getString(R.string.address).toUpperCase(Locale.getDefault()));
		address.setHint(mResources.getString(R.string.address));
		apt_suite_label.setText(mResources.getString(R.string.apt_suite).toUpperCase(Locale.getDefault()));
		apt_suite.setHint(mResources.getString(R.string.apt_suite));
		city_label.setText(mResources.getString(R.string.city).toUpperCase(Locale.getDefault()));
		city.setHint(mResources.getString(R.string.city));
		zip_code_label.setText(mResources.getString(R.string.zip_code).toUpperCase(Locale.getDefault()));
		zip_code.setHint(mResources.getString(R.string.zip_code));
		state_label.setText(mResources.getString(R.string.state).toUpperCase(Locale.getDefault()));
		state.setHint(mResources.getString(R.string.state));
		phone_label.setText(mResources.getString(R.string.phone).toUpperCase(Locale.getDefault()));
		phone.setHint(mResources.getString(R.string.phone));
		email_label.setText(mResources.getString(R.string.email).toUpperCase(Locale.getDefault()));
		email.setHint(mResources.getString(R.string.email));
		merchant_category_label.setText(mResources.getString(R.string.merchant_category).toUpperCase(Locale.getDefault()));
		merchant_category.setHint(mResources.getString(R.string.merchant_category));
		merchant_type_label.setText(mResources.getString(R.string.merchant_type).toUpperCase(Locale.getDefault()));
		merchant_type.setHint(mResources.getString(R.string.merchant_type));
		
		// Removing the key listeners stops typing into these three fields. Their text changes only
		// through setState, setMerchantCategory and setMerchantType.
		state.setKeyListener(null);
		merchant_category.setKeyListener(null);
		merchant_type.setKeyListener(null);
		
		// The formatting watcher is added before the number is pre-filled, so the device number
		// set below is formatted as well.
		phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// Pre-fills the line-1 number when the telephony service reports one. An 11-digit number
		// that starts with 1 loses that leading digit, so 15551234567 becomes 5551234567. Numbers
		// of any other length are kept as returned.
		TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null && tMgr.getLine1Number() != null)
		{
			String n = tMgr.getLine1Number();
			if(n.length()==11 && n.startsWith("1"))
				n = n.substring(1, n.length());
			phone.setText( n );
		}		

		// Picks a device account name that matches the email pattern. When several match, each
		// match overwrites the last, so the final one in account order wins. With no accounts or
		// no match, the field is set to an empty string.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		String possibleEmail = "";
		Account[] accounts = AccountManager.get(mContext).getAccounts();
		for (Account account : accounts) 
		{
		    if (emailPattern.matcher(account.name).matches())
		    {
		    	possibleEmail = account.name;
		    }
		}		
		email.setText( possibleEmail );
		
		// Next moves focus along address, apt/suite, city and zip code, then to state. Any other
		// action returns false, so the default editor handling runs.
		address.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	apt_suite.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		apt_suite.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	city.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		city.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	zip_code.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		// Next from zip code focuses the read-only state field. That fires its focus handler, so
		// the keyboard closes and the host is asked for a state in one step.
		zip_code.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	state.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		// Phone leads to email, and email leads to merchant category. Category's focus handler
		// then asks the host for a category. The read-only fields have no Next handling; focus
		// leaves them through the setters' requestNextFocus flag.
		phone.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	email.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });

		email.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	merchant_category.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		// Only gaining focus matters. The keyboard is hidden using the window token of the
		// currently focused view, and only then is the host told to show the state chooser.
		state.setOnFocusChangeListener(new OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					uiCallbackStep3.onStateClicked();
				}
			}
		});
		
		// Same pattern as state: hide the keyboard, then ask the host for a merchant category.
		merchant_category.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					uiCallbackStep3.onMerchantCategoryClicked();
				}
			}
		});
		
		// Gaining focus here can follow directly from setMerchantCategory with requestNextFocus
		// true, which chains the category chooser into the type chooser.
		merchant_type.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					uiCallbackStep3.onMerchantTypeClicked();
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Getters return the raw field text with no trimming or checks. The field references are set
	 * only in onCreateView, so these work only after it has run.
	 */
	public String getAddress(){
		return address.getText().toString();
	}
	
	public String getAptSuite(){
		return apt_suite.getText().toString();
	}
	
	public String getCity(){
		return city.getText().toString();
	}
	
	public String getZipCode(){
		return zip_code.getText().toString();
	}
	
	public String getState(){
		return state.getText().toString();
	}
	
	public String getPhone(){
		return phone.getText().toString();
	}
	
	public String getEmail(){
		return email.getText().toString();
	}
	
	public String getMerchantCategory(){
		return merchant_category.getText().toString();
	}
	
	public String getMerchantType(){
		return merchant_type.getText().toString();
	}
	
	/**
	 * Setters replace the field text and, like the getters, need onCreateView to have run first.
	 */
	public void setAddress(String text){
		address.setText(text);
	}
	
	public void setAptSuite(String text){
		apt_suite.setText(text);
	}
	
	public void setCity(String text){
		city.setText(text);
	}
	
	public void setZipCode(String text){
		zip_code.setText(text);
	}
	
	/**
	 * With requestNextFocus true, focus moves on to phone, continuing the sequence that Next from
	 * zip code began. With false, focus stays where it is.
	 */
	public void setState(String text, boolean requestNextFocus){
		state.setText(text);
		if(requestNextFocus)
			phone.requestFocus();
	}
	
	public void setPhone(String text){
		phone.setText(text);
	}
	
	public void setEmail(String text){
		email.setText(text);
	}
	
	/**
	 * With requestNextFocus true, focus moves to merchant type, whose focus handler at once asks
	 * the host for a type. A single call can therefore lead straight to the next chooser.
	 */
	public void setMerchantCategory(String text, boolean requestNextFocus){
		merchant_category.setText(text);
		if(requestNextFocus)
			merchant_type.requestFocus();
	}
	
	public void setMerchantType(String text){
		merchant_type.setText(text);
	}
}
