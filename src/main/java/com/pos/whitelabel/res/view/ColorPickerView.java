/*
 * Keeps the color as hue, saturation and value floats plus an alpha byte, and rebuilds the ARGB
 * int from them on demand. onSizeChanged lays out the two panels and their gradients. onDraw
 * paints the panels, with trackers placed from the HSV fields. Touch events map the finger
 * position back onto those fields through moveTracker, which notifies the listener and redraws.
 * Layout must run before drawing or touches take effect.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV color picker: a saturation/value square with a hue bar on its right. Touching or dragging
 * in either panel changes the color and tells the listener. The alpha of the color last given to
 * setColor is kept.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private static final float HUE_PANEL_WIDTH = 30f;
	private static final float PANEL_SPACING = 10f;
	private static final float TRACKER_RADIUS = 5f;

	private float mDensity;
	// Room kept around the panels so the trackers are not cut at the edges.
	private float mDrawingOffset;

	private int mAlpha = 0xff;
	/**
	 * Hue 360 is the same red as hue 0; with saturation and value at 0, the starting color is
	 * opaque black.
	 */
	private float mHue = 360f;
	private float mSat = 0f;
	private float mVal = 0f;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTrackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mSatValRect;
	private RectF mHueRect;
	private Shader mValShader;
	private Shader mHueShader;

	// Panel the current gesture started in: 0 none, 1 sat/val, 2 hue.
	private int mTouchPanel = 0;

	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = getContext().getResources().getDisplayMetrics().density;
		// The offset is the tracker radius plus 3 dp, converted to pixels.
		mDrawingOffset = (TRACKER_RADIUS + 3f) * mDensity;
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		mTrackerPaint.setStrokeWidth(2f * mDensity);
		setFocusable(true);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public int getColor() {
		// mAlpha is applied unchanged, so touches never alter transparency.
		return Color.HSVToColor(mAlpha, new float[] {mHue, mSat, mVal});
	}

	/**
	 * Sets the shown color; with callback true the listener hears of it too.
	 */
	public void setColor(int color, boolean callback) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mAlpha = Color.alpha(color);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		if (callback && mListener != null) {
			// The listener receives the color rebuilt from the HSV fields rather than the argument
			// itself.
			mListener.onColorChanged(getColor());
		}
		invalidate();
	}

	public float getDrawingOffset() {
		return mDrawingOffset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Example at density 2: extra is (30 + 10) * 2 = 80. With width exactly 400 and height at
		// most 1000, height becomes min(320, 1000) = 320. With no padding, the sat/val panel then
		// spans 320 minus both offsets in each direction, which is a square.
		int extra = (int) ((HUE_PANEL_WIDTH + PANEL_SPACING) * mDensity);
		// Sizes not fixed by the parent are chosen so the sat/val panel comes out square.
		if (heightMode != MeasureSpec.EXACTLY) {
			int wanted = width - extra;
			height = heightMode == MeasureSpec.UNSPECIFIED ? wanted : Math.min(wanted, height);
		}
		if (widthMode != MeasureSpec.EXACTLY) {
			int wanted = height + extra;
			width = widthMode == MeasureSpec.UNSPECIFIED ? wanted : Math.min(wanted, width);
		}
		// Clamped at 0 because wanted goes negative when the available width is smaller than
		// extra.
		setMeasuredDimension(Math.max(width, 0), Math.max(height, 0));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft() + mDrawingOffset;
		float top = getPaddingTop() + mDrawingOffset;
		float right = w - getPaddingRight() - mDrawingOffset;
		float bottom = h - getPaddingBottom() - mDrawingOffset;
		float hueLeft = right - HUE_PANEL_WIDTH * mDensity;
		mHueRect = new RectF(hueLeft, top, right, bottom);
		// Math.max keeps the right edge from passing the left edge on a narrow view, giving a
		// zero-width panel that onDraw skips.
		mSatValRect = new RectF(left, top, Math.max(left, hueLeft - PANEL_SPACING * mDensity), bottom);
		// A vertical white-to-black gradient for value: the top is full value and the bottom is
		// zero.
		mValShader = new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		int[] hues = new int[361];
		for (int i = 0; i <= 360; i++) {
			// Entry i holds hue 360 - i, so the bar runs from red at the top through every hue and
			// back to red at the bottom, matching the hue formula in moveTracker.
			hues[i] = Color.HSVToColor(new float[] {360 - i, 1f, 1f});
		}
		mHueShader = new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSatValRect == null || mSatValRect.width() <= 0 || mSatValRect.height() <= 0) {
			return;
		}
		int pure = Color.HSVToColor(new float[] {mHue, 1f, 1f});
		// Rebuilt on each draw because its right-hand color depends on the current hue.
		Shader satShader = new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0, 0xffffffff, pure, Shader.TileMode.CLAMP);
		// MULTIPLY of white-to-black with white-to-hue gives white at the top left, the pure hue
		// at the top right and black along the bottom.
		mPaint.setShader(new ComposeShader(mValShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(mSatValRect, mPaint);
		mPaint.setShader(mHueShader);
		canvas.drawRect(mHueRect, mPaint);
		mPaint.setShader(null);

		float x = mSatValRect.left + mSat * mSatValRect.width();
		// Example: sat 0.5 and val 0.25 on a 200 by 200 panel put the tracker 100 px right of the
		// left edge and 150 px below the top.
		float y = mSatValRect.top + (1f - mVal) * mSatValRect.height();
		// Black on the bright upper half and white on the dark lower half, so the ring stays
		// visible.
		mTrackerPaint.setColor(mVal > 0.5f ? 0xff000000 : 0xffffffff);
		canvas.drawCircle(x, y, TRACKER_RADIUS * mDensity, mTrackerPaint);

		// Hue 360 sits at the top and hue 0 at the bottom; hue 180 lands halfway down.
		float hy = mHueRect.top + (360f - mHue) / 360f * mHueRect.height();
		mTrackerPaint.setColor(0xff1c1c1c);
		canvas.drawRect(mHueRect.left - 2f * mDensity, hy - 2f * mDensity, mHueRect.right + 2f * mDensity, hy + 2f * mDensity, mTrackerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first layout there are no panel bounds, so touches go to the default
		// handling.
		if (mSatValRect == null) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The panel is chosen on touch down, with the offset band around each panel
				// counting as inside it; a drag then stays with that panel.
				if (contains(mSatValRect, x, y)) {
					mTouchPanel = 1;
				} else if (contains(mHueRect, x, y)) {
					mTouchPanel = 2;
				} else {
					mTouchPanel = 0;
					return super.onTouchEvent(event);
				}
				// Stops a scrolling parent from taking over the drag; returning true claims the
				// rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				moveTracker(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mTouchPanel != 0) {
					moveTracker(x, y);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTouchPanel != 0) {
					mTouchPanel = 0;
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	private boolean contains(RectF r, float x, float y) {
		return x >= r.left - mDrawingOffset && x <= r.right + mDrawingOffset && y >= r.top - mDrawingOffset && y <= r.bottom + mDrawingOffset;
	}

	private void moveTracker(float x, float y) {
		if (mTouchPanel == 1) {
			// Math.max with 1 avoids dividing by zero for a collapsed panel, and clamp pins
			// touches in the offset band to the nearest edge value.
			mSat = clamp((x - mSatValRect.left) / Math.max(mSatValRect.width(), 1f));
			mVal = 1f - clamp((y - mSatValRect.top) / Math.max(mSatValRect.height(), 1f));
		} else if (mTouchPanel == 2) {
			// A touch at the top gives 360 and at the bottom 0; on a 300 px bar, 75 px down gives
			// 360 - 90 = 270.
			mHue = 360f - 360f * clamp((y - mHueRect.top) / Math.max(mHueRect.height(), 1f));
		}
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		invalidate();
	}

	private static float clamp(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}
}
