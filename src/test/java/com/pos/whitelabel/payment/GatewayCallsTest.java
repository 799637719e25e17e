/*
 * Drives the payment library's public calls (BIN check, reader activation, processing) against the
 * gateway started by TestServers, and checks what they report back. Calls that broadcast are heard
 * through one LocalBroadcastManager receiver registered in setUp. That receiver appends each
 * intent's extras to the shared broadcasts list. The processing call reports instead through a
 * Handler on the main looper. Both kinds of answer arrive only when the main looper is idled, so
 * every test waits through await, which polls the list and then insists on the exact count.
 */
package com.pos.whitelabel.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.elvero.lib.Item;
import com.elvero.lib.ProcessingProvider;
import com.elvero.lib.ServerProcessing;
import com.elvero.lib.Transaction;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.ResultActivity;

/** The library's public calls against the gateway stand-in, and the rules the payment rests on. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCallsTest {

	private Context context;
	/**
	 * Filled on the main thread by the receiver from setUp and read in arrival order, so index 0
	 * is the first broadcast a call sent.
	 */
	private final List<Bundle> broadcasts = new ArrayList<Bundle>();

	@Before
	public void setUp() throws Exception {
		TestServers.startWeb();
		context = RuntimeEnvironment.getApplication();
		// Registered before any call so the STARTED broadcast, sent as soon as a call begins, is
		// not missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getExtras());
			}
		}, new IntentFilter(ProcessingProvider.DIALIE_PROVIDER));
	}

	/** Idles the main looper until the list holds n entries, and a little longer: exactly n. */
	private static <T> List<T> await(List<T> got, int n) throws InterruptedException {
		// At most 1000 rounds of idle plus 10 ms, about 10 s, for the list to reach n. Answers are
		// delivered to the main looper, which Robolectric runs only when idled.
		for (int i = 0; i < 1000 && got.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The extra pause and idle let a late entry land, so assertEquals fails on too many
		// entries as well as too few.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, got.size());
		return got;
	}

	private static int action(Bundle b) {
		return b.getInt(ProcessingProvider.DIALIE_ACTION);
	}

	/**
	 * One item at the given cents, with a card expiring in December of next year: in 2025 the year
	 * field is "26".
	 */
	private static Transaction sale(String card, int cents) {
		Transaction t = new Transaction();
		t.addItemToCart(new Item(0L, "Item", cents, Item.AMOUNT_TYPE_UNIT, Item.UNIT_TYPE_QUANTITY));
		t.setCardNumber(card);
		t.setCardExpirationMonth("12");
		t.setCardExpirationYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 1));
		return t;
	}

	@Test
	public void binCheckAnswersFromThePrefix() throws Exception {
		// The gateway answers from this six-digit prefix alone: STARTED, then SUCCEED carrying
		// brand and card type.
		new ProcessingProvider().startBINControl(context, "411111");
		List<Bundle> got = await(broadcasts, 2);
		assertEquals(ProcessingProvider.SERVER_BIN_CONTROL_STARTED, action(got.get(0)));
		assertEquals(ProcessingProvider.SERVER_BIN_CONTROL_SUCCEED, action(got.get(1)));
		assertEquals("VISA", got.get(1).getString(ProcessingProvider.BRAND));
		assertEquals("DEBIT", got.get(1).getString(ProcessingProvider.CARD_TYPE));
	}

	@Test
	public void readerActivationIsRecorded() throws Exception {
		new ProcessingProvider().startCardReaderActivation(context, "T100", "B32A1C");
		List<Bundle> got = await(broadcasts, 2);
		assertEquals(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_STARTED, action(got.get(0)));
		assertEquals(ProcessingProvider.SERVER_CARD_READER_ACTIVATION_SUCCEED, action(got.get(1)));
		// On success the message text is carried under the ERROR key.
		assertEquals("Card reader B32A1C activated", got.get(1).getString(ProcessingProvider.ERROR));
	}

	@Test
	public void cardFailingLuhnIsDeclinedAndShownAsDeclined() throws Exception {
		final List<Message> got = new ArrayList<Message>();
		// This number fails the Luhn check, since only its last digit differs from the valid
		// 4111111111111111.
		Transaction t = sale("4111111111111112", 1500);
		new ServerProcessing().startProcessTrip(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles msg once handleMessage returns, which would
				// clear the stored fields.
				got.add(Message.obtain(msg));
			}
		}, t);
		// Four messages in all; the decline is the last.
		await(got, 4);
		assertEquals(ProcessingProvider.SERVER_PROCESSING_DECLINED, got.get(3).what);
		assertEquals("Invalid card number", got.get(3).getData().getString(ProcessingProvider.ERROR));

		// The result screen reads the shared transaction, so it must be set before the activity is
		// built.
		MyApplication.myTransaction = t;
		Activity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
		assertEquals(context.getString(R.string.declined), ((TextView) result.findViewById(R.id.result_label)).getText().toString());
		assertEquals(View.GONE, result.findViewById(R.id.app_label).getVisibility());
	}

	@Test
	public void signatureTooLongIsRefusedBeforeTheServer() throws Exception {
		// A 22501-byte signature is rejected before any exchange, so a single FAILED broadcast
		// arrives with no STARTED before it.
		new ProcessingProvider().startManualNonEncryptedProcessing(context, "T100", sale("4111111111111111", 100), false,
				new byte[22501]);
		Bundle failed = await(broadcasts, 1).get(0);
		assertEquals(ProcessingProvider.SERVER_PROCESSING_FAILED, action(failed));
		assertEquals(ProcessingProvider.CODE_SIGNATURE_TOO_LONG, failed.getInt(ProcessingProvider.CODE));
	}

	@Test
	public void secondExchangeIsRefusedWhileOneRuns() throws Exception {
		// The second call starts while the first exchange is still running.
		new ProcessingProvider().startManualNonEncryptedProcessing(context, "T100", sale("4111111111111111", 101), false, null);
		new ProcessingProvider().startManualNonEncryptedProcessing(context, "T100", sale("5555555555554444", 102), false, null);
		List<Integer> ends = new ArrayList<Integer>();
		for (int i = 0; i < 1000 && ends.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			while (!broadcasts.isEmpty()) {
				Bundle b = broadcasts.remove(0);
				// STARTED broadcasts are dropped; only the codes of ending broadcasts are kept, in
				// arrival order.
				if (action(b) != ProcessingProvider.SERVER_PROCESSING_STARTED)
					ends.add(b.getInt(ProcessingProvider.CODE));
			}
			Thread.sleep(10);
		}
		// The first is approved (the gateway's code 120), the second refused with code 20.
		assertEquals(2, ends.size());
		// The refusal of the second call is sent at once, so its code arrives before the first
		// call's approval.
		assertEquals(ProcessingProvider.CODE_EXCHANGING_FRAME, (int) ends.get(0));
		assertEquals(ProcessingProvider.CODE_SUCCEES, (int) ends.get(1));
	}
}
