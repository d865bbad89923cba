/*
 * Shows one geocoded address as a marker on a Google map inside the BaseActivity frame, with an ad
 * banner, analytics screen tracking and a menu of map preferences. onCreate reads the intent
 * extras and geocodes the "gaddress" extra on the calling thread. Only when a location is found
 * does it request the MapFragment's map asynchronously, and the callback stores that map in mMap.
 * The menu dialogs update mMap when it is set and save prefMapType and prefMapZoom in the "GDM"
 * preferences, which onCreate reads for the next map. The lifecycle methods pause, resume and
 * destroy the ad view, and start or stop Quantcast measurement.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.IOException;
import java.util.List;

public class ViewMap extends BaseActivity {

	private PublisherAdView adView;
	/**
	 * Stays null until onMapReady runs, and for good if geocoding failed, so every menu handler
	 * checks it before touching the map.
	 */
	private GoogleMap mMap;
	/**
	 * Set in onCreate together with fromAmazonStore; onStart and onStop skip Quantcast when either
	 * is true.
	 */
	private boolean isAmazonDevice = false;
	private boolean fromAmazonStore = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getLayoutInflater().inflate(R.layout.view_map, frameLayout);

		isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
		String installerPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
		// getInstallerPackageName can return null when the installer is unknown, and the ternary
		// counts that as not coming from that store.
		fromAmazonStore = installerPackageName != null ? installerPackageName.equalsIgnoreCase("com.amazon.venezia") : false;

		final SharedPreferences sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);
		Bundle extras = getIntent().getExtras();
		// With no extras at all, no ads, analytics name, map or orientation lock is set up.
		if(extras != null) {
			final String title = extras.getString("title");
			String adzone = extras.getString("adzone");
			container = extras.getString("container");
			setContainer(container);

			//setup the google analytics tracking
			String trackerString = extras.getString("trackerString", "");
			// With trackerString "news" and title "Weather" the screen name is "news/Weather". An
			// empty or missing trackerString falls back to the container, giving
			// "<container>/Weather".
			if(!trackerString.equals("")) {
				String screenName = trackerString + "/" + title;
				MainAppDelegate.getGaTracker().setScreenName(screenName);				
			} else {
				String screenName = container + "/" + title;
				MainAppDelegate.getGaTracker().setScreenName(screenName);
			}

			//setup the ads
			final RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.adview);
			AdViewHelper adViewHelper = new AdViewHelper();
			adView = adViewHelper.setupAdView(adLayout, adzone, this, this, false);

			if(extras.containsKey("gaddress")) {
				final String fullAddress = extras.getString("gaddress");
				// A missing snippet becomes an empty string, so the marker always gets a non-null
				// snippet.
				String snippetText = extras.containsKey("snippet") ? extras.getString("snippet") : "";

				// Geocoding blocks the calling thread. A null result, from no match or an
				// IOException, leaves the map without a marker or camera move and shows the error
				// dialog.
				final LatLng latLng = this.getLatLongFromAddress(fullAddress);

				if(latLng != null) {
					// The anonymous callback can only capture a final local, hence this copy.
					final String snippet = snippetText;
					MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

					mf.getMapAsync(new OnMapReadyCallback() {

						@Override
						public void onMapReady(GoogleMap googleMap) {
							mMap = googleMap;

							mMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title(fullAddress)
							.snippet(snippet));

							// If no zoom has been saved, 12 is used, the same value as the "3
							// (Normal)" menu entry.
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, sharedPrefs.getFloat("prefMapZoom", 12)));
							// The stored int is the GoogleMap map-type constant itself, so it can
							// be passed straight to setMapType.
							mMap.setMapType(sharedPrefs.getInt("prefMapType", GoogleMap.MAP_TYPE_NORMAL));
						}
					});
				} else {
					new AlertDialog.Builder(this).setMessage("There was an error finding the location for the requested address.")
					.setPositiveButton("OK", null).setTitle("Map Error").show();
				}
			} else {
				// This dialog also appears when the intent has no "gaddress" extra at all.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage("There was an error finding the location for the requested address.")
				.setPositiveButton("OK", null)
				.setTitle("Map Error").show();
			}

			// Phones are locked to portrait, while tablets keep free rotation.
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if(!isTablet) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_map_prefs) {
			final String[]items = new String[]{"Map Type", "Default Zoom"};
			// Skips showing a dialog when the activity is finishing or already destroyed, since
			// its window is going away.
			if(!isFinishing() && !isDestroyed()) {
				new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Outer index 0 opens the map-type chooser and index 1 opens the zoom
						// chooser. Each nested dialog saves its own preference.
						if(which == 0) {
							String[] mapTypeItems = { "Normal", "Hybrid", "Satellite", "Terrain" };
							new AlertDialog.Builder(ViewMap.this).setItems(mapTypeItems, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Each choice changes the live map, if one is ready, and is
									// also saved, so onCreate restores it the next time a map opens.
									SharedPreferences.Editor editor = getSharedPreferences("GDM", Context.MODE_PRIVATE).edit();
									if(which == 0) {
										if(mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
										editor.putInt("prefMapType", GoogleMap.MAP_TYPE_NORMAL);
									} else if (which == 1) {
										if(mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
										editor.putInt("prefMapType", GoogleMap.MAP_TYPE_HYBRID);
									} else if (which == 2) {
										if(mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
										editor.putInt("prefMapType", GoogleMap.MAP_TYPE_SATELLITE);
									} else if (which == 3) {
										if(mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
										editor.putInt("prefMapType", GoogleMap.MAP_TYPE_TERRAIN);
									} 

									editor.apply();
								}
							}).setTitle("Map Type").setCancelable(true).show();
						} else if (which == 1) {
							// The labels run from closest to furthest, so indices map to falling
							// zoom levels 23, 16, 12, 9 and 5. For example, picking "3 (Normal)"
							// is index 2, which gives zoom 12.
							String[] zoomItems = { "1 (Closest)", "2", "3 (Normal)", "4", "5 (Furthest)" };
							new AlertDialog.Builder(ViewMap.this).setItems(zoomItems, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = getSharedPreferences("GDM", Context.MODE_PRIVATE).edit();
									// The list index picks a zoom level. The camera, if a map is
									// ready, animates to it now, and the stored float becomes the
									// starting zoom read in onCreate.
									if(which == 0) {
										if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(23));
										editor.putFloat("prefMapZoom", 23);
									} else if (which == 1) {
										if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
										editor.putFloat("prefMapZoom", 16);
									} else if (which == 2) {
										if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
										editor.putFloat("prefMapZoom", 12);
									} else if (which == 3) {
										if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(9));
										editor.putFloat("prefMapZoom", 9);
									} else if (which == 4) {
										if(mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomTo(5));
										editor.putFloat("prefMapZoom", 5);
									}
									editor.apply();
								}

							}).setTitle("Default Zoom").setCancelable(true).show();
						}

					}
				}).setTitle("Map Settings").setCancelable(true).show();
			}
			return true;
		} else if(item.getItemId() == R.id.menu_settings) {
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivityForResult(settings, 1);
			return true;
		}

		// Any other menu item is handled by BaseActivity.
		return super.onOptionsItemSelected(item);
	}

	private LatLng getLatLongFromAddress(String address) {
		Geocoder geocoder = new Geocoder(this);
		List<Address> addresses;

		try {
			addresses = geocoder.getFromLocationName(address, 5);
			// Only the first of up to five matches is used. An empty list gives null, and so does
			// an IOException below, which is only logged.
			if(addresses.size() < 1) {
				return null;
			} else {
				Address location = addresses.get(0);
				return new LatLng(location.getLatitude(), location.getLongitude());
			}

		} catch(IOException e) {
			e.printStackTrace();

			return null;
		}

	}

	@Override
	protected void onPause() {
		// The ad is paused before super.onPause, and onResume resumes it after super.onResume,
		// mirroring the order.
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	// Call the Dfp View's destroy() method...
	public void onDestroy() {
		// Child views are detached before the ad view is destroyed.
		adView.removeAllViews();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The hit carries the screen name set on the tracker in onCreate, which runs before
		// onStart.
		MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build()); 

		if(!isAmazonDevice && !fromAmazonStore) {
			// The single Quantcast label is the station call letters resource prefixed with
			// "Stations.".
			String labels[] = new String [] { "Stations." +  getString(R.string.call_letters) };
			QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labels);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Uses the same condition as onStart, so each activityStart has a matching activityStop.
		if(!isAmazonDevice && !fromAmazonStore) {
			//end the quantcast session
			QuantcastClient.activityStop();
		}
	}
}
