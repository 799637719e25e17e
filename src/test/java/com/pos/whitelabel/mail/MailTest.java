/*
 * Exercises the app's outgoing mail against the GreenMail server from TestServers. It covers crash
 * reports stored by the launcher's crash handler and mailed from sign-in, and support tickets sent
 * from the support screen reached through contact. Each test sets a shop name and terminal id,
 * triggers a send, and waits on the main looper for the toast that reports how the send ended. It
 * then reads the received messages. The saved mail account, the network state and the SMTP port
 * system property decide which path a send takes.
 */
package com.pos.whitelabel.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.pos.secureswype.R;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.ContactActivity;
import com.pos.whitelabel.activities.LauncherActivity;
import com.pos.whitelabel.activities.SupportActivity;
import com.pos.whitelabel.res.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MailTest {

	private Application app;
	private GreenMail mail;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppPreferences.setDBA(app, "Corner Shop");
		AppPreferences.setTerminalId(app, "T1001");
		// Assertions read what this server received.
		mail = TestServers.mail();
	}

	/** Runs the main looper until the mail task has said how its send ended. */
	private static void awaitSendResult() throws InterruptedException {
		// Polls up to 400 times 25 ms, about ten seconds. String.valueOf turns a missing toast
		// into "null" so matches can run, and (?s) lets the pattern span the lines of an exception
		// message. The loop stops on success or on text holding Exception, refused, failed or 535.
		for (int i = 0; i < 400 && !String.valueOf(ShadowToast.getTextOfLatestToast()).matches("(?s)Email Sent\\.|.*(Exception|refused|failed|535).*"); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void crashIsStoredThenMailedFromTheNextSignInScreenAndCleared() throws Exception {
		// Building the launcher installs the default uncaught exception handler used below.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// The handler is called directly rather than by throwing, so the crash is recorded while
		// the test thread keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("cart exploded"));
		assertTrue(AppPreferences.getCrashInfo(app).contains("cart exploded"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Recording the crash also schedules an alarm.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// Opening sign-in clears the stored crash at once, before its mail finishes sending.
		Robolectric.buildActivity(AuthenticationActivity.class).setup();
		assertEquals("", AppPreferences.getCrashInfo(app));
		awaitSendResult();
		assertEquals("Email Sent.", ShadowToast.getTextOfLatestToast());
		MimeMessage crash = mail.getReceivedMessages()[0];
		assertEquals("SecureSwype Crash", crash.getSubject());
		assertTrue(GreenMailUtil.getBody(crash).contains("cart exploded"));
	}

	private Activity supportScreen() {
		// The support screen is reached through contact's button, so it starts from the intent
		// contact builds.
		Activity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
		contact.findViewById(R.id.action_bar_custom_btn).performClick();
		Intent support = shadowOf(contact).getNextStartedActivity();
		assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
		((EditText) screen.findViewById(R.id.support_name)).setText("Ann Lee");
		((EditText) screen.findViewById(R.id.support_message)).setText("Printer jams");
		return screen;
	}

	@Test
	public void supportTicketGoesToTheSupportRecipients() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15551234567");
		Activity screen = supportScreen();
		// The line number fills the support number field. Only digits are compared, and the
		// leading 1 of the line number does not appear in the field.
		assertEquals("5551234567", ((EditText) screen.findViewById(R.id.support_number)).getText().toString().replaceAll("\\D", ""));
		screen.findViewById(R.id.action_bar_custom_btn).performClick();
		awaitSendResult();
		assertEquals("Email Sent.", ShadowToast.getTextOfLatestToast());
		MimeMessage ticket = mail.getReceivedMessages()[0];
		assertEquals("SecureSwype Support", ticket.getSubject());
		assertEquals("contact@company.example", ticket.getFrom()[0].toString());
		// The ticket has no To recipients and is delivered only to the Bcc mailboxes, one copy
		// each.
		assertEquals(null, ticket.getRecipients(Message.RecipientType.TO));
		String body = GreenMailUtil.getBody(ticket);
		assertTrue(body.contains("Contact Name: Ann Lee"));
		assertTrue(body.contains("Message: Printer jams"));
		assertEquals(2, mail.getReceivedMessages().length);
		for (String bcc : new String[] { "helpdesk@company.example", "admin@mail.example" })
			assertEquals(1, mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(bcc)).getMessageCount());
	}

	@Test
	public void aSavedGmailAccountIsTheOneThatSignsIn() throws Exception {
		// GreenMail's account accepts only the right password while the app saves a wrong one, so
		// the first send is refused with 535 and delivers nothing.
		mail.setUser("corner.shop@gmail.com", "corner.shop@gmail.com", "right");
		AppPreferences.setEmailUsername(app, "corner.shop@gmail.com");
		AppPreferences.setEmailPassword(app, "wrong");
		supportScreen().findViewById(R.id.action_bar_custom_btn).performClick();
		awaitSendResult();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("535"));
		assertEquals(0, mail.getReceivedMessages().length);

		AppPreferences.setEmailPassword(app, "right");
		// The old 535 toast is cleared, or the wait below would stop at once.
		ShadowToast.reset();
		supportScreen().findViewById(R.id.action_bar_custom_btn).performClick();
		awaitSendResult();
		assertEquals("Email Sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTicketIsNotSent() {
		// With no active network, the refusal toast shows without any looper run and nothing
		// arrives.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		supportScreen().findViewById(R.id.action_bar_custom_btn).performClick();
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void failedSendShowsTheErrorWithoutCrashing() throws Exception {
		// Pointing the port property at 1 makes the connection fail with the toast checked below.
		System.setProperty("gmail.smtp.port", "1");
		try {
			Activity screen = supportScreen();
			screen.findViewById(R.id.action_bar_custom_btn).performClick();
			awaitSendResult();
			assertTrue(ShadowToast.getTextOfLatestToast().contains("Couldn't connect to host"));
			// A failed send leaves the support screen open.
			assertTrue(!screen.isFinishing());
		} finally {
			// System properties are JVM-wide, so the port is set back to GreenMail's SMTP port for
			// later tests.
			System.setProperty("gmail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		}
	}
}
