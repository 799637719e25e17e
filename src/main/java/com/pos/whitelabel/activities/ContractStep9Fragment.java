/*
 * Shows one contract step: a title taken from the label given to newInstance, and a WebView that
 * renders an HTML terms page bundled in the app assets. The fragment must be built through
 * newInstance, because onCreateView reads the label back from the arguments. Links tapped in the
 * page stay inside the same WebView.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pos.secureswype.R;

import java.util.Locale;

public class ContractStep9Fragment extends Fragment {

	public static final String LABEL = "LABEL";

	private Context mContext;
	Resources mResources;
	
	private TextView contract_step_title;
	private WebView terms_and_conditions_viewer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The label goes into the arguments bundle rather than a field, so the framework can restore
	 * it when it recreates the fragment.
	 */
	public static final ContractStep9Fragment newInstance(String label) {

		ContractStep9Fragment fragment = new ContractStep9Fragment();
		Bundle bundle = new Bundle(1);
		bundle.putString(LABEL, label);
    
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String label = getArguments().getString(LABEL);
		View v = inflater.inflate(R.layout.fragment_contract_step_9, container, false);

		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		terms_and_conditions_viewer = (WebView) v.findViewById(R.id.terms_and_conditions_viewer);
		terms_and_conditions_viewer.setVerticalScrollBarEnabled(true);
		terms_and_conditions_viewer.setHorizontalScrollBarEnabled(true);
		
		// The label must not be null here or toUpperCase throws. The default locale sets the case
		// rules.
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));

		terms_and_conditions_viewer.loadUrl("file:///android_asset/secureswype_terms_and_conditions.html");
		terms_and_conditions_viewer.getSettings().setJavaScriptEnabled(true);
		terms_and_conditions_viewer.getSettings().setSaveFormData(true);
		terms_and_conditions_viewer.getSettings().setBuiltInZoomControls(true);
		// Alpha zero makes the page background transparent, so the layout behind it shows through.
		terms_and_conditions_viewer.setBackgroundColor(0x00000000);
		terms_and_conditions_viewer.setWebViewClient(new MyWebViewClient());
         
		return v;
		
	}
	
   	private class MyWebViewClient extends WebViewClient {
   	 	@Override
   	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
   	 		view.loadUrl(url);
   	        return true;
   	 	}
   	}
        
}
