/*
 * Walks a card payment through the real screens: cart keypad, sliding menu, manual card entry,
 * signature pad, the gateway from TestServers, the result screen, history, e-mail receipt, and the
 * result codes that close the chain. Robolectric does not start activities itself. Each step
 * therefore reads the Intent the previous screen started, builds that activity, and feeds results
 * back with receiveResult. The exchange reports on the main looper, so await idles it until the
 * signature screen starts an activity or shows a dialog. Terminal T200, set in setUp, is the key
 * under which history rows are read back.
 */
package com.pos.whitelabel.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvero.lib.ProcessingProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.ManualCardEntryActivity;
import com.pos.whitelabel.activities.ResultActivity;
import com.pos.whitelabel.activities.SignatureActivity;
import com.pos.whitelabel.res.db.DatabaseAdapter;
import com.pos.whitelabel.res.db.model.TransactionRec;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.service.BluetoothDeviceService;

import standin.GatewayServer;

/** Card payment from the cart: manual entry, signature, the gateway stand-in, the result. */
@RunWith(RobolectricTestRunner.class)
public class ManualPaymentTest {

	/**
	 * Passes the Luhn check; its last four digits give the "XX1111" shown on screen.
	 */
	private static final String VISA = "4111111111111111";
	private Context context;
	private CartActivity cart;

	@Before
	public void setUp() throws Exception {
		TestServers.startWeb();
		context = RuntimeEnvironment.getApplication();
		// Rows written by these payments are read back under this terminal; the demo-mode test
		// reads under another one.
		AppPreferences.setTerminalId(context, "T200");
		// The screens bind the Bluetooth service; Robolectric hands them its binder only when registered.
		BluetoothDeviceService service = Robolectric.buildService(BluetoothDeviceService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BluetoothDeviceService.class), service.onBind(null));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cart with one item of the given cents, menu "Manual card", the form filled. */
	private Activity cartToManualEntry(String cents, String card, String year) {
		cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		// Keys are found by resource name, so "1250" clicks key_1, key_2, key_5 and key_0, and the
		// cart holds $12.50.
		for (char c : cents.toCharArray())
			cart.findViewById(context.getResources().getIdentifier("key_" + c, "id", context.getPackageName())).performClick();
		idle();
		// The action bar button opens the sliding menu; its manual card button starts the form
		// screen.
		cart.findViewById(R.id.action_bar_custom_btn).performClick();
		cart.getSlidingMenu().findViewById(R.id.manual_card_btn).performClick();
		idle();
		Intent manualIntent = shadowOf(cart).getNextStartedActivity();
		assertEquals(ManualCardEntryActivity.class.getName(), manualIntent.getComponent().getClassName());
		Activity manual = Robolectric.buildActivity(ManualCardEntryActivity.class, manualIntent).setup().get();
		((EditText) manual.findViewById(R.id.card_number)).setText(card);
		((EditText) manual.findViewById(R.id.card_expiration_month)).setText("12");
		((EditText) manual.findViewById(R.id.card_expiration_year)).setText(year);
		// SUBMIT. On a valid card the form sets a result and finishes; on an invalid one it shows
		// a toast and stays open.
		manual.findViewById(R.id.action_bar_custom_btn).performClick();
		return manual;
	}

	/** ... SUBMIT, back in the cart, which opens the signature screen. */
	private Activity cartToSignature(String cents, String card) {
		// The expiry year is next year's two digits, inside the range isValidYear accepts.
		Activity manual = cartToManualEntry(cents, card, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 1));
		// The cart acts on the form only when this code is passed back to it unchanged.
		assertEquals(8, shadowOf(manual).getResultCode());
		// Robolectric matches this intent to the cart's pending startActivityForResult by its
		// component, then delivers the code and the form's data.
		shadowOf(cart).receiveResult(new Intent(cart, ManualCardEntryActivity.class), 8, shadowOf(manual).getResultIntent());
		idle();
		Intent signIntent = shadowOf(cart).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), signIntent.getComponent().getClassName());
		return Robolectric.buildActivity(SignatureActivity.class, signIntent).setup().get();
	}

	/** A stroke on the pad, then CONFIRM. */
	private static void signAndConfirm(Activity sign) {
		// The drawing view is the area's first child.
		View pad = ((ViewGroup) sign.findViewById(R.id.signature_draw_area)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down, move and up make one stroke. Without it, CONFIRM only shows the invalid signature
		// toast.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 20, 0));
		sign.findViewById(R.id.signature_confirm_btn).performClick();
	}

	/** Idles the main looper while the exchange runs, until the screen starts one or shows a dialog. */
	private static Object await(Activity sign, AlertDialog before) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			// Peeking first keeps the Intent when there is none, so the dialog check can follow.
			if (shadowOf(sign).peekNextStartedActivity() != null)
				return shadowOf(sign).getNextStartedActivity();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog equal to before is one the caller already answered, so it is skipped and
			// the wait goes on to the next answer.
			if (dialog != null && dialog != before && dialog.isShowing())
				return dialog;
			Thread.sleep(10);
		}
		// Reached after about 10 s with neither an activity nor a new dialog.
		throw new AssertionError("no answer");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so the work the click posts to the main looper runs before the caller checks.
		idle();
	}

	private List<TransactionRec> history(String terminal) throws Exception {
		TransactionRec rec = new TransactionRec(context.getResources(), context);
		rec.setSQLiteDatabase(DatabaseAdapter.getInstance(context).getDatabase());
		// All rows for one terminal; the callers take index 0 as this test's payment.
		return rec.getAllTransactionRecByTerminal(terminal, 0, 0);
	}

	@Test
	public void manualEntryRefusesAnInvalidCardAndTheOfferedYearsAreValid() {
		// "41111" cannot pass the card check, so SUBMIT shows the invalid card number toast and
		// the form stays open.
		Activity manual = cartToManualEntry("500", "41111", "26");
		assertEquals(context.getString(R.string.invalid_message, context.getString(R.string.card_number)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(manual.isFinishing());
		// isValidYear: the picker's years (this year and the seven after) and no others.
		int yy = Calendar.getInstance().get(Calendar.YEAR) % 100;
		// In 2025 yy is 25: "25" and "32" pass, "24" and "33" fail.
		assertTrue(com.pos.whitelabel.res.ToolsConstant.isValidYear(String.valueOf(yy)));
		assertTrue(com.pos.whitelabel.res.ToolsConstant.isValidYear(String.valueOf(yy + 7)));
		assertFalse(com.pos.whitelabel.res.ToolsConstant.isValidYear(String.valueOf(yy - 1)));
		assertFalse(com.pos.whitelabel.res.ToolsConstant.isValidYear(String.valueOf(yy + 8)));
	}

	@Test
	public void signedManualPaymentIsApprovedAndRecorded() throws Exception {
		Activity sign = cartToSignature("1250", VISA);
		// CONFIRM on an empty pad is refused with a toast and starts nothing.
		sign.findViewById(R.id.signature_confirm_btn).performClick();
		assertEquals(context.getString(R.string.invalid_signature_processing), ShadowToast.getTextOfLatestToast());

		signAndConfirm(sign);
		// A second tap while the first is processed is ignored; the gateway is held until the screen shows it.
		synchronized (TestServers.gateway()) {
			// Waits up to about 5 s for the loading area, the sign that the exchange began.
			for (int i = 0; i < 1000 && sign.findViewById(R.id.loading_area).getVisibility() != View.VISIBLE; i++) {
				idle();
				Thread.sleep(5);
			}
			sign.findViewById(R.id.signature_confirm_btn).performClick();
			idle();
			// No dialog appeared, so the second tap started nothing.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Leaving the synchronized block lets the gateway answer; the screen then starts the
		// result activity.
		Intent resultIntent = (Intent) await(sign, null);
		assertEquals(ResultActivity.class.getName(), resultIntent.getComponent().getClassName());
		// Built from the card's last four digits and the 1250 cents.
		assertEquals("Processing Card XX1111\nfor $ 12.50", text(sign, R.id.loading_label));

		Activity result = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup().get();
		assertEquals(context.getString(R.string.approved), text(result, R.id.result_label));
		TransactionRec row = history("T200").get(0);
		assertEquals(1250, row.getTotalAmount());
		assertFalse(row.getApproval().equals(""));
		// The approval line ends with the stored approval code, which the line above shows is not
		// empty.
		assertTrue(text(result, R.id.app_label).endsWith(row.getApproval()));

		// E-mail receipt.
		GreenMail mail = TestServers.mail();
		result.findViewById(R.id.email_btn).performClick();
		((EditText) result.findViewById(R.id.email)).setText("buyer@mail.example");
		result.findViewById(R.id.send_email_btn).performClick();
		// Polls up to about 10 s for GreenMail to receive the receipt.
		for (int i = 0; i < 1000 && mail.getReceivedMessages().length == 0; i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(mail.getReceivedMessages()[0].getSubject().contains("Receipt"));

		// NEXT, "new sale": result 5 closes the signature screen too.
		result.findViewById(R.id.action_bar_custom_btn).performClick();
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, shadowOf(result).getResultCode());
		// Given code 5, the signature screen finishes with the same code, passing it further back.
		shadowOf(sign).receiveResult(resultIntent, 5, null);
		assertEquals(5, shadowOf(sign).getResultCode());
		assertTrue(sign.isFinishing());
	}

	@Test
	public void duplicateIsConfirmedTwiceThenForced() throws Exception {
		// The first approved payment is the one the second duplicates: same card, same 777 cents.
		Activity first = cartToSignature("777", VISA);
		signAndConfirm(first);
		await(first, null);
		String firstId = MyApplication.myTransaction.getTransactionId();

		Activity sign = cartToSignature("777", VISA);
		signAndConfirm(sign);
		// The gateway answers the repeat with a duplicate warning naming the first transaction id.
		AlertDialog duplicate = (AlertDialog) await(sign, null);
		String message = shadowOf(duplicate).getMessage().toString();
		assertTrue(message, message.contains("was already approved for this card on") && message.contains(firstId));
		answer(duplicate, DialogInterface.BUTTON_POSITIVE);
		// The first yes leads to a second confirmation dialog.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		answer(again, DialogInterface.BUTTON_POSITIVE);
		// Passing that dialog as before lets await skip it and wait for the result.
		await(sign, again);
		// A new id with an approval shows the payment was forced through.
		assertFalse(MyApplication.myTransaction.getTransactionId().equals(firstId));
		assertFalse(MyApplication.myTransaction.getApproval().equals(""));
	}

	@Test
	public void keyErrorClearsTheKeysAndRetries() throws Exception {
		Activity first = cartToSignature("888", VISA);
		signAndConfirm(first);
		await(first, null);
		// The gateway drops the key it holds for T200, so the next exchange on this terminal fails
		// with a key error.
		GatewayServer.forgetKey("T200");

		Activity sign = cartToSignature("889", VISA);
		signAndConfirm(sign);
		AlertDialog security = (AlertDialog) await(sign, null);
		// Yes clears the terminal's keys and retries; await then skips the answered dialog and
		// waits for the result screen.
		answer(security, DialogInterface.BUTTON_POSITIVE);
		Intent result = (Intent) await(sign, security);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertFalse(MyApplication.myTransaction.getApproval().equals(""));
	}

	@Test
	public void demoPaymentIsAnsweredWithoutTheGateway() throws Exception {
		// Demo mode answers without the gateway. Its row is recorded under terminal SecureSwype,
		// with the fixed id and approval checked below.
		ProcessingProvider.setUseDemoMode(context, true);
		Activity sign = cartToSignature("990", VISA);
		signAndConfirm(sign);
		Robolectric.buildActivity(ResultActivity.class, (Intent) await(sign, null)).setup();
		TransactionRec row = history("SecureSwype").get(0);
		assertEquals("D300001", row.getTransactionId());
		assertEquals("000001", row.getApproval());
	}
}
