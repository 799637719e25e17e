/*
 * Collects a bank account name, routing number and account number for one step of a contract form,
 * and exposes each value through getters and setters that work once onCreateView has run. onAttach
 * stores the activity and gets the resources and keyboard service from the application context.
 * onCreateView inflates the layout, sets the upper-cased title and labels with mixed-case hints,
 * and links the fields: Next moves from name to routing number to account number, and Done on the
 * last field closes the keyboard.
 */
package com.pos.whitelabel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pos.secureswype.R;

import java.util.Locale;

public class ContractStep4Fragment extends Fragment{
	
	/**
	 * Kept so the Done handler can find the window of the focused view when it hides the keyboard.
	 */
	private Activity myActivity;
	private Context mContext;
	/**
	 * Keyboard service, used only by the Done handler on the account number field.
	 */
	InputMethodManager inputManager;
	Resources mResources;

	//UI ELEMENTS
	private TextView contract_step_title;
	private ScrollView contract_step_4_form_area;
	private TextView contract_account_name_label;
	private EditText contract_account_name;
	private TextView contract_routing_number_label;
	private EditText contract_routing_number;
	private TextView contract_account_number_label;
	private EditText contract_account_number;

	/**
	 * These fields must be set before onCreateView, which reads mResources for the labels and
	 * hints.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			 myActivity = activity;
			 mContext = activity.getApplicationContext();
			 mResources = mContext.getResources();
			 inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
			 
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bundle key under which newInstance stores the step title.
	 */
	public static final String LABEL = "LABEL";
	
	/**
	 * The title is kept in the arguments bundle, which the framework restores along with the
	 * fragment, so onCreateView reads it from there. A null label would fail when onCreateView
	 * upper-cases it.
	 */
	public static final ContractStep4Fragment newInstance(String label) {
		
        ContractStep4Fragment f = new ContractStep4Fragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(LABEL, label);
        f.setArguments(bdl);
        return f; 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		final View v = inflater.inflate(R.layout.fragment_contract_step_4, container, false);
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		contract_step_4_form_area = (ScrollView) v.findViewById(R.id.contract_step_4_form_area);
		contract_account_name_label = (TextView) v.findViewById(R.id.contract_account_name_label);
		contract_account_name = (EditText) v.findViewById(R.id.contract_account_name);
		contract_routing_number_label = (TextView) v.findViewById(R.id.contract_routing_number_label);
		contract_routing_number = (EditText) v.findViewById(R.id.contract_routing_number);
		contract_account_number_label = (TextView) v.findViewById(R.id.contract_account_number_label);
		contract_account_number = (EditText) v.findViewById(R.id.contract_account_number);
		
		// The title and labels are upper-cased in the device's default locale; the hints keep
		// their own case.
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		
		// Keeps the scroll bar shown instead of letting it fade out after scrolling.
		contract_step_4_form_area.setScrollbarFadingEnabled(false);
		
		contract_account_name_label.setText(mResources.getString(R.string.account_name).toUpperCase(Locale.getDefault()));
		contract_account_name.setHint(mResources.getString(R.string.account_name));
		contract_routing_number_label.setText(mResources.getString(R.string.routing_number).toUpperCase(Locale.getDefault()));
		contract_routing_number.setHint(mResources.getString(R.string.routing_number));
		contract_account_number_label.setText(mResources.getString(R.string.account_number).toUpperCase(Locale.getDefault()));
		contract_account_number.setHint(mResources.getString(R.string.account_number));
		
		// Only Next is handled on the first two fields. Any other action returns false and falls
		// back to the default editor handling.
		contract_account_name.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	contract_routing_number.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		contract_routing_number.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_NEXT) {
	            	contract_account_number.requestFocus();
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		// The last field handles Done rather than Next: it hides the keyboard and reports the
		// action as handled. Other actions are left to the default handling.
		contract_account_number.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		return v;
	}
	
	/**
	 * Getters return the raw text with no trimming or checks. The field references exist only
	 * after onCreateView has run.
	 */
	public String getContractAccountName(){
		return contract_account_name.getText().toString();
	}
	
	public String getContractRoutingNumber(){
		return contract_routing_number.getText().toString();
	}
	
	public String getContractAccountNumber(){
		return contract_account_number.getText().toString();
	}
	
	/**
	 * Writes the text into the account name field.
	 */
	public void setContractAccountName(String text){
		contract_account_name.setText(text);
	}
	
	/**
	 * Writes the text into the routing number field.
	 */
	public void setContractRoutingNumber(String text){
		contract_routing_number.setText(text);
	}
	
	/**
	 * Writes the text into the account number field.
	 */
	public void setContractAccountNumber(String text){
		contract_account_number.setText(text);
	}
}
