/*
 * Touch events feed two records at once: onTouchEvent and lineTo extend mPath for onDraw and
 * append points to the current list in mStrokes, while mLength sums the distance that
 * isSignatureValid checks. getSignature reads only mStrokes and stamps round dots along each
 * segment into a gray byte buffer. encodePng then wraps that buffer in IHDR, IDAT and IEND chunks,
 * each written by chunk. clear resets all of these together, so the drawn path, the point lists
 * and the length always describe the same strokes.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pos.whitelabel.res.Index;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Signature pad: finger strokes are kept as a Path, drawn over the view's background, and as
 * point lists, from which getSignature renders a black on white grayscale PNG.
 */
public class SignatureView extends View {

	// A signature needs at least this much stroke length, in dp, so a tap or a dot is refused.
	private static final float MIN_SIGNATURE_LENGTH_DP = 30f;

	private final Path mPath = new Path();
	private final List<List<PointF>> mStrokes = new ArrayList<List<PointF>>();
	/**
	 * The list the current gesture adds to; it is null before the first ACTION_DOWN and after
	 * clear, which makes lineTo ignore moves.
	 */
	private List<PointF> mStroke;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;
	private float mLastX, mLastY;
	/**
	 * Total stroke length in view pixels; it only grows until clear.
	 */
	private float mLength = 0;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		// A density of zero or less is forced to 1, so the pen width and the length threshold
		// never collapse to 0.
		if (mDensity <= 0)
			mDensity = 1;
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		initView(Index.SCREEN_SIZE_NORMAL);
	}

	/**
	 * Takes the screen size from AppPreferences (Index.SCREEN_SIZE_*); larger screens get a
	 * thicker pen.
	 */
	public void initView(int screenSize) {
		float widthDp;
		switch (screenSize) {
		case Index.SCREEN_SIZE_SMALL:
			widthDp = 2f;
			break;
		case Index.SCREEN_SIZE_LARGE:
			widthDp = 4f;
			break;
		case Index.SCREEN_SIZE_XLARGE:
			widthDp = 5f;
			break;
		default:
			widthDp = 3f;
			break;
		}
		// Example: LARGE on a density-2 screen gives a pen of 4 * 2 = 8 px.
		mPaint.setStrokeWidth(widthDp * mDensity);
		invalidate();
	}

	public void clear() {
		mPath.reset();
		mStrokes.clear();
		mStroke = null;
		mLength = 0;
		invalidate();
	}

	public boolean isSignatureValid() {
		// Example: at density 2 the strokes must add up to at least 60 px.
		return mLength >= MIN_SIGNATURE_LENGTH_DP * mDensity;
	}

	/**
	 * The strokes scaled from the view's size to width x height, as PNG. A size of 0 or less
	 * falls back to the view's own size. The image is rasterized and encoded here rather than
	 * through Bitmap.compress, so it stays small (8-bit gray, deflated) on every host.
	 */
	public byte[] getSignature(int width, int height) {
		int w = width > 0 ? width : Math.max(getWidth(), 1);
		int h = height > 0 ? height : Math.max(getHeight(), 1);
		// Scale from view pixels to output pixels; a view that has not been laid out (size 0)
		// keeps its points unscaled.
		float sx = getWidth() > 0 ? (float) w / getWidth() : 1f;
		float sy = getHeight() > 0 ? (float) h / getHeight() : 1f;
		// The dot radius is half the pen width, scaled by the mean of sx and sy: an 8 px pen at
		// scale 1 gives 8 * 2 / 4 = 4 px, and it is never below 1.
		int r = Math.max(1, Math.round(mPaint.getStrokeWidth() * (sx + sy) / 4));
		byte[] gray = new byte[w * h];
		// The image starts all white (0xff); dot writes 0 for black.
		Arrays.fill(gray, (byte) 0xff);
		for (List<PointF> stroke : mStrokes) {
			float px = stroke.get(0).x * sx, py = stroke.get(0).y * sy;
			// The first point gets its own dot, so a stroke made of a single point still shows.
			dot(gray, w, h, px, py, r);
			for (int i = 1; i < stroke.size(); i++) {
				float x = stroke.get(i).x * sx, y = stroke.get(i).y * sy;
				// Dots are spaced at most half a radius apart so the line has no gaps: a 10 px
				// segment with r = 4 takes ceil(10 / 2) = 5 dots, and a zero-length segment takes
				// none.
				int steps = (int) Math.ceil(Math.hypot(x - px, y - py) / Math.max(1, r / 2f));
				for (int s = 1; s <= steps; s++)
					dot(gray, w, h, px + (x - px) * s / steps, py + (y - py) * s / steps, r);
				px = x;
				py = y;
			}
		}
		try {
			return encodePng(gray, w, h);
		} catch (IOException e) {
			// An encoding failure yields null instead of an exception.
			return null;
		}
	}

	/**
	 * Blacks every pixel within distance r of the rounded center, clipped to the image, so a dot
	 * partly or wholly outside the image writes nothing out of range.
	 */
	private static void dot(byte[] gray, int w, int h, float cx, float cy, int r) {
		int x0 = Math.round(cx), y0 = Math.round(cy);
		for (int y = Math.max(0, y0 - r); y <= Math.min(h - 1, y0 + r); y++)
			for (int x = Math.max(0, x0 - r); x <= Math.min(w - 1, x0 + r); x++)
				if ((x - x0) * (x - x0) + (y - y0) * (y - y0) <= r * r)
					gray[y * w + x] = 0;
	}

	private static byte[] encodePng(byte[] gray, int w, int h) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
		// Each scanline is one filter-type byte followed by w gray bytes, as PNG requires.
		for (int y = 0; y < h; y++) {
			deflater.write(0); // filter: none
			deflater.write(gray, y * w, w);
		}
		deflater.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG file signature.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(ihdr);
		// IHDR holds the width and height as big-endian ints, then bit depth 8, color type 0, and
		// zero for the compression, filter and interlace methods.
		header.writeInt(w);
		header.writeInt(h);
		header.write(new byte[] { 8, 0, 0, 0, 0 }); // 8-bit grayscale
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Writes one PNG chunk: the data length, the four-letter type, the data, then a CRC-32 over
	 * the type and data but not the length.
	 */
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		dos.writeInt(data.length);
		dos.write(t);
		dos.write(data);
		// The CRC is an unsigned 32-bit value; the cast keeps its low 32 bits for writeInt.
		dos.writeInt((int) crc.getValue());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super draws the background first, so the strokes appear on top of it.
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled pad refuses the gesture, so nothing is recorded.
		if (!isEnabled())
			return false;
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a surrounding pager or scroll view from taking over the stroke.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// Each ACTION_DOWN starts a new subpath and a new point list, so separate strokes are
			// never joined.
			mPath.moveTo(x, y);
			mStroke = new ArrayList<PointF>();
			mStroke.add(new PointF(x, y));
			mStrokes.add(mStroke);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Several samples are batched into one MOVE event; replaying the historical ones keeps
			// fast strokes smooth and the length accurate.
			for (int i = 0; i < event.getHistorySize(); i++)
				lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			lineTo(x, y);
			// Gives touch control back to the parent once the stroke ends.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(false);
			break;
		default:
			// Other actions, including ACTION_CANCEL, are not handled, and the stroke drawn so far
			// is kept.
			return false;
		}
		invalidate();
		return true;
	}

	private void lineTo(float x, float y) {
		if (mStroke == null)
			return;
		// Adds the straight-line distance from the previous point.
		mLength += (float) Math.hypot(x - mLastX, y - mLastY);
		mPath.lineTo(x, y);
		mStroke.add(new PointF(x, y));
		mLastX = x;
		mLastY = y;
	}
}
