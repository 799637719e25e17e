package com.pos.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.activities.AccountActivity;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.CartNoSlidingActivity;
import com.pos.whitelabel.activities.CartWithManualActivity;
import com.pos.whitelabel.activities.ColorPickerActivity;
import com.pos.whitelabel.activities.ConfigurationActivity;
import com.pos.whitelabel.activities.ContactActivity;
import com.pos.whitelabel.activities.DeviceSelectionActivity;
import com.pos.whitelabel.activities.HistoryActivity;
import com.pos.whitelabel.activities.LauncherActivity;
import com.pos.whitelabel.activities.ManualCardEntryActivity;
import com.pos.whitelabel.activities.OrderCardReaderActivity;
import com.pos.whitelabel.activities.ReceiptActivity;
import com.pos.whitelabel.activities.ReportActivity;
import com.pos.whitelabel.activities.SettingsActivity;
import com.pos.whitelabel.activities.SignatureActivity;
import com.pos.whitelabel.activities.SupportActivity;
import com.pos.whitelabel.activities.TermsAndConditionsActivity;
import com.pos.whitelabel.res.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void firstRunShowsTermsThenAcceptLeadsToSignIn() {
		AppPreferences.setDBA(RuntimeEnvironment.getApplication(), "Corner Shop");
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertEquals("CORNER SHOP", ((TextView) launcher.findViewById(R.id.activity_launcher_name)).getText().toString());
		assertEquals("V. 1.0", ((TextView) launcher.findViewById(R.id.activity_launcher_version)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		Activity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
		terms.findViewById(R.id.action_bar_custom_btn).performClick();
		Intent signIn = shadowOf(terms).getNextStartedActivity();
		assertEquals(AuthenticationActivity.class.getName(), signIn.getComponent().getClassName());

		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class, signIn).setup().get();
		assertNotNull((EditText) auth.findViewById(R.id.authentication_login));
		assertNotNull((EditText) auth.findViewById(R.id.authentication_password));

		// The next start goes straight to sign-in.
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(AuthenticationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashWaitsWhileTheAppIsLeft() {
		// Home during the splash: nothing opens from the background; back in front it waits 3 s again.
		ActivityController<LauncherActivity> splash = Robolectric.buildActivity(LauncherActivity.class).setup();
		splash.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(TermsAndConditionsActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachScreenIsCreatedOnce() {
		final List<Class<?>> created = new ArrayList<Class<?>>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				created.add(activity.getClass());
			}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
		List<Class<? extends Activity>> screens = Arrays.asList(AccountActivity.class, AuthenticationActivity.class,
				CartActivity.class, CartNoSlidingActivity.class, CartWithManualActivity.class, ColorPickerActivity.class,
				ConfigurationActivity.class, ContactActivity.class, DeviceSelectionActivity.class, HistoryActivity.class,
				ManualCardEntryActivity.class, OrderCardReaderActivity.class, ReceiptActivity.class, ReportActivity.class,
				SettingsActivity.class, SignatureActivity.class, SupportActivity.class, TermsAndConditionsActivity.class);
		for (Class<? extends Activity> screen : screens)
			Robolectric.buildActivity(screen).create();
		assertEquals(screens, created);
	}
}
