/*
 * Builds a form for typing card details by hand: holder name, card number, expiry month and year,
 * CVV and ZIP code. The constructor inflates the layout, finds the fields and wires the listeners;
 * the host must then call initView with its Activity, Handler and a mode. Keyboard "next" and
 * "done" actions move focus from field to field. The expiry fields take no typing: focusing one
 * hides the keyboard and sends the host a Handler message asking for a picker. The host can then
 * push the chosen value back through the setters, and it reads, checks and clears the form with
 * the public methods.
 */
package com.pos.whitelabel.res.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pos.whitelabel.company.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.ToolsConstant;

import java.util.Locale;

/**
 * Compound view. The layout inflated into it must hold every id that setupView looks up.
 */
public class ManualTransactionView extends LinearLayout {
	
	/**
	 * Mode values for transactionType. Only TYPE_TRANSACTION changes behaviour: setupLabels adds a
	 * required-field marker when it is set.
	 */
	public static final int TYPE_TRANSACTION = 0;
	public static final int TYPE_CONTRACT = 1;
	int transactionType = TYPE_TRANSACTION;
	
	/**
	 * When true, "next" on the card number moves focus to the expiry month. When false, it closes
	 * the keyboard and ends the input instead.
	 */
	boolean goNextAfterCardNumber = false;
	
	Context mContext;
	Resources mResources;
	
	InputMethodManager inputManager;
	
	Activity myActivity;
	Handler mHandler;
	
	private TextView card_holder_label, card_number_label, card_expiration_date_label, card_cvv_number_label, card_zip_code_label;
	private EditText card_holder, card_number, card_expiration_month, card_expiration_year, card_cvv_number, card_zip_code;
	
	/**
	 * The order matters, because setupControls and setupLabels use the fields that setupView fills
	 * in. Labels are first drawn in the default TYPE_TRANSACTION mode.
	 */
	public ManualTransactionView (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		mContext = context;
		
		mResources = mContext.getResources();
		
		inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				
		LayoutInflater.from(mContext).inflate(
				R.layout.manual_transaction, this, true);
		
		setupView();
		
		setupControls();
		
		setupLabels();
	}
	
	/**
	 * Must run before the user triggers any listener, since the listeners use myActivity and
	 * mHandler. Labels are redrawn so a TYPE_CONTRACT mode takes effect.
	 */
	public void initView (Activity activity, Handler handler, int type, boolean goNext) {
		myActivity = activity;
		mHandler = handler;
		transactionType = type;
		
		goNextAfterCardNumber = goNext;
		
		setupLabels();
	}
	
	private void setupView () {
		card_holder_label = (TextView) findViewById(R.id.card_holder_label);
		card_holder = (EditText) findViewById(R.id.card_holder);
		card_number_label = (TextView) findViewById(R.id.card_number_label);
		card_number = (EditText) findViewById(R.id.card_number);
		card_expiration_date_label = (TextView) findViewById(R.id.card_expiration_date_label);
		card_expiration_month = (EditText) findViewById(R.id.card_expiration_month);
		card_expiration_year = (EditText) findViewById(R.id.card_expiration_year);
		card_cvv_number_label = (TextView) findViewById(R.id.card_cvv_number_label);
		card_cvv_number = (EditText) findViewById(R.id.card_cvv_number);
		card_zip_code_label = (TextView) findViewById(R.id.card_zip_code_label);
		card_zip_code = (EditText) findViewById(R.id.card_zip_code);
	}
	
	private void setupControls () {
		// With no key listener the expiry fields cannot be typed into. Their text only changes
		// through setCardExpirationMonth, setCardExpirationYear or clearManualCardEntry.
		card_expiration_month.setKeyListener(null);
		card_expiration_year.setKeyListener(null);
		
		// Each editor listener returns true only for the action it handles, so the IME's default
		// handling still runs for any other action.
		card_holder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					card_number.requestFocus();
			        handled = true;
			    }
				return handled;
			}
		});
		
		card_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Going to the month field fires its focus listener, which hides the keyboard
					// and asks the host for the month picker.
					if (goNextAfterCardNumber) {
						card_expiration_month.requestFocus();
						handled = true;
					}
					else {
						// Clearing focus also fires the card number's focus-loss listener, so the
						// host gets CARD_NUMBER_CMD here too.
						inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				        card_number.clearFocus();
				        handled = true;
					}
			    }
				return handled;
			}
		});
		
		// The picker request goes out only on gaining focus. If the field already has focus,
		// tapping it again sends nothing.
		card_expiration_month.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					// ask the host to show the expiration month picker
					mHandler.obtainMessage(Index.CARD_EXPIRATION_MONTH_CMD).sendToTarget();
				}
			}
		});
		
		card_expiration_year.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					// ask the host to show the expiration year picker
					mHandler.obtainMessage(Index.CARD_EXPIRATION_YEAR_CMD).sendToTarget();
				}
			}
		});
		
		card_cvv_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					card_zip_code.requestFocus();
			        handled = true;
			    }
				return handled;
			}
		});
		
		card_zip_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The ZIP code is the last field, so it listens for DONE rather than NEXT and only
				// closes the keyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        handled = true;
			    }
				return handled;
			}
		});
		
		// Fires every time the card number loses focus, whether by "next", by clearFocus or by a
		// tap on another field. The host may therefore get the message more than once.
		card_number.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// card number left: let the host check it
					mHandler.obtainMessage(Index.CARD_NUMBER_CMD).sendToTarget();
				}
			}
		});		
	}
	
	/**
	 * Public so the host can redraw the labels, for example after changing mode. Labels show
	 * upper-cased text in the default locale, and hints show the raw string.
	 */
	public void setupLabels () {
		card_holder_label.setText(mResources.getString(R.string.card_holder_name).toUpperCase(Locale.getDefault()));
		card_holder.setHint(mResources.getString(R.string.card_holder_name));
		// In TYPE_TRANSACTION mode, the card number and expiry date labels get " *" added to mark
		// them as required. Every other label is identical in both modes.
		card_number_label.setText(transactionType == TYPE_TRANSACTION ? mResources.getString(R.string.card_number).toUpperCase(Locale.getDefault())+" *" : mResources.getString(R.string.card_number).toUpperCase(Locale.getDefault()));
		card_number.setHint(mResources.getString(R.string.card_number));
		card_expiration_date_label.setText(transactionType == TYPE_TRANSACTION ? mResources.getString(R.string.expiration_date).toUpperCase(Locale.getDefault())+" *" : mResources.getString(R.string.expiration_date).toUpperCase(Locale.getDefault()));		
		card_expiration_month.setHint(mResources.getString(R.string.expiration_month));
		card_expiration_year.setHint(mResources.getString(R.string.expiration_year));
		card_cvv_number_label.setText(mResources.getString(R.string.cvv_number).toUpperCase(Locale.getDefault()));
		card_cvv_number.setHint(mResources.getString(R.string.cvv_number));
		card_zip_code_label.setText(mResources.getString(R.string.zip_code).toUpperCase(Locale.getDefault()));
		card_zip_code.setHint(mResources.getString(R.string.zip_code));
	}
	
	/**
	 * Resets all six fields, including the two expiry fields that the user cannot edit directly.
	 */
	public void clearManualCardEntry () {
		card_holder.setText("");
		card_number.setText("");
		card_expiration_month.setText("");
		card_expiration_year.setText("");
		
		card_cvv_number.setText("");
		card_zip_code.setText("");
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, so at most one toast appears.
	 * Only the card number length and the expiry month and year are checked. Holder, CVV and ZIP
	 * are never validated here.
	 */
	public boolean isManualCardEntryValid () {
		boolean validate = true;
		// Only the length is checked, and it must be from 14 to 16 characters. A 13-character
		// number fails and a 16-character number passes, whatever its digits are.
		if (card_number.getText().toString().length() < 14 || card_number.getText().toString().length() > 16) {
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), mResources.getString(R.string.card_number)), Toast.LENGTH_SHORT).show();
			validate = false;
		}
		else if (!ToolsConstant.isValidMonth(card_expiration_month.getText().toString())) {
			// The invalid_message format receives the name of the failed field as its argument.
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), mResources.getString(R.string.expiration_month_label)), Toast.LENGTH_SHORT).show();
			validate = false;
		}
		else if (!ToolsConstant.isValidYear(card_expiration_year.getText().toString())) {
			Toast.makeText(mContext, String.format(mResources.getString(R.string.invalid_message), mResources.getString(R.string.expiration_year_label)), Toast.LENGTH_SHORT).show();
			validate = false;
		}
		// True only when all three checks passed.
		return validate;
	}
	
	// GETTERS //

	public String getCardHolder () {
		// Each getter returns the field's current text as a plain String. An empty field gives "".
		return card_holder.getText().toString();
	}

	public String getCardNumber () {
		return card_number.getText().toString();
	}

	public String getCardExpirationMonth () {
		return card_expiration_month.getText().toString();
	}

	public String getCardExpirationYear () {
		return card_expiration_year.getText().toString();
	}

	public String getCardCVVNumber () {
		return card_cvv_number.getText().toString();
	}

	public String getCardZipCode () {
		return card_zip_code.getText().toString();
	}
	
	// SETTERS //
	
	public void setCardHolder (String cardHolder) {
		card_holder.setText(cardHolder);
	}

	public void setCardNumber (String cardNumber) {
		card_number.setText(cardNumber);
	}

	/**
	 * With changeFocus set, focus moves to the year field. Its focus listener then asks the host
	 * for the year picker, so the expiry entry chains from month to year.
	 */
	public void setCardExpirationMonth (String expMonth, boolean changeFocus) {
		card_expiration_month.setText(expMonth);
		if (changeFocus) card_expiration_year.requestFocus();
	}

	/**
	 * With changeFocus set, focus moves on to the CVV field, which accepts normal keyboard input.
	 */
	public void setCardExpirationYear (String expYear, boolean changeFocus) {
		card_expiration_year.setText(expYear);
		if (changeFocus) card_cvv_number.requestFocus();
	}

	public void setCardCVVNumber (String cardCVV) {
		card_cvv_number.setText(cardCVV);
	}

	public void setCardZipCode (String cardZip) {
		card_zip_code.setText(cardZip);
	}
}
