package com.pos.whitelabel;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.elvero.lib.Transaction;
import com.pos.whitelabel.res.Index;

public class MyApplication extends Application {

	// ### DECLARATION ###
	public static int mIndicator = Index.BLUETOOTH_STATE_OFF;
	public static Location myLocation = null;					// Define location LATITUDE and LONGITUDE 
	public static Transaction myTransaction = null;				// Define new instance of transaction 
	public static boolean debug = false;						// If set test

	// ### CLASS VARIABLES ###
	private static MyApplication singleton;						// Make Singleton to access outside the class

	// ### HANDLER ###
	static Handler handler = new Handler() {
	    // Messages are forwarded only while a callback is set; anything arriving while
	    // realCallback is null is dropped.
	    @Override
	    public void handleMessage(Message m) {
	        if (realCallback != null) {
	            realCallback.handleMessage(m);
	        }
	    }
	};

	// ### CALLBACK ###
	static Handler.Callback realCallback = null;

	// Returns the application instance
	public MyApplication getInstance() 
	{
		return singleton;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // singleton is assigned only here, so it stays null until the application's onCreate has
        // run.
        singleton = this;
    }
	
	public Handler getHandler() 
    {
        return handler;
    }

    /**
     * Holds one callback at a time: a new one replaces the old, and null makes the handler drop
     * messages.
     */
    public void setCallback(Handler.Callback c) 
    {
        realCallback = c;
    }
    
}
