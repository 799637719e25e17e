package com.pos.whitelabel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvero.lib.ProcessingProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pos.secureswype.R;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.ReportActivity;
import com.pos.whitelabel.res.util.AppPreferences;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class UsatReportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A USAT settlement sheet: North Shop with devices VJ1 and VJ2, South Shop with VJ3. */
	private File usatFile(String name, boolean withRows) throws Exception {
		// "Location:" starts a merchant, "Device:" a device, and a status line applies to the
		// transaction rows after it, even across a device line: 1004 under VJ2 still counts as
		// Settled Credit. So North Shop holds 1001 pending and 1002 to 1004 settled credit, and
		// South Shop holds 1005 settled refund.
		String[][] rows = { { "Run Date: 01/31/2024" }, { "Location: North Shop" }, { "Device: VJ1" },
				{ "Pending Credit" }, { "Tran Id", "Date", "Card Type", "Card Id", "Card #", "Amount", "AP Code", "Item", "Qty" },
				tx("1001", "$12.50"), { "Settled Credit" }, tx("1002", "$3.00"), tx("1003", "$4.25"),
				{ "Device: VJ2" }, tx("1004", "$5.00"),
				{ "Location: South Shop" }, { "Device: VJ3" }, { "Settled Refund" }, tx("1005", "$7.00") };
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet("USAT");
		// With withRows false only the first four rows are written: a location, a device and a
		// status, with no header or transactions. The import turns that into "No Merchant Found!".
		for (int r = 0; r < (withRows ? rows.length : 4); r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	private static String[] tx(String id, String amount) {
		// Nine cells, one per header column; the id also forms the AP code.
		return new String[] { id, "01/30/2024", "VISA", "7", "4111 XX 1111", amount, "AP" + id, "Soda", "1" };
	}

	/** Admin sign-in, Menu › Admin, then FILE and the chosen file handed back by the file picker. */
	private ReportActivity openReport(File chosen) {
		// With the terms already accepted, the sign-in screen opens directly.
		AppPreferences.setTermsAndConditionsAccepted(RuntimeEnvironment.getApplication(), true);
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.authentication_login)).setText("1234567");
		((EditText) auth.findViewById(R.id.authentication_password)).setText("3488");
		// With these credentials the menu item opens the report screen and turns demo mode on, as
		// the next asserts check.
		shadowOf(auth).clickMenuItem(12);
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ProcessingProvider.isUsingDemoMode(auth));

		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
		report.findViewById(R.id.action_bar_custom_btn).performClick();
		// The FILE button starts a chooser for a result; the real request sits in its
		// EXTRA_INTENT.
		ShadowActivity.IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(6384, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picked file comes back as a file URI with RESULT_OK, under the request the screen
		// started.
		shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		// Runs the import work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return report;
	}

	private static List<String> items(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return texts;
	}

	private static void pick(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// No view is passed; the position also serves as the row id.
		list.performItemClick(null, position, position);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void importedFileIsCountedPerMerchantDeviceAndStatus() throws Exception {
		ReportActivity a = openReport(usatFile("report_usat_jan.xls", true));
		// A good file hides the file area and the FILE button.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File Selected: "));
		assertEquals(Arrays.asList("North Shop", "South Shop"), items(a, R.id.report_merchant_list));
		assertTrue(!shown(a, R.id.report_file_area) && !shown(a, R.id.action_bar_custom_btn));

		a.findViewById(R.id.report_merchant_all_btn).performClick();
		assertEquals(Arrays.asList("VJ1", "VJ2", "VJ3"), items(a, R.id.report_device_list));
		a.findViewById(R.id.report_device_all_btn).performClick();
		// All merchants with all devices counts all five rows.
		assertEquals("All\n5 transactions", text(a, R.id.report_settled_status_all_btn));
		a.onBackPressed();
		assertTrue(shown(a, R.id.report_merchant_area));
		// From "All Merchant" a device is looked up in its own merchant.
		a.findViewById(R.id.report_merchant_all_btn).performClick();
		// Index 2 under All Merchant is VJ3, and the label names its own merchant, South Shop.
		pick(a, R.id.report_device_list, 2);
		a.findViewById(R.id.report_settled_status_all_btn).performClick();
		assertEquals("Report for Device VJ3 for South Shop\n1 transaction", text(a, R.id.report_transaction_resume_label));
		a.onBackPressed();
		a.onBackPressed();

		pick(a, R.id.report_merchant_list, 0);
		assertEquals("Device for North Shop", text(a, R.id.report_device_label));
		assertEquals(Arrays.asList("VJ1", "VJ2"), items(a, R.id.report_device_list));
		pick(a, R.id.report_device_list, 0);
		// Every status is listed in a fixed order, those with no rows too; 0 and 1 read
		// "transaction", 2 reads "transactions".
		assertEquals(Arrays.asList("Pending Credit\n1 transaction", "Settled Chargeback\n0 transaction",
				"Settled Credit\n2 transactions", "Settled Refund\n0 transaction"), items(a, R.id.report_settled_status_list));
		// Index 2 is Settled Credit: 1002 and 1003 under VJ1.
		pick(a, R.id.report_settled_status_list, 2);
		assertEquals("Report for Device VJ1 for North Shop\n2 transactions", text(a, R.id.report_transaction_resume_label));

		// Back walks up: status, merchant, file, then leaves.
		a.onBackPressed();
		assertTrue(shown(a, R.id.report_settled_status_area) && !shown(a, R.id.report_transaction_area));
		a.onBackPressed();
		assertTrue(shown(a, R.id.report_merchant_area) && !shown(a, R.id.report_settled_status_area));
		a.onBackPressed();
		assertTrue(shown(a, R.id.report_file_area) && shown(a, R.id.action_bar_custom_btn));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void wronglyNamedOrEmptyFilesAreRefused() throws Exception {
		// This name is refused even though the file is a valid .xls, and the screen stays on the
		// file area.
		ReportActivity a = openReport(usatFile("settlement.xls", true));
		assertEquals("File Selected - Invalid Name", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a, R.id.report_file_area) && !shown(a, R.id.report_merchant_area));

		// The expected name with an .xlsx ending is refused on format instead.
		a = openReport(usatFile("report_usat_jan.xlsx", true));
		assertEquals("File Selected - Invalid Format", ShadowToast.getTextOfLatestToast());

		a = openReport(usatFile("report_usat_empty.xls", false));
		assertEquals("No Merchant Found!", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(a, R.id.report_file_area));
	}

	private MimeMessage send(boolean pdf) throws Exception {
		GreenMail mail = request(pdf);
		// Waits up to 20 s for one message.
		assertTrue(mail.waitForIncomingEmail(20000, 1));
		// The address is a Bcc recipient: its mailbox gets the one message.
		assertNotNull(mail.getUserManager().getUserByEmail("owner@shop.example"));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("SecureSwype - Transaction Report", m.getSubject());
		return m;
	}

	/** Drills to North Shop › All Device › Settled Credit, picks the format and sends to the address. */
	private GreenMail request(boolean pdf) throws Exception {
		GreenMail mail = TestServers.mail();
		ReportActivity a = openReport(usatFile("report_usat_jan.xls", true));
		pick(a, R.id.report_merchant_list, 0);
		a.findViewById(R.id.report_device_all_btn).performClick();
		pick(a, R.id.report_settled_status_list, 2);
		// All devices of North Shop under Settled Credit: 1002, 1003 and 1004.
		assertEquals("Report for All Device  for North Shop\n3 transactions", text(a, R.id.report_transaction_resume_label));
		if (pdf)
			a.findViewById(R.id.report_transaction_pdf_btn).performClick();
		a.findViewById(R.id.email_btn).performClick();
		EditText email = (EditText) a.findViewById(R.id.email);
		// The user types in the field; Robolectric's getCurrentFocus reports only what is set here.
		shadowOf(a).setCurrentFocus(email);

		email.setText("not an address");
		a.findViewById(R.id.send_email_btn).performClick();
		// An invalid address starts an animation on the switcher and sends nothing.
		assertNotNull(a.findViewById(R.id.email_area_switcher).getAnimation());

		email.setText("owner@shop.example");
		a.findViewById(R.id.send_email_btn).performClick();
		// The toast only announces the mail; the message arrives later, hence the wait in send.
		assertEquals("Preparing email..", ShadowToast.getTextOfLatestToast());
		return mail;
	}

	private static byte[] attachment(MimeMessage m, String name) throws Exception {
		Multipart parts = (Multipart) m.getContent();
		// The report is the second body part.
		assertEquals(name, parts.getBodyPart(1).getFileName());
		return parts.getBodyPart(1).getInputStream().readAllBytes();
	}

	@Test
	public void excelReportIsMailedWithTheChosenRows() throws Exception {
		MimeMessage m = send(false);
		Sheet sheet = new HSSFWorkbook(new java.io.ByteArrayInputStream(attachment(m, "acmepay_report.xls"))).getSheetAt(0);
		assertEquals("Run Date: 01/31/2024", sheet.getRow(0).getCell(0).getStringCellValue());
		// Header lines come first; transaction rows start at index 4.
		assertEquals("Nb Transactions: 3", sheet.getRow(1).getCell(0).getStringCellValue());
		List<String> ids = new ArrayList<String>();
		for (int r = 4; r <= sheet.getLastRowNum(); r++)
			ids.add(sheet.getRow(r).getCell(2).getStringCellValue() + " " + sheet.getRow(r).getCell(9).getStringCellValue());
		assertEquals(Arrays.asList("1002 Settled Credit", "1003 Settled Credit", "1004 Settled Credit"), ids);
	}

	@Test
	public void pdfReportIsMailedWithTheChosenRows() throws Exception {
		MimeMessage m = send(true);
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(attachment(m, "payterminal_report.pdf")), 1);
		assertTrue(text, text.contains("Run Date: 01/31/2024") && text.contains("Merchant: North Shop"));
		assertTrue(text, text.contains("1002") && text.contains("1003") && text.contains("1004"));
		// Pending 1001 and its status are left out of the chosen slice.
		assertTrue(text, !text.contains("1001") && !text.contains("Pending Credit"));
	}

	@Test
	public void pdfReportThatCannotBeWrittenIsNotMailed() throws Exception {
		// A folder stands where the report file is written.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "payterminal_report.pdf").mkdirs());
		// Waits 3 s and expects no message, since the report file could not be written.
		assertFalse(request(true).waitForIncomingEmail(3000, 1));
	}
}
