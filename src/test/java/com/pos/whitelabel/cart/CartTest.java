/*
 * Drives both cart activities under Robolectric in a signed-in state that each test sets up
 * beforehand. Each test builds a cart and taps its keypad and action bar views by id, running the
 * main looper after every tap so posted work and toasts land. It then checks the amount fields,
 * toasts, list rows, started intents or the reader popup. Most tests loop over both cart classes,
 * so one behaviour is checked with and without the sliding menu. The Bluetooth binder registration
 * and the static location are shared state and are reset before each test.
 */
package com.pos.whitelabel.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.TestServers;
import com.pos.whitelabel.activities.AccountActivity;
import com.pos.whitelabel.activities.CartActivity;
import com.pos.whitelabel.activities.CartNoSlidingActivity;
import com.pos.whitelabel.activities.ContactActivity;
import com.pos.whitelabel.activities.HistoryActivity;
import com.pos.whitelabel.activities.ManualCardEntryActivity;
import com.pos.whitelabel.activities.SettingsActivity;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.service.BluetoothDeviceService;

/** The sale in both cart screens, opened as sign-in opens them (sliding menu on and off). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * Tests that loop over this list must pass on each class, so a change to either cart is
	 * caught.
	 */
	private static final List<Class<? extends Activity>> CARTS = Arrays.asList(CartActivity.class, CartNoSlidingActivity.class);

	private Application app;

	@Before
	public void signedIn() {
		app = RuntimeEnvironment.getApplication();
		// A stored account user makes the carts open as they do after sign-in.
		AppPreferences.setAccountUser(app, TestServers.ACCOUNT_USER);
		// The location is a static on the application class, so a value left by the location test
		// would otherwise carry into later tests.
		MyApplication.myLocation = null;
		// the carts bind the Bluetooth service; the host hands them its binder
		BluetoothDeviceService service = Robolectric.buildService(BluetoothDeviceService.class).create().get();
		// Robolectric hands this binder to any bindService call for the BluetoothDeviceService
		// component, so the carts talk to a real service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothDeviceService.class), service.onBind(null));
	}

	private ActivityController<? extends Activity> open(Class<? extends Activity> cart) {
		// setup() takes the activity through create, start and resume to visible; the controller
		// is returned so the location test can pause and resume it.
		return Robolectric.buildActivity(cart, new Intent(app, cart)).setup();
	}

	private static void idle() {
		// The main looper is paused under Robolectric, so clicks that post work, show toasts or
		// update views only take effect once the queued tasks run here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Keys are tapped in order, each followed by a looper run, as a user would press them.
	 */
	private static void type(Activity a, int... keys) {
		for (int key : keys) {
			tap(a, key);
		}
	}

	private static void addItem(Activity a, String name, int... keys) {
		type(a, keys);
		((TextView) a.findViewById(R.id.new_item_detail_name)).setText(name);
		// The name was set on the field just before this add, so an empty string stores an item
		// without a description.
		tap(a, R.id.action_bar_custom_btn);
	}

	private static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.cart_item_list);
		// Robolectric does not lay out list children on its own. Populating builds them from the
		// current adapter, and doing it on every call picks up rows removed by a delete.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void keypadBuildsTheAmountAndCClearsIt() {
		for (Class<? extends Activity> cart : CARTS) {
			Activity a = open(cart).get();
			assertEquals("$ 0.00", text(a, R.id.new_item_amount));
			// Each key shifts the cents left: 1 gives 0.01, 2 gives 0.12, and 00 gives 12.00.
			type(a, R.id.key_1, R.id.key_2, R.id.key_00);
			assertEquals("$ 12.00", text(a, R.id.new_item_amount));
			// C drops the last digit, so 1200 cents become 120 cents.
			tap(a, R.id.key_C);
			assertEquals("$ 1.20", text(a, R.id.new_item_amount));
			// A long press on C clears the whole amount.
			a.findViewById(R.id.key_C).performLongClick();
			idle();
			assertEquals("$ 0.00", text(a, R.id.new_item_amount));
		}
	}

	@Test
	public void leadingZeroAndAmountsPastIntRangeAreRefused() {
		Activity a = open(CartActivity.class).get();
		// On an empty amount a double zero would only add leading zeros, so it is refused with a
		// toast.
		tap(a, R.id.key_00);
		assertEquals("Key not valid!", ShadowToast.getTextOfLatestToast());
		// Nine nines make 999999999 cents, which fits an int. The tenth would make 9999999999,
		// above 2147483647, so it is refused and the amount keeps nine nines.
		for (int i = 0; i < 10; i++) {
			tap(a, R.id.key_9);
		}
		assertEquals("Amount too excessive!", ShadowToast.getTextOfLatestToast());
		assertEquals("$ 9999999.99", text(a, R.id.new_item_amount));
	}

	@Test
	public void addPutsTheItemInTheTransactionAndShowsTheTotal() {
		for (Class<? extends Activity> cart : CARTS) {
			Activity a = open(cart).get();
			// With the amount still zero, the add button refuses and adds nothing.
			tap(a, R.id.action_bar_custom_btn);
			assertEquals("Please enter an amount for this item!", ShadowToast.getTextOfLatestToast());
			// Keys 2, 5, 0 build 250 cents and 1, 00 build 100, so the total is 3.50. After each
			// add, the name and amount are reset for the next item.
			addItem(a, "Coffee", R.id.key_2, R.id.key_5, R.id.key_0);
			addItem(a, "", R.id.key_1, R.id.key_00);
			assertEquals("$ 3.50", text(a, R.id.cart_total_amount));
			assertEquals("", text(a, R.id.new_item_detail_name));
			assertEquals("$ 0.00", text(a, R.id.new_item_amount));
		}
	}

	@Test
	public void plusOpensTheSavedListAndAPickFillsTheName() {
		for (Class<? extends Activity> cart : CARTS) {
			Activity a = open(cart).get();
			tap(a, R.id.saved_item_list_show_btn);
			ListView saved = (ListView) a.findViewById(R.id.saved_item_list);
			assertTrue(saved.isShown());
			assertFalse(a.findViewById(R.id.keyboard_num).isShown());
			assertEquals("-", text(a, R.id.saved_item_list_show_btn));
			shadowOf(saved).populateItems();
			// Position 2 is the third saved entry; picking it fills the name and swaps the keypad
			// back in.
			shadowOf(saved).performItemClick(2);
			idle();
			assertEquals("Item 3", text(a, R.id.new_item_detail_name));
			assertFalse(saved.isShown());
			assertTrue(a.findViewById(R.id.keyboard_num).isShown());
			assertEquals("+", text(a, R.id.saved_item_list_show_btn));
		}
	}

	@Test
	public void cartListsTheItemsAndDeleteRecomputesTheTotal() {
		for (Class<? extends Activity> cart : CARTS) {
			Activity a = open(cart).get();
			addItem(a, "Coffee", R.id.key_2, R.id.key_5, R.id.key_0);
			addItem(a, "", R.id.key_1, R.id.key_00);
			// Tapping the total area swaps the keypad for the cart list.
			tap(a, R.id.cart_total_area);
			assertTrue(a.findViewById(R.id.cart_item_list).isShown());
			assertEquals("Coffee", ((TextView) row(a, 0).findViewById(R.id.list_cart_item_label)).getText().toString());
			assertEquals("$ 2.50", ((TextView) row(a, 0).findViewById(R.id.list_cart_item_amount)).getText().toString());
			// The item added with an empty name is listed under the no-description string.
			assertEquals(a.getString(R.string.no_description), ((TextView) row(a, 1).findViewById(R.id.list_cart_item_label)).getText().toString());
			// Deleting the 2.50 item leaves the 1.00 item, which the re-populated list then shows
			// at position 0 for the second delete.
			row(a, 0).findViewById(R.id.list_cart_item_delete).performClick();
			assertEquals("$ 1.00", text(a, R.id.cart_total_amount));
			row(a, 0).findViewById(R.id.list_cart_item_delete).performClick();
			assertEquals("$ 0.00", text(a, R.id.cart_total_amount));
			// With no items left, the empty label replaces the list, and another tap on the total
			// area brings the keypad back.
			assertTrue(a.findViewById(R.id.cart_empty_label).isShown());
			assertFalse(a.findViewById(R.id.cart_item_list).isShown());
			tap(a, R.id.cart_total_area);
			assertTrue(a.findViewById(R.id.keyboard_num).isShown());
		}
	}

	@Test
	public void menuOpensTheScreensAndBackLeavesWithResult3() {
		int[] buttons = { R.id.history_btn, R.id.settings_btn, R.id.account_btn, R.id.contact_btn, R.id.manual_card_btn };
		List<Class<?>> screens = Arrays.<Class<?>>asList(HistoryActivity.class, SettingsActivity.class, AccountActivity.class, ContactActivity.class, ManualCardEntryActivity.class);
		for (Class<? extends Activity> cart : CARTS) {
			Activity a = open(cart).get();
			// An item is added first because the manual card button refuses an empty cart.
			addItem(a, "Coffee", R.id.key_5);
			for (int i = 0; i < buttons.length; i++) {
				// The home item opens the menu. It is reopened before every button so that each
				// button is checked visible.
				shadowOf(a).clickMenuItem(android.R.id.home);
				assertTrue(a.findViewById(buttons[i]).isShown());
				tap(a, buttons[i]);
				// Targets are matched by index, so the buttons and screens arrays must stay
				// aligned.
				Intent next = shadowOf(a).getNextStartedActivity();
				assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
			}
			// A new cart is opened so the back press is checked on a cart that has started
			// nothing.
			Activity fresh = open(cart).get();
			fresh.onBackPressed();
			assertEquals(3, shadowOf(fresh).getResultCode());
			assertTrue(fresh.isFinishing());
		}
	}

	@Test
	public void manualCardWithAnEmptyCartIsRefused() {
		Activity a = open(CartNoSlidingActivity.class).get();
		shadowOf(a).clickMenuItem(android.R.id.home);
		tap(a, R.id.manual_card_btn);
		assertEquals("The cart is empty!", ShadowToast.getTextOfLatestToast());
		// Nothing was started, so the queue of started intents is empty.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	private PopupWindow tapReader(Activity a) {
		tap(a, R.id.action_bar_custom_bt_reader_img);
		// Returns the popup the application shadow recorded last; if the tap made none, an earlier
		// popup comes back.
		return shadowOf(app).getLatestPopupWindow();
	}

	private static String item(PopupWindow popup, int i) {
		return ((TextView) ((ViewGroup) popup.getContentView()).getChildAt(i)).getText().toString();
	}

	@Test
	public void readerPopupConnectsThenOffersSwipeAndDisconnect() throws Exception {
		// A stored reader type and address, plus an enabled adapter, make the reader icon show;
		// without a reader it stays hidden, as checked further down.
		AppPreferences.setCardReaderBluetoothType(app, 3);
		AppPreferences.setCardReaderBluetoothAddress(app, "00:11:22:AA:BB:CC");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity a = open(CartActivity.class).get();
		PopupWindow popup = tapReader(a);
		assertTrue(popup.isShowing());
		// Before connecting, the popup holds a single item.
		assertEquals(1, ((ViewGroup) popup.getContentView()).getChildCount());
		assertEquals("Connect", item(popup, 0));
		// A second tap on the icon closes the popup. The latest popup is still the same one, so
		// the tap made no new window.
		tap(a, R.id.action_bar_custom_bt_reader_img);
		assertFalse(popup.isShowing());
		assertSame(popup, shadowOf(app).getLatestPopupWindow());

		popup = tapReader(a);
		long now = SystemClock.uptimeMillis();
		// A touch outside the popup also closes it.
		popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(popup.isShowing());

		popup = tapReader(a);
		((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
		// Choosing Connect closes the popup and starts the connection.
		assertFalse(popup.isShowing());
		// The connection ends asynchronously. This polls up to 100 times 20 ms, about two seconds,
		// running the looper each time so the service callbacks are delivered.
		for (int i = 0; i < 100 && !BluetoothDeviceService.isDeviceCompletlyConnected(); i++) {
			Thread.sleep(20);
			idle();
		}
		popup = tapReader(a);
		// Once connected, the popup offers Swipe first and Disconnect second.
		assertEquals("Swipe", item(popup, 0));
		assertEquals("Disconnect", item(popup, 1));
		((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
		// Disconnect ends the connection at once, with no looper run needed.
		assertFalse(BluetoothDeviceService.isDeviceCompletlyConnected());
	}

	@Test
	public void readerIconIsHiddenWithoutABluetoothReader() {
		Activity a = open(CartNoSlidingActivity.class).get();
		// With no reader type stored, the reader icon is not shown.
		assertFalse(a.findViewById(R.id.action_bar_custom_bt_reader_img).isShown());
	}

	@Test
	public void locationUpdatesFillTheLocationWhileTheCartIsShown() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so that simulated fixes reach the carts' listeners.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		for (Class<? extends Activity> cart : CARTS) {
			ActivityController<? extends Activity> c = open(cart);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(45.5);
			here.setLongitude(-73.6);
			// A fix sent while the cart is resumed is stored in the static location.
			shadowOf(lm).simulateLocation(here);
			idle();
			assertEquals(45.5, MyApplication.myLocation.getLatitude(), 0);
			// After pause, the later fix is ignored and the earlier latitude remains.
			c.pause();
			Location later = new Location(LocationManager.GPS_PROVIDER);
			later.setLatitude(10);
			shadowOf(lm).simulateLocation(later);
			idle();
			assertEquals(45.5, MyApplication.myLocation.getLatitude(), 0);
			c.resume();
			// After resume the same fix is sent again, and this time it reaches the static
			// location.
			shadowOf(lm).simulateLocation(later);
			idle();
			assertEquals(10, MyApplication.myLocation.getLatitude(), 0);
			c.pause();
		}
	}
}
