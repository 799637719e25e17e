/*
 * First contract step, where the user picks a business or a personal contract. The two buttons do
 * no work locally. They only forward the choice to the host activity through UiListenerStep1,
 * which the host must implement. The step title comes from the label passed to newInstance.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.pos.secureswype.R;

import java.util.Locale;

public class ContractStep1Fragment extends Fragment
{
	public final static String LABEL = "LABEL";
	
	Resources mResources;
	private Context mContext;

	InputMethodManager inputManager;

	private UiListenerStep1 uiCallbackStep1;
	
	private TextView contract_step_title;
	private TextView contract_choice_label;
	
	private Button contract_business_btn;
	private Button contract_personal_btn;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// If the activity does not implement UiListenerStep1, the cast throws before mContext,
			// mResources and inputManager are set. The exception is only printed, and
			// uiCallbackStep1 stays null.
			uiCallbackStep1 = (UiListenerStep1) activity;
			
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();

			inputManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	public static final ContractStep1Fragment newInstance(String label)
	{
		ContractStep1Fragment f = new ContractStep1Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		
		View v = inflater.inflate(R.layout.fragment_contract_step_1, container, false);
		
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		contract_business_btn = (Button) v.findViewById(R.id.contract_business_btn);
		contract_choice_label = (TextView) v.findViewById(R.id.contract_choice_label);
		contract_personal_btn = (Button) v.findViewById(R.id.contract_personal_btn);
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		// The button texts and the separator word are fixed English strings rather than resources,
		// unlike the title.
		contract_business_btn.setText("Business");
		contract_choice_label.setText("OR");
		contract_personal_btn.setText("Personal");
		
		contract_business_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				uiCallbackStep1.onBusinessContractClicked();
			}
		});
		
		contract_personal_btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				uiCallbackStep1.onPersonalContractClicked();
			}
		});
		
		return v;
	}
	
	
	/**
	 * Callbacks implemented by the hosting activity
	 */
	public interface UiListenerStep1
	{
		/**
		 * Called on each tap of the business button.
		 */
		public void onBusinessContractClicked();
		/**
		 * Called on each tap of the personal button.
		 */
		public void onPersonalContractClicked();
	}
}
