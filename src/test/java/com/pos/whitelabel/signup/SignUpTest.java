package com.pos.whitelabel.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.pos.secureswype.R;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.ReceiptActivity;
import com.pos.whitelabel.activities.SignUpActivity;
import com.pos.whitelabel.activities.SignUpInstructionActivity;
import com.pos.whitelabel.res.data.ContractEntry;
import com.pos.whitelabel.res.data.ContractGenerator;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.wheel.WheelView;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/**
	 * Stays null until openContract runs, so every test calls openContract before using any
	 * helper.
	 */
	private Activity su;

	/** Sign-in screen › Menu › Sign Up with the agent login, then NEXT on the instruction screen. */
	private void openContract() {
		// Set before any activity is built, so every screen in the flow starts in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a touch screen
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.authentication_login)).setText("4611516");
		((EditText) auth.findViewById(R.id.authentication_password)).setText("2001");
		// Menu item 10 starts the instruction screen. Each later screen is built from the intent
		// its predecessor actually started.
		shadowOf(auth).clickMenuItem(10);
		Activity ins = Robolectric.buildActivity(SignUpInstructionActivity.class, shadowOf(auth).getNextStartedActivity()).setup().get();
		ins.findViewById(R.id.action_bar_custom_btn).performClick();
		su = Robolectric.buildActivity(SignUpActivity.class, shadowOf(ins).getNextStartedActivity()).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) su.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((EditText) su.findViewById(id)).getText().toString();
	}

	/** Focuses a field (Robolectric's activity reports focus only when told) and lets the app react. */
	private void focus(int id) {
		View v = su.findViewById(id);
		shadowOf(su).setCurrentFocus(v);
		v.requestFocus();
		// Idling runs what the focus change posted, such as opening a wheel picker.
		idle();
	}

	/** Confirms the wheel on the given row. */
	private void pick(int row) {
		((WheelView) su.findViewById(R.id.wheel_view)).setCurrentItem(row);
		// Confirm applies the chosen row. Idling then lets any follow-up happen before the next
		// pick, such as the next wheel opening by itself.
		su.findViewById(R.id.key_confirm).performClick();
		idle();
	}

	/** Swipes across the page title, one page forward or back. */
	private void swipe(boolean forward) {
		View pager = su.findViewById(R.id.contract_pager);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 8; i++) {
			// Sends nine events 40 ms apart: down at i=0, up at i=8 and moves in between. Forward
			// starts at x=300 and drops 35 each step to 20, while backward rises from 20 to 300, a
			// 280-pixel drag at y=10.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, forward ? 300 - 35 * i : 20 + 35 * i, 10, 0));
		}
		// One second of looper time lets the pager's settle animation run its scheduled steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll(); // the frames a device draws end the scroll
		pager.computeScroll();
	}

	private int currentPage() {
		return ((ViewPager) su.findViewById(R.id.contract_pager)).getCurrentItem();
	}

	private void page(int n) {
		// Makes at most 12 swipes, each toward n. If paging is locked the loop ends and the
		// assertion fails instead of looping forever.
		for (int i = 0; i < 12 && currentPage() != n; i++)
			swipe(currentPage() < n);
		assertEquals(n, currentPage());
	}

	private void sign(int area) {
		// The pad is the first child of the area container. A down, move and up stroke is enough
		// for the signature to count as present.
		View pad = ((ViewGroup) su.findViewById(area)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 30, 0));
	}

	private List<String> errors() {
		ListAdapter list = ((ListView) su.findViewById(R.id.validate_contract_error_list)).getAdapter();
		List<String> errors = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			errors.add((String) list.getItem(i));
		return errors;
	}

	private static int images(PdfReader pdf, int page) throws Exception {
		// A one-element array lets the anonymous listener increment a local count. Text callbacks
		// are ignored, so only rendered images are counted.
		final int[] count = { 0 };
		new PdfReaderContentParser(pdf).processContent(page, new RenderListener() {
			public void beginTextBlock() {}
			public void endTextBlock() {}
			public void renderText(TextRenderInfo text) {}
			public void renderImage(ImageRenderInfo image) {
				count[0]++;
			}
		});
		return count[0];
	}

	private static void clickLatestDialog(int button) {
		// Clicks the most recently shown dialog, then idles so that what the button posted runs
		// before the caller checks.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void agentContractIsMailedAsPdfAndInitializesTheDevice() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GreenMail mail = TestServers.mail();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled and 40.5 / -75.25 is simulated before the contract opens.
		// These coordinates later appear on both signed PDF pages.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-75.25);
		shadowOf(lm).simulateLocation(here);

		openContract();
		// Choosing a contract type is what unlocks paging.
		su.findViewById(R.id.contract_business_btn).performClick();
		idle();
		type(R.id.dba, "Corner Shop");
		type(R.id.tax_id, "123456789");
		type(R.id.first_name, "Ann");
		type(R.id.last_name, "Lee");
		type(R.id.ssn, "987654321");
		page(2);
		type(R.id.address, "1 Main St");
		type(R.id.city, "Springfield");
		type(R.id.zip_code, "12345");
		focus(R.id.state);
		pick(4);
		type(R.id.phone, "5551234567");
		type(R.id.email, "ann@shop.example");
		focus(R.id.merchant_category);
		pick(0); // category, then the type wheel opens by itself
		pick(0);
		assertEquals("CA", text(R.id.state));
		// Ten typed digits are shown as an area code in parentheses, then three digits, a dash and
		// four digits.
		assertEquals("(555) 123-4567", text(R.id.phone));
		page(3);
		// The account name on page 3 is filled from the DBA typed on page 1.
		assertEquals("Corner Shop", text(R.id.contract_account_name));
		type(R.id.contract_routing_number, "111000025");
		type(R.id.contract_account_number, "000123");
		page(4);
		focus(R.id.card_expiration_month);
		pick(6); // month, then the year wheel opens by itself
		pick(2);
		// Year row 2 is two years after the current year, shown as that year's last two digits.
		// Month row 6 shows as "07".
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2).substring(2);
		assertEquals("07", text(R.id.card_expiration_month));
		assertEquals(year, text(R.id.card_expiration_year));
		page(5);
		type(R.id.monthly_dollars, "19.95"); // agents may change the rates
		type(R.id.visa_percent, "2.5");
		// Visits pages 6 to 11 in order and draws the signatures when pages 7 and 10 are reached.
		for (int p = 6; p <= 11; p++) {
			page(p);
			if (p == 7)
				sign(R.id.signature_guarantee_draw_area);
			if (p == 10)
				sign(R.id.signature_authorization_draw_area);
		}
		// A hidden error area on the last page means that validation found nothing missing.
		assertEquals(View.GONE, su.findViewById(R.id.contract_step_12_error_list_area).getVisibility());
		page(6); // back before both signature pages and forward again: both signatures are kept
		page(11);
		assertEquals(View.GONE, su.findViewById(R.id.contract_step_12_error_list_area).getVisibility());
		su.findViewById(R.id.validate_contract_btn).performClick();
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE); // Confirm this action?

		// The PDF is built and mailed on worker threads that report to the main looper.
		for (int i = 0; i < 200 && mail.getReceivedMessages().length < 2; i++) {
			idle();
			Thread.sleep(50);
		}
		// The loop stops once two messages have arrived, after at most 200 rounds of 50 ms; only
		// the first message is inspected.
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("SecureSwype - Contract", message.getSubject());
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// Body part 1 of the message holds the PDF.
		PdfReader pdf = new PdfReader(parts.getBodyPart(1).getInputStream());
		assertEquals(3, pdf.getNumberOfPages());
		String data = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(data, data.contains("First Name Ann") && data.contains("DBA Corner Shop") && data.contains("Merchant Code 5411"));
		// The rates typed on page 5 appear as "Monthly Payment $ 19.95" followed on the next line
		// by "Visa 2.5% + 0 cts".
		assertTrue(data, data.contains("Exp Month 07") && data.contains("Exp Year " + year) && data.contains("Monthly Payment $ 19.95\nVisa 2.5% + 0 cts"));
		// The signed pages, with the location taken when each pad was left and the signature image.
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 2).contains("Personal Guarantee ( 40.5 / -75.25 )") && PdfTextExtractor.getTextFromPage(pdf, 2).contains("personally guarantees"));
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 3).contains("Authorization ( 40.5 / -75.25 )"));
		// Each signed page carries exactly one image, the signature.
		assertEquals(1, images(pdf, 2));
		assertEquals(1, images(pdf, 3));

		// Initialize this device with the contract: Yes.
		AppPreferences.setTerminalId(app, "T1001");
		// This second dialog offers to initialize the device. Yes starts ReceiptActivity, finishes
		// su and copies the DBA, phone and email into the preferences.
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ReceiptActivity.class.getName(), shadowOf(su).getNextStartedActivity().getComponent().getClassName());
		assertTrue(su.isFinishing());
		assertEquals("", AppPreferences.getTerminalId(app));
		assertEquals("Corner Shop", AppPreferences.getDBA(app));
		assertEquals("(555) 123-4567", AppPreferences.getHeadReceipt2(app));
		assertEquals("ann@shop.example", AppPreferences.getHeadReceipt3(app));

		// A contract that can't be written, a folder standing where its file goes, is not mailed.
		mail = TestServers.mail();
		// A directory at the contract's file path makes the write fail. ContractGenerator is then
		// called directly with no entries and one-byte signatures.
		assertTrue(new File(app.getFilesDir(), "acmepay_contract.pdf").mkdirs());
		new ContractGenerator(app).sendContractFile(new ArrayList<ContractEntry>(), "Guarantee", new byte[1], null, "Authorization", new byte[1], null);
		// Waits a fixed 60 rounds of 50 ms, about 3 seconds, rather than for a condition, since
		// the expected outcome is that no message arrives.
		for (int i = 0; i < 60; i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(0, mail.getReceivedMessages().length);
	}

	/** Types a card number and leaves the field, then waits for the check to end. */
	private String leaveCardNumber(String number) throws InterruptedException {
		focus(R.id.card_number);
		type(R.id.card_number, number);
		// Moving focus to the card holder is what starts the check. The loop waits while the
		// loading area is visible, at most 200 rounds of 25 ms. If the check showed no toast, an
		// earlier toast is returned.
		focus(R.id.card_holder);
		for (int i = 0; i < 200 && su.findViewById(R.id.loading_area).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void leavingTheCardNumberChecksItsBin() throws Exception {
		// This class has no setup method, so the web server needed for BIN lookups is started
		// here.
		TestServers.startWeb();
		openContract();
		su.findViewById(R.id.contract_business_btn).performClick();
		page(4);
		assertEquals("Card Type: DEBIT", leaveCardNumber("4111111111111111"));
		assertEquals("Card Type: CREDIT", leaveCardNumber("378282246310005"));
		// Changing the last digit makes the number invalid, and the message names its first four
		// digits.
		assertEquals("Card Number 4111 Invalid", leaveCardNumber("4111111111111112"));
		TestServers.stopWeb();
		try {
			// With the server stopped, the lookup itself fails, which gives a different message
			// from an invalid number.
			assertEquals("Card verification failed..", leaveCardNumber("4111111111111111"));
		} finally {
			TestServers.startWeb();
		}
	}

	@Test
	public void missingFieldsAreListedAndDefaultRestoresTheRates() {
		openContract();
		swipe(true); // no paging before a contract type is chosen
		assertEquals(0, currentPage());
		// A personal contract moves to page 1 and hides the DBA field, so DBA is not listed as
		// missing later.
		su.findViewById(R.id.contract_personal_btn).performClick();
		idle();
		assertEquals(1, currentPage());
		assertEquals(View.GONE, su.findViewById(R.id.dba).getVisibility());
		type(R.id.first_name, "Ann");
		type(R.id.last_name, "Lee");
		page(5);
		// Emptying the rate is what makes it appear as missing on page 11.
		type(R.id.visa_percent, "");
		page(7);
		sign(R.id.signature_guarantee_draw_area);
		// Clearing the drawn guarantee leaves that signature missing, the same as never signing.
		su.findViewById(R.id.action_bar_custom_btn).performClick(); // CLEAR
		page(11);
		List<String> errors = errors();
		// Each empty required field is listed as its label followed by "(Missing)". Filled or
		// hidden fields are not listed.
		assertTrue(errors.toString(), errors.contains("SSN (Missing)") && errors.contains("Visa Percent (Missing)")
				&& errors.contains("Signature Personal Guarantee (Missing)") && errors.contains("Signature Authorization (Missing)"));
		assertFalse(errors.contains("DBA (Missing)") || errors.contains("Card Number (Missing)") || errors.contains("First Name (Missing)"));
		// The validate button stays hidden while errors exist. The Error Contract dialog is closed
		// with its neutral button.
		assertEquals(View.GONE, su.findViewById(R.id.validate_contract_btn).getVisibility());
		clickLatestDialog(AlertDialog.BUTTON_NEUTRAL); // Error Contract

		page(5);
		su.findViewById(R.id.action_bar_custom_btn).performClick(); // DEFAULT
		// DEFAULT asks for confirmation, and the positive button restores the Visa percent to 3,
		// which removes it from the error list.
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3", text(R.id.visa_percent));
		page(11);
		assertFalse(errors().contains("Visa Percent (Missing)"));
		page(0); // back on the first page paging is locked again
		swipe(true);
		assertEquals(0, currentPage());
	}
}
