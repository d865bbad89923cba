/*
 * Gets a device location through the Android LocationManager, using static state shared by every
 * instance. register() starts updates from whichever of the GPS and network providers are enabled,
 * then schedules a GetLastLocation task 2000 ms later on a Timer. A live fix from either listener
 * cancels the timer and is passed to gotLocation. If no fix arrives first, the task removes both
 * listeners and falls back to the newer last-known fix. gotLocation notifies the ILocation
 * callback and copies the fix into the shared MyLocation. unregister() cancels the timer and
 * removes both listeners.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {

	/**
	 * Fetched lazily by register() and then reused by the listeners, the timer task and
	 * unregister().
	 */
	private static LocationManager lm;

	/**
	 * Written by register() and read by GetLastLocation, so the fallback only queries providers
	 * that were enabled at registration.
	 */
	private static boolean gps_enabled = false;
	private static boolean network_enabled = false;

	/**
	 * Each constructor call replaces this object. A MyLocation returned earlier by getLocation
	 * stops receiving updates.
	 */
	private static MyLocation location;
	
	/**
	 * Set only by the two-argument constructor; the one-argument constructor keeps whatever
	 * callback was set before.
	 */
	static ILocation activity;

	private static Timer timer;

	Context context;

	private LocationHelper() {

	}

	LocationHelper(Context context) {
		this.context = context;
		location = new MyLocation();
	}
	
	LocationHelper(Context context, ILocation activity){
		this(context);
		LocationHelper.activity = activity;
	}

	private static LocationListener locationListenerGps = new LocationListener() {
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
		public void onLocationChanged(Location location) {
			// A GPS fix removes only the network listener, so GPS updates keep calling this method
			// until unregister().
			timer.cancel();
			gotLocation(location);
			if(lm != null)lm.removeUpdates(locationListenerNetwork);
		}
	};

	private static LocationListener locationListenerNetwork = new LocationListener() {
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
		public void onLocationChanged(Location location) {
			// A network fix removes both listeners, itself included, so it is delivered once per
			// register().
			timer.cancel();
			gotLocation(location);
			if(lm != null){
				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerGps);
			}
		}
	};

	/**
	 * A null fix is ignored. The callback runs before the fields are copied, so a callback that
	 * reads getLocation() still sees the previous values.
	 */
	private static void gotLocation(Location fix) {
		if (fix != null) {
			if (activity != null) {
				activity.updateDirectionOnObjects(fix);
			}
			location.setLatitude(fix.getLatitude());
			location.setLongitude(fix.getLongitude());
			location.setAccuracy(fix.getAccuracy());
		}
	}

	public MyLocation getLocation() {
		return location;
	}

	@SuppressLint("MissingPermission")
	void register() {

		if (lm == null)
			lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		// If the check throws, the error is logged and the flag keeps its earlier value: false at
		// first, or whatever a previous register() set.
		try {
			if (lm != null) {
				gps_enabled = lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
		} catch (Exception ex) {
			Log.e("HERE (GDM)", "Error in LocationHelper -> register. Error: " + ex.getMessage());
		}
		try {
			if (lm != null) {
				network_enabled = lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception ex) {
			Log.e("HERE (GDM)", "Error in LocationHelper -> register. Error: " + ex.getMessage());
		}

		if (gps_enabled || network_enabled) {
			// GPS updates are requested at least 12000 ms apart; network updates have no minimum
			// time. Neither has a minimum distance.
			if (gps_enabled && lm != null)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 12000,
						0, locationListenerGps);
			if (network_enabled && lm != null)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
						0, locationListenerNetwork);
			// A cancelled java.util.Timer cannot schedule again, so a new Timer is created each
			// time, and any pending fallback is cancelled first.
			if (timer != null) timer.cancel();
			timer = new Timer();
			timer.schedule(new GetLastLocation(), 2000);
		}
	}

	/**
	 * Runs on the Timer's background thread, so gotLocation and the ILocation callback are called
	 * off the main thread here.
	 */
	public static class GetLastLocation extends TimerTask {
		@SuppressLint("MissingPermission")
        @Override
		public void run() {

			// Listeners are removed first so that a late live fix cannot arrive after the fallback
			// has been delivered.
			if(lm != null){
				lm.removeUpdates(locationListenerGps);
				lm.removeUpdates(locationListenerNetwork);
			}

			Location net_loc = null, gps_loc = null;
			if (gps_enabled && lm != null)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled && lm != null)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// The newer fix by getTime() wins. For example, GPS at 1000 ms and network at 1500 ms
			// picks the network fix; on a tie the network fix is used.
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					gotLocation(gps_loc);
				else
					gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				gotLocation(net_loc);
				return;
			}
			// With no fix at all, gotLocation does nothing, so the stored location and the
			// callback are left untouched.
			gotLocation(null);
		}
	}

	void unregister() {
		if (timer != null) timer.cancel();
		if(lm != null && locationListenerGps != null){
			lm.removeUpdates(locationListenerGps);
		}
		if(lm != null && locationListenerNetwork != null){
			lm.removeUpdates(locationListenerNetwork);
		}
	}

	/**
	 * Holds zeros until the first fix. The setters are package-private, so gotLocation is the
	 * writer.
	 */
	public class MyLocation {
		private double latitude;
		private double longitude;
		private float accuracy;

		public double getLatitude() {
			return latitude;
		}

		void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public float getAccuracy() {
			return accuracy;
		}

		void setAccuracy(float accuracy) {
			this.accuracy = accuracy;
		}
	}
	
	/**
	 * Called with each accepted fix.
	 */
	public interface ILocation{
		public void updateDirectionOnObjects(Location location);
	}
}
