/*
 * An Android screen for editing four receipt header lines and four footer lines. Their current
 * values are loaded from AppPreferences, and the save button in the action bar writes them back
 * and closes the screen. onCreate sets up the window and action bar, then calls setupView,
 * setupLabels and setupController in that order, because labels, stored text and listeners all
 * need the fields that setupView binds. The keyboard's "next" key moves focus down the fields from
 * header_1 to footer_4, and "done" on the last field hides the keyboard. The authorizedAction flag
 * gates both saving and leaving the screen.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class ReceiptActivity extends SherlockActivity implements OnClickListener {

	// Uses the runtime class's simple name, so a subclass logs under its own name rather than this
	// one.
	private final String TAG = getClass().getSimpleName();

	// Stays false until onCreate reads the preference, and every lifecycle log call passes it
	// through to Logging.
	private boolean debugEnabled = false;

	// Inflated separately and installed as the action bar's custom view, so its children must be
	// looked up on this view, not through the activity's findViewById.
	private View action_bar_custom;

	private ImageView action_bar_custom_bt_reader_img;

	private ImageView action_bar_custom_audio_reader_img;

	private Button action_bar_custom_btn;

	private TextView activity_title;

	private ScrollView receipt_form_area;

	private TextView header_1_label;

	private EditText header_1;

	private TextView header_2_label;

	private EditText header_2;

	private TextView header_3_label;

	private EditText header_3;

	private TextView header_4_label;

	private EditText header_4;

	private TextView footer_1_label;

	private EditText footer_1;

	private TextView footer_2_label;

	private EditText footer_2;

	private TextView footer_3_label;

	private EditText footer_3;

	private TextView footer_4_label;

	private EditText footer_4;

	Resources mResources;

	Context mContext;

	ProcessingProvider mProvider;

	InputMethodManager inputManager;

	// Starts true; when false, the save button, the back key and the up button all do nothing, so
	// the user stays on this screen.
	boolean authorizedAction = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Keeps the display awake while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		setContentView(R.layout.activity_receipt);

		// Applies the push-in/push-out animations to the transition into this activity.
		overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);

		mContext = this;

		debugEnabled = AppPreferences.isDebuggingEnabled(mContext);

		mResources = mContext.getResources();

		mProvider = new ProcessingProvider();

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The indeterminate progress feature was requested above; this starts it hidden.
		setSupportProgressBarIndeterminateVisibility(false);

		// Inflated with a null parent, so its sizing and placement come only from the
		// ActionBar.LayoutParams built below.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		// Wraps the custom view to its content and pins it to the right, vertically centred,
		// leaving the logo on the left.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Replace the home logo, looking up the platform's icon view when the home view is not found.
		if (Build.VERSION.SDK_INT > 11) {

			// Checks for the platform home view first, only on API levels above 11; the fallback
			// lookup is used when it is not found.
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if (home_logo != null)
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			else {
				// getIdentifier returns 0 when the platform has no resource by that name, which is
				// why a positive id is checked before the view is used.
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo);
				}
			}
		}
		else {
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			}
		}

		// The order matters: setupLabels and setupController read fields that only setupView
		// assigns, so calling them first would dereference nulls.
		setupView();
		setupLabels();
		setupController();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
	}

	// Binds every view and wires the keyboard "next" chain, where each field hands focus to the
	// one after it; header_4 jumps to footer_1.
	public void setupView() {
		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		// Both reader status icons are hidden on this screen.
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);

		activity_title = (TextView) findViewById(R.id.activity_title);

		receipt_form_area = (ScrollView) findViewById(R.id.receipt_form_area);
		// Keeps the scrollbar visible so the user can see that further fields lie below the fold.
		receipt_form_area.setScrollbarFadingEnabled(false);

		header_1_label = (TextView) findViewById(R.id.header_1_label);
		header_1 = (EditText) findViewById(R.id.header_1);
		header_1.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the action, so the platform's own focus search does not
				// also run; any other action returns false and gets default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					header_2.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		header_2_label = (TextView) findViewById(R.id.header_2_label);
		header_2 = (EditText) findViewById(R.id.header_2);
		header_2.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					header_3.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		header_3_label = (TextView) findViewById(R.id.header_3_label);
		header_3 = (EditText) findViewById(R.id.header_3);
		header_3.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					header_4.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		header_4_label = (TextView) findViewById(R.id.header_4_label);
		header_4 = (EditText) findViewById(R.id.header_4);
		header_4.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					footer_1.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		footer_1_label = (TextView) findViewById(R.id.footer_1_label);
		footer_1 = (EditText) findViewById(R.id.footer_1);
		footer_1.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					footer_2.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		footer_2_label = (TextView) findViewById(R.id.footer_2_label);
		footer_2 = (EditText) findViewById(R.id.footer_2);
		footer_2.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					footer_3.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		footer_3_label = (TextView) findViewById(R.id.footer_3_label);
		footer_3 = (EditText) findViewById(R.id.footer_3);
		footer_3.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					footer_4.requestFocus();
					return true;
				}
				else {
					return false;
				}
			}
		});

		footer_4_label = (TextView) findViewById(R.id.footer_4_label);
		footer_4 = (EditText) findViewById(R.id.footer_4);
		footer_4.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The last field reacts to DONE instead of NEXT, ending the chain.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					// HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it
					// open.
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				else {
					return false;
				}
			}
		});
	}

	// Labels are upper-cased with the default locale, for example "Header 1" becomes "HEADER 1".
	// Hints keep their mixed case.
	public void setupLabels() {
		activity_title.setText("Receipt".toUpperCase(Locale.getDefault()));

		action_bar_custom_btn.setText(mResources.getString(R.string.save).toUpperCase(Locale.getDefault()));

		header_1_label.setText("Header 1".toUpperCase(Locale.getDefault()));
		header_2_label.setText("Header 2".toUpperCase(Locale.getDefault()));
		header_3_label.setText("Header 3".toUpperCase(Locale.getDefault()));
		header_4_label.setText("Header 4".toUpperCase(Locale.getDefault()));

		header_1.setHint("Header 1");
		header_2.setHint("Header 2");
		header_3.setHint("Header 3");
		header_4.setHint("Header 4");

		footer_1_label.setText("Footer 1".toUpperCase(Locale.getDefault()));
		footer_2_label.setText("Footer 2".toUpperCase(Locale.getDefault()));
		footer_3_label.setText("Footer 3".toUpperCase(Locale.getDefault()));
		footer_4_label.setText("Footer 4".toUpperCase(Locale.getDefault()));

		footer_1.setHint("Footer 1");
		footer_2.setHint("Footer 2");
		footer_3.setHint("Footer 3");
		footer_4.setHint("Footer 4");

		// The stored values are set after the hints, so a hint shows only when the saved value for
		// that field is empty.
		header_1.setText(AppPreferences.getHeadReceipt1(mContext));
		header_2.setText(AppPreferences.getHeadReceipt2(mContext));
		header_3.setText(AppPreferences.getHeadReceipt3(mContext));
		header_4.setText(AppPreferences.getHeadReceipt4(mContext));

		footer_1.setText(AppPreferences.getFootReceipt1(mContext));
		footer_2.setText(AppPreferences.getFootReceipt2(mContext));
		footer_3.setText(AppPreferences.getFootReceipt3(mContext));
		footer_4.setText(AppPreferences.getFootReceipt4(mContext));
	}

	// Only these two views report to onClick, which then tells them apart by identity.
	public void setupController() {
		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the save button acts; a click on the reader icon falls through and does nothing.
		if (v == action_bar_custom_btn) {
			if (isAuthorizedAction()) {
				
				// All eight fields are written as they stand, including empty strings, so clearing
				// a field and saving erases its stored line.
				AppPreferences.setHeadReceipt1(mContext, header_1.getText().toString());
				AppPreferences.setHeadReceipt2(mContext, header_2.getText().toString());
				AppPreferences.setHeadReceipt3(mContext, header_3.getText().toString());
				AppPreferences.setHeadReceipt4(mContext, header_4.getText().toString());
				
				AppPreferences.setFootReceipt1(mContext, footer_1.getText().toString());
				AppPreferences.setFootReceipt2(mContext, footer_2.getText().toString());
				AppPreferences.setFootReceipt3(mContext, footer_3.getText().toString());
				AppPreferences.setFootReceipt4(mContext, footer_4.getText().toString());
				
				Toast.makeText(mContext, "Saved...", Toast.LENGTH_LONG).show();
				// Closes right after saving, so the user returns to the previous screen with the
				// toast still showing.
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true, reporting the home item as handled; any other item takes the
		// superclass's result.
		boolean result = true;
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate arrives here and behaves exactly like the back key.
			case android.R.id.home:
				leaveActivity();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Lets other code block saving and leaving; nothing in this class changes the flag itself.
	public void setAuthorizedAction(boolean authorized) {
		this.authorizedAction = authorized;
	}

	public boolean isAuthorizedAction() {
		return authorizedAction;
	}

	@Override
	public void onBackPressed() {
		leaveActivity();
	}

	// Finishes without saving, so any edits not yet saved are discarded; when not authorized, the
	// call is ignored.
	public void leaveActivity() {
		if (isAuthorizedAction()) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pause, stop and destroy callbacks only log, with the same debug flag as start and
		// resume.
		Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logging.writeLogError(debugEnabled, TAG, "--- STOP ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logging.writeLogError(debugEnabled, TAG, "--- DESTROY ---");
	}

}
