/*
 * Draws a color swatch. A grey rectangle fills the padded area, and the chosen color is drawn over
 * it inset by one density-independent pixel on each side, which leaves a grey frame.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one color as a filled rectangle inside a thin grey border.
 */
public class ColorPickerPanelView extends View {

	private int mColor = 0xff000000;
	private float mBorder;
	private Paint mPaint = new Paint();

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Density makes the border one dp wide: on a density-2 screen it is 2 pixels.
		mBorder = context.getResources().getDisplayMetrics().density;
	}

	public void setColor(int color) {
		mColor = color;
		// invalidate schedules onDraw so the new color appears.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		mPaint.setColor(0xff6e6e6e);
		canvas.drawRect(left, top, right, bottom, mPaint);
		// A color with alpha below 0xff lets the grey show through the swatch.
		mPaint.setColor(mColor);
		canvas.drawRect(left + mBorder, top + mBorder, right - mBorder, bottom - mBorder, mPaint);
	}
}
