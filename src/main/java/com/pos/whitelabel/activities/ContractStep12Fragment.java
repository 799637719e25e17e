/*
 * Final contract step. A button asks the host activity to validate the contract, and the host
 * reports back through isContractValidated. That method switches between an information area with
 * the button and a list of error strings. The error list starts hidden, so it appears only after a
 * failed validation that supplies errors. The host must implement UiListenerStep12 to receive the
 * button click.
 */
package com.pos.whitelabel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pos.secureswype.R;

import java.util.List;
import java.util.Locale;

public class ContractStep12Fragment extends Fragment
{
	public final static String LABEL = "LABEL";
	
	Resources mResources;
	private Context mContext;

	private UiListenerStep12 uiCallbackStep12;
	
	private TextView contract_step_title;
	
	private LinearLayout contract_step_12_information_area;
	
	private Button	validate_contract_btn;

	private LinearLayout contract_step_12_error_list_area;
	
	private ListView validate_contract_error_list;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement UiListenerStep12, the cast throws before mContext
			// and mResources are set. The exception is only printed, and all three fields stay
			// null.
			uiCallbackStep12 = (UiListenerStep12) activity;
			
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	public static final ContractStep12Fragment newInstance(String label)
	{
		ContractStep12Fragment f = new ContractStep12Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		
		View v = inflater.inflate(R.layout.fragment_contract_step_12, container, false);
		
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		
		contract_step_12_error_list_area = (LinearLayout) v.findViewById(R.id.contract_step_12_error_list_area);
		
		validate_contract_error_list = (ListView) v.findViewById(R.id.validate_contract_error_list);
		contract_step_12_error_list_area.setVisibility(View.GONE);
		
		contract_step_12_information_area = (LinearLayout) v.findViewById(R.id.contract_step_12_information_area);
	
		validate_contract_btn = (Button) v.findViewById(R.id.validate_contract_btn);
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		
		// The button text comes from the generate_contract string resource and is upper-cased in
		// the default locale, like the title.
		validate_contract_btn.setText(mResources.getString(R.string.generate_contract).toUpperCase(Locale.getDefault()));
		validate_contract_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The fragment does no validation itself; the result arrives later through
				// isContractValidated.
				uiCallbackStep12.onValidateContractClicked();
			}
		});
		
		return v;
	}
	
	
	/**
	 * Branches are tested in order. Not valid with an error list shows only the list. Not valid
	 * with a message but no list keeps the information area and hides the button. Every other case
	 * shows both the information area and the button. For example, isValid false with
	 * errorContract and mssg both null falls to the last branch, so the button is visible. Call
	 * this only after onCreateView has found the views.
	 */
	public void isContractValidated(boolean isValid, boolean invalidForm, List<String> errorContract, String mssg)
	{
		if (!isValid && errorContract != null)
		{
			contract_step_12_information_area.setVisibility(View.GONE);
			contract_step_12_error_list_area.setVisibility(View.VISIBLE);
			
			validate_contract_btn.setVisibility(View.GONE);
			
			// Each string becomes one row, built from the list_single_item layout and shown in its
			// label view.
			ArrayAdapter<String> namesAA =
					new ArrayAdapter<String>(mContext, R.layout.list_single_item, R.id.list_single_item_label, errorContract);
			validate_contract_error_list.setAdapter(namesAA);
		}
		else if (!isValid && mssg != null)
		{
			contract_step_12_information_area.setVisibility(View.VISIBLE);
			contract_step_12_error_list_area.setVisibility(View.GONE);
			
			validate_contract_btn.setVisibility(View.GONE);
		}
		else if (isValid && mssg != null)
		{
			contract_step_12_information_area.setVisibility(View.VISIBLE);
			contract_step_12_error_list_area.setVisibility(View.GONE);
			
			validate_contract_btn.setVisibility(View.VISIBLE);
		}
		else
		{
			contract_step_12_information_area.setVisibility(View.VISIBLE);
			contract_step_12_error_list_area.setVisibility(View.GONE);
			
			validate_contract_btn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Callbacks implemented by the hosting activity
	 */
	public interface UiListenerStep12
	{
		/**
		 * Called on each tap of the validate button.
		 */
		public void onValidateContractClicked();
	}
}
