/*
 * The clear button lives in the right compound drawable slot. A text watcher puts it there while
 * the field has text and removes it when the field is empty, keeping the other three drawables.
 * onTouchEvent treats any touch in the right padding strip as a button touch and clears the field
 * on ACTION_UP.
 */
package com.pos.whitelabel.res.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button on its right while it holds text. A tap on the button empties the
 * field and tells the Listener, if one is set.
 */
public class ClearableEditText extends EditText {

	public interface Listener {
		void didClearText();
	}

	private Listener listener;

	private Drawable clearButton;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearButton = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// setCompoundDrawables uses the drawable's own bounds, so they are set once here at its
		// intrinsic size.
		clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), clearButton.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearButton();
			}
		});
		updateClearButton();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void updateClearButton() {
		Drawable d[] = getCompoundDrawables();
		// Runs on every edit and once at construction, so the button also shows for text set from
		// XML.
		setCompoundDrawables(d[0], d[1], length() > 0 ? clearButton : null, d[3]);
	}

	// Touches on the button are consumed here, so they neither focus nor click the field.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the whole total right padding, which holds the button; it is checked
		// only while the button shows.
		if (getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// setText fires the watcher, which removes the button before the listener runs.
				setText("");
				if (listener != null) listener.didClearText();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
