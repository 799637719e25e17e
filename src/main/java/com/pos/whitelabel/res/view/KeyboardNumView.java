/*
 * Provides a twelve-key numeric keypad that inflates its layout into this TableLayout, gives the
 * keys fixed labels, and reports presses to a Handler as messages. A short press on any key, and a
 * long press on C, send a message whose second argument carries the key's value. initView has to
 * supply the Handler before the first press.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.pos.whitelabel.company.R;
import com.pos.whitelabel.res.Index;

public class KeyboardNumView extends TableLayout implements View.OnClickListener, View.OnLongClickListener {
    private Button key_1;
    private Button key_2;
    private Button key_3;
    private Button key_4;
    private Button key_5;
    private Button key_6;
    private Button key_7;
    private Button key_8;
    private Button key_9;
    private Button key_C;
    private Button key_0;
    private Button key_00;

    Context mContext = null;
    /**
     * Stays null until initView runs, and both click handlers use it without a check.
     */
    Handler mHandler;
    
    public KeyboardNumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mContext = context;

        /** Retrieve the num view **/
        LayoutInflater.from(mContext).inflate(R.layout.keyboard_num, this, true);
        // Views are looked up first because setupControls and setupLabels dereference the key
        // fields.
        setupView();
        setupControls();
        setupLabels();
    }

    public void initView(Handler mainHandler) {
        this.mHandler = mainHandler;
    }


    private void setupView() {
        this.key_1 = (Button) findViewById(R.id.key_1);
        this.key_2 = (Button) findViewById(R.id.key_2);
        this.key_3 = (Button) findViewById(R.id.key_3);
        this.key_4 = (Button) findViewById(R.id.key_4);
        this.key_5 = (Button) findViewById(R.id.key_5);
        this.key_6 = (Button) findViewById(R.id.key_6);
        this.key_7 = (Button) findViewById(R.id.key_7);
        this.key_8 = (Button) findViewById(R.id.key_8);
        this.key_9 = (Button) findViewById(R.id.key_9);
        this.key_C = (Button) findViewById(R.id.key_C);
        this.key_0 = (Button) findViewById(R.id.key_0);
        this.key_00 = (Button) findViewById(R.id.key_00);
    }

    /**
     * Every key gets a click listener, but only C also gets a long-click listener.
     */
    private void setupControls() {
        key_1.setOnClickListener(this);
        key_2.setOnClickListener(this);
        key_3.setOnClickListener(this);
        key_4.setOnClickListener(this);
        key_5.setOnClickListener(this);
        key_6.setOnClickListener(this);
        key_7.setOnClickListener(this);
        key_8.setOnClickListener(this);
        key_9.setOnClickListener(this);
        key_C.setOnClickListener(this);
        key_C.setOnLongClickListener(this);
        key_0.setOnClickListener(this);
        key_00.setOnClickListener(this);
    }

    /**
     * Labels are fixed strings set in code rather than taken from resources.
     */
    public void setupLabels() {
        key_1.setText("1");
        key_2.setText("2");
        key_3.setText("3");
        key_4.setText("4");
        key_5.setText("5");
        key_6.setText("6");
        key_7.setText("7");
        key_8.setText("8");
        key_9.setText("9");
        key_0.setText("0");
        key_00.setText("00");
        key_C.setText("C");
    }

    /**
     * Sends a message (what 2, arg1 0) with the key value: digits as is,
     * 10 for "00", -1 for "C".
     */
    public void onClick(View v) {
        // -5 is a sentinel for "no key matched", chosen outside the sent range of -1 to 10.
        int value = -5;
        if (v == key_0)
            value = 0;
        else if (v == key_00)
            value = 10;
        else if (v == key_1)
            value = 1;
        else if (v == key_2)
            value = 2;
        else if (v == key_3)
            value = 3;
        else if (v == key_4)
            value = 4;
        else if (v == key_5)
            value = 5;
        else if (v == key_6)
            value = 6;
        else if (v == key_7)
            value = 7;
        else if (v == key_8)
            value = 8;
        else if (v == key_9)
            value = 9;
        else if (v == key_C)
            value = -1;

        // For example, tapping "7" sends arg2 = 7, "00" sends 10 and "C" sends -1, each with the
        // short-press action in arg1.
        if (value != -5)
            mHandler.obtainMessage(Index.KEYBOARD_NUM_ACTION_CMD, Index.KEYBOARD_ACTION_SHORT,
                    value).sendToTarget();
    }
    
    public boolean onLongClick(View v) {
        // Uses the same -5 sentinel as onClick for an unmatched view.
        int value = -5;
        // key_C (long press clears the amount) and key_00 map to a value; for any other view
        // nothing is sent.
        if (v == key_00)
            value = 10;
        else if (v == key_C)
            value = -1;
        
        if (value != -5)
            mHandler.obtainMessage(Index.KEYBOARD_NUM_ACTION_CMD, Index.KEYBOARD_ACTION_LONG,
                    value).sendToTarget();
        // Returning false leaves the long press unconsumed, so Android still performs the click on
        // release. A long press on C therefore sends the long message and then a short message
        // with -1.
        return false;
    }
}
