/*
 * Checks the settings and account screens reached from the cart's menu: reader choice on wheels,
 * the Bluetooth address field, the Gmail account, receipt lines, sign-out, reader orders, the
 * contact block, the colour picker and the update download. Every test starts with a signed-in
 * user and the Bluetooth service bound. Each one builds screens itself from the Intents the
 * previous screen started, and reads stored values back through AppPreferences after SAVE. Wheel
 * choices are made by tapping a field, tapping a wheel row and confirming, and rows and pick rely
 * on the wheel's five-row layout. The download test runs UpdateService directly and watches the
 * reports it sends to the application's callback.
 */
package com.pos.whitelabel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.activities.AccountActivity;
import com.pos.whitelabel.activities.AuthenticationActivity;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.ColorPickerActivity;
import com.pos.whitelabel.activities.ContactActivity;
import com.pos.whitelabel.activities.OrderCardReaderActivity;
import com.pos.whitelabel.activities.ReceiptActivity;
import com.pos.whitelabel.activities.SettingsActivity;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.service.BluetoothDeviceService;
import com.pos.whitelabel.service.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;

	@Before
	public void signedIn() {
		app = RuntimeEnvironment.getApplication();
		// A stored user name lets the screens open as after sign-in.
		AppPreferences.setAccountUser(app, "Jane Merchant");
		BluetoothDeviceService bt = Robolectric.buildService(BluetoothDeviceService.class).create().get();
		// The screens bind the Bluetooth service; registering its binder lets bindService hand it
		// back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceService.class), bt.onBind(null));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the given one started last (it must be of the expected class). */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		// getNextStartedActivity also removes the Intent, so each started screen can be taken only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return a;
	}

	/** Opens a screen from the cart's menu, as after sign-in. */
	private static Activity fromCartMenu(int button, Class<? extends Activity> expected) {
		// A fresh cart each time; its menu buttons are found directly in its layout.
		Activity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		cart.findViewById(button).performClick();
		idle();
		return next(cart, expected);
	}

	/** A tap: the first one focuses the field, later ones click (Robolectric's getCurrentFocus returns what the test sets). */
	private static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		// Robolectric's getCurrentFocus returns only what is set here, so it is set before either
		// action.
		shadowOf(a).setCurrentFocus(v);
		// The first tap only focuses; on the settings fields that alone opens the wheel, as the
		// reader test shows.
		if (v.hasFocus()) v.performClick(); else v.requestFocus();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The texts of the wheel's rows around its current item. */
	private static List<String> rows(Activity a) {
		ViewGroup wheel = (ViewGroup) a.findViewById(R.id.wheel_view);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < wheel.getChildCount(); i++) {
			TextView label = (TextView) wheel.getChildAt(i).findViewById(R.id.wheel_row_label);
			// Rows without a label are skipped, so three items give exactly three texts.
			if (label != null) texts.add(label.getText().toString());
		}
		return texts;
	}

	/** Taps the row of the item at position (the wheel opens on item 0, in the middle of 5 rows) and confirms. */
	private static void pick(Activity a, int position) {
		((ViewGroup) a.findViewById(R.id.wheel_view)).getChildAt(2 + position).performClick();
		// Confirming writes the choice into the field and closes the wheel.
		a.findViewById(R.id.key_confirm).performClick();
		idle();
	}

	private static int icon(Activity a, int id) {
		// The action bar's views live in the decor view, not the content; the drawable's resource
		// id tells which icon is shown.
		return shadowOf(((ImageView) a.getWindow().getDecorView().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void save(Activity a) {
		// Whatever the action bar button does on that screen: save on settings and receipt, sign
		// out on the account screen.
		a.getWindow().getDecorView().findViewById(R.id.action_bar_custom_btn).performClick();
		idle();
	}

	@Test
	public void settingsWheelsChooseTheReadersAndSaveStoresTheirTypes() {
		// Stored before the first visit, so a chosen Bluetooth reader shows this address.
		AppPreferences.setCardReaderBluetoothAddress(app, "00:07:80:4A:2B:3C");
		String[] audio = { "None", "Magtek", "IDTech" };
		String[] bluetooth = { "None", "Magtek", "BlueBamboo P25" };
		// Stored type for each wheel position: IDTech is stored as 5, BlueBamboo P25 as 3.
		int[] audioTypes = { 1, 4, 5 };
		int[] btTypes = { 1, 2, 3 };
		// Counting down, each visit after the first checks what the previous one saved. After i =
		// 2 saves IDTech and BlueBamboo P25, the visit with i = 1 opens showing them.
		for (int i = 2; i >= 0; i--) {
			Activity s = fromCartMenu(R.id.settings_btn, SettingsActivity.class);
			if (i < 2) { // the stored choice shows again on the next visit
				assertEquals(audio[i + 1], text(s, R.id.card_reader_audio));
				assertEquals(bluetooth[i + 1], text(s, R.id.card_reader_bluetooth));
			}
			assertEquals(View.GONE, s.findViewById(R.id.wheel_choice_view).getVisibility());
			tap(s, R.id.card_reader_audio);
			assertEquals(View.VISIBLE, s.findViewById(R.id.wheel_choice_view).getVisibility());
			assertEquals("Card Reader Audio", text(s, R.id.wheel_inst));
			assertEquals(List.of("None", "Magtek", "IDTech"), rows(s));
			pick(s, i);
			assertEquals(audio[i], text(s, R.id.card_reader_audio));
			assertEquals(View.GONE, s.findViewById(R.id.wheel_choice_view).getVisibility());
			// None shows the no-reader icon; any other choice shows the present icon.
			assertEquals(i == 0 ? R.drawable.card_reader_audio_none : R.drawable.card_reader_audio_present, icon(s, R.id.action_bar_custom_audio_reader_img));

			tap(s, R.id.card_reader_bluetooth);
			assertEquals(List.of("None", "Magtek", "BlueBamboo P25"), rows(s));
			pick(s, i);
			assertEquals(bluetooth[i], text(s, R.id.card_reader_bluetooth));
			// a chosen reader shows its row with the stored address
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, s.findViewById(R.id.card_reader_bluetooth_address).getVisibility());
			assertEquals(i == 0 ? "" : "00:07:80:4A:2B:3C", text(s, R.id.card_reader_bluetooth_address));
			// With no Bluetooth reader the icon is the none icon, with one chosen it is the off
			// icon.
			assertEquals(i == 0 ? R.drawable.device_bluetooth_none : R.drawable.device_bluetooth_off, icon(s, R.id.action_bar_custom_bt_reader_img));

			// Save stores both types and the address field, then closes the screen.
			save(s);
			assertTrue(s.isFinishing());
			assertEquals(audioTypes[i], AppPreferences.getCardReaderAudioType(app));
			assertEquals(btTypes[i], AppPreferences.getCardReaderBluetoothType(app));
			// None empties the address field, so its save clears the stored address
			assertEquals(i == 0 ? "" : "00:07:80:4A:2B:3C", AppPreferences.getCardReaderBluetoothAddress(app));
		}
	}

	@Test
	public void clearButtonEmptiesTheAddressAndBackClosesTheWheelFirst() {
		AppPreferences.setCardReaderBluetoothType(app, 2);
		AppPreferences.setCardReaderBluetoothAddress(app, "00:07:80:4A:2B:3C");
		Activity s = fromCartMenu(R.id.settings_btn, SettingsActivity.class);
		TextView address = (TextView) s.findViewById(R.id.card_reader_bluetooth_address);
		assertEquals("00:07:80:4A:2B:3C", address.getText().toString());
		assertEquals(R.drawable.device_bluetooth_off, icon(s, R.id.action_bar_custom_bt_reader_img));

		// Near the right edge, where the field's clear drawable sits.
		float x = address.getWidth() - 2, y = address.getHeight() / 2f;
		address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		address.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("", address.getText().toString());
		// The clear drawable goes away with the text, and the header icon falls back to no reader.
		assertNull(address.getCompoundDrawables()[2]);
		assertEquals(R.drawable.device_bluetooth_none, icon(s, R.id.action_bar_custom_bt_reader_img));

		// back with the wheel open closes only the wheel
		tap(s, R.id.card_reader_bluetooth);
		s.onBackPressed();
		idle();
		assertEquals(View.GONE, s.findViewById(R.id.wheel_choice_view).getVisibility());
		// The screen stays open.
		assertFalse(s.isFinishing());

		save(s);
		// Clearing the address leaves the stored reader type as it was; only the address is
		// emptied.
		assertEquals(2, AppPreferences.getCardReaderBluetoothType(app));
		assertEquals("", AppPreferences.getCardReaderBluetoothAddress(app));
	}

	@Test
	public void gmailAccountMustBeAGmailAddressWithAPassword() {
		Activity s = fromCartMenu(R.id.settings_btn, SettingsActivity.class);
		// A non-Gmail address is refused even with both fields filled, and nothing is stored.
		type(s, R.id.settings_email_username, "shop@mail.example");
		type(s, R.id.settings_email_password, "secret");
		save(s);
		assertEquals("The email account must be a gmail address!", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		assertEquals("", AppPreferences.getEmailUsername(app));

		type(s, R.id.settings_email_username, "shop@gmail.com");
		// A Gmail address without a password is refused too.
		type(s, R.id.settings_email_password, "");
		save(s);
		assertEquals("Email account: Username and/or Password missing!", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());

		type(s, R.id.settings_email_password, "secret");
		save(s);
		assertTrue(s.isFinishing());
		assertEquals("shop@gmail.com", AppPreferences.getEmailUsername(app));
		assertEquals("secret", AppPreferences.getEmailPassword(app));

		// the saved password is only marked, and an empty field keeps it
		s = fromCartMenu(R.id.settings_btn, SettingsActivity.class);
		assertEquals("shop@gmail.com", text(s, R.id.settings_email_username));
		assertEquals("EMAIL PASSWORD (saved)", text(s, R.id.settings_email_password_label));
		assertEquals("", text(s, R.id.settings_email_password));
		save(s);
		assertTrue(s.isFinishing());
		// Saving with the empty field keeps "secret".
		assertEquals("secret", AppPreferences.getEmailPassword(app));
	}

	@Test
	public void receiptLinesArePrefilledAndSaved() {
		AppPreferences.setHeadReceipt1(app, "Corner Shop");
		AppPreferences.setFootReceipt4(app, "Thank you");
		Activity settings = fromCartMenu(R.id.settings_btn, SettingsActivity.class);
		settings.findViewById(R.id.receipt_btn).performClick();
		Activity r = next(settings, ReceiptActivity.class);
		assertEquals("Corner Shop", text(r, R.id.header_1));
		// Lines never set show empty.
		assertEquals("", text(r, R.id.header_2));
		assertEquals("Thank you", text(r, R.id.footer_4));

		type(r, R.id.header_2, "1 Main Street");
		type(r, R.id.footer_1, "No refunds");
		save(r);
		assertEquals("Saved...", ShadowToast.getTextOfLatestToast());
		assertTrue(r.isFinishing());
		// Lines not typed in keep their stored values.
		assertEquals("Corner Shop", AppPreferences.getHeadReceipt1(app));
		assertEquals("1 Main Street", AppPreferences.getHeadReceipt2(app));
		assertEquals("No refunds", AppPreferences.getFootReceipt1(app));
		assertEquals("Thank you", AppPreferences.getFootReceipt4(app));
	}

	@Test
	public void signOutClearsTheUserAndTheSignInFields() {
		AppPreferences.setTermsAndConditionsAccepted(app, true);
		Activity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		type(auth, R.id.authentication_login, "1234567");
		type(auth, R.id.authentication_password, "1234");
		auth.findViewById(R.id.authentication_sign_in_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the demo account answers after 5 s
		// The cart's Intent is kept to pass the sign-out result back to the sign-in screen later.
		Intent cartIntent = shadowOf(auth).getNextStartedActivity();
		Activity cart = Robolectric.buildActivity(CartActivity.class, cartIntent).setup().get();
		cart.findViewById(R.id.account_btn).performClick();
		idle();
		Activity account = next(cart, AccountActivity.class);
		// The demo account's user name.
		assertEquals("Demo User", text(account, R.id.account_user_label));

		save(account); // the action bar button reads SIGN OUT here
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sign_out_question), shadowOf(dialog).getMessage().toString());
		// Yes signs out: the user is cleared and the screen finishes with code 4, which the next
		// lines pass back.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", AppPreferences.getAccountUser(app));
		assertTrue(account.isFinishing());
		assertEquals(4, shadowOf(account).getResultCode());

		// Each screen that receives code 4 finishes with it too, so it reaches the sign-in screen,
		// which empties both fields.
		shadowOf(cart).receiveResult(new Intent(cart, AccountActivity.class), 4, null);
		assertTrue(cart.isFinishing());
		assertEquals(4, shadowOf(cart).getResultCode());
		shadowOf(auth).receiveResult(cartIntent, 4, null);
		assertEquals("", text(auth, R.id.authentication_login));
		assertEquals("", text(auth, R.id.authentication_password));
	}

	@Test
	public void orderedReadersAreChargedToTheTypedCard() {
		Activity account = fromCartMenu(R.id.account_btn, AccountActivity.class);
		account.findViewById(R.id.order_card_reader_btn).performClick();
		Activity order = next(account, OrderCardReaderActivity.class);
		View pay = order.getWindow().getDecorView().findViewById(R.id.action_bar_custom_btn);
		// The pay button stays hidden while the order holds no reader.
		assertEquals(View.GONE, pay.getVisibility());
		order.findViewById(R.id.card_reader_selection_magtek_add).performClick();
		order.findViewById(R.id.card_reader_selection_magtek_add).performClick();
		order.findViewById(R.id.card_reader_selection_bluebamboo_add).performClick();
		order.findViewById(R.id.card_reader_selection_bluebamboo_add).performClick();
		// Two adds and one remove leave one BlueBamboo.
		order.findViewById(R.id.card_reader_selection_bluebamboo_remove).performClick();
		assertEquals("2", text(order, R.id.card_reader_selection_magtek_quantity));
		assertEquals("1", text(order, R.id.card_reader_selection_bluebamboo_quantity));
		// The total covers two Magtek and one BlueBamboo.
		assertEquals("PAY $ 489.97", ((TextView) pay).getText().toString());

		// The first tap opens the card form rather than paying.
		pay.performClick();
		assertEquals(View.VISIBLE, order.findViewById(R.id.card_reader_order_area).getVisibility());
		pay.performClick(); // no card number yet
		assertEquals(String.format(app.getString(R.string.invalid_message), app.getString(R.string.card_number)), ShadowToast.getTextOfLatestToast());
		type(order, R.id.card_holder, "JANE MERCHANT");
		type(order, R.id.card_number, "4111111111111111");
		tap(order, R.id.card_expiration_month); // month wheel
		// Item 0 is "01", so position 1 picks "02"; confirming the month opens the year wheel at
		// once.
		pick(order, 1);
		assertEquals(View.VISIBLE, order.findViewById(R.id.wheel_choice_view).getVisibility());
		assertEquals("Exp Year", text(order, R.id.wheel_inst)); // the year wheel follows
		// The year wheel starts at the current year, so position 2 is two years on: "27" in 2025.
		pick(order, 2);
		assertEquals("02", text(order, R.id.card_expiration_month));
		assertEquals(String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 2) % 100), text(order, R.id.card_expiration_year));
		pay.performClick();
		idle();
		// Paying reports the card's last four digits.
		assertEquals("Card swiped: XX1111", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactShowsTheCompanyBlock() {
		Activity c = fromCartMenu(R.id.contact_btn, ContactActivity.class);
		// Fixed texts from the screen's layout, nothing read from preferences.
		assertEquals("CONTACT", text(c, R.id.activity_title));
		assertEquals("PayApp\u2122\nExample Payments, LLC.", text(c, R.id.contact_name));
		assertEquals("100 Example Street, Suite 100,\nSpringfield, ST 00000", text(c, R.id.contact_address));
		assertEquals("http://www.payments.example", text(c, R.id.contact_web));
		assertEquals("helpdesk@payments.example", text(c, R.id.contact_email));
	}

	@Test
	public void colorPickerStoresThePickedColourOnlyOnPick() {
		AppPreferences.setBackground(app, Color.WHITE);
		Activity p = Robolectric.buildActivity(ColorPickerActivity.class, new Intent(app, ColorPickerActivity.class)).setup().get();
		View picker = p.findViewById(R.id.color_picker_view);
		// bottom left of the saturation/value square: no saturation, no value
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, picker.getHeight() - 1, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, picker.getHeight() - 1, 0));
		// Leaving by Home does not store the touched colour.
		shadowOf(p).clickMenuItem(android.R.id.home);
		assertTrue(p.isFinishing());
		assertEquals(Color.WHITE, AppPreferences.getBackground(app));

		p = Robolectric.buildActivity(ColorPickerActivity.class, new Intent(app, ColorPickerActivity.class)).setup().get();
		picker = p.findViewById(R.id.color_picker_view);
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, picker.getHeight() - 1, 0));
		// The DOWN event alone set the colour; the pick button stores it and closes.
		p.findViewById(R.id.glisspay_pick_color_btn).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Color.BLACK, AppPreferences.getBackground(app));
	}

	@Test
	public void updateDownloadSavesTheFileAndReportsProgress() throws Exception {
		File source = new File(Files.createTempDirectory("update").toFile(), "SecureSwype-2.0.apk");
		byte[] content = new byte[250 * 1024];
		// 250 KiB whose bytes run 0 to 255 over and over, so a shifted or cut copy fails the
		// comparison.
		for (int i = 0; i < content.length; i++) content[i] = (byte) i;
		FileOutputStream out = new FileOutputStream(source);
		out.write(content);
		out.close();
		final List<String> reports = new ArrayList<String>();
		((MyApplication) app).setCallback(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message m) {
				// Each report the service sends to the application's callback is kept as
				// what:arg1:arg2.
				reports.add(m.what + ":" + m.arg1 + ":" + m.arg2);
				return true;
			}
		});

		// actionDownload only starts the service; Robolectric records the Intent, and the test
		// creates the service and delivers it.
		UpdateService.actionDownload(app, source.toURI().toString());
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		// Up to about 4 s, until the final report appears.
		for (int i = 0; i < 400 && !reports.contains("35:2:100"); i++) {
			Thread.sleep(10);
			idle();
		}
		// The reports open with "35:0:-1", include "35:3:100" and end with "35:2:100".
		assertEquals("35:0:-1", reports.get(0));
		assertTrue(reports.toString(), reports.contains("35:3:100"));
		assertEquals("35:2:100", reports.get(reports.size() - 1));
		File saved = new File(UpdateService.DIRECTORY_ROOT + "SecureSwype-2.0.apk"); // external storage
		// The saved copy must equal the source byte for byte.
		assertTrue(Arrays.equals(content, Files.readAllBytes(saved.toPath())));

		// A download that fails is reported as failed only.
		reports.clear();
		// With the source deleted, the file URI cannot be read.
		source.delete();
		UpdateService.actionDownload(app, source.toURI().toString());
		Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; i < 400 && reports.size() < 2; i++) {
			Thread.sleep(10);
			idle();
		}
		// A last wait and idle let any extra report show up.
		Thread.sleep(100);
		idle();
		// Only these two reports, with no progress report and no final one.
		assertEquals(Arrays.asList("35:0:-1", "35:1:-1"), reports);
	}
}
