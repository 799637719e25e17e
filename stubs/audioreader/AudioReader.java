// A plain stand-in for a device: the card reader plugged into the headphone jack (Magtek or IDTech).
// It does no audio work. A swipe handed to swipe() (track data and reader serial) goes to the
// listener of the open reader, as the real reader would report it.
package audioreader;

public class AudioReader {

	public interface Listener {
		void onSwipe(String trackData, String serialNumber);
	}

	private static volatile AudioReader sOpened = null;

	private volatile Listener mListener = null;

	public synchronized boolean open(Listener listener) {
		mListener = listener;
		sOpened = this;
		return true;
	}

	public synchronized void close() {
		mListener = null;
		if (sOpened == this) sOpened = null;
	}

	// Delivers a swipe to the open reader; false when no reader is open.
	public static boolean swipe(String trackData, String serialNumber) {
		AudioReader reader = sOpened;
		Listener listener = reader == null ? null : reader.mListener;
		if (listener == null) return false;
		listener.onSwipe(trackData, serialNumber);
		return true;
	}
}
