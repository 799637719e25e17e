/*
 * The largest size is captured at construction and on each setTextSize. onMeasure passes fitText
 * the width left after compound padding. fitText steps the size down one pixel at a time from the
 * largest size, until measureText fits or the 8 sp floor is reached. Text changes request a
 * layout, so the fit is redone for new text.
 */
package com.pos.whitelabel.res.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView for one line of text that shrinks its text size until the text fits its width. The size
 * set from XML or setTextSize is the largest used; the text grows back to it when it fits again.
 */
public class AutoResizeTextView extends TextView {

	private float mMaxTextSize;
	private final float mMinTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED width gives no limit to fit, so the size is left as it is.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			fitText(MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void fitText(int width) {
		if (width <= 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// Steps are one pixel each: starting from 20 px, with an 8 sp floor of 12 px at a scaled
		// density of 1.5, at most 8 smaller sizes are tried.
		while (size > mMinTextSize && paint.measureText(text) > width) {
			size = Math.max(mMinTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			// Calls super, so the fitted size does not overwrite the largest size in mMaxTextSize.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
