package com.pos.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.LauncherActivity;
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
}
