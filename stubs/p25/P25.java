// A plain stand-in for a device: the Blue Bamboo P25, a Bluetooth receipt printer with a stripe
// reader, as it answers on its serial (RFCOMM) link. It reads the frames the phone writes (0xC0,
// command, 2-byte length, data, 2-byte check = 16-bit sum of command, length and data, 0xC1) and
// answers them: a print frame (0x44: language, font, alignment, line spacing, then the text) is
// acknowledged with 0x06 and its text goes on the paper, a frame with a wrong check or an unknown
// command gets 0x15, a status query (0x51) gets a status frame (one byte: 1 while a swipe request
// waits for a card, else 0), and a swipe request (0x48) is answered with an MSR frame built from
// the tracks of the next card swiped: per track its number, its length on 4 digits and its text.
// The link is the pair of streams of a Bluetooth socket; it ends when the socket closes after
// having connected, or when the P25 is switched off.
package p25;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class P25 {

	private static final byte ACK = 0x06;
	private static final byte NACK = 0x15;
	private static final byte PRINT = 0x44;
	private static final byte MSR = 0x48;
	private static final byte STATUS = 0x51;
	private static final int START = 0xC0;
	private static final int END = 0xC1;

	private final String mName;
	private final StringBuilder mPaper = new StringBuilder();
	private final ArrayDeque<byte[]> mCards = new ArrayDeque<byte[]>();
	private boolean mSwipeRequested = false;
	private int mAcks = 0;
	private Link mLink = null;

	public P25(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	/** Serves the socket the phone will connect (or has connected); a link served before ends. */
	public synchronized void attach(BluetoothSocket socket, InputStream fromPhone, OutputStream toPhone) {
		switchOff();
		mLink = new Link(socket, fromPhone, toPhone);
		mLink.start();
	}

	/** Ends the link as a P25 switched off or out of range would: the phone's reads end. */
	public synchronized void switchOff() {
		if (mLink != null) mLink.end();
		mLink = null;
		mSwipeRequested = false;
	}

	/** A card drawn through the reader, given as its tracks (an empty track was not read). */
	public synchronized void swipe(String... tracks) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i].length() > 0) data.append(i + 1).append(String.format("%04d", tracks[i].length())).append(tracks[i]);
		}
		mCards.add(data.toString().getBytes(StandardCharsets.ISO_8859_1));
		sendSwipe();
	}

	/** All text printed so far. */
	public synchronized String paper() {
		return mPaper.toString();
	}

	/** Print frames acknowledged so far. */
	public synchronized int acknowledged() {
		return mAcks;
	}

	private void sendSwipe() {
		if (mSwipeRequested && !mCards.isEmpty() && mLink != null) {
			mSwipeRequested = false;
			mLink.send(MSR, mCards.poll());
		}
	}

	private synchronized void onFrame(Link link, byte[] frame) {
		if (link != mLink) return;
		int len = frame.length - 7;
		byte command = frame[1];
		byte[] data = Arrays.copyOfRange(frame, 4, 4 + len);
		int check = ((frame[len + 4] & 0xFF) << 8) | (frame[len + 5] & 0xFF);
		if ((frame[len + 6] & 0xFF) != END || check != sum(frame, 1, len + 4)) {
			link.send(NACK, new byte[0]);
		} else if (command == PRINT && len >= 4) {
			mPaper.append(new String(data, 4, len - 4, StandardCharsets.ISO_8859_1));
			mAcks++;
			link.send(ACK, new byte[0]);
		} else if (command == MSR) {
			mSwipeRequested = true;
			sendSwipe();
		} else if (command == STATUS) {
			link.send(STATUS, new byte[] { (byte) (mSwipeRequested ? 1 : 0) });
		} else {
			link.send(NACK, new byte[0]);
		}
	}

	private static int sum(byte[] buf, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) sum += buf[i] & 0xFF;
		return sum & 0xFFFF;
	}

	private class Link extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mIn;
		private final OutputStream mOut;
		private volatile boolean mEnded = false;

		Link(BluetoothSocket socket, InputStream in, OutputStream out) {
			super("P25 link");
			setDaemon(true);
			mSocket = socket;
			mIn = in;
			mOut = out;
		}

		@Override
		public void run() {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			boolean connected = false;
			try {
				while (!mEnded) {
					if (mSocket.isConnected()) connected = true;
					else if (connected) break;
					int n = mIn.available();
					if (n == 0) {
						Thread.sleep(2);
						continue;
					}
					byte[] buf = new byte[n];
					pending.write(buf, 0, mIn.read(buf));
					pending = frames(pending.toByteArray());
				}
			} catch (Exception e) {
			}
			end();
		}

		// Hands each whole frame on and keeps the rest; bytes before a start byte are dropped.
		private ByteArrayOutputStream frames(byte[] b) {
			int pos = 0;
			while (true) {
				while (pos < b.length && (b[pos] & 0xFF) != START) pos++;
				if (b.length - pos < 4) break;
				int size = (((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF)) + 7;
				if (b.length - pos < size) break;
				onFrame(this, Arrays.copyOfRange(b, pos, pos + size));
				pos += size;
			}
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write(b, pos, b.length - pos);
			return rest;
		}

		void send(byte command, byte[] data) {
			byte[] frame = new byte[data.length + 7];
			frame[0] = (byte) START;
			frame[1] = command;
			frame[2] = (byte) (data.length >> 8);
			frame[3] = (byte) data.length;
			System.arraycopy(data, 0, frame, 4, data.length);
			int check = sum(frame, 1, data.length + 4);
			frame[data.length + 4] = (byte) (check >> 8);
			frame[data.length + 5] = (byte) check;
			frame[data.length + 6] = (byte) END;
			try {
				mOut.write(frame);
				mOut.flush();
			} catch (IOException e) {
				end();
			}
		}

		void end() {
			mEnded = true;
			try {
				mOut.close();
			} catch (IOException e) {
			}
			try {
				mIn.close();
			} catch (IOException e) {
			}
		}
	}
}
