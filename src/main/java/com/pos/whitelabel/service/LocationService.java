/*
 * Tracks the device position from the network and GPS providers and publishes each accepted fix to
 * MyApplication.myLocation. startLocationService registers this object for location updates and a
 * GpsStatus listener, and seeds the published location from each enabled provider's last known
 * location. Incoming locations pass through setLocation, which reads the isGPSFix flag kept by
 * GPSStatusListener, so while a GPS fix holds only GPS locations are published.
 * stopLocationService must be called to unregister both listeners.
 */
package com.pos.whitelabel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.pos.whitelabel.MyApplication;
import com.pos.whitelabel.res.Logging;

public class LocationService extends Service implements LocationListener {
	/**
	 * Context supplying the LocationManager in startLocationService; kept for the object's whole
	 * life.
	 */
	private final Context mContext;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for location availability
	boolean canGetLocation = false;

	Location locationGPS; // location
	Location locationNetwork; // location
	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 30 * 1; // 0.5 minute

	// Declaring a Location Manager
	protected LocationManager locationManager;

	/**
	 * Written only by GPSStatusListener and read by setLocation to decide whether non-GPS
	 * locations may replace the published one.
	 */
	boolean isGPSFix = false;
	/**
	 * SystemClock.elapsedRealtime() at the moment mLastGPSLocation was stored, compared against
	 * the 10-second window in GPSStatusListener.
	 */
	long mLastGPSLocationMillis = 0;
	Location mLastGPSLocation;
    
	private GPSStatusListener mGPSStatusListener;
	
	public LocationService(Context context) {
		this.mContext = context;
	}

	public void startLocationService() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

			// Get Status of GPS
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Get Network Status
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			mGPSStatusListener = new GPSStatusListener();
			try {
				locationManager.addGpsStatusListener(mGPSStatusListener);
			} catch (UnsupportedOperationException e) {
				// newer Android versions have no GpsStatus listener; it only tracks the fix
			}
			Logging.writeLogError(MyApplication.debug, "Location", "GPS: "+isGPSEnabled);
			Logging.writeLogError(MyApplication.debug, "Location", "Network: "+isNetworkEnabled);

			// setLocation ignores null, so with both providers off canGetLocation stays false and
			// the published location is left as it was.
			if (!isGPSEnabled && !isNetworkEnabled) {
				// no provider is enabled
				setLocation(null);
			} else {
				this.canGetLocation = true;
				// First get location from Network Provider
				if (isNetworkEnabled) {
					// The network provider is handled before GPS, so when both are enabled and no
					// fix is held, a non-null GPS last known location overwrites the network one;
					// a null last known location is ignored by setLocation.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					if (locationManager != null) {
						locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						setLocation(locationNetwork);
					} else {
						setLocation(null);
					}
				}
				// If GPS enabled, get latitude/longitude using GPS Services
				if (isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					if (locationManager != null) {
						locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						setLocation(locationGPS);
					} else {
						setLocation(null);
					}
				}
			}

		} catch (Exception e) {
			// Any exception, such as a SecurityException when location permission is missing, ends
			// the method here and skips the remaining registrations.
			e.printStackTrace();
		}
	}

	public void stopLocationService() {
		// locationManager is null until startLocationService runs, so calling this first does
		// nothing.
		if (locationManager != null) {
			try {
				locationManager.removeGpsStatusListener(mGPSStatusListener);
			} catch (UnsupportedOperationException e) {
				// see startLocationService
			}
			locationManager.removeUpdates(LocationService.this);
		}
	}

	/**
	 * Call this function to check whether any location provider is enabled
	 * 
	 * @return boolean
	 */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			setLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public boolean isGPSFix() {
		return isGPSFix;
	}

	/**
	 * A location without a provider is always published; a null location never is.
	 */
	public void setLocation(Location location) {
		// Remembers the latest GPS location and publishes the location to the application
		if (location != null) {
			if (location.getProvider() != null) {
				// Example: with isGPSFix true, a network location matches neither branch and is
				// dropped, while a GPS location is both recorded and published.
				if (isGPSFix && location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						mLastGPSLocation = location;
						mLastGPSLocationMillis = SystemClock.elapsedRealtime();
					}
					MyApplication.myLocation = location;
				} else if (!isGPSFix) {
					// While a GPS fix holds, only GPS locations replace the published one.
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						mLastGPSLocation = location;
						mLastGPSLocationMillis = SystemClock.elapsedRealtime();
					}
					MyApplication.myLocation = location;
				}
			} else {
				MyApplication.myLocation = location;
			}
		}
	}

	private class GPSStatusListener implements GpsStatus.Listener {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				isGPSFix = true;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (mLastGPSLocation == null) {
					break;
				}
				// the fix counts as lost when the last GPS location is older than 10 seconds
				isGPSFix = (SystemClock.elapsedRealtime() - mLastGPSLocationMillis) < 10000;
				break;
			}
		}
	}
}
