/*
 * Checks the transaction history screen against payment rows written straight into the app
 * database. Each test stores rows with pay, opens history through the cart menu, and then reads
 * the expandable list, search form, toasts, dialogs and started intents. Rows are filtered by the
 * stored terminal id and listed newest first. A search swaps the list for a result list, and SEE
 * ALL undoes it. Mail checks read what the GreenMail server from TestServers received, including
 * the PDF report.
 */
package com.pos.whitelabel.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Calendar;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pos.secureswype.R;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.HistoryActivity;
import com.pos.whitelabel.res.db.DatabaseAdapter;
import com.pos.whitelabel.res.db.model.TransactionRec;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.service.BluetoothDeviceService;
import com.elvero.lib.ProcessingProvider;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private Application app;
	/**
	 * Replaced by each openHistory call; the helpers always read the newest screen.
	 */
	private HistoryActivity history;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Only rows with this terminal id are listed; rows with another id are stored to prove the
		// filter.
		AppPreferences.setTerminalId(app, "4401");
		// The cart opened by openHistory binds the Bluetooth service, so its binder is registered
		// for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceService.class),
				Robolectric.buildService(BluetoothDeviceService.class).create().get().onBind(null));
		// The adapter's connection is static: start on this test's own empty database.
		DatabaseAdapter.getInstance(app).close();
	}

	@After
	public void tearDown() {
		DatabaseAdapter.getInstance(app).close();
	}

	private static long at(int month, int day, int hour) {
		// clear() zeroes every field, seconds and milliseconds included, so equal arguments give
		// equal times; minutes are always 30, in the local time zone.
		Calendar c = Calendar.getInstance();
		c.clear();
		// Months are 1-based here while Calendar counts from 0, so at(3, 6, 14) sets month index 2
		// and is listed with month 03 and time 02:30 PM.
		c.set(2024, month - 1, day, hour, 30);
		return c.getTimeInMillis();
	}

	private void pay(String terminal, String id, long date, String card, String approval) {
		// The default latitude is nonzero, so the row has a location.
		pay(terminal, id, date, card, approval, 45.5);
	}

	/** A row stored as ResultActivity.recordTransaction stores a payment; latitude 0 means no location. */
	private void pay(String terminal, String id, long date, String card, String approval, double latitude) {
		TransactionRec rec = new TransactionRec(app.getResources(), app);
		rec.setSQLiteDatabase(DatabaseAdapter.getInstance(app).getDatabase());
		rec.setTerminalId(terminal);
		rec.setTransactionId(id);
		rec.setTransactionDate(date);
		rec.setTransactionLatitude(latitude);
		rec.setTransactionLongitude(-73.6);
		// Amounts are in cents: 1000 plus 150 tax give the 1150 total. It shows as $ 11.50 in the
		// row and as A: $ 10.00 - T: $ 1.50 in the details.
		rec.setTransactionAmount(1000);
		rec.setTaxAmount(150);
		rec.setGratuityAmount(0);
		rec.setTotalAmount(1150);
		rec.setPaymentType(1);
		rec.setPaymentMethod("VC");
		rec.setCardReaderSN("");
		rec.setCardNumber(card);
		// An empty approval is listed as DECLINED and gets no refund button.
		rec.setApproval(approval);
		rec.setStatus(0);
		// save returns the new row id, so 0 or less means the row was not stored.
		assertTrue(rec.save() > 0);
	}

	/** Cart menu, History. */
	private void openHistory() {
		// History is opened with the intent the cart's button starts, so it gets whatever extras
		// the cart passes.
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		cart.findViewById(R.id.history_btn).performClick();
		idle();
		Intent intent = shadowOf(cart).getNextStartedActivity();
		history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ExpandableListView list() {
		return (ExpandableListView) history.findViewById(R.id.history_list);
	}

	private String text(int id) {
		return ((TextView) history.findViewById(id)).getText().toString();
	}

	/** Expands the first row; its details are then the only ones in the list. */
	private View expandFirst() {
		list().expandGroup(0);
		idle();
		return list();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		history.findViewById(id).performClick();
		idle();
	}

	private void type(int id, String value) {
		((EditText) history.findViewById(id)).setText(value);
	}

	private void search() {
		click(R.id.search_btn);
		// Running the due tasks is not enough after a search, so the clock is advanced three
		// seconds to let delayed work up to then run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void listsTheTerminalsRowsNewestFirstWithDetails() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		pay("4401", "TX-B", at(3, 6, 14), "XX2222", "");
		pay("9999", "TX-OTHER", at(3, 7, 10), "XX3333", "777777");
		openHistory();

		assertEquals("HISTORY", text(R.id.activity_title));
		// TX-OTHER has another terminal id, so only two groups appear.
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
		// Header ids resolve to the first group, which is the newest row, TX-B.
		assertEquals("TX-B", text(R.id.transaction_id));
		assertEquals("03/06/2024", text(R.id.transaction_date));
		assertEquals("02:30 PM", text(R.id.transaction_time));
		assertEquals("$ 11.50", text(R.id.total_amount));

		// The newest row was declined: no refund offered.
		View details = expandFirst();
		// TX-B was stored with an empty approval.
		assertEquals("DECLINED", text(details, R.id.approval));
		assertEquals(View.GONE, details.findViewById(R.id.refund_btn).getVisibility());
		// Group 0 is collapsed first so that lookups by id on the list reach only group 1's
		// details.
		list().collapseGroup(0);
		list().expandGroup(1);
		idle();
		// Group 1 is TX-A, the older row with an approval, a location and a card.
		assertEquals("Location: 45.5 ; -73.6", text(list(), R.id.transaction_geolocation));
		assertEquals("Swiped", text(list(), R.id.payment_type));
		assertEquals("Card # XX1111 - VISA", text(list(), R.id.transaction_card_number));
		assertEquals("App # 123456", text(list(), R.id.approval));
		assertEquals("A: $ 10.00 - T: $ 1.50", text(list(), R.id.amounts));
		assertEquals("Proceed", text(list(), R.id.status));
		assertEquals(View.VISIBLE, list().findViewById(R.id.refund_btn).getVisibility());

		// A row view reused from a row without location or card shows both lines again.
		pay("4401", "TX-C", at(3, 8, 9), "", "", 0);
		// TX-C is now the newest row, so it becomes group 0 and TX-A moves to group 2.
		openHistory();
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		View row = adapter.getChildView(0, 0, false, null, list());
		assertEquals(View.GONE, row.findViewById(R.id.transaction_geolocation).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.transaction_card_number).getVisibility());
		// Passing group 0's view as the reused view checks that lines hidden for TX-C are shown
		// again for a row that has them.
		row = adapter.getChildView(2, 0, false, row, list());
		assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_geolocation).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.transaction_card_number).getVisibility());
	}

	@Test
	public void demoModeWithoutDemoRowsShowsTheEmptyView() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		// In demo mode the stored row is not listed, which leaves the list empty, the search
		// button hidden and a toast shown.
		ProcessingProvider.setUseDemoMode(app, true);
		openHistory();

		assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.action_bar_custom_btn).getVisibility());
		assertEquals("No transaction record found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchByDateShowsResultThenSeeAllShowsEverything() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		pay("4401", "TX-B", at(3, 6, 14), "XX2222", "654321");
		openHistory();

		click(R.id.action_bar_custom_btn);
		assertEquals("SEARCH", text(R.id.activity_title));
		click(R.id.search_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 2 appears as 3 in the field.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3/5/2024", text(R.id.search_date));
		search();

		assertEquals("RESULT", text(R.id.activity_title));
		// A result changes the title and turns the button into SEE ALL, which returns to the full
		// history.
		assertEquals("SEE ALL", text(R.id.action_bar_custom_btn));
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());
		assertEquals("TX-A", text(R.id.transaction_id));

		click(R.id.action_bar_custom_btn);
		assertEquals("HISTORY", text(R.id.activity_title));
		assertEquals(2, list().getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void searchByLastFourNeedsExactlyFourDigits() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		pay("4401", "TX-B", at(3, 6, 14), "XX2222", "654321");
		openHistory();
		click(R.id.action_bar_custom_btn);

		// Three digits fail the check, so the toast shows and no search runs; that is why a plain
		// click is enough here.
		type(R.id.search_card, "222");
		click(R.id.search_btn);
		assertEquals("Please, verify the search criteria!", ShadowToast.getTextOfLatestToast());

		// Four digits match only the card ending in 2222.
		type(R.id.search_card, "2222");
		search();
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());
		assertEquals("TX-B", text(R.id.transaction_id));
	}

	@Test
	public void searchWithoutMatchShowsEmptyThenSeeAllOffersTheReportAgain() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		openHistory();
		click(R.id.action_bar_custom_btn);
		// No row has this approval, so the empty view replaces the list and the e-mail area is
		// hidden.
		type(R.id.search_approval, "000000");
		search();

		assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.email_area_switcher).getVisibility());
		assertEquals("No transaction record found!", ShadowToast.getTextOfLatestToast());

		// SEE ALL brings back both the list and the e-mail area.
		click(R.id.action_bar_custom_btn);
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.email_area_switcher).getVisibility());
	}

	@Test
	public void mailsThePdfOfTheSearchResultWithItsCriteria() throws Exception {
		GreenMail mail = TestServers.mail();
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		pay("4401", "TX-B", at(3, 6, 14), "XX2222", "654321");
		openHistory();
		click(R.id.action_bar_custom_btn);
		type(R.id.search_approval, "654321");
		search();

		click(R.id.email_btn);
		// The user taps into the field (Robolectric keeps the activity's focus itself).
		shadowOf(history).setCurrentFocus(history.findViewById(R.id.email));
		type(R.id.email, "not-an-address");
		// An invalid address shakes the e-mail area (the shake ends once the looper runs).
		history.findViewById(R.id.send_email_btn).performClick();
		assertNotNull(history.findViewById(R.id.email_area_switcher).getAnimation());
		idle();

		type(R.id.email, "owner@shop.example");
		click(R.id.send_email_btn);
		// Waits up to ten seconds for GreenMail to receive one message.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		// Sent as Bcc: the address shows only as the mailbox it was delivered to.
		assertNotNull(mail.getUserManager().getUserByEmail("owner@shop.example"));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals("SecureSwype - Transaction Report", sent.getSubject());
		MimeMultipart parts = (MimeMultipart) sent.getContent();
		// MIME text uses CRLF line ends, and dropping the carriage returns lets the check match
		// plain newlines.
		String body = parts.getBodyPart(0).getContent().toString().replace("\r", "");
		assertTrue(body, body.contains("Search Criteria:\nApproval: 654321"));
		// The second part is the PDF attachment; its first page is parsed to text below.
		assertEquals("acmepay_report.pdf", parts.getBodyPart(1).getFileName());
		PdfReader pdf = new PdfReader(parts.getBodyPart(1).getInputStream());
		String report = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(report, report.contains("Approval: 654321") && report.contains("TX-B"));
		// The report is built from the search result, so the unmatched row is absent.
		assertFalse(report.contains("TX-A"));
	}

	@Test
	public void locationAsksThenOpensTheMap() {
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		openHistory();
		// TX-A has a nonzero latitude, so its location line is shown and can be clicked.
		expandFirst().findViewById(R.id.transaction_geolocation).performClick();
		idle();

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("transaction TX-A location"));
		// Confirming starts a map view whose coordinates are written with six decimals.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent map = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:45.500000,-73.600000", map.getDataString());
	}

	@Test
	public void refundMailsTheRequestAndMarksTheRowThenWarnsOnASecondOne() throws Exception {
		GreenMail mail = TestServers.mail();
		pay("4401", "TX-A", at(3, 5, 9), "XX1111", "123456");
		openHistory();

		// The refund must be confirmed in a dialog before the request is mailed.
		expandFirst().findViewById(R.id.refund_btn).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowToast.showedToast("Refund Requested!"));
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		// One copy per Bcc recipient: customer service, help desk and the partner's refunds.
		assertEquals(3, mail.getReceivedMessages().length);
		String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
		assertTrue(body, body.contains("Terminal: K3DIAL4401") && body.contains("Amount To Refund: $ 11.50"));
		// After the request the row status changes; the group is expanded again to read it.
		assertEquals("Refund Requested", text(expandFirst(), R.id.status));

		// Purging makes the wait below count only the second request and makes index 0 that
		// message.
		mail.purgeEmailFromAllMailboxes();
		// A second refund on the same row warns first; confirming still mails a request that says
		// it was already requested.
		list().findViewById(R.id.refund_btn).performClick();
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(again).getMessage().toString().startsWith("Refund Already Requested!"));
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("this refund was already requested"));
	}
}
