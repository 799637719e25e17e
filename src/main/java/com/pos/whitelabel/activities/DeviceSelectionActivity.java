/*
 * Lists the phone's already-paired Bluetooth devices and returns the chosen one's MAC address to
 * the calling activity as a result. On resume it registers a receiver for adapter state changes.
 * If Bluetooth is off, it posts a message to turn it on, and the receiver rebuilds the list once
 * the state reaches ON. Leaving through back or home posts a turn-off message before finishing.
 * Both leaving and the settings button are gated by the authorizedAction flag. The adapter is held
 * in a static field so the static turn-on and turn-off helpers can reach it.
 */
package com.pos.whitelabel.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elvero.lib.ProcessingProvider;
import com.pos.secureswype.R;
import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Index;
import com.pos.whitelabel.res.Logging;
import com.pos.whitelabel.res.ToolsConstant;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class DeviceSelectionActivity extends SherlockActivity implements  View.OnClickListener {


    // Debugging
    private final String TAG = this.getClass().getSimpleName();
     
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    
	// Static and shared by every instance. It is set in onCreate and is null on hardware without
	// Bluetooth, which is why onResume and the static helpers check it before use.
	private static BluetoothAdapter mBluetoothAdapter;
	
	
	Context mContext;
	Resources mResources;
	
    ProcessingProvider mProvider;
	InputMethodManager inputManager;

 	
    private TextView activity_title;
    private ListView pairedListView;
	private View action_bar_custom;
	private ImageView action_bar_custom_audio_reader_img;
	private ImageView action_bar_custom_bt_reader_img;
	private Button action_bar_custom_btn;
   
    
	
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    
    // Member fields
    ArrayList<BluetoothDevice> pairedDevices;
    
    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            mBluetoothAdapter.cancelDiscovery();
            
            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // Rows are built as name, newline, address, for example "Reader\n00:11:22:33:44:55".
            // The address is the last 17 characters, so substring(length - 17) yields
            // "00:11:22:33:44:55" whatever the name's length.
            String address = info.substring(info.length() - 17);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            // The caller receives Index.REQUEST_RESULT_BLUETOOTH_ADDRESS as the result code, not
            // RESULT_OK, so it must test for that value before reading this extra.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            // Set result and finish this Activity
            setResult(Index.REQUEST_RESULT_BLUETOOTH_ADDRESS, intent);
            finish();
        }
    };
    
	// Runs on the main thread's looper, so the adapter changes requested by onResume and
	// leaveActivity happen only after the current callback returns.
	private final Handler mBluetoothHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {

	        switch (msg.what) {
	        
	        case Index.REQUEST_TURN_BLUETOOTH_ON:
	        	Logging.writeLogDebug(MyApplication.debug, "Bluetooth Adapter", "Turn ON 2");
				turnBluetoothOn();
	        	break;
	        	
	        case Index.REQUEST_TURN_BLUETOOTH_OFF:
	    		Logging.writeLogDebug(MyApplication.debug, "Bluetooth Adapter", "Turn OFF 4");
	    		turnBluetoothOff();
	        	break;
	        	
	        // Messages whose what is 12 take the same path as REQUEST_TURN_BLUETOOTH_OFF and
	        // disable the adapter.
	        case 12:
	    		Logging.writeLogDebug(MyApplication.debug, "Bluetooth Adapter", "Turn OFF 5");
	    		turnBluetoothOff();
	        	break;
	    		
	        default:
	            break;
	            
	        }
            
	    }

	};        
    


    // Shows a toast for each adapter state change. Only the ON state also refreshes the list,
    // which is how the list appears after onResume asked to enable Bluetooth. Any other state,
    // including -1 when the extra is missing, does nothing.
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

    	 @Override
    	 public void onReceive(Context context, Intent intent) {
    	  
    		  int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

    		  if (btState == BluetoothAdapter.STATE_TURNING_OFF) {
		          Toast.makeText(mContext, "Bluetooth Turning OFF..", Toast.LENGTH_SHORT).show();
			  } else if (btState == BluetoothAdapter.STATE_OFF) {
		          Toast.makeText(mContext, "Bluetooth OFF", Toast.LENGTH_SHORT).show();
			  } else if (btState == BluetoothAdapter.STATE_TURNING_ON) {
		          Toast.makeText(mContext, "Bluetooth Turning ON..", Toast.LENGTH_SHORT).show();
		      } else if (btState == BluetoothAdapter.STATE_ON) {
		          Toast.makeText(mContext, "Bluetooth ON", Toast.LENGTH_SHORT).show();
		          displayPairedDevices();
		      } 
    	 }

    };  
    
	
    // Starts true. While false, back, home and the settings button all do nothing, so the user
    // cannot leave this screen until it is set true again.
    boolean authorizedAction = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	
    	// Window features must be requested before the content view is set, so this call stays
    	// ahead of setContentView.
    	requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);	
    	getWindow().setFormat(PixelFormat.TRANSLUCENT);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_device_selection);
    	overridePendingTransition(R.anim.push_in_left, R.anim.push_out_left);
        mContext = this;
        mResources = mContext.getResources();
        
        mProvider = new ProcessingProvider();
    	inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	setSupportProgressBarIndeterminateVisibility(false);
    	
		action_bar_custom = LayoutInflater.from(this).inflate(R.layout.action_bar_custom, null);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.company_logo);
    	ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(action_bar_custom, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true); 
        
		// Newer versions expose the home icon as android.R.id.home. When that lookup fails, and on
		// older versions, the icon id is resolved by name from system resources. getIdentifier
		// returns 0 when the name is missing, hence the test for a value above 0.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			ImageView home_logo = (ImageView) findViewById(android.R.id.home);
			if (home_logo != null) {
				ToolsConstant.changeHomeLogo(mResources, home_logo);
			} else {
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
				if (actionBarTitleId > 0) {
					ImageView home_logo_2 = (ImageView) findViewById(actionBarTitleId);
					ToolsConstant.changeHomeLogo(mResources, home_logo_2);
				}
			}		
		} else {
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_icon", "id", "android");
			if (actionBarTitleId > 0) {
				ImageView home_logo_3 = (ImageView) findViewById(actionBarTitleId);
				ToolsConstant.changeHomeLogo(mResources, home_logo_3);
			}
		}

        // Order matters: setupLabels and setupController use the views that setupView looks up.
        setupView();
    	setupLabels();
        setupController();
        
    }

    
    @Override
    protected void onStart() {
        super.onStart();
        Logging.writeLogError(MyApplication.debug, TAG, "+++ START +++");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging.writeLogError(MyApplication.debug, TAG, "+++ RESUME +++");

        // Registering the BroadcastReceiver
        registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

 		// If the adapter is enabled, the list is filled now. If it is disabled, a turn-on request
 		// is queued, and the receiver registered just above fills the list when the state reaches
 		// ON. With no adapter the list stays empty.
 		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            displayPairedDevices();
        } else if (mBluetoothAdapter != null) {
   		 	mBluetoothHandler.obtainMessage(Index.REQUEST_TURN_BLUETOOTH_ON).sendToTarget();	
   	 	}

    }
    
	// The two reader icons are hidden on this screen, yet setupController still attaches listeners
	// to them; onClick reacts only to the settings button.
	public void setupView() {
	
		action_bar_custom_audio_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_audio_reader_img);
		action_bar_custom_audio_reader_img.setVisibility(View.GONE);

		action_bar_custom_bt_reader_img = (ImageView) action_bar_custom.findViewById(R.id.action_bar_custom_bt_reader_img);
		action_bar_custom_bt_reader_img.setVisibility(View.GONE);
		
		action_bar_custom_btn = (Button) action_bar_custom.findViewById(R.id.action_bar_custom_btn);
		
		activity_title = (TextView) findViewById(R.id.activity_title);
		
	    // Initialize array adapter for already paired devices
	    mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.list_single_item);

	    // Find and set up the ListView for paired devices
	    pairedListView = (ListView) findViewById(R.id.paired_devices);
	    pairedListView.setAdapter(mPairedDevicesArrayAdapter);
	    pairedListView.setOnItemClickListener(mDeviceClickListener);

	}

	
    public void setupLabels() {

  		activity_title.setText("Paired Devices".toUpperCase(Locale.getDefault()));
  		
  		action_bar_custom_btn.setText(mResources.getString(R.string.settings).toUpperCase(Locale.getDefault()));
  		
  	}

	
	public void setupController() {

		action_bar_custom_audio_reader_img.setOnClickListener(this);
		action_bar_custom_bt_reader_img.setOnClickListener(this);
		action_bar_custom_btn.setOnClickListener(this);
		
	}
	
	// Builds a fresh adapter on every call and swaps it into the list, so a repeat call after a
	// state change does not duplicate rows. The item click listener belongs to the ListView and
	// survives the swap. The title switches between the paired message and the empty message.
	public void displayPairedDevices() {

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.list_single_item);
        
        // Add previously paired devices to the ArrayAdapter if they exist
        if (pairedDevices.size() > 0) {
		  	activity_title.setText("Paired Devices".toUpperCase(Locale.getDefault()));
            for (BluetoothDevice device : pairedDevices) {
                mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }  else {   
  		  	activity_title.setText("No Device".toUpperCase(Locale.getDefault()));
        }

        // Update the device list to the ListView.
	    pairedListView.setAdapter(mPairedDevicesArrayAdapter);

	}

	
    @Override
    public void onClick(View v) {

    	// Opens the system Bluetooth settings so a new device can be paired. Coming back triggers
    	// onResume, which rebuilds the list.
    	if (v == action_bar_custom_btn && isAuthorizedAction()) {

    		Intent intentBluetooth = new Intent();
    		intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
    		startActivity(intentBluetooth);

    	}

    }

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		
        switch (item.getItemId()) {
            
            case android.R.id.home:
            	leaveActivity();
                result = true;
                break;
            
            default:
            	result = super.onOptionsItemSelected(item);
            	break;
    	    	
        }
        
        return result;
          
    }
	

    // enable and disable return before the adapter changes state; the outcome arrives later as
    // ACTION_STATE_CHANGED, which the receiver handles while this screen is resumed.
    public static void turnBluetoothOn() {
   		
    	if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
    		mBluetoothAdapter.enable();
        }

    }
	
    
    public static void turnBluetoothOff() {
   		 
    	if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
    		mBluetoothAdapter.disable();
    	}

    }  
    
    
    public void setAuthorizedAction(boolean authorized) {
        authorizedAction = authorized;
    }
    
    
    public boolean isAuthorizedAction() {
        return authorizedAction;
    }
    
    
    @Override
    public void onBackPressed() {
    	leaveActivity();
    }
    
    
    // The turn-off message is queued, so it runs on the main looper after finish returns. When
    // authorizedAction is false nothing happens and the activity stays open.
    public void leaveActivity() {

    	if (isAuthorizedAction()) {
    	 	mBluetoothHandler.obtainMessage(Index.REQUEST_TURN_BLUETOOTH_OFF).sendToTarget();
        	finish();
    	} 

    }

    
    @Override
    protected void onPause() {
        super.onPause();
        // The unregister below must pair with the registration in onResume. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        Logging.writeLogError(MyApplication.debug, TAG, "--- PAUSE ---");
	
    	// Unregister broadcast listeners
    	this.unregisterReceiver(mBluetoothReceiver);
    	
    }

    
    @Override
    protected void onStop() {
        super.onStop();
        Logging.writeLogError(MyApplication.debug, TAG, "--- STOP ---");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logging.writeLogError(MyApplication.debug, TAG, "--- DESTROY ---");
    }

    
}
