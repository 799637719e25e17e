/*
 * A contract form page shows one row per fee category. Each row has a percent field and a cents or
 * dollars field, and the hosting code fills and reads these as plain strings through paired
 * setters and getters. onAttach caches the application context, the resources and the input method
 * service. onCreateView then inflates the layout, binds every widget to a field, sets fixed labels
 * and installs listeners. The setters, getters and setContractAsAgent all dereference those bound
 * fields, so they only work once onCreateView has run on this instance. Every visible amount field
 * empties itself when it gains focus, so a value put in by a setter is lost as soon as the user
 * focuses that field.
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

public class ContractStep6Fragment extends Fragment
{
    /**
     * Key under which newInstance stores the page title in the argument Bundle, and under which
     * onCreateView reads it back.
     */
    public static final String LABEL = "LABEL";
    Resources mResources;
    private Context mContext;
    /**
     * Kept so the Done handler on manual_cents can reach the view that currently has focus and
     * take its window token.
     */
    private Activity myActivity;
    /**
     * Fetched in onAttach and used only to hide the soft keyboard after Done is pressed in
     * manual_cents.
     */
    InputMethodManager inputManager;
    /*widget area begin*/
    private TextView contract_step_title;
    /**
     * The scrolling container for all fee rows; onCreateView turns its scrollbar fading off.
     */
    private ScrollView contract_step_6_form_area;
    /**
     * Each category below uses the same five widgets: a name label, a percent field with its "%"
     * label, and an amount field with its unit label ("cts" for card rows, "$" for the monthly and
     * charge back rows).
     */
    private TextView monthly_label;
    private EditText monthly_percent;
    private TextView monthly_percent_label;
    private EditText monthly_dollars;
    private TextView monthly_dollars_label;
    private TextView visa_label;
    private EditText visa_percent;
    private TextView visa_percent_label;
    private EditText visa_cents;
    private TextView visa_cents_label;
    private TextView mastercard_label;
    private EditText mastercard_percent;
    private TextView mastercard_percent_label;
    private EditText mastercard_cents;
    private TextView mastercard_cents_label;
    private TextView discover_label;
    private EditText discover_percent;
    private TextView discover_percent_label;
    private EditText discover_cents;
    private TextView discover_cents_label;
    private TextView diner_label;
    private EditText diner_percent;
    private TextView diner_percent_label;
    private EditText diner_cents;
    private TextView diner_cents_label;
    private TextView amex_label;
    private EditText amex_percent;
    private TextView amex_percent_label;
    private EditText amex_cents;
    private TextView amex_cents_label;
    private TextView loyalty_label;
    private EditText loyalty_percent;
    private TextView loyalty_percent_label;
    private EditText loyalty_cents;
    private TextView loyalty_cents_label;
    private TextView manual_label;
    private EditText manual_percent;
    private TextView manual_percent_label;
    private EditText manual_cents;
    private TextView manual_cents_label;
    private TextView charge_back_label;
    private EditText charge_back_percent;
    private TextView charge_back_percent_label;
    private EditText charge_back_dollars;
    private TextView charge_back_dollars_label;

    /*widget area end*/

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Stored before the context lookups so the Done handler has an activity even if a
            // later step throws.
            myActivity = activity;
            mContext = activity.getApplicationContext();
            mResources = mContext.getResources();
            // This cast is the only line in the try block that can raise ClassCastException, and
            // the catch only prints the trace, so inputManager would stay null.
            inputManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the page with its title stored in the arguments, where the fragment framework keeps
     * it when it re-creates the fragment. Bundle(1) only sizes the bundle for the single entry it
     * holds.
     */
    public static final ContractStep6Fragment newInstance(String label)
    {
        ContractStep6Fragment f = new ContractStep6Fragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(LABEL, label);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Requires that the fragment was made through newInstance; otherwise there are no
        // arguments and this line, or toUpperCase below, throws.
        String label = getArguments().getString(LABEL);
        View v = inflater.inflate(R.layout.fragment_contract_step_6, container,
                false);
        // These lookups must all come before the setText and listener calls below, which use the
        // fields they fill.
        contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
        contract_step_6_form_area = (ScrollView) v
                .findViewById(R.id.contract_step_6_form_area);
        monthly_label = (TextView) v
                .findViewById(R.id.monthly_label);
        monthly_percent = (EditText) v
                .findViewById(R.id.monthly_percent);
        monthly_percent_label = (TextView) v
                .findViewById(R.id.monthly_percent_label);
        monthly_dollars = (EditText) v
                .findViewById(R.id.monthly_dollars);
        monthly_dollars_label = (TextView) v
                .findViewById(R.id.monthly_dollars_label);
        visa_label = (TextView) v
                .findViewById(R.id.visa_label);
        visa_percent = (EditText) v
                .findViewById(R.id.visa_percent);
        visa_percent_label = (TextView) v
                .findViewById(R.id.visa_percent_label);
        visa_cents = (EditText) v
                .findViewById(R.id.visa_cents);
        visa_cents_label = (TextView) v
                .findViewById(R.id.visa_cents_label);
        mastercard_label = (TextView) v
                .findViewById(R.id.mastercard_label);
        mastercard_percent = (EditText) v
                .findViewById(R.id.mastercard_percent);
        mastercard_percent_label = (TextView) v
                .findViewById(R.id.mastercard_percent_label);
        mastercard_cents = (EditText) v
                .findViewById(R.id.mastercard_cents);
        mastercard_cents_label = (TextView) v
                .findViewById(R.id.mastercard_cents_label);
        discover_label = (TextView) v
                .findViewById(R.id.discover_label);
        discover_percent = (EditText) v
                .findViewById(R.id.discover_percent);
        discover_percent_label = (TextView) v
                .findViewById(R.id.discover_percent_label);
        discover_cents = (EditText) v
                .findViewById(R.id.discover_cents);
        discover_cents_label = (TextView) v
                .findViewById(R.id.discover_cents_label);
        diner_label = (TextView) v
                .findViewById(R.id.diner_label);
        diner_percent = (EditText) v
                .findViewById(R.id.diner_percent);
        diner_percent_label = (TextView) v
                .findViewById(R.id.diner_percent_label);
        diner_cents = (EditText) v
                .findViewById(R.id.diner_cents);
        diner_cents_label = (TextView) v
                .findViewById(R.id.diner_cents_label);
        amex_label = (TextView) v
                .findViewById(R.id.amex_label);
        amex_percent = (EditText) v
                .findViewById(R.id.amex_percent);
        amex_percent_label = (TextView) v
                .findViewById(R.id.amex_percent_label);
        amex_cents = (EditText) v
                .findViewById(R.id.amex_cents);
        amex_cents_label = (TextView) v
                .findViewById(R.id.amex_cents_label);
        loyalty_label = (TextView) v
                .findViewById(R.id.loyalty_label);
        loyalty_percent = (EditText) v
                .findViewById(R.id.loyalty_percent);
        loyalty_percent_label = (TextView) v
                .findViewById(R.id.loyalty_percent_label);
        loyalty_cents = (EditText) v
                .findViewById(R.id.loyalty_cents);
        loyalty_cents_label = (TextView) v
                .findViewById(R.id.loyalty_cents_label);
        manual_label = (TextView) v
                .findViewById(R.id.manual_label);
        manual_percent = (EditText) v
                .findViewById(R.id.manual_percent);
        manual_percent_label = (TextView) v
                .findViewById(R.id.manual_percent_label);
        manual_cents = (EditText) v
                .findViewById(R.id.manual_cents);
        manual_cents_label = (TextView) v
                .findViewById(R.id.manual_cents_label);
        charge_back_label = (TextView) v
                .findViewById(R.id.charge_back_label);
        charge_back_percent = (EditText) v
                .findViewById(R.id.charge_back_percent);
        charge_back_percent_label = (TextView) v
                .findViewById(R.id.charge_back_percent_label);
        charge_back_dollars = (EditText) v
                .findViewById(R.id.charge_back_dollars);
        charge_back_dollars_label = (TextView) v
                .findViewById(R.id.charge_back_dollars_label);
        // The title follows the device locale, while the fixed labels below use Locale.US so their
        // casing does not change with device settings. For example, "Visa" always becomes "VISA".
        contract_step_title.setText(label.toUpperCase(java.util.Locale.getDefault()));
        // With fading off, the scrollbar stays drawn, which keeps it visible that the form extends
        // below the screen.
        contract_step_6_form_area.setScrollbarFadingEnabled(false);

        monthly_label.setText("Monthly".toUpperCase(java.util.Locale.US));
        // INVISIBLE hides the monthly percent widgets but keeps their space in the layout, unlike
        // GONE. The monthly row therefore shows only a dollar amount.
        monthly_percent.setVisibility(View.INVISIBLE);
        monthly_percent_label.setVisibility(View.INVISIBLE);
        monthly_dollars_label.setText("$");
        visa_label.setText("Visa".toUpperCase(java.util.Locale.US));
        visa_percent_label.setText("%");
        visa_cents_label.setText("cts");
        mastercard_label.setText("Master Card".toUpperCase(java.util.Locale.US));
        mastercard_percent_label.setText("%");
        mastercard_cents_label.setText("cts");
        discover_label.setText("Discover".toUpperCase(java.util.Locale.US));
        discover_percent_label.setText("%");
        discover_cents_label.setText("cts");
        diner_label.setText("Diner".toUpperCase(java.util.Locale.US));
        diner_percent_label.setText("%");
        diner_cents_label.setText("cts");
        amex_label.setText("American Express".toUpperCase(java.util.Locale.US));
        amex_percent_label.setText("%");
        amex_cents_label.setText("cts");
        loyalty_label.setText("Loyalty Card".toUpperCase(java.util.Locale.US));
        loyalty_percent_label.setText("%");
        loyalty_cents_label.setText("cts");
        manual_label.setText("Manual Transaction".toUpperCase(java.util.Locale.US));
        manual_percent_label.setText("%");
        manual_cents_label.setText("cts");
        charge_back_label.setText("Charge Back".toUpperCase(java.util.Locale.US));
        // The charge back row is handled like the monthly row: it shows only a dollar amount, and
        // the percent widgets keep their layout space.
        charge_back_percent.setVisibility(View.INVISIBLE);
        charge_back_percent_label.setVisibility(View.INVISIBLE);
        charge_back_dollars_label.setText("$");
        // With a null key listener, typed keys are not handled, so these fields show text but the
        // user cannot type into them. setChargeBackDollars is how a charge back amount gets in.
        charge_back_percent.setKeyListener(null);
        charge_back_dollars.setKeyListener(null);

        // Only the Done action of manual_cents is intercepted; other IME actions fall through to
        // the default handling.
        manual_cents.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hides the keyboard using the window token of whichever view currently has
                    // focus in the hosting activity.
                    inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning true tells the editor the action was consumed; any other action
                    // returns false and keeps its default behaviour.
                    handled = true;
                }
                return handled;
            }
        });

        // Clears the field only when it gains focus; losing focus leaves whatever the user typed.
        // For example, a value of "25" set by setMonthlyPaymentDollars becomes "" on the first
        // tap. Every listener below applies the same rule to its own field.
        monthly_dollars.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    monthly_dollars.setText("");
                }
            }
        });

        visa_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    visa_percent.setText("");
                }
            }
        });

        visa_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    visa_cents.setText("");
                }
            }
        });

        mastercard_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    mastercard_percent.setText("");
                }
            }
        });

        mastercard_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    mastercard_cents.setText("");
                }
            }
        });

        discover_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    discover_percent.setText("");
                }
            }
        });

        discover_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    discover_cents.setText("");
                }
            }
        });

        diner_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    diner_percent.setText("");
                }
            }
        });

        diner_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    diner_cents.setText("");
                }
            }
        });

        amex_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    amex_percent.setText("");
                }
            }
        });

        amex_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    amex_cents.setText("");
                }
            }
        });

        loyalty_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    loyalty_percent.setText("");
                }
            }
        });

        loyalty_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    loyalty_cents.setText("");
                }
            }
        });

        manual_percent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    manual_percent.setText("");
                }
            }
        });

        manual_cents.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    manual_cents.setText("");
                }
            }
        });

        // charge_back_dollars also clears on focus, even though it accepts no typed keys.
        charge_back_dollars.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                {
                    charge_back_dollars.setText("");
                }
            }
        });

        return v;
    }

    /**
     * Each setter writes raw text with no parsing or checks, and each needs the field bound by
     * onCreateView. A later focus on that field erases the value again.
     */
    public void setMonthlyPaymentDollars(String dollars)
    {
        monthly_dollars.setText(dollars);
    }

    public void setVisaPercent(String percent)
    {
        visa_percent.setText(percent);
    }

    public void setVisaCents(String cents)
    {
        visa_cents.setText(cents);
    }

    public void setMastercardPercent(String percent)
    {
        mastercard_percent.setText(percent);
    }

    public void setMastercardCents(String cents)
    {
        mastercard_cents.setText(cents);
    }

    public void setDiscoverPercent(String percent)
    {
        discover_percent.setText(percent);
    }

    public void setDiscoverCents(String cents)
    {
        discover_cents.setText(cents);
    }

    public void setDinerPercent(String percent)
    {
        diner_percent.setText(percent);
    }

    public void setDinerCents(String cents)
    {
        diner_cents.setText(cents);
    }

    public void setAmexPercent(String percent)
    {
        amex_percent.setText(percent);
    }

    public void setAmexCents(String cents)
    {
        amex_cents.setText(cents);
    }

    public void setLoyaltyPercent(String percent)
    {
        loyalty_percent.setText(percent);
    }

    public void setLoyaltyCents(String cents)
    {
        loyalty_cents.setText(cents);
    }

    public void setManualPercent(String percent)
    {
        manual_percent.setText(percent);
    }

    public void setManualCents(String cents)
    {
        manual_cents.setText(cents);
    }

    /**
     * The charge back row has a setter for dollars only; charge_back_percent is never written by
     * this page.
     */
    public void setChargeBackDollars(String dollars)
    {
        charge_back_dollars.setText(dollars);
    }

    /**
     * Enables every amount field when true and disables them all when false, including the
     * invisible monthly and charge back percent fields. Enabling does not restore the key listener
     * removed in onCreateView, so charge back fields stay untypeable either way.
     */
    public void setContractAsAgent(boolean isAgent)
    {
        monthly_percent.setEnabled(isAgent);
        monthly_dollars.setEnabled(isAgent);
        visa_percent.setEnabled(isAgent);
        visa_cents.setEnabled(isAgent);
        mastercard_percent.setEnabled(isAgent);
        mastercard_cents.setEnabled(isAgent);
        discover_percent.setEnabled(isAgent);
        discover_cents.setEnabled(isAgent);
        diner_percent.setEnabled(isAgent);
        diner_cents.setEnabled(isAgent);
        amex_percent.setEnabled(isAgent);
        amex_cents.setEnabled(isAgent);
        loyalty_percent.setEnabled(isAgent);
        loyalty_cents.setEnabled(isAgent);
        manual_percent.setEnabled(isAgent);
        manual_cents.setEnabled(isAgent);
        charge_back_percent.setEnabled(isAgent);
        charge_back_dollars.setEnabled(isAgent);
    }

    /**
     * Each getter returns the field's current text unchanged, so the result may be "" (for example
     * after a focus clear) or any typed string such as "2.5". Callers must parse and validate it
     * themselves.
     */
    public String getMonthlyPaymentDollars()
    {
        return monthly_dollars.getText().toString();
    }

    /**
     * The card getters below follow the same pattern: one percent string and one cents string per
     * card row.
     */
    public String getVisaPercent()
    {
        return visa_percent.getText().toString();
    }

    public String getVisaCents()
    {
        return visa_cents.getText().toString();
    }

    public String getMastercardPercent()
    {
        return mastercard_percent.getText().toString();
    }

    public String getMastercardCents()
    {
        return mastercard_cents.getText().toString();
    }

    public String getDiscoverPercent()
    {
        return discover_percent.getText().toString();
    }

    public String getDiscoverCents()
    {
        return discover_cents.getText().toString();
    }

    public String getDinerPercent()
    {
        return diner_percent.getText().toString();
    }

    public String getDinerCents()
    {
        return diner_cents.getText().toString();
    }

    public String getAmexPercent()
    {
        return amex_percent.getText().toString();
    }

    public String getAmexCents()
    {
        return amex_cents.getText().toString();
    }

    public String getLoyaltyPercent()
    {
        return loyalty_percent.getText().toString();
    }

    public String getLoyaltyCents()
    {
        return loyalty_cents.getText().toString();
    }

    public String getManualPercent()
    {
        return manual_percent.getText().toString();
    }

    public String getManualCents()
    {
        return manual_cents.getText().toString();
    }

    /**
     * No getter exists for charge_back_percent or monthly_percent; those hidden fields are never
     * read back.
     */
    public String getChargeBackDollars()
    {
        return charge_back_dollars.getText().toString();
    }

}
