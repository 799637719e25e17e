/*
 * Splash screen that shows the logo, a name read from preferences and the app version. After three
 * seconds it either forwards to the next screen or, if an older package is found by name, asks the
 * user to uninstall it. onCreate records the screen size, installs a process-wide uncaught
 * exception handler and starts the delay. onResume restarts the delay and onPause cancels it, so
 * forwarding happens only while the splash is visible. Forwarding goes to authentication when the
 * terms were accepted and to the terms screen otherwise, and the launcher finishes itself either
 * way.
 */
package com.pos.whitelabel.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pos.secureswype.R;
import com.pos.whitelabel.CustomExceptionHandler;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;
import com.pos.whitelabel.res.util.AppPreferences;

import java.util.Locale;

public class LauncherActivity extends SherlockActivity {
	
	
	private final String TAG = this.getClass().getSimpleName();
    
	private boolean debugEnabled = false;
	
	Context mContext;
	TextView activity_launcher_name;
	ImageView activity_launcher_logo;
	TextView activity_launcher_version;
	
	/**
	 * Delay in milliseconds before delayRunnable fires.
	 */
	private static final int TIME = 3000;
    private Handler delayHandler = new Handler();
    /**
     * Runs on the main thread when the delay expires. The dialog is not cancelable, so the user
     * must pick Uninstall or Cancel, and Cancel just closes the launcher.
     */
    private Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            stopDelay();
            if (!ToolsConstant.isPackageExists(getPackageManager(), "com.secureswype")) {
            	launchSoft();
            } else {
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        		alertDialogBuilder.setTitle("SecureSwype");
        		alertDialogBuilder.setMessage("You need to uninstall the old version of this application to be able to use the new version.").setCancelable(false);
        		alertDialogBuilder.setPositiveButton("Uninstall",new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        					uninstallOldSoft();
        				}
        			});
        		alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        					finish();
        				}
        			});
        		AlertDialog alertDialog = alertDialogBuilder.create();
        		alertDialog.show();
        	}
        }
    };
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        
        activity_launcher_name = (TextView) findViewById(R.id.activity_launcher_name);
        activity_launcher_logo = (ImageView) findViewById(R.id.activity_launcher_logo);
        activity_launcher_version = (TextView) findViewById(R.id.activity_launcher_version);
        
        activity_launcher_logo.setBackgroundResource(R.drawable.company_logo);
        
        mContext = this;
       
        debugEnabled = AppPreferences.isDebuggingEnabled(mContext);
       
		AppPreferences.setScreenSize(mContext, ToolsConstant.getScreenSize(getResources().getConfiguration()));

        AlarmManager mgr = (AlarmManager) getSystemService(mContext.ALARM_SERVICE);
        // The pending intent reopens this activity with a copy of the launching intent. It and the
        // alarm manager are handed to CustomExceptionHandler, which becomes the default handler
        // for every thread that has none of its own.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, new Intent(getIntent()), getIntent().getFlags());
        
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(mContext, mgr, intent));      

        // onResume follows and calls startDelay again. Because startDelay first removes any queued
        // runnable, only one stays pending.
        startDelay();

    }

	@Override
	protected void onStart() {
		
		super.onStart();
		Logging.writeLogError(debugEnabled, TAG, "+++ START +++");
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		Logging.writeLogError(debugEnabled, TAG, "+++ RESUME +++");
	
		// Logo and version are hidden here and revealed by titleAnimation, so the slide-in replays
		// each time the screen resumes.
		activity_launcher_logo.setVisibility(View.GONE);
	    activity_launcher_version.setVisibility(View.GONE);
	  	activity_launcher_name.setText(AppPreferences.getDBA(mContext).toUpperCase(Locale.getDefault()));
	  	activity_launcher_version.setText("V. " + ToolsConstant.getApplicationCodeName(mContext));
	  	
	    titleAnimation();
	    
        startDelay();

	}

    /**
     * Removing before posting keeps at most one runnable queued on delayHandler.
     */
    private void startDelay() {
        stopDelay();
        delayHandler.postDelayed(delayRunnable, TIME);
    }

    private void stopDelay() {
        delayHandler.removeCallbacks(delayRunnable);
    }
    
    public void uninstallOldSoft() {
    	// ACTION_DELETE with a package URI asks the system to show its uninstall prompt. The
    	// launcher finishes without waiting for the outcome.
    	Uri packageURI = Uri.parse("package:com.secureswype");
    	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
    	startActivity(uninstallIntent);
		finish();
    }
    
    
	public void launchSoft() {

		if (AppPreferences.isTermsAndConditionsAccepted(mContext)) {
	    	Intent intent = new Intent(this, AuthenticationActivity.class);
	    	startActivity(intent);
		} else {
	    	Intent intent = new Intent(this, TermsAndConditionsActivity.class);
	    	startActivity(intent);
		}
		
		// Finishing takes the splash off the back stack, so pressing back on the next screen does
		// not return here.
		finish();
		
	}
    
	
	@Override
    protected void onPause() {
        super.onPause();
        Logging.writeLogError(debugEnabled, TAG, "--- PAUSE ---");
        // The splash waits only while shown; onResume queues it again.
        stopDelay();
    }

	
    @Override
    protected void onStop() {
        super.onStop();
        Logging.writeLogError(debugEnabled, TAG, "--- STOP ---");
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logging.writeLogError(debugEnabled, TAG, "--- DESTROY ---");
    }

    
	public void titleAnimation() {
	    // One Animation instance is started on both views, so the logo and version slide in
	    // together.
	    Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
	    activity_launcher_logo.startAnimation(bottomUp);
	    activity_launcher_logo.setVisibility(View.VISIBLE);
		activity_launcher_version.startAnimation(bottomUp);
		activity_launcher_version.setVisibility(View.VISIBLE);
	}
	
	
}
