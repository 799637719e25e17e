/*
 * Hosts a drawing area where the user signs an authorization. Each onCreateView builds a new
 * SignatureView, sizes it from the stored screen size and adds it to the draw area. The host later
 * reads the signature as bytes through getSignatureAuthorization or wipes it with
 * clearSignatureAuthorization. All three methods work on mSignatureView.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.view.SignatureView;

import java.util.Locale;

public class ContractStep11Fragment extends Fragment
{
	public final static String LABEL = "LABEL";
	
	Resources mResources;
	private Context mContext;

	private TextView contract_step_title;
	
	private LinearLayout signature_authorization_draw_area;
	
	private SignatureView mSignatureView = null;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	public static final ContractStep11Fragment newInstance(String label)
	{
		ContractStep11Fragment f = new ContractStep11Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		
		View v = inflater.inflate(R.layout.fragment_contract_step_11, container, false);
		
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		
		signature_authorization_draw_area = (LinearLayout) v.findViewById(R.id.signature_authorization_draw_area);
		
		// On a repeat onCreateView the old SignatureView is cleared and released, so a fresh one
		// always replaces it and earlier strokes are lost. SignUpActivity keeps every contract page
		// alive, so paging does not re-create it.
		if(mSignatureView != null)
		{
			mSignatureView.clear();
			signature_authorization_draw_area.removeView(mSignatureView);
			mSignatureView = null;
		}
		
		mSignatureView = new SignatureView(mContext, null);
		// The screen size is read from AppPreferences with the application context and handed to
		// initView before the view is attached.
		mSignatureView.initView(AppPreferences.getScreenSize(mContext));
		mSignatureView.setBackgroundResource(R.drawable.signature_bg);
		// FILL_PARENT in both directions makes the signature view fill the draw area, whose size
		// getSignatureAuthorization later passes on.
		signature_authorization_draw_area.addView(mSignatureView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		
		return v;
	}

	
	/**
	 * Returns null when no view exists yet or the drawing fails isSignatureValid. Otherwise it
	 * asks the view to render at the draw area's current width and height, which stay zero until
	 * layout has measured the area.
	 */
	public byte[] getSignatureAuthorization()
	{
		byte[] ret = null;
		
		if(mSignatureView != null && mSignatureView.isSignatureValid())
		{
			ret = mSignatureView.getSignature(signature_authorization_draw_area.getWidth(), signature_authorization_draw_area.getHeight());
		}
		
		return(ret);
	}
	
	/**
	 * Wipes the strokes but keeps the same view in place, unlike the rebuild in onCreateView. It
	 * does nothing before the first onCreateView.
	 */
	public void clearSignatureAuthorization()
	{
		if(mSignatureView != null)
		{
			mSignatureView.clear();
		}
	}
}
