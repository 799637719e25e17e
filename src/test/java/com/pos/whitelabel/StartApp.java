package com.pos.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.activities.LauncherActivity;
import com.pos.whitelabel.activities.TermsAndConditionsActivity;

/**
 * The start command (see README): starts the app from its launcher activity under Robolectric, lets
 * the 3 s splash run and writes what the landed screen shows to target/screen.txt and
 * target/screen.png. Run with: mvn test -Dtest=StartApp (add -Dstart.acceptTerms=true to accept the
 * terms on the way)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity screen = follow(launcher);
		// -Dstart.acceptTerms=true: the user accepts the terms and lands on the sign-in screen.
		if (Boolean.getBoolean("start.acceptTerms") && screen instanceof TermsAndConditionsActivity) {
			screen.findViewById(R.id.action_bar_custom_btn).performClick();
			screen = follow(screen);
		}
		View root = screen.getWindow().getDecorView();
		StringBuilder text = new StringBuilder(screen.getClass().getSimpleName()).append('\n');
		collectText(root, text);
		File dir = new File("target");
		dir.mkdirs();
		FileWriter out = new FileWriter(new File(dir, "screen.txt"));
		out.write(text.toString());
		out.close();

		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.print(text);
	}

	private static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return from;
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}
}
