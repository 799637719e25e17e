/*
 * Shows a slide-in panel with a scroll wheel so the user can pick one value from a list. The list
 * is chosen by a SELECTION_* code: US states, merchant categories, merchant types, expiry months,
 * expiry years or card readers. The host calls initView with a Handler and then
 * openWheelChoiceView to load a list and preselect a row. showView and hideView animate the panel
 * and report the finished transition. All results and state changes go back as
 * Index.WHEEL_ACTION_CMD messages, with arg2 giving the kind of event. The inner adapter reads the
 * shared selection array, and split2 trims each item to the text before its first ';'.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pos.whitelabel.company.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.wheel.WheelView;
import com.pos.whitelabel.res.wheel.adapters.AbstractWheelTextAdapter;

import java.util.Calendar;

/**
 * Clicks from the backdrop and both buttons all come to this class's onClick.
 */
public class WheelChoiceView extends LinearLayout implements View.OnClickListener {
	
	Context mContext;
	
	Handler mHandler;
	
	/**
	 * Codes for the list to show. openWheelChoiceView stores the code in requestedData, and
	 * closeSelectionAndGetResult uses it to decide how to turn the chosen row into a result.
	 */
	public static final int SELECTION_STATE = 1;
	public static final int SELECTION_MERCHANT_CATEGORY = 2;
	public static final int SELECTION_MERCHANT_TYPE = 3;
	public static final int SELECTION_EXPIRATION_MONTH = 4;
	public static final int SELECTION_EXPIRATION_YEAR = 5;
	public static final int SELECTION_CARD_READER_BT = 6;
	public static final int SELECTION_CARD_READER_AUDIO = 7;
	
	/**
	 * The list the wheel shows right now. The adapter and closeSelectionAndGetResult both read it.
	 */
	private String selection[];
	private String expMonth[] = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
	/**
	 * Filled by setupLabels with eight years starting at the current one.
	 */
	private String expYear[] = new String[8];
	
	RelativeLayout wheel_choice;
	
	private LinearLayout view_area;
	
	TextView wheel_inst;
	
	WheelView wheel_view;
	
	private Button key_close, key_confirm;
	
	/**
	 * The last code passed to openWheelChoiceView. It stays 0 until then.
	 */
	int requestedData = 0;
	
	/**
	 * setupLabels runs here, so the expiry years are computed once, when the view is created.
	 */
	public WheelChoiceView (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		
		mContext = context;
		
		LayoutInflater.from(mContext).inflate(
				R.layout.wheel_choice_view, this, true);
		
		setupView();
		
		setupControls();
		
		setupLabels();
	}
	
	private void setupView () {
		wheel_choice = (RelativeLayout) findViewById(R.id.wheel_choice);
		view_area = (LinearLayout) findViewById(R.id.view_area);
		wheel_inst = (TextView) findViewById(R.id.wheel_inst);
		wheel_view = (WheelView) findViewById(R.id.wheel_view);
		// This first adapter is built while selection is still null. It is replaced each time
		// openWheelChoiceView loads a list.
		wheel_view.setViewAdapter(new SelectionAdapter(mContext));
		wheel_view.setVisibleItems(5);
		key_confirm = (Button) findViewById(R.id.key_confirm);
		key_close = (Button) findViewById(R.id.key_close); 
	}
	
	private void setupControls () {
		// The backdrop gets a listener but has no branch in onClick. Its clicks are taken and do
		// nothing, so they do not reach the views behind it.
		wheel_choice.setOnClickListener(this);
		key_close.setOnClickListener(this);
		key_confirm.setOnClickListener(this);
	}
	
	public void setupLabels () {
		Calendar c = Calendar.getInstance();
        
        int yyyy = c.get(Calendar.YEAR);
        
        // For a current year Y, the entries are Y, Y+1, … Y+7, each as text.
        for (int i = 0; i < expYear.length; i++) expYear[i] = String.valueOf(yyyy + i);
	}

	@Override
	public void onClick(View v) {
		if (v == key_close) {
			// Closing sends no result and is skipped when no Handler has been set. The -1 in arg1
			// matches the other wheel messages.
			if (mHandler != null) mHandler.obtainMessage(Index.WHEEL_ACTION_CMD, -1, Index.VIEW_STATE_CLOSE_ACTION).sendToTarget();
		}
		else if (v == key_confirm) {
			// Confirm sends the row under the wheel's center as the result.
			closeSelectionAndGetResult(wheel_view.getCurrentItem());
		}
	}

	public void initView (Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * For SELECTION_STATE, currentValue is a two-letter state code used to preselect a row. For
	 * SELECTION_MERCHANT_TYPE, currentItem picks which merchant-name array to load. Every other
	 * code ignores both and starts at row 0.
	 */
	public void openWheelChoiceView (int data, String currentValue, int currentItem) {
		requestedData = data;
		
		switch (requestedData) {
			case SELECTION_STATE:
				wheel_inst.setText("State");
				selection = mContext.getResources().getStringArray(R.array.states_usa);
				break;
				
			case SELECTION_MERCHANT_CATEGORY:
				wheel_inst.setText("Merchant Category");
				selection = mContext.getResources().getStringArray(R.array.merchant_categories);
				break;
			
			case SELECTION_MERCHANT_TYPE:
				wheel_inst.setText("Merchant Type");
				
				// currentItem 0 to 9 picks merchant_1_name to merchant_10_name. For example, 3
				// loads merchant_4_name.
				switch (currentItem) {
					case 0:
						selection = mContext.getResources().getStringArray(R.array.merchant_1_name);
						break;
					case 1:
						selection = mContext.getResources().getStringArray(R.array.merchant_2_name);
						break;
					case 2:
						selection = mContext.getResources().getStringArray(R.array.merchant_3_name);
						break;
					case 3:
						selection = mContext.getResources().getStringArray(R.array.merchant_4_name);
						break;
					case 4:
						selection = mContext.getResources().getStringArray(R.array.merchant_5_name);
						break;
					case 5:
						selection = mContext.getResources().getStringArray(R.array.merchant_6_name);
						break;
					case 6:
						selection = mContext.getResources().getStringArray(R.array.merchant_7_name);
						break;
					case 7:
						selection = mContext.getResources().getStringArray(R.array.merchant_8_name);
						break;
					case 8:
						selection = mContext.getResources().getStringArray(R.array.merchant_9_name);
						break;
					case 9:
						selection = mContext.getResources().getStringArray(R.array.merchant_10_name);
						break;
					// Outside 0 to 9, selection keeps whatever list was loaded before.
					default:
						break;
				}
				
				break;
			
			case SELECTION_EXPIRATION_MONTH:
				wheel_inst.setText("Exp Month");
				selection = expMonth;
				break;
				
			case SELECTION_EXPIRATION_YEAR:
				wheel_inst.setText("Exp Year");
				selection = expYear;
				break;
				
			case SELECTION_CARD_READER_BT:
				wheel_inst.setText("Card Reader BT");
				selection = mContext.getResources().getStringArray(R.array.card_reader_bt);
				break;
				
			case SELECTION_CARD_READER_AUDIO:
				wheel_inst.setText("Card Reader Audio");
				selection = mContext.getResources().getStringArray(R.array.card_reader_audio);
				break;
				
			default:
				break;
		}
		
		// A fresh adapter makes the wheel read the new selection length and items.
		wheel_view.setViewAdapter(new SelectionAdapter(mContext));
		wheel_view.setVisibleItems(5);
		
		switch (requestedData) {
		
			case SELECTION_STATE:
				// Maps each code to its row in the order of this chain: "AL" to 0, "DC" to 8, "WY"
				// to 50. The states_usa array must list states in this same order. Any code that
				// is not matched, including an empty string, selects row 0. A null currentValue
				// would fail on equals.
				if (currentValue.equals("AL")) wheel_view.setCurrentItem(0);
				else if (currentValue.equals("AK")) wheel_view.setCurrentItem(1);
				else if (currentValue.equals("AZ")) wheel_view.setCurrentItem(2);
				else if (currentValue.equals("AR")) wheel_view.setCurrentItem(3);
				else if (currentValue.equals("CA")) wheel_view.setCurrentItem(4);
				else if (currentValue.equals("CO")) wheel_view.setCurrentItem(5);
				else if (currentValue.equals("CT")) wheel_view.setCurrentItem(6);
				else if (currentValue.equals("DE")) wheel_view.setCurrentItem(7);
				else if (currentValue.equals("DC")) wheel_view.setCurrentItem(8);
				else if (currentValue.equals("FL")) wheel_view.setCurrentItem(9);
				else if (currentValue.equals("GA")) wheel_view.setCurrentItem(10);
				else if (currentValue.equals("HI")) wheel_view.setCurrentItem(11);
				else if (currentValue.equals("ID")) wheel_view.setCurrentItem(12);
				else if (currentValue.equals("IL")) wheel_view.setCurrentItem(13);
				else if (currentValue.equals("IN")) wheel_view.setCurrentItem(14);
				else if (currentValue.equals("IA")) wheel_view.setCurrentItem(15);
				else if (currentValue.equals("KS")) wheel_view.setCurrentItem(16);
				else if (currentValue.equals("KY")) wheel_view.setCurrentItem(17);
				else if (currentValue.equals("LA")) wheel_view.setCurrentItem(18);
				else if (currentValue.equals("ME")) wheel_view.setCurrentItem(19);
				else if (currentValue.equals("MD")) wheel_view.setCurrentItem(20);
				else if (currentValue.equals("MA")) wheel_view.setCurrentItem(21);
				else if (currentValue.equals("MI")) wheel_view.setCurrentItem(22);
				else if (currentValue.equals("MN")) wheel_view.setCurrentItem(23);
				else if (currentValue.equals("MS")) wheel_view.setCurrentItem(24);
				else if (currentValue.equals("MO")) wheel_view.setCurrentItem(25);
				else if (currentValue.equals("MT")) wheel_view.setCurrentItem(26);
				else if (currentValue.equals("NE")) wheel_view.setCurrentItem(27);
				else if (currentValue.equals("NV")) wheel_view.setCurrentItem(28);
				else if (currentValue.equals("NH")) wheel_view.setCurrentItem(29);
				else if (currentValue.equals("NJ")) wheel_view.setCurrentItem(30);
				else if (currentValue.equals("NM")) wheel_view.setCurrentItem(31);
				else if (currentValue.equals("NY")) wheel_view.setCurrentItem(32);
				else if (currentValue.equals("NC")) wheel_view.setCurrentItem(33);
				else if (currentValue.equals("ND")) wheel_view.setCurrentItem(34);
				else if (currentValue.equals("OH")) wheel_view.setCurrentItem(35);
				else if (currentValue.equals("OK")) wheel_view.setCurrentItem(36);
				else if (currentValue.equals("OR")) wheel_view.setCurrentItem(37);
				else if (currentValue.equals("PA")) wheel_view.setCurrentItem(38);
				else if (currentValue.equals("RI")) wheel_view.setCurrentItem(39);
				else if (currentValue.equals("SC")) wheel_view.setCurrentItem(40);
				else if (currentValue.equals("SD")) wheel_view.setCurrentItem(41);
				else if (currentValue.equals("TN")) wheel_view.setCurrentItem(42);
				else if (currentValue.equals("TX")) wheel_view.setCurrentItem(43);
				else if (currentValue.equals("UT")) wheel_view.setCurrentItem(44);
				else if (currentValue.equals("VT")) wheel_view.setCurrentItem(45);
				else if (currentValue.equals("VA")) wheel_view.setCurrentItem(46);
				else if (currentValue.equals("WA")) wheel_view.setCurrentItem(47);
				else if (currentValue.equals("WV")) wheel_view.setCurrentItem(48);
				else if (currentValue.equals("WI")) wheel_view.setCurrentItem(49);
				else if (currentValue.equals("WY")) wheel_view.setCurrentItem(50);
				else wheel_view.setCurrentItem(0);
				
				break;
				
			default:
				// Every list except states opens on its first row.
				wheel_view.setCurrentItem(0);
				break;
		}
	}
	
	/**
	 * index must be a valid row of the current selection. The result message carries the row as
	 * "wheel_pos" and the value as "res_1" in its Bundle. Unlike the close button, this path needs
	 * mHandler to be set.
	 */
	public void closeSelectionAndGetResult (int index) {
		String result;
		
		// State rows are shown by name, so the name goes through ToolsConstant.getStateCode before
		// it is sent. Every other list sends the raw item, including any text after ';'.
		if (requestedData == SELECTION_STATE) result = ToolsConstant.getStateCode(mContext, selection[index]);
		else result = selection[index];
		
		Message msg = mHandler.obtainMessage(Index.WHEEL_ACTION_CMD, -1, Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT);
		
		Bundle b = new Bundle ();
		b.putInt("wheel_pos", index);
		b.putString("res_1", result);
		msg.setData(b);
		
		msg.sendToTarget();
	}
	
	/**
	 * Inner class so it can read the outer selection field directly, which means it always
	 * reflects the most recently loaded list.
	 */
	private class SelectionAdapter extends AbstractWheelTextAdapter {
        
        /**
         * Constructor
         */
        protected SelectionAdapter(Context context) {
            // Uses the wheel_row layout, with its wheel_row_label text view showing each item's
            // text.
            super(context, R.layout.wheel_row, 0);
            setItemTextResource(R.id.wheel_row_label);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent); 
            ImageView img = (ImageView) view.findViewById(R.id.wheel_row_image);
            // Hides the row image every time a row is bound, whether the row is new or recycled.
            img.setVisibility(View.GONE);            
            return view;
        }
         
        @Override
        public int getItemsCount() {
            // The count comes from whatever array is in selection when the wheel asks for it.
            return selection.length;
        }
        
        @Override
        protected CharSequence getItemText(int i) {
        	
        	String value = selection[i];
        	
        	try {
        		// Shows only the text before the first ';'. For "Retail;12", split2 gives
        		// ["Retail"], so the row shows "Retail". "Retail" with no ';' gives an empty
        		// array, so the full text is kept.
        		String s[] = split2(selection[i], ";");
        		if (s != null && s.length > 0) value = s[0];
            } catch (Exception e) { }
        	
        	return value;
        }
    }
	
	public int getRequestedData () {
		return requestedData;
	}
	
	/**
	 * The panel becomes visible at once. The host hears VIEW_STATE_OPENED only when the slide-in
	 * animation ends.
	 */
	public void showView () {
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Needs mHandler to be set, unlike the close button's check.
				mHandler.obtainMessage(Index.WHEEL_ACTION_CMD, -1, Index.VIEW_STATE_OPENED).sendToTarget();
			}
        });
				
		view_area.startAnimation(anim);
		view_area.setVisibility(View.VISIBLE);
	}

	/**
	 * Like showView, but it sends VIEW_STATE_CLOSED when the slide-out animation ends.
	 */
	public void hideView () {
		Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mHandler.obtainMessage(Index.WHEEL_ACTION_CMD, -1, Index.VIEW_STATE_CLOSED).sendToTarget();
			}
        });
		
		view_area.startAnimation(anim);
		view_area.setVisibility(View.GONE);
	}
	
	/**
	 * Splits on a single-character separator, since each character is compared on its own. Only
	 * pieces that end in a separator are kept, and any text after the last separator is dropped.
	 * For "a;b;c", the result is ["a","b"].
	 */
	public static String[] split2(String string, String separator) {
		 
		String array[];
		 
		int lenght = string.length();
		 
		int count = 0;
		 
		// The first pass counts separators so the array can be sized exactly.
		for (int i= 0;i<lenght;i++){
		 
			if (string.substring(i,i + 1).equals(separator)){
				count += 1;
		    }
		}
		
		// With no separator, count is 0 and the result is an empty array, not the whole string.
		array = new String[count];
		count = 0;
		int pos = 0;
		 
		for (int i= 0;i<lenght;i++){
			 
			if (string.substring(i,i + 1).equals(separator)){
				// Each piece runs from just after the previous separator to the current one. Two
				// separators in a row give an empty piece.
				array[count] = string.substring(pos, i);
				pos = i +1;
				count += 1;
		    }
		}
		
		return array;
	}
}
