/*
 * Runs an order screen for two card-reader models. The user sets quantities with plus and minus
 * buttons, and each change rebuilds the Transaction cart and the total shown on the action-bar
 * button. Pressing that button swaps the selection area for a manual card form. Submitting the
 * form posts the card fields to mBluetoothHandler as a CARD_SWIPED message, so manual entry takes
 * the same path as a swipe into cardSwipedOnCardReaderAction. mViewHandler drives the expiration
 * wheel picker, and the visibility of card_reader_order_area decides what the button, back key and
 * home icon do.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.Item;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.util.Tools;
import com.pos.whitelabel.res.view.ManualTransactionView;
import com.pos.whitelabel.res.view.WheelChoiceView;

import java.util.Locale;

/**
 * Silences lint about the anonymous Handler subclasses kept in fields and about constants from
 * newer API levels.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class OrderCardReaderActivity extends SherlockActivity implements View.OnClickListener {
	
	// Built from the runtime class, so a subclass would log under its own name.
	private final String TAG = getClass().getSimpleName();
	
	// Stays false until onCreate reads the preference; every lifecycle log call passes it to
	// Logging.
	private boolean debug = false;
	
	Context mContext;
	Resources mResources;
	
	// UI Elements
	private View action_bar_custom;
	private ImageView action_bar_custom_bt_reader_img;
	private ImageView action_bar_custom_audio_reader_img;
	private Button action_bar_custom_btn;
	
	private TextView activity_title;
	
	private LinearLayout card_reader_selection_area;
	
	private LinearLayout card_reader_selection_magtek_btn;
	private TextView card_reader_selection_magtek_label;
	private EditText card_reader_selection_magtek_quantity;
	private TextView card_reader_selection_magtek_separator;
	private EditText card_reader_selection_magtek_price;
	private ImageView card_reader_selection_magtek_image;
	private TextView card_reader_selection_magtek_remove;
	private TextView card_reader_selection_magtek_add;
	
	private LinearLayout card_reader_selection_bluebamboo_btn;
	private TextView card_reader_selection_bluebamboo_label;
	private EditText card_reader_selection_bluebamboo_quantity;
	private TextView card_reader_selection_bluebamboo_separator;
	private EditText card_reader_selection_bluebamboo_price;
	private ImageView card_reader_selection_bluebamboo_image;		
	private TextView card_reader_selection_bluebamboo_remove;	
	private TextView card_reader_selection_bluebamboo_add;
	
	private LinearLayout card_reader_order_area;

	private ScrollView card_reader_order_form_area;
	
	private ManualTransactionView manual_card_form;
	
	private WheelChoiceView wheel_choice_view;
	
	// Recomputed by updateTotalPrice and used only for the button label and visibility; the card
	// step reads its amount from the Transaction instead.
	int total_price = 0;
	
	// Counts never go below zero because both remove branches check for a positive value first;
	// adding has no upper bound.
	int nb_magtek = 0;
	// Unit prices are assigned once in onCreate and shown through Tools.getValueFormattedLabel.
	int price_magtek = 0;
	
	int nb_bb = 0;
	int price_bb = 0;
	
	// Keyboard manager
	InputMethodManager inputManager;
	
	// Elvero Transaction
	ProcessingProvider mProvider;
	// Created once in onCreate and kept while the user moves between the two areas. Its cart is
	// refilled on every updateTotalPrice, and its card fields are set only by
	// cardSwipedOnCardReaderAction.
	Transaction mTransaction;
	
	/*
	 * BLUETOOTH HANDLER
	 */
	
	private final Handler mBluetoothHandler = new Handler() {
		// Both message kinds are acted on only when arg1 is 1, which is what verifyManualCardEntry
		// sends; any other arg1 is ignored. The handler is created during construction, so it runs
		// on the activity's main thread.
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case Index.CARD_SWIPED:
				
				switch (msg.arg1) {
				case 1:
					// The false flag marks the data as not encrypted, matching the manual form
					// that feeds this path.
					cardSwipedOnCardReaderAction(msg, false);
					
					break;
					
				default:
					break;
				}
				
				break;
				
			case Index.CARD_SWIPED_ERROR_PARSING:
				
				switch (msg.arg1) {
				case 1:
					errorCardParsingOnCardReaderAction();
					
					break;
					
				default:
					break;
				}
				
				break;
				
			default:
				break;
			}
		}
	};
	
	/* **********************************
	 * ACTIVITY STATE FUNCTIONS
	 * **********************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes first; it is
        // what lets the spinner be switched off below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the display awake while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		setContentView(R.layout.activity_order_card_reader);
		
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
		
		mContext = this;
		
		// Relies on mContext being assigned just above.
		debug = AppPreferences.isDebuggingEnabled(mContext);
		
		mResources = mContext.getResources();
		
		mProvider = new ProcessingProvider();
		
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Set up the custom action bar
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setIcon(R.drawable.company_logo);
		
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Finds the home icon view to restyle it. When the platform id gives no view, it falls
		// back to looking up a system id by name; getIdentifier returns 0 when that id is missing,
		// hence the positive check.
		if (Build.VERSION.SDK_INT > 11) {
			// For the new Actionbar Action bar
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			
			if (home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				
				if (actionBarTitleId > 0) {
					home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				}
			}
			
		} else {
			// For the old Action bar
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}
		}
		
		// Must exist before setupLabels, because updateTotalPrice writes the cart into it.
		mTransaction = new Transaction();
		
		// Set before setupLabels so the price fields show these values.
		price_magtek = 7999;
		price_bb = 32999;
		
		// The order matters: setupView binds the fields that setupLabels writes and that
		// setupController attaches listeners to.
		setupView();
		
		setupLabels();
		
		setupController();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Logging.writeLogError(debug, TAG, "+++ START +++");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Logging.writeLogError(debug, TAG, "+++ RESUME +++");
		
	}
	
	// Binds every widget field and hides the custom action-bar images and button. The button stays
	// hidden until updateTotalPrice finds a nonzero total.
	public void setupView() {
		
		/* *******************************
		 * ACTIONBAR CUSTOM VIEW
		 * *******************************
		 */
		
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);	
		action_bar_custom_btn.setVisibility(View.GONE);
		
		activity_title = (TextView) findViewById(R.id.activity_title);
		
		card_reader_selection_area = (LinearLayout) findViewById(R.id.card_reader_selection_area);
		
		card_reader_selection_magtek_btn = (LinearLayout) findViewById(R.id.card_reader_selection_magtek_btn);
		card_reader_selection_magtek_label = (TextView) findViewById(R.id.card_reader_selection_magtek_label);
		card_reader_selection_magtek_quantity = (EditText) findViewById(R.id.card_reader_selection_magtek_quantity);	
		card_reader_selection_magtek_separator = (TextView) findViewById(R.id.card_reader_selection_magtek_separator);
		card_reader_selection_magtek_price = (EditText) findViewById(R.id.card_reader_selection_magtek_price);
		card_reader_selection_magtek_image = (ImageView) findViewById(R.id.card_reader_selection_magtek_image);
		card_reader_selection_magtek_remove = (TextView) findViewById(R.id.card_reader_selection_magtek_remove);
		card_reader_selection_magtek_add = (TextView) findViewById(R.id.card_reader_selection_magtek_add);
		
		card_reader_selection_bluebamboo_btn = (LinearLayout) findViewById(R.id.card_reader_selection_bluebamboo_btn);
		card_reader_selection_bluebamboo_label = (TextView) findViewById(R.id.card_reader_selection_bluebamboo_label);
		card_reader_selection_bluebamboo_quantity = (EditText) findViewById(R.id.card_reader_selection_bluebamboo_quantity);	
		card_reader_selection_bluebamboo_separator = (TextView) findViewById(R.id.card_reader_selection_bluebamboo_separator);
		card_reader_selection_bluebamboo_price = (EditText) findViewById(R.id.card_reader_selection_bluebamboo_price);
		card_reader_selection_bluebamboo_image = (ImageView) findViewById(R.id.card_reader_selection_bluebamboo_image);	
		card_reader_selection_bluebamboo_remove = (TextView) findViewById(R.id.card_reader_selection_bluebamboo_remove);
		card_reader_selection_bluebamboo_add = (TextView) findViewById(R.id.card_reader_selection_bluebamboo_add);
		
		// Quantities change only through the plus and minus labels, and prices are for display
		// only.
		card_reader_selection_magtek_quantity.setEnabled(false);
		card_reader_selection_bluebamboo_quantity.setEnabled(false);
		
		card_reader_selection_magtek_price.setEnabled(false);
		card_reader_selection_bluebamboo_price.setEnabled(false);
		
		// On the keyboard's done action, hides the soft keyboard using the focused window's token.
		// It returns true only in that case, so other actions keep their default handling.
		card_reader_selection_magtek_quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				
				return handled;
			}
		});
		
		card_reader_selection_bluebamboo_quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				
				return handled;
			}
		});
		
		card_reader_order_area = (LinearLayout) findViewById(R.id.card_reader_order_area);
		// Hidden so the screen opens on the reader selection.
		card_reader_order_area.setVisibility(View.GONE);
		
		card_reader_order_form_area = (ScrollView) findViewById(R.id.card_reader_order_form_area);
		
		manual_card_form = (ManualTransactionView) findViewById(R.id.manual_card_form);
		// mViewHandler is usable here even though it is declared further down, because field
		// initializers run at construction, before onCreate.
		manual_card_form.initView(this, mViewHandler, ManualTransactionView.TYPE_TRANSACTION, true);
		
		wheel_choice_view = (WheelChoiceView) findViewById(R.id.wheel_choice_view);
		wheel_choice_view.initView(mViewHandler);
		
		// Stays hidden until the form asks for a month or year.
		wheel_choice_view.setVisibility(View.GONE);
		
		// Removing the key listener stops key input on the price fields on top of disabling them.
		card_reader_selection_magtek_price.setKeyListener(null);
		card_reader_selection_bluebamboo_price.setKeyListener(null);
	}
	
	public void setupLabels() {
		
		activity_title.setText(mResources.getString(R.string.order_reader).toUpperCase(Locale.getDefault()));
		
		action_bar_custom_btn.setText(mResources.getString(R.string.submit).toUpperCase(Locale.getDefault()));
		// Overwrites the SUBMIT text set just above: with both counts at zero, the button gets
		// empty text and is hidden.
		updateTotalPrice();
		
		card_reader_selection_magtek_label.setText("Magtek uDynamo");
		card_reader_selection_magtek_quantity.setText(String.valueOf(nb_magtek));	
		card_reader_selection_magtek_separator.setText("X");
		card_reader_selection_magtek_price.setText(Tools.getValueFormattedLabel(price_magtek));
		card_reader_selection_magtek_image.setImageResource(R.drawable.device_card_reader_magtek_audio);
		
		card_reader_selection_bluebamboo_btn = (LinearLayout) findViewById(R.id.card_reader_selection_bluebamboo_btn);
		card_reader_selection_bluebamboo_label.setText("Bluebamboo P25");
		card_reader_selection_bluebamboo_quantity.setText(String.valueOf(nb_bb));	
		card_reader_selection_bluebamboo_separator.setText("X");
		card_reader_selection_bluebamboo_price.setText(Tools.getValueFormattedLabel(price_bb));
		card_reader_selection_bluebamboo_image.setImageResource(R.drawable.device_card_reader_with_printer_bluebamboo_bluetooth);
		
		card_reader_selection_magtek_remove.setText("-");
		card_reader_selection_magtek_add.setText("+");
		
		card_reader_selection_bluebamboo_remove.setText("-");
		card_reader_selection_bluebamboo_add.setText("+");
	}
	
	// Every click goes to onClick, which tells the sources apart by reference.
	public void setupController() {
		action_bar_custom_btn.setOnClickListener(this);
		
		card_reader_selection_magtek_btn.setOnClickListener(this);
		card_reader_selection_bluebamboo_btn.setOnClickListener(this);
		
		card_reader_selection_magtek_remove.setOnClickListener(this);
		card_reader_selection_magtek_add.setOnClickListener(this);
		
		card_reader_selection_bluebamboo_remove.setOnClickListener(this);
		card_reader_selection_bluebamboo_add.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		// The button has two roles, chosen by whether the order area is showing. From the
		// selection area a press reveals the form and relabels the button SUBMIT; from the form a
		// press validates the entry. When isAuthorizedAction is false, a press does nothing.
		if (v == action_bar_custom_btn) {
			// STEP 1 - Process with the card information
			if (this.isAuthorizedAction()) {
				// It is an authorized action
				if (card_reader_order_area.getVisibility() == View.VISIBLE) {
					
					verifyManualCardEntry();
					
				} else {
					
					// The button can only be pressed while visible, and it only shows for a
					// nonzero total, so this keeps it shown under its new label.
					action_bar_custom_btn.setVisibility(View.VISIBLE);
					
					card_reader_selection_area.setVisibility(View.GONE);
					card_reader_order_area.setVisibility(View.VISIBLE);
					
					action_bar_custom_btn.setText(mResources.getString(R.string.submit).toUpperCase(Locale.getDefault()));
				}
			}
			
		} else if (v == card_reader_selection_magtek_remove) {
			
			// The quantity field is refreshed and the total recomputed even when the count is
			// already zero.
			if (nb_magtek > 0) {
				nb_magtek -= 1;
			}
			card_reader_selection_magtek_quantity.setText(String.valueOf(nb_magtek));	
			
			updateTotalPrice();
			
		} else if (v == card_reader_selection_magtek_add) {
			
			// No upper limit is applied to the count.
			nb_magtek += 1;
			card_reader_selection_magtek_quantity.setText(String.valueOf(nb_magtek));	
			
			updateTotalPrice();
			
		} else if (v == card_reader_selection_bluebamboo_remove) {
			
			if (nb_bb > 0) {
				nb_bb -= 1;
			}
			card_reader_selection_bluebamboo_quantity.setText(String.valueOf(nb_bb));		
			
			updateTotalPrice();
			
		} else if (v == card_reader_selection_bluebamboo_add) {
			
			nb_bb += 1;
			card_reader_selection_bluebamboo_quantity.setText(String.valueOf(nb_bb));
			
			updateTotalPrice();
			
		}
	}
	
	
	// Multiplies each count by its unit price, so two of the first reader and one of the second
	// give 2*7999 + 1*32999 = 48997, and the button reads "PAY " plus that amount formatted. Each
	// cart Item is given the line amount, not the unit price, and a zero count adds no item.
	public void updateTotalPrice() {
		total_price = (nb_magtek * price_magtek) + (nb_bb * price_bb);
		
		// The ordered readers are the transaction's items, so the card step finds their total and takes the card.
		mTransaction.removeAllItemToCart();
		if (nb_magtek > 0) mTransaction.addItemToCart(new Item(0L, "Magtek uDynamo", nb_magtek * price_magtek, Item.AMOUNT_TYPE_UNIT, Item.UNIT_TYPE_QUANTITY));
		if (nb_bb > 0) mTransaction.addItemToCart(new Item(0L, "Bluebamboo P25", nb_bb * price_bb, Item.AMOUNT_TYPE_UNIT, Item.UNIT_TYPE_QUANTITY));
		
		// A zero total hides the button, so the order form cannot be opened with an empty cart.
		if (total_price != 0) {
			action_bar_custom_btn.setText("PAY " + Tools.getValueFormattedLabel(total_price));
			action_bar_custom_btn.setVisibility(View.VISIBLE);
		} else {
			action_bar_custom_btn.setText("");
			action_bar_custom_btn.setVisibility(View.GONE);
		}
	}
	
	/*
	 * STEP 2.1 - Validate the manual card entry and forward it like a swipe
	 */
	
	public void verifyManualCardEntry() {
		// ManualTransactionView decides whether the entry is valid.
		boolean authorized = manual_card_form.isManualCardEntryValid();
		
		if (authorized) {
			
			// Submit the card manually, without encrypted data
			
			String[] toBeReturned = {
					manual_card_form.getCardHolder(),
					manual_card_form.getCardNumber(),
					manual_card_form.getCardExpirationMonth(),
					manual_card_form.getCardExpirationYear(),
					"",
					manual_card_form.getCardCVVNumber(),
					manual_card_form.getCardZipCode()
			};
			
			// arg1 is 1 so the handler dispatches the message. Sending it rather than calling the
			// method directly defers the processing to a later turn of the handler's message loop.
			Message msg = mBluetoothHandler.obtainMessage(Index.CARD_SWIPED, 1, -1);
			Bundle bundle = new Bundle();
			bundle.putStringArray(Index.CARD_DATA, toBeReturned);
			// The encrypted slot is null; the card step does not read it and clears the
			// Transaction's encrypted data itself.
			bundle.putStringArray(Index.CARD_DATA_ENCRYPTED, null);
			msg.setData(bundle);
			mBluetoothHandler.sendMessage(msg);
			
		} else {
			
			manualCardRefused();
			
		}

	}
	
	public void manualCardRefused() {
		// Shakes the form's scroll view to signal a refused entry; the listener callbacks are
		// empty.
		Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		
		shake.setAnimationListener(new Animation.AnimationListener() {
			
		    public void onAnimationStart(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {
		    }
		    public void onAnimationEnd(Animation animation) {
		    }
		});
		
		card_reader_order_form_area.startAnimation(shake);
	}
	
		
	/*
	 * SWIPE FUNCTIONS
	 */
	
	public void errorCardParsingOnCardReaderAction() {
		
		// Only shows a toast; no field or Transaction state changes.
		Toast.makeText(mContext, "Card Parsing Error!", Toast.LENGTH_LONG).show();
		
	}
	
	// Checks run in order: connectivity, a nonzero cart amount, then the payment method. Each
	// failed check shows a toast and leaves the Transaction untouched. msg must carry CARD_DATA
	// with at least seven entries, in the positions verifyManualCardEntry uses.
	public void cardSwipedOnCardReaderAction(Message msg, boolean isEncrypted) {

		// Step 1 - Check the internet connection
		if (!ToolsConstant.checkInternetConnection(mContext)) {
			Toast.makeText(mContext, mResources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Step 2 - Check that the order amount is not empty
		int order_amount = mTransaction.getTotalAmount();
			
		if (order_amount != 0) {
			// Step 3 - Retrieve the card data from the message
			String[] cardData = msg.getData().getStringArray(Index.CARD_DATA);
			
			String card_holder_name = cardData[0];
			String card_number = cardData[1];
			String card_expiration_month = cardData[2];
			String card_expiration_year = cardData[3];
			String additional_data = cardData[4];
			String card_cvv = cardData[5];
			String card_zip_code = cardData[6];
			
			// Transaction derives the method id from the card number. An id equal to "CA" is
			// refused with the invalid_payment toast, and no card fields are set.
			String paymentMethod = Transaction.getPaymentMethodId(card_number);
			if (!paymentMethod.equals("CA")) {
				mTransaction.setPaymentMethod(paymentMethod);
				mTransaction.setCardHolderName(card_holder_name);
				mTransaction.setCardNumber(card_number);
				mTransaction.setCardExpirationMonth(card_expiration_month);
				mTransaction.setCardExpirationYear(card_expiration_year);
				mTransaction.setCardAdditionalData(additional_data);
				mTransaction.setCardCvv(card_cvv);
				mTransaction.setBillingZipCode(card_zip_code);
				mTransaction.setCardEncryptedData(null);

				// The confirmation text comes from the card_swiped format string, filled with
				// getCardNumberEncrypted.
				Toast.makeText(mContext, String.format(mResources.getString(R.string.card_swiped), mTransaction.getCardNumberEncrypted()), Toast.LENGTH_LONG).show();
				
		        // The payment type is set after all card fields have been copied.
		        mTransaction.setPaymentType(Index.PAYMENT_TYPE_MANUAL_NON_ENCRYPTED);
			} else {
				Toast.makeText(mContext, mResources.getString(R.string.invalid_payment), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(mContext, "The cart is empty!", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	
	/* **********************************
	 * OTHER ACTIVITY STATE FUNCTIONS
	 * **********************************
	 */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home from the form returns to the selection area. updateTotalPrice then restores the
			// PAY label and the visibility that SUBMIT replaced. Card fields already set on the
			// Transaction are not cleared.
			if (card_reader_order_area.getVisibility() == View.VISIBLE) {
				action_bar_custom_btn.setVisibility(View.GONE);
				
				card_reader_order_area.setVisibility(View.GONE);
				card_reader_selection_area.setVisibility(View.VISIBLE);
				
				updateTotalPrice();
			} else {
				leaveActivity();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	// Defaults to true. When false, the action-bar button and leaveActivity do nothing, so back
	// and home on the selection area keep the user on this screen.
	boolean authorizedAction = true;
	
	public void setAuthorizedAction(boolean authorized) {
		authorizedAction = authorized;
	}
	
	public boolean isAuthorizedAction() {
		return authorizedAction;
	}
	
	@Override
	public void onBackPressed() {
		
		// Mirrors the home icon. super is not called, so the activity closes only through
		// leaveActivity.
		if (card_reader_order_area.getVisibility() == View.VISIBLE) {
			action_bar_custom_btn.setVisibility(View.GONE);
			
			card_reader_order_area.setVisibility(View.GONE);
			card_reader_selection_area.setVisibility(View.VISIBLE);
			
			updateTotalPrice();
		} else {
			leaveActivity();
		}
		
	}
	
	// Finishes only when the action is authorized.
	public void leaveActivity() {
		if (this.isAuthorizedAction()) {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Logging.writeLogError(debug, TAG, "--- PAUSE ---");
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Logging.writeLogError(debug, TAG, "--- STOP ---");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Logging.writeLogError(debug, TAG, "--- DESTROY ---");
	}
	
	/*
	 * VIEW FUNCTIONS
	 */
	
	public void showView(int forView) {
		// Makes the wheel visible before asking it to animate in; other ids are ignored.
		switch (forView) {
		case Index.WHEEL_ACTION_CMD:
			wheel_choice_view.setVisibility(View.VISIBLE);
			wheel_choice_view.showView();
			
			break;
			
		default:
			break;
		}
	}
	
	// Leaves visibility alone; the wheel is set to GONE only when mViewHandler receives
	// VIEW_STATE_CLOSED.
	public void hideView(int forView) {
		switch (forView) {
		
		case Index.WHEEL_ACTION_CMD:
			wheel_choice_view.hideView();
			
			break;
			
		default:
			break;
			
		}
	}
	
	// data_requested comes from the wheel and selects the form field the picked value goes to; any
	// other value changes nothing.
	public void viewResultAction(Message msg, int data_requested) {
		String pickedValue = null;
		
		// The chosen value is read only from a what=3 message; for any other message pickedValue stays
		// null.
		if (msg.what == Index.WHEEL_ACTION_CMD) {
			Bundle data = msg.getData();
			pickedValue = data.getString(Index.RESULT_DATA_1);
			
			hideView(Index.WHEEL_ACTION_CMD);
		}
		
		switch (data_requested) {
		case WheelChoiceView.SELECTION_EXPIRATION_MONTH:
			
			manual_card_form.setCardExpirationMonth(pickedValue, true);
			
			break;
			
		case WheelChoiceView.SELECTION_EXPIRATION_YEAR:
			
			// Keep only the last two digits of the year
			if (pickedValue.length() >= 2) {
				// A four-digit year keeps its last two digits, and a one-character value passes
				// unchanged.
				pickedValue = pickedValue.substring(pickedValue.length() - 2, pickedValue.length());
			}
			
			manual_card_form.setCardExpirationYear(pickedValue, true);
			
			break;
		}
	}
	
	/*
	 * VIEW HANDLER
	 */
	
	private final Handler mViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case Index.CARD_EXPIRATION_MONTH_CMD:
				
				// Opens the wheel in month mode, then shows it through showView.
				wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_MONTH, "", 0);
				
				showView(Index.WHEEL_ACTION_CMD);
				
				break;
				
			case Index.CARD_EXPIRATION_YEAR_CMD:
				
				wheel_choice_view.openWheelChoiceView(WheelChoiceView.SELECTION_EXPIRATION_YEAR, "", 0);
				
				showView(Index.WHEEL_ACTION_CMD);
				
				break;
				
			case Index.WHEEL_ACTION_CMD:
				
				// arg2 carries the wheel's state, and unknown states are ignored.
				switch (msg.arg2) {
				case Index.VIEW_STATE_CLOSE_ACTION:
					
					hideView(Index.WHEEL_ACTION_CMD);
					
					break;
					
				case Index.VIEW_STATE_CLOSE_ACTION_WITH_RESULT:
					
					// Passes the wheel's requested-data mode so the value goes into the month or
					// the year field.
					viewResultAction(msg, wheel_choice_view.getRequestedData());
					
					break;
					
				case Index.VIEW_STATE_CLOSED:
					
					wheel_choice_view.setVisibility(View.GONE);
					
					break;
				}
				
				break;
			}
		}
	};

}
