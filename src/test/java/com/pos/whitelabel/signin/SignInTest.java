/*
 * Drives the sign-in screen under Robolectric against the local servers that TestServers starts.
 * Each test fills the login and password fields and clicks sign in. It then pumps the main looper
 * until the reply either starts the next activity or shows a toast. The preferences live in app
 * and are shared with the activities, so assertions read back what the screens wrote. Tests that
 * stop the web server restart it in a finally block so that later tests find it running.
 */
package com.pos.whitelabel.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.CartNoSlidingActivity;
import com.pos.whitelabel.activities.ConfigurationActivity;
import com.pos.whitelabel.res.util.AppPreferences;
import com.sun.net.httpserver.HttpsExchange;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application app;

	/**
	 * Runs before each test and writes the presets before any activity is built. The configuration
	 * test later overrides the terminal id with an empty one so that it starts unconfigured.
	 */
	@Before
	public void configured() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppPreferences.setTermsAndConditionsAccepted(app, true);
		AppPreferences.setDBA(app, "Corner Shop");
		AppPreferences.setTerminalId(app, "T1001");
		TestServers.startWeb();
	}

	/**
	 * Builds a fresh AuthenticationActivity through setup, fills both fields and clicks, without
	 * waiting. Results that come over the network need awaitCart, while checks done before sending
	 * show their toast by the time this returns.
	 */
	private static Activity signIn(String login, String password) {
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		((EditText) auth.findViewById(R.id.authentication_login)).setText(login);
		((EditText) auth.findViewById(R.id.authentication_password)).setText(password);
		auth.findViewById(R.id.authentication_sign_in_btn).performClick();
		return auth;
	}

	/** Lets the main looper run until the sign-in reply (from the worker thread) was handled. */
	private static Intent awaitCart(Activity auth) throws InterruptedException {
		// Runs at most 400 rounds of 25 ms, about 10 seconds, and stops early once an activity was
		// started or any toast was shown. The sleep gives the worker thread time, and idle then
		// runs whatever it posted to the main looper.
		for (int i = 0; i < 400 && shadowOf(auth).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Consumes the started intent, or returns null when none was started, which is what the
		// declined and failure tests assert.
		return shadowOf(auth).getNextStartedActivity();
	}

	@Test
	public void approvedSignInStoresTheAccountUserAndOpensTheCart() throws Exception {
		Activity auth = signIn(TestServers.LOGIN, TestServers.PASSWORD);
		Intent cart = awaitCart(auth);
		assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals(TestServers.ACCOUNT_USER, AppPreferences.getAccountUser(app));
		assertFalse(ProcessingProvider.isUsingDemoMode(app));

		// Back from the cart (result 3) closes the sign-in screen.
		shadowOf(auth).receiveResult(cart, 3, null);
		// Finishing only after receiveResult shows that the screen closes on the cart's result
		// rather than when the cart starts.
		assertTrue(auth.isFinishing());
	}

	@Test
	public void signInReachesTheServerOverTls() throws Exception {
		// The shared web server is stopped and replaced by a StandInServer on the gateway path.
		// Its handler records whether each exchange was an HttpsExchange and answers 404 with no
		// body (length -1), so the cart never opens.
		TestServers.stopWeb();
		List<Boolean> overTls = new ArrayList<Boolean>();
		StandInServer web = new StandInServer().serve("/gateway/faces/GatewayAndroid", exchange -> {
			overTls.add(exchange instanceof HttpsExchange);
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		try {
			assertNull(awaitCart(signIn(TestServers.LOGIN, TestServers.PASSWORD)));
		} finally {
			web.stop();
			TestServers.startWeb();
		}
		// Exactly one request arrived, and it came over TLS. A retry or a plain HTTP request would
		// change this list.
		assertEquals(Arrays.asList(true), overTls);
	}

	@Test
	public void wrongPasswordIsDeclined() throws Exception {
		// A password other than TestServers.PASSWORD gets the declined toast, and the stored
		// account user stays the empty string.
		Activity auth = signIn(TestServers.LOGIN, "9999");
		assertNull(awaitCart(auth));
		assertEquals(app.getString(R.string.authentication_declined), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPreferences.getAccountUser(app));
	}

	@Test
	public void noReplyFailsAndWrongLengthsAreRefusedBeforeSending() throws Exception {
		// The asserts follow signIn with no awaiting, so this login is refused before any request
		// is sent. The invalid-message format, filled with the login label, is toasted at once and
		// the loading area stays hidden.
		Activity auth = signIn("123456", "4321");
		assertEquals(String.format(app.getString(R.string.invalid_message), app.getString(R.string.login)), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, auth.findViewById(R.id.loading_area).getVisibility());

		TestServers.stopWeb();
		// Without this reset the earlier toast would make awaitCart return at once, because it
		// waits only while shownToastCount is zero.
		ShadowToast.reset();
		try {
			auth = signIn(TestServers.LOGIN, TestServers.PASSWORD);
			assertNull(awaitCart(auth));
			// No reply at all gives the failed message, which differs from the declined one that a
			// server refusal gives.
			assertEquals(app.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
		} finally {
			TestServers.startWeb();
		}
	}

	@Test
	public void demoSignInAnswersAfterFiveSecondsWithTheDemoUser() {
		// Turning the sliding menu off is what makes the target CartNoSlidingActivity instead of
		// CartActivity.
		AppPreferences.setSlidingMenu(app, false);
		Activity auth = signIn("1234567", "1234");
		// Demo mode is set synchronously by the click, with no server involved.
		assertTrue(ProcessingProvider.isUsingDemoMode(app));
		// The paused looper clock shows the timing: nothing has started at 4 seconds, and one more
		// second starts the cart, so the reply is posted with a delay between 4 and 5 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(auth).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent cart = shadowOf(auth).getNextStartedActivity();
		assertEquals(CartNoSlidingActivity.class.getName(), cart.getComponent().getClassName());
		assertEquals("Demo User", AppPreferences.getAccountUser(app));
	}

	@Test
	public void configurationRefusesK3IdsAndStoresAGoodOne() {
		AppPreferences.setTerminalId(app, "");
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		// Menu item 11 starts ConfigurationActivity, as the next assertion checks.
		shadowOf(auth).clickMenuItem(11);
		Intent settings = shadowOf(auth).getNextStartedActivity();
		assertEquals(ConfigurationActivity.class.getName(), settings.getComponent().getClassName());

		// The intent that was actually started is passed on. The controller is kept so the
		// activity can be paused later.
		ActivityController<ConfigurationActivity> controller = Robolectric.buildActivity(ConfigurationActivity.class, settings).setup();
		Activity config = controller.get();
		((EditText) config.findViewById(R.id.dba)).setText("Main Street Deli");
		// Each refused id, two with the K3 prefix and the empty string, gives the same toast. The
		// screen stays open and nothing is stored.
		for (String refused : new String[] { "K3DIAL0001", "K3MT0001", "" }) {
			ShadowToast.reset();
			((EditText) config.findViewById(R.id.terminal_id)).setText(refused);
			config.findViewById(R.id.action_bar_custom_btn).performClick();
			assertEquals("Terminal Id not valid!", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(config.isFinishing());
		assertEquals("", AppPreferences.getTerminalId(app));

		((EditText) config.findViewById(R.id.terminal_id)).setText("T2002");
		((CheckBox) config.findViewById(R.id.sliding_menu_checkbox)).setChecked(false);
		config.findViewById(R.id.action_bar_custom_btn).performClick();
		assertTrue(config.isFinishing());
		// Pausing before the checks makes sure that anything the activity stores on its way out is
		// already in the preferences.
		controller.pause();
		assertEquals("T2002", AppPreferences.getTerminalId(app));
		assertEquals("Main Street Deli", AppPreferences.getDBA(app));
		assertFalse(AppPreferences.getSlidingMenu(app));

		// Once stored, both fields are read-only and SAVE is gone.
		config = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		// A null key listener means the terminal id field can no longer be typed into.
		assertNull(((EditText) config.findViewById(R.id.terminal_id)).getKeyListener());
		assertEquals(View.GONE, config.findViewById(R.id.action_bar_custom_btn).getVisibility());
	}

	@Test
	public void readerIconsFollowTheHeadsetPlugAndTheIndicator() {
		AppPreferences.setCardReaderAudioType(app, 4);
		AppPreferences.setCardReaderBluetoothType(app, 3);
		AppPreferences.setCardReaderBluetoothAddress(app, "00:11:22:33:44:55");
		// All four values are set before the activity is built so that its action bar is created
		// from them.
		MyApplication.mIndicator = 2;
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		View audio = auth.findViewById(R.id.action_bar_custom_audio_reader_img);
		// A plug with state 1 hides the audio reader icon and state 0 shows it again. Each idle
		// delivers the broadcast on the main looper before the check.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, audio.getVisibility());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, audio.getVisibility());
		ImageView bluetooth = (ImageView) auth.findViewById(R.id.action_bar_custom_bt_reader_img);
		assertEquals(View.VISIBLE, bluetooth.getVisibility());
		// The drawable must come from the connected bluetooth resource, not merely be visible.
		assertEquals(R.drawable.device_bluetooth_connected, shadowOf(bluetooth.getDrawable()).getCreatedFromResId());
	}
}
