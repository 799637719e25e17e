/*
 * A contract page collects a handwritten signature for the personal guarantee. onCreateView
 * inflates the layout, places a newly built SignatureView inside the draw area and sets the title.
 * The hosting code later reads the strokes as bytes through getSignaturePersonalGuarantee, or
 * wipes them through clearSignaturePersonalGuarantee. Both accessors check the signature view for
 * null, so before onCreateView they return null or do nothing.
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

public class ContractStep8Fragment extends Fragment
{
    public static final String LABEL = "LABEL";
    Resources mResources;
    private Context mContext;
    /*widget area begin*/
    private TextView contract_step_title;
    /**
     * Null until the first onCreateView; after that it always holds the view currently placed in
     * the draw area.
     */
    private SignatureView mSignatureView = null;
    private LinearLayout signature_guarantee_draw_area;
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
     * Stores the title in the arguments under LABEL, which onCreateView requires.
     */
    public static final ContractStep8Fragment newInstance(String label)
    {
        ContractStep8Fragment f = new ContractStep8Fragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(LABEL, label);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        String label = getArguments().getString(LABEL);
        View v = inflater.inflate(R.layout.fragment_contract_step_8, container,
                false);
        contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
        signature_guarantee_draw_area = (LinearLayout) v
                .findViewById(R.id.signature_guarantee_draw_area);
        // The fragment instance can outlive its view, so onCreateView may run again on the same
        // instance. The old signature view is cleared and dropped, and a new one replaces it, so
        // any earlier strokes are lost on a view re-creation. SignUpActivity keeps every contract
        // page alive, so paging does not re-create it.
        if(mSignatureView != null) {
            mSignatureView.clear();
            signature_guarantee_draw_area.removeView(mSignatureView);
            mSignatureView = null;
        }
        // Built with the application context cached in onAttach, which the lifecycle runs before
        // onCreateView, and with no XML attributes.
        mSignatureView = new SignatureView(mContext,null);
        // Sized from the screen size that AppPreferences reports for this context.
        mSignatureView.initView(AppPreferences.getScreenSize(mContext));
        mSignatureView.setBackgroundResource(R.drawable.signature_bg);
        // Filling both dimensions makes the drawing surface match the draw area, whose size is
        // later passed to getSignature.
        signature_guarantee_draw_area.addView(mSignatureView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        contract_step_title.setText(label.toUpperCase(java.util.Locale.getDefault()));
        return v;
    }

    /**
     * Returns null when there is no signature view or when it reports no valid signature.
     * Otherwise it returns the bytes SignatureView produces for the draw area's current pixel
     * width and height.
     */
    public byte[] getSignaturePersonalGuarantee() {
        if (mSignatureView != null && mSignatureView.isSignatureValid())
        {
        return mSignatureView.getSignature(signature_guarantee_draw_area.getWidth(),
        signature_guarantee_draw_area.getHeight());
        } else {
            return null;
        }
    }


    /**
     * Wipes the strokes but keeps the same view in place, so the user can sign again without
     * re-creating the page.
     */
    public void clearSignaturePersonalGuarantee()
    {
        if (mSignatureView != null) {
            mSignatureView.clear();
        }
    }
}
