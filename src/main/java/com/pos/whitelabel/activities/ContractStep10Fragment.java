/*
 * Shows a step title and a bundled HTML authorization page inside a WebView. newInstance stores
 * the label in the fragment arguments, and onCreateView reads it back, upper-cases it for the
 * title, loads the asset page and sets up the viewer. An inner WebViewClient sends followed links
 * back into the same viewer.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pos.secureswype.R;

import java.util.Locale;

public class ContractStep10Fragment extends Fragment
{
	public final static String LABEL = "LABEL";
	
	Resources mResources;
	private Context mContext;
	
	InputMethodManager inputManager;
	
	private TextView contract_step_title;
	private WebView authorization_viewer;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Holds the application context rather than the activity; only resources and the input
			// method service are taken from it.
			mContext = activity.getApplicationContext();
			mResources = mContext.getResources();

			inputManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The label goes into the arguments bundle, which Android keeps when it re-creates the
	 * fragment. onCreateView expects it there, so build this fragment through this method and not
	 * the bare constructor.
	 */
	public static final ContractStep10Fragment newInstance(String label)
	{
		ContractStep10Fragment f = new ContractStep10Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without arguments from newInstance this call throws, and a null label makes the
		// toUpperCase call below throw.
		String label = getArguments().getString(LABEL);
		
		View v = inflater.inflate(R.layout.fragment_contract_step_10, container, false);
		
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		
		authorization_viewer = (WebView) v.findViewById(R.id.authorization_viewer);
	
		authorization_viewer.setVerticalScrollBarEnabled(true);
		authorization_viewer.setHorizontalScrollBarEnabled(true);
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		
		authorization_viewer.loadUrl("file:///android_asset/secureswype_authorization.html"); 
        authorization_viewer.getSettings().setJavaScriptEnabled(true); 
        authorization_viewer.getSettings().setSaveFormData(true);
        authorization_viewer.getSettings().setBuiltInZoomControls(true);
        // An ARGB value with alpha zero, so the page is drawn over a transparent background.
        authorization_viewer.setBackgroundColor(0x00000000);
 
        authorization_viewer.setWebViewClient(new MyWebViewClient()); 
        
		return v;
	}

	
	/**
	 * Keeps navigation inside the viewer
	 */
	private class MyWebViewClient extends WebViewClient 
	{
		@Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        { 
			// Loading the URL here and returning true keeps each followed link in this same viewer
			// instead of passing it to another app.
			view.loadUrl(url); 
			
			return true;
		}
	}
}
