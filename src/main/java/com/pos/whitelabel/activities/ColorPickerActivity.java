/*
 * Lets the user pick a background color and stores it in AppPreferences. onCreate sets up the
 * window and the action bar, then runs setupView, setupLabels and setupController in that order,
 * because the later two use views that the first looks up. The stored color seeds both the picker
 * and the old-color panel. Each change in the picker is copied to the new-color panel. Only the
 * pick button writes the chosen color back, and then it closes the screen.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pos.secureswype.R;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;
import com.pos.whitelabel.res.view.ColorPickerPanelView;
import com.pos.whitelabel.res.view.ColorPickerView;

import java.util.Locale;

/**
 * Acts as its own listener for both picker changes and button clicks, and setupController hooks
 * both up.
 */
@SuppressLint("InlinedApi")
public class ColorPickerActivity extends SherlockActivity implements ColorPickerView.OnColorChangedListener, View.OnClickListener {
	
	private Context mContext;
	
	private View action_bar_custom;
	private ImageView 		   action_bar_custom_bt_reader_img;
	private ImageView 		   action_bar_custom_audio_reader_img;
	private Button    		   action_bar_custom_btn;
	
	private TextView  activity_title;
	
	private ColorPickerView      mColorPickerView;
	private ColorPickerPanelView mOldColorPanelView;
	private ColorPickerPanelView mNewColorPanelView;
	
    private Button               glisspay_pick_color_btn;
    
	Resources mResources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// long overload so the request goes through ActionBarSherlock
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Window features must be requested before the content view is set, so the progress
		// feature is requested first; its spinner is hidden again further down.
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.activity_color_picker);
		
		// get context
		mContext = ColorPickerActivity.this;
		// get resources
		mResources = mContext.getResources();
				
		// progress bar not visible
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Inflated with no parent, so its size and placement come from the ActionBar.LayoutParams
		// given to setCustomView below: wrap content, placed at the right and centered vertically.
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);			
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
		    ActionBar.LayoutParams.WRAP_CONTENT,
		    ActionBar.LayoutParams.WRAP_CONTENT,
		    Gravity.CENTER_VERTICAL | Gravity.RIGHT
		);
		
		getSupportActionBar().setCustomView(action_bar_custom, lp);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
				
		// Above API level 11 the home icon is first found by android.R.id.home. If that finds
		// nothing, and always on older levels, the icon's id is looked up by name in the system
		// resources. An id of 0 means no such id exists, and then the logo is left unchanged.
		if(Build.VERSION.SDK_INT > 11 ){
			//use android.R.id.home, instead R.id.home, because it is the Actionbar
			ImageView home_logo = (ImageView)findViewById(android.R.id.home);
			if(home_logo != null){
				ToolsConstant.changeHomeLogo(mResources,home_logo);
			}else{
				@SuppressWarnings("deprecation") int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if(actionBarTitleId > 0){
					 home_logo = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources,home_logo);
				}
			}
		}else{
			@SuppressWarnings("deprecation") int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if(actionBarTitleId > 0){
				ImageView home_logo = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources,home_logo);
			}
		}
			
		setupView();
		
		setupLabels();
		
		setupController();
		
	}
	
	/**
	 * Looks up every view once and hides the action-bar reader icons and button, which this screen
	 * does not use. The row holding the color panels is padded left and right by the picker's
	 * drawing offset, rounded to whole pixels, so the panels line up with the picker's drawn area;
	 * an offset of 7.6 gives 8 pixels on each side.
	 */
	private void setupView(){		
		// custom view of action bar
		action_bar_custom_bt_reader_img  = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_audio_reader_img = (ImageView)action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_btn            = (Button)action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		action_bar_custom_btn.setVisibility(View.GONE);
		
		activity_title = (TextView)findViewById(R.id.activity_title);
		
		mColorPickerView   = (ColorPickerView)      findViewById(R.id.color_picker_view);
		mOldColorPanelView = (ColorPickerPanelView) findViewById(R.id.color_panel_old);
		mNewColorPanelView = (ColorPickerPanelView) findViewById(R.id.color_panel_new);

		glisspay_pick_color_btn = (Button)findViewById(R.id.glisspay_pick_color_btn);
		
		((LinearLayout) mOldColorPanelView.getParent()).setPadding(
				Math.round(mColorPickerView.getDrawingOffset()), 
				0, 
				Math.round(mColorPickerView.getDrawingOffset()),
				0
		);
		
	}
	
	/**
	 * Setup labels of the view of the activity
	 */
	public void setupLabels(){
		// getting title of activity and assigning it
		activity_title.setText(mResources.getString(R.string.color_picker).toUpperCase(Locale.getDefault()));
		
		// Upper-casing uses the default locale, so the result follows the device's casing rules.
		glisspay_pick_color_btn.setText(mResources.getString(R.string.pick).toUpperCase(Locale.getDefault()));
	}
	
	/**
	 * Setup controller of the view of the activity
	 */
	public void setupController(){
		
		// The stored color is the starting point for the picker, and the old-color panel keeps it
		// fixed for comparison.
		int initialColor = AppPreferences.getBackground(mContext);
		
		// The listener is registered before setColor, so any change that setColor reports already
		// reaches onColorChanged.
		mColorPickerView.setOnColorChangedListener(this);
		mColorPickerView.setColor(initialColor, true);
		mOldColorPanelView.setColor(initialColor);

		glisspay_pick_color_btn.setOnClickListener(this);
	}
	
	@Override
	public void onColorChanged(int newColor) {
		// Reads the color back from the picker instead of using newColor, so the panel shows the
		// same value the pick button would save.
		mNewColorPanelView.setColor(mColorPickerView.getColor());
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.glisspay_pick_color_btn:
				// This is the only place the color is saved. Leaving by Up or Back keeps the color
				// stored before.
				AppPreferences.setBackground(mContext, mColorPickerView.getColor());				
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }		
	}
}
