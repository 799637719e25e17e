package com.pos.whitelabel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.SignatureActivity;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.service.BluetoothDeviceService;

import audioreader.AudioReader;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	// The cart with an audio reader of the given type configured, 5.00 in the cart and the reader plugged in.
	private Activity cartWithReaderPlugged(int readerType) {
		AppPreferences.setCardReaderAudioType(app, readerType);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceService.class),
				Robolectric.buildService(BluetoothDeviceService.class).create().get().onBind(null));
		Activity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		for (int key : new int[] {R.id.key_5, R.id.key_0, R.id.key_0}) cart.findViewById(key).performClick();
		idle();
		cart.findViewById(R.id.action_bar_custom_btn).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.action_bar_custom_audio_reader_img).getVisibility());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		return cart;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void plugInShowsReaderReadyAndNoisyAudioStopsIt() {
		Activity cart = cartWithReaderPlugged(4);
		View icon = cart.findViewById(R.id.action_bar_custom_audio_reader_img);
		assertEquals(View.GONE, icon.getVisibility());

		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertFalse(AudioReader.swipe(";4111111111111111=2512101?", "SN1"));
	}

	@Test
	public void encryptedSwipeGoesToSignatureAsSwipedEncryptedAndStoresSerial() {
		Activity cart = cartWithReaderPlugged(5);
		assertTrue(AudioReader.swipe("%B4111111111111111^DOE/JOHN^2512101000?;4111111111111111=2512101000?", "IDT-0042"));
		idle();

		assertEquals(SignatureActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, MyApplication.myTransaction.getPaymentType());
		assertEquals("4111111111111111", MyApplication.myTransaction.getCardNumber());
		assertEquals("DOE/JOHN", MyApplication.myTransaction.getCardHolderName());
		assertEquals("12", MyApplication.myTransaction.getCardExpirationMonth());
		assertEquals("25", MyApplication.myTransaction.getCardExpirationYear());
		assertEquals("IDT-0042", MyApplication.myTransaction.getCardEncryptedData()[0]);
		assertEquals("IDT-0042", AppPreferences.getCardReaderSerialNumber(app));
	}

	@Test
	public void unreadableSwipeShowsParseError() {
		Activity cart = cartWithReaderPlugged(4);
		assertTrue(AudioReader.swipe("%E?;E?", "SN1"));
		idle();

		assertEquals("Card Parsing Error!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cart).getNextStartedActivity());
	}
}
