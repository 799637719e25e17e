/*
 * Shows a menu panel built by inflating the cart menu layout into this LinearLayout, labels its
 * buttons from string resources, and forwards each tap to a Handler as a message. Both
 * constructors run setupView, setupLabels and setupController in that order, because labels and
 * listeners need the views that setupView finds. initView has to supply the Handler before the
 * first tap. It also decides, from the state value it receives, whether the cart button or the
 * add-item button is shown.
 */
package com.pos.whitelabel.res.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pos.whitelabel.company.R;
import com.pos.whitelabel.res.Index;

import java.util.Locale;

public class CartMenuView extends LinearLayout implements View.OnClickListener {

    Context mContext = null;
    LayoutInflater mInflater = null;
    Resources mResources = null;
    /**
     * Set only by the first constructor; the constructor used for XML inflation leaves it null.
     */
    View menuView;

    private TextView menu_label;
    private LinearLayout menu_area;
    private Button cart_btn;
    private Button add_item_btn;
    private Button manual_card_btn;
    private Button history_btn;
    private Button settings_btn;
    private Button account_btn;
    private Button contact_btn;

    /**
     * Stays null until initView runs, and onClick uses it without a check, so a tap before
     * initView throws NullPointerException.
     */
    Handler mHandler;
    int deviceToConnect;

    public CartMenuView(Context context, LayoutInflater inflater, int deviceToConnect) {
        super(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mContext = context;
        mResources = mContext.getResources();
        mInflater = inflater;
        this.deviceToConnect = deviceToConnect;

        /** retrieve the menu view **/
        menuView = mInflater.inflate(R.layout.menu_activity_cart, this, true);
        // Lookups come first, since setupLabels and setupController dereference the fields that
        // setupView fills.
        setupView();
        setupLabels();
        setupController();
    }

    public CartMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mContext = context;
        mResources = mContext.getResources();

        /** retrieve the menu view **/
        LayoutInflater.from(mContext).inflate(R.layout.menu_activity_cart, this, true);
        setupView();
        setupLabels();
        setupController();
    }

    /**
     * The layout was inflated with this view as its attached parent, so findViewById on this finds
     * the buttons.
     */
    private void setupView() {
        this.menu_label = (TextView) findViewById(R.id.menu_label);
        this.menu_area = (LinearLayout) findViewById(R.id.menu_area);
        this.cart_btn = (Button) findViewById(R.id.cart_btn);
        this.add_item_btn = (Button) findViewById(R.id.add_item_btn);
        this.manual_card_btn = (Button) findViewById(R.id.manual_card_btn);
        this.history_btn = (Button) findViewById(R.id.history_btn);
        this.settings_btn = (Button) findViewById(R.id.settings_btn);
        this.account_btn = (Button) findViewById(R.id.account_btn);
        this.contact_btn = (Button) findViewById(R.id.contact_btn);
    }

    /**
     * Sets up all of the labels.
     */
    public void setupLabels() {
        // Upper-cases with the device locale, so a resource value of "Menu" shows as "MENU".
        menu_label.setText(mResources.getString(R.string.menu).toUpperCase(Locale.getDefault()));
        cart_btn.setText(mResources.getString(R.string.cart));
        add_item_btn.setText(mResources.getString(R.string.add_item));
        manual_card_btn.setText(mResources.getString(R.string.manual_card));
        history_btn.setText(mResources.getString(R.string.history));
        settings_btn.setText(mResources.getString(R.string.settings));
        account_btn.setText(mResources.getString(R.string.account));
        contact_btn.setText(mResources.getString(R.string.contact));
    }

    /**
     * Sets up all of the button controllers.
     */
    public void setupController() {
        // The surrounding area listens too, so a tap on it outside the buttons sends the
        // close-menu action.
        menu_area.setOnClickListener(this);
        cart_btn.setOnClickListener(this);
        add_item_btn.setOnClickListener(this);
        manual_card_btn.setOnClickListener(this);
        history_btn.setOnClickListener(this);
        settings_btn.setOnClickListener(this);
        account_btn.setOnClickListener(this);
        contact_btn.setOnClickListener(this);
    }

    /**
     * This will initialize the view so that the text is displayed
     * based on the current state that the cart view is in.
     *
     * @param mainHandler The main handler used to send messages to
     * @param what        The current state of the Activity.
     */
    public void initView(Handler mainHandler, int what) {
        this.mHandler = mainHandler;
        // State 1 shows cart and hides add item, while states 2 and 4 do the reverse. Any other
        // value leaves both buttons as they were.
        if (what == 1) {
            cart_btn.setVisibility(VISIBLE);
            add_item_btn.setVisibility(GONE);
        } else if (what == 2) {
            cart_btn.setVisibility(GONE);
            add_item_btn.setVisibility(VISIBLE);
        } else if (what == 4) {
            cart_btn.setVisibility(GONE);
            add_item_btn.setVisibility(VISIBLE);
        }
    }


    /**
     * Sends a message (what 1) to the handler, with arg1 identifying the clicked item.
     */
    public void onClick(View v) {
        // Matches the tapped view by identity against the stored buttons, sends arg2 as -1 every
        // time, and sends nothing for a view it does not recognise.
        if (v == this.menu_area)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_CLOSE_MENU, -1).sendToTarget();
        else if (v == this.cart_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_CART, -1).sendToTarget();
        else if (v == this.add_item_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_ADD_ITEM, -1).sendToTarget();
        else if (v == this.manual_card_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_MANUAL_CARD, -1).sendToTarget();
        else if (v == this.history_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_HISTORY, -1).sendToTarget();
        else if (v == this.settings_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_SETTINGS, -1).sendToTarget();
        else if (v == this.account_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_ACCOUNT, -1).sendToTarget();
        else if (v == this.contact_btn)
            mHandler.obtainMessage(Index.MENU_ACTION_CMD, Index.MENU_ACTION_CONTACT, -1).sendToTarget();
    }

    /**
     * Returns the inflated root, which is null when the view was built from XML.
     */
    public View getView() {
        return menuView;
    }
}
