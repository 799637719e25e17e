/*
 * Wraps a reusable card entry view as one step of a contract form. The host reads and writes card
 * holder, number, expiration, CVV and zip code through this fragment, which passes every call
 * straight to that view. The view reports user actions by sending messages to mViewHandler, which
 * turns three message codes into calls on the host's UiListenerStep5. The expiration setters are
 * how chosen month and year values get back into the view.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.view.ManualTransactionView;

import java.util.Locale;

@SuppressLint("HandlerLeak")
public class ContractStep5Fragment extends Fragment{
	
	private Activity myActivity;
	/**
	 * The host must implement UiListenerStep5, because mViewHandler calls this field for every
	 * message code it recognises.
	 */
	private UiListenerStep5 uiCallbackStep5;

	//UI ELEMENTS
	private TextView contract_step_title;
	private ScrollView contract_step_5_form_area;
	private ManualTransactionView manual_card_form;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			 myActivity = activity;
			 uiCallbackStep5 = (UiListenerStep5) activity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each method answers one message code from the card view: card number focus, the expiration
	 * month chooser and the expiration year chooser.
	 */
	public interface UiListenerStep5{
		public void onCardExpirationMonthClicked();
		public void onCardExpirationYearClicked();
		public void onCardNumberChangeFocus();
    }
	
	public static final String LABEL = "LABEL";
	
	/**
	 * The title is stored in the arguments bundle so onCreateView can read it after re-creation.
	 * It must not be null, because it is upper-cased there.
	 */
	public static final ContractStep5Fragment newInstance(String label) {
		
        ContractStep5Fragment f = new ContractStep5Fragment();
        Bundle bdl = new Bundle(1);
        bdl.putString(LABEL, label);
        f.setArguments(bdl);
        return f; 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String label = getArguments().getString(LABEL);
		final View v = inflater.inflate(R.layout.fragment_contract_step_5, container, false);
		contract_step_title = (TextView) v.findViewById(R.id.contract_step_title);
		contract_step_5_form_area = (ScrollView) v.findViewById(R.id.contract_step_5_form_area);
		manual_card_form = (ManualTransactionView) v.findViewById(R.id.manual_card_form);
		// initView needs myActivity from onAttach and the handler. The handler is a field set when
		// the fragment is constructed, so it already exists here. This call links the card view's
		// messages to the callbacks below.
		manual_card_form.initView(myActivity, mViewHandler, ManualTransactionView.TYPE_CONTRACT, false);
		
		contract_step_title.setText(label.toUpperCase(Locale.getDefault()));
		contract_step_5_form_area.setScrollbarFadingEnabled(false);
		
		return v;
	}
	
	// Dispatches messages from the card form: 4 card number focus, 5 expiration month, 6 expiration year
	private final Handler mViewHandler = new Handler()
	{
		@Override 
		public void handleMessage(Message msg)
		{
			 // Message codes not listed here are ignored. The no-argument Handler is bound to the
			 // looper of the thread that constructed the fragment, so handleMessage runs on that
			 // thread.
			 switch (msg.what){
			
			 	case Index.CARD_NUMBER_CMD:
			 		uiCallbackStep5.onCardNumberChangeFocus();
		            break;
		         case Index.CARD_EXPIRATION_MONTH_CMD:
		        	uiCallbackStep5.onCardExpirationMonthClicked();
			        break;
			     case Index.CARD_EXPIRATION_YEAR_CMD:
			     	uiCallbackStep5.onCardExpirationYearClicked();
				    break;	
		     }	
		}
	};
	
	/**
	 * Each getter and setter hands off to the card view, so formats, checks and focus moves are
	 * whatever that view does. They need onCreateView to have set manual_card_form.
	 */
	public String getContractCardHolder(){
		return manual_card_form.getCardHolder();
	}
	
	public String getContractCardNumber(){
		return manual_card_form.getCardNumber();
	}
	
	public String getContractExpirationYear()
	{
        return manual_card_form.getCardExpirationYear();
    }
	
	public String getContractExpirationMonth()
	{
        return manual_card_form.getCardExpirationMonth();
    }
	
	public String getContractCvvNumber(){
		return manual_card_form.getCardCVVNumber();
	}
	
	public String getContractZipCode(){
		return manual_card_form.getCardZipCode();
	}
	
	public void setContractCardHolder(String text){
		manual_card_form.setCardHolder(text);
	}
	
	public void setContractCardNumber(String text){
		manual_card_form.setCardNumber(text);
	}
	
	/**
	 * requestNextFocus is passed to the card view unchanged, as is the flag in
	 * setContractExpirationMonth.
	 */
	public void setContractExpirationYear(String text, boolean requestNextFocus)
	{
        manual_card_form.setCardExpirationYear(text, requestNextFocus);
    }
	
	public void setContractExpirationMonth(String text, boolean requestNextFocus)
	{
        manual_card_form.setCardExpirationMonth(text, requestNextFocus);
    }
	
	public void setContractCvvNumber(String text){
		manual_card_form.setCardCVVNumber(text);
	}
	
	public void setContractZipCode(String text){
		manual_card_form.setCardZipCode(text);
	}
}
