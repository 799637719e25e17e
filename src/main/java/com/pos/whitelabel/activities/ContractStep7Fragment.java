/*
 * A contract page shows a bundled HTML document in a WebView beneath an upper-cased title taken
 * from the fragment arguments. onAttach caches the application context and resources, newInstance
 * stores the title, and onCreateView inflates the layout and configures the viewer. The inner
 * client keeps every link navigation inside that same viewer.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pos.secureswype.R;

public class ContractStep7Fragment extends Fragment
{
	public static final String LABEL = "LABEL";
	Resources mResources;
	private Context mContext;
	/*widget area begin*/
	private TextView contract_step_title;
    private WebView personal_guarantee_viewer;
	/*widget area end*/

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

	/**
	 * Stores the title in the arguments, where onCreateView reads it under LABEL; the fragment
	 * must be built this way, or the argument lookup fails.
	 */
	public static final ContractStep7Fragment newInstance(String label)
	{
		ContractStep7Fragment f = new ContractStep7Fragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(LABEL, label);
		f.setArguments(bdl);
		return f;
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		View v = inflater.inflate(R.layout.fragment_contract_step_7, container, false);
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
        personal_guarantee_viewer = (WebView) v.findViewById(R.id.personal_guarantee_viewer);
        personal_guarantee_viewer.setVerticalScrollBarEnabled(true);
        personal_guarantee_viewer.setHorizontalScrollBarEnabled(true);
		// The title is upper-cased with the device's default locale.
		contract_step_title.setText(label.toUpperCase(java.util.Locale.getDefault()));

        personal_guarantee_viewer.loadUrl("file:///android_asset/secureswype_personal_guarantee.html");
        personal_guarantee_viewer.getSettings().setJavaScriptEnabled(true);
        personal_guarantee_viewer.getSettings().setSaveFormData(true);
        personal_guarantee_viewer.getSettings().setBuiltInZoomControls(true);
        // A transparent background lets the layout's own background show behind the page.
        personal_guarantee_viewer.setBackgroundColor(Color.TRANSPARENT);
        personal_guarantee_viewer.setWebViewClient(new MyWebViewClient());
		return v;
	}

    /**
     * Loads each requested URL in the same WebView and returns true, so links stay in the page
     * instead of opening another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
