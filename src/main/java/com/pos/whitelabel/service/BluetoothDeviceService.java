/*
 * Screens call the static methods, which act on sService, the instance set in onCreate and cleared
 * in onDestroy; before onCreate these calls do nothing. connect starts a ConnectionThread that
 * opens the socket, reports each state through update and reads frames for onFrame. write sends on
 * the same socket from the caller's thread. The service object is the lock for mThread and mState:
 * disconnect clears mThread before closing the socket, so only a thread that is still current
 * reports a lost or failed connection.
 */
package com.pos.whitelabel.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.device.cardreader.CardReaderBlueBamboo;
import com.pos.whitelabel.device.cardreader.util.PocketPos;
import com.pos.whitelabel.device.cardreader.util.Transfers;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.util.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the RFCOMM connection to the Blue Bamboo P25 (receipt printer and stripe reader). Everything
 * is reported to the application handler: what 8 adapter state (arg2 BluetoothAdapter.STATE_*),
 * what 9 connection state (arg1 device type, arg2 0 connecting, 1 disconnected, 2 connected, 3
 * ready), what 10 connection lost, what 11 connection failed, what 12 service destroyed; swipes
 * arrive as what 30 / 31 with arg1 3.
 */
public class BluetoothDeviceService extends Service {

	private static final String TAG = "Bluetooth Service";
	/**
	 * UUID of the serial port service that the RFCOMM socket connects to.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Size of the read buffer, and so the largest frame that read can hold.
	 */
	private static final int MAX_FRAME_SIZE = 4096;

	// arg2 of what 9, as the screens read it
	private static final int STATE_CONNECTING = 0;
	private static final int STATE_DISCONNECTED = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_READY = 3;

	// the running service, used by the static calls of the screens
	private static BluetoothDeviceService sService = null;

	private final IBinder mBinder = new BluetoothDeviceBinder();
	private Handler mHandler;
	private BluetoothAdapter mAdapter;
	private CardReaderBlueBamboo mCardReader;
	/**
	 * Thread of the current connection attempt, or null; a thread that no longer finds itself here
	 * has been stopped.
	 */
	private ConnectionThread mThread = null;
	private int mDeviceType = Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25;
	/**
	 * Only changed through setState, always under the service lock.
	 */
	private int mState = STATE_DISCONNECTED;

	public class BluetoothDeviceBinder extends Binder {
		public BluetoothDeviceService getService() {
			return BluetoothDeviceService.this;
		}
	}

	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, BluetoothDeviceService.class));
	}

	public static boolean isDeviceCompletlyConnected() {
		BluetoothDeviceService s = sService;
		// Only STATE_READY counts, which is reached once the output stream exists; STATE_CONNECTED
		// alone is not enough.
		return s != null && s.mState == STATE_READY;
	}

	/**
	 * Opens the stored address on a thread. Only type 3 (Blue Bamboo P25) is spoken; another type,
	 * a switched off adapter or a bad address are reported as a failed connection.
	 */
	public static void connectDevice(int type) {
		BluetoothDeviceService s = sService;
		if (s != null) s.connect(type);
	}

	/**
	 * Closes the connection. With report, a connection that was open or opening is reported as
	 * disconnected.
	 */
	public static void stopAllConnection(boolean report) {
		BluetoothDeviceService s = sService;
		if (s != null) s.disconnect(report);
	}

	// Last step of the restart chain 12, 13, 14: reconnects the configured reader.
	public static void restartConnection() {
		BluetoothDeviceService s = sService;
		// Closes quietly first, so the screens see only the new connection's states.
		if (s == null) return;
		s.disconnect(false);
		// Nothing is reopened unless a valid reader is configured.
		if (AppPreferences.isValidCardReaderBluetooth(s)) {
			s.connect(AppPreferences.getCardReaderBluetoothType(s));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every report of this service goes to the application's handler.
		mHandler = ((MyApplication) getApplication()).getHandler();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mCardReader = new CardReaderBlueBamboo(this, mHandler);
		// Until a connection starts, the indicator mirrors the adapter state.
		MyApplication.mIndicator = adapterIndicator();
		registerReceiver(mAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Set last, once the handler, adapter and card reader that the static calls need exist.
		sService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky: the system recreates the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mAdapterReceiver);
		// Closed quietly; destruction is reported by its own message below.
		disconnect(false);
		// Clears the reference only if it still points at this instance.
		if (sService == this) sService = null;
		mHandler.obtainMessage(Index.BLUETOOTH_SERVICE_DESTROYED).sendToTarget();
		super.onDestroy();
	}

	/**
	 * Writes bytes to the printer, e.g. the frames of Printer.printfont. False when not connected
	 * or when the write fails.
	 */
	public boolean write(byte[] data) {
		// mThread is read once, so a disconnect during the call cannot change which stream is
		// used.
		ConnectionThread thread = mThread;
		// mOut stays null until the thread reaches the ready step, so writes before then return
		// false.
		OutputStream out = thread == null ? null : thread.mOut;
		if (data == null || out == null) return false;
		try {
			// Locking on the stream keeps frames from two callers from interleaving.
			synchronized (out) {
				out.write(data);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			Logging.writeLogError(MyApplication.debug, TAG, "write failed: " + e.getMessage());
			return false;
		}
	}

	// The P25 waits for a swipe; the track data comes back as an MSR frame.
	public void askForSwipeCard() {
		// An MSR frame with an empty body.
		write(PocketPos.createFrame(PocketPos.FRAME_MSR, new byte[0]));
	}

	private synchronized void connect(int type) {
		// A connect while a connection is open or opening is ignored; disconnect must come first.
		if (mThread != null) return;
		mDeviceType = type;
		// The stored address is uppercased because checkBluetoothAddress accepts only upper-case
		// hex digits.
		String address = AppPreferences.getCardReaderBluetoothAddress(this).toUpperCase(Locale.US);
		if (type != Index.DEVICE_TYPE_CARD_READER_BLUETOOTH_BB_P25 || mAdapter == null || !mAdapter.isEnabled()
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			// The failure is reported with the requested type, and then the state is reported as
			// disconnected.
			mHandler.obtainMessage(Index.BLUETOOTH_CONNECTION_FAILED, type, -1).sendToTarget();
			setState(STATE_DISCONNECTED, true);
			return;
		}
		mThread = new ConnectionThread(mAdapter.getRemoteDevice(address));
		// CONNECTING is reported before the thread starts, so it always comes before the thread's
		// own states.
		setState(STATE_CONNECTING, true);
		mThread.start();
	}

	private synchronized void disconnect(boolean report) {
		ConnectionThread thread = mThread;
		mThread = null;
		// Clearing mThread first makes the thread's update and end checks fail, so it exits
		// without reports; closing the socket unblocks its connect or read.
		if (thread != null) thread.cancel();
		// Only a change is reported: a second disconnect reports nothing.
		setState(STATE_DISCONNECTED, report && mState != STATE_DISCONNECTED);
	}

	// Keeps MyApplication.mIndicator in step: 1 connecting, 2 connected, 3 ready, else the adapter's.
	private void setState(int state, boolean report) {
		mState = state;
		MyApplication.mIndicator = state == STATE_CONNECTING ? Index.BLUETOOTH_STATE_CONNECTING
				: state == STATE_CONNECTED ? Index.BLUETOOTH_STATE_CONNECTED
				: state == STATE_READY ? Index.BLUETOOTH_STATE_INITIALIZED : adapterIndicator();
		if (report) mHandler.obtainMessage(Index.BLUETOOTH_CONNECTION_STATE_CHANGED, mDeviceType, state).sendToTarget();
	}

	private int adapterIndicator() {
		// A device without Bluetooth reads as off.
		return indicatorFor(mAdapter == null ? BluetoothAdapter.STATE_OFF : mAdapter.getState());
	}

	private static int indicatorFor(int adapterState) {
		// TURNING_ON and TURNING_OFF share one indicator; every other state except ON, including
		// ERROR, counts as off.
		switch (adapterState) {
		case BluetoothAdapter.STATE_ON:
			return Index.BLUETOOTH_STATE_ON;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_TURNING_OFF:
			return Index.BLUETOOTH_STATE_TURNING;
		default:
			return Index.BLUETOOTH_STATE_OFF;
		}
	}

	// Hands a whole frame to the card reader; an MSR frame that decodes to nothing is a bad swipe.
	private void onFrame(byte[] frame) {
		try {
			// A null result or an exception here falls through to the swipe error check below.
			String[] tracks = mCardReader.translateMessage(frame);
			if (tracks != null) {
				mCardReader.translateCardData(tracks);
				return;
			}
		} catch (Exception e) {
			Logging.writeLogError(MyApplication.debug, TAG, "bad card data: " + e.getMessage());
		}
		// Only a frame with FRAME_MSR at index 1 is reported as a swipe error; any other frame is
		// dropped silently.
		if (frame[1] == PocketPos.FRAME_MSR) {
			mHandler.obtainMessage(Index.CARD_SWIPED_ERROR_PARSING, mDeviceType, -1).sendToTarget();
		}
	}

	private final BroadcastReceiver mAdapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ERROR is the default when the extra is missing, which leaves the connection alone.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
				// Turning off already counts, so the connection is closed and reported before the
				// adapter is fully off.
				disconnect(true);
			}
			MyApplication.mIndicator = indicatorFor(state);
			// arg2 is the raw BluetoothAdapter state, not the indicator value.
			mHandler.obtainMessage(Index.BLUETOOTH_STATE_CHANGED, mDeviceType, state).sendToTarget();
		}
	};

	private class ConnectionThread extends Thread {
		private final BluetoothDevice mDevice;
		/**
		 * Volatile because cancel reads the socket from other threads, and write reads mOut from
		 * the caller's thread.
		 */
		private volatile BluetoothSocket mSocket;
		private volatile OutputStream mOut;

		ConnectionThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			boolean opened = false;
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Discovery is stopped before connecting, because a running scan slows the
				// connection.
				mAdapter.cancelDiscovery();
				mSocket.connect();
				// From here on, a failure counts as a lost connection rather than a failed one.
				opened = true;
				// Stops early if disconnect ran during connect; the finally block still closes the
				// socket.
				if (!update(STATE_CONNECTED)) return;
				InputStream in = mSocket.getInputStream();
				mOut = mSocket.getOutputStream();
				if (!update(STATE_READY)) return;
				read(in);
			} catch (Exception e) {
				Logging.writeLogError(MyApplication.debug, TAG, "connection ended: " + e.getMessage());
			} finally {
				// Runs on every exit, so the socket is closed whether reading failed, the thread
				// was stopped or update returned false.
				cancel();
			}
			// Takes the service lock, so checking and clearing mThread cannot race a new connect
			// or a disconnect.
			synchronized (BluetoothDeviceService.this) {
				// a connection stopped on purpose ends quietly
				if (mThread != this) return;
				mThread = null;
				mHandler.obtainMessage(opened ? Index.BLUETOOTH_CONNECTION_LOST : Index.BLUETOOTH_CONNECTION_FAILED, mDeviceType, -1).sendToTarget();
				setState(STATE_DISCONNECTED, true);
			}
		}

		private boolean update(int state) {
			synchronized (BluetoothDeviceService.this) {
				// false tells run to stop, because another thread, or none, is now current.
				if (mThread != this) return false;
				setState(state, true);
				return true;
			}
		}

		// Collects the bytes into whole frames; bytes before a start byte are dropped.
		private void read(InputStream in) throws IOException {
			byte[] buf = new byte[MAX_FRAME_SIZE];
			int count = 0;
			while (true) {
				// Reads into the free tail of the buffer.
				int n = in.read(buf, count, buf.length - count);
				// End of stream ends the connection like any read error.
				if (n < 0) throw new IOException("stream closed");
				count += n;
				while (true) {
					int start = 0;
					while (start < count && buf[start] != Transfers.FRAME_START) start++;
					count = drop(buf, count, start);
					// A negative size, or one larger than the bytes held, leaves the inner loop to
					// read more.
					int size = Transfers.getFrameSize(buf, count);
					// A frame too large for the buffer could never complete, so only its start
					// byte is dropped, and the scan resumes at the next start byte.
					if (size > buf.length) {
						count = drop(buf, count, 1);
						continue;
					}
					if (size < 0 || size > count) break;
					// A copy is handed on because the buffer is shifted right after.
					onFrame(Arrays.copyOf(buf, size));
					count = drop(buf, count, size);
				}
			}
		}

		/**
		 * Shifts the bytes after the first n to the front and returns the new count: with count 10
		 * and n 4, bytes 4 to 9 move to 0 to 5 and 6 is returned.
		 */
		private int drop(byte[] buf, int count, int n) {
			System.arraycopy(buf, n, buf, 0, count - n);
			return count - n;
		}

		/**
		 * May be called both from run and from disconnect on another thread; errors while closing
		 * are ignored.
		 */
		void cancel() {
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
