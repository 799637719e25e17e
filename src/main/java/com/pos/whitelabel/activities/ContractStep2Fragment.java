/*
 * Collects contract identity fields: business name (DBA) and tax id, then first name, last name
 * and SSN. The host fills and reads them through plain getters and setters. It calls
 * setContractType to show or hide the business-only fields. Editor actions move focus from one
 * field to the next and close the keyboard on the last one. Every getter and setter uses views
 * found in onCreateView, so call them only after the view exists.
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

import com.pos.secureswype.R;

import java.util.Locale;

public class ContractStep2Fragment extends Fragment
{
	public final static String LABEL = "LABEL";
	
	Resources mResources;
	private Context mContext;
	
	InputMethodManager inputManager;
	
	private TextView contract_step_title;
	
	/**
	 * Kept as the activity, not the application context, because the keyboard is hidden using the
	 * window token of whichever view currently has focus in it.
	 */
	private Activity myActivity;
	
	private EditText dba;
	
	private ScrollView contract_step_2_form_area;
	
	private EditText tax_id;
	
	private TextView dba_label;
	private TextView tax_id_label;
	
	private EditText first_name;
	
	private EditText last_name;
	
	private EditText ssn;
	
	private TextView first_name_label;
	
	private TextView last_name_label;
	
	private TextView ssn_label;
	
	private View name_separator;
	private View contract_type_separator;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			myActivity = activity;
			
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();

			inputManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	public static final ContractStep2Fragment newInstance(String label)
	{
		ContractStep2Fragment f = new ContractStep2Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		
		View v = inflater.inflate(R.layout.fragment_contract_step_2, container, false);
		
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		
		contract_step_2_form_area = (ScrollView) v.findViewById(R.id.contract_step_2_form_area);
		
		
		dba_label = (TextView) v.findViewById(R.id.dba_label);
		dba = (EditText) v.findViewById(R.id.dba);
		
		tax_id_label = (TextView) v.findViewById(R.id.tax_id_label);
		tax_id = (EditText) v.findViewById(R.id.tax_id);
		
		name_separator = v.findViewById(R.id.name_separator);
		contract_type_separator = v.findViewById(R.id.contract_type_separator);
		
		first_name_label = (TextView) v.findViewById(R.id.first_name_label);
		first_name = (EditText) v.findViewById(R.id.first_name);
		
		last_name_label = (TextView) v.findViewById(R.id.last_name_label);
		last_name = (EditText) v.findViewById(R.id.last_name);
		
		ssn_label = (TextView) v.findViewById(R.id.ssn_label);
		ssn = (EditText) v.findViewById(R.id.ssn);
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		
		// Keeps the scrollbar drawn at all times, so the user can see the form extends past the
		// screen.
		contract_step_2_form_area.setScrollbarFadingEnabled(false);
		
		// Labels show the resource string upper-cased, and hints show it as written. SSN differs:
		// its hint comes from the separate ssn_hint resource.
		dba_label.setText(mResources.getString(R.string.dba).toUpperCase(Locale.getDefault()));
		dba.setHint(mResources.getString(R.string.dba));
		
		tax_id_label.setText(mResources.getString(R.string.tax_id).toUpperCase(Locale.getDefault()));
		tax_id.setHint(mResources.getString(R.string.tax_id));
		
		first_name_label.setText(mResources.getString(R.string.first_name).toUpperCase(Locale.getDefault()));
		first_name.setHint(mResources.getString(R.string.first_name));
		
		last_name_label.setText(mResources.getString(R.string.last_name).toUpperCase(Locale.getDefault()));
		last_name.setHint(mResources.getString(R.string.last_name));
		
		ssn_label.setText(mResources.getString(R.string.ssn).toUpperCase(Locale.getDefault()));
		ssn.setHint(mResources.getString(R.string.ssn_hint));
		
		// Next moves focus in a fixed order: dba, tax_id, first_name, last_name, ssn. Returning
		// false for any other action leaves that action to the default editor handling.
		dba.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					tax_id.requestFocus();
					
					handled = true;
				}
				return handled;
			}
		});
		
		// The chain continues into first_name without checking visibility, so it behaves the same
		// whether or not setContractType has hidden the business fields.
		tax_id.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					first_name.requestFocus();
					
					handled = true;
				}
				return handled;
			}
		});
		
		first_name.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					last_name.requestFocus();
					
					handled = true;
				}
				return handled;
			}
		});
		
		last_name.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					ssn.requestFocus();
					
					handled = true;
				}
				return handled;
			}
		});
		
		// Done on the last field hides the soft keyboard, using the focused view's window token.
		// Other actions return false and fall through.
		ssn.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					handled = true;
				}
				return handled;
			}
		});
				
		return v;
	}

	
	/**
	 * Returns whatever text the field holds, even after setContractType has hidden it. A personal
	 * contract can therefore still report earlier business entries.
	 */
	public String getDBA()
	{
		return(dba.getText().toString());
	}
	
	public String getTaxId()
	{
		return(tax_id.getText().toString());
	}
	
	public String getFirstName()
	{
		return(first_name.getText().toString());
	}
	
	public String getLastName()
	{
		return(last_name.getText().toString());
	}
	
	public String getSSN()
	{
		// Returned as typed; no formatting or check is applied here.
		return(ssn.getText().toString());
	}
	
	/**
	 * Business shows the DBA and tax id rows and both separators. Personal hides them with GONE,
	 * so they take no space. Any other value leaves the current visibility unchanged, and the
	 * layout's own defaults apply until the first call.
	 */
	public void setContractType(int type)
	{
		if(type == SignUpActivity.CONTRACT_TYPE_BUSINESS)
		{
			dba_label.setVisibility(View.VISIBLE);
			dba.setVisibility(View.VISIBLE);
			tax_id_label.setVisibility(View.VISIBLE);
			tax_id.setVisibility(View.VISIBLE);
			
			name_separator.setVisibility(View.VISIBLE);
			contract_type_separator.setVisibility(View.VISIBLE);	
		}
		else if(type == SignUpActivity.CONTRACT_TYPE_PERSONAL)
		{
			dba_label.setVisibility(View.GONE);
			dba.setVisibility(View.GONE);
			tax_id_label.setVisibility(View.GONE);
			tax_id.setVisibility(View.GONE);
			
			name_separator.setVisibility(View.GONE);
			contract_type_separator.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Setters overwrite the field text directly, and a value can be set while its field is hidden.
	 */
	public void setDBA(String d)
	{
		dba.setText(d);
	}
	
	public void setTaxId(String d)
	{
		tax_id.setText(d);
	}
	
	public void setFirstName(String d)
	{
		first_name.setText(d);
	}
	
	public void setLastName(String d)
	{
		last_name.setText(d);
	}
	
	public void setSSN(String d)
	{
		ssn.setText(d);
	}
}
