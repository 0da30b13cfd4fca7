/*
 * Gets one location fix for the caller by racing the GPS and network providers against a 20-second
 * timer. getLocation stores the caller's listener, registers a listener for each enabled provider
 * and schedules GetLastLocation. Whichever of these fires first ends the request. A provider fix
 * cancels the timer, passes the fix to the caller and unregisters both provider listeners. The
 * timer path unregisters them and falls back to the newest cached fix, or null. The
 * LocationManager, the enabled flags, the caller's listener and the timer are shared by all three
 * paths, so getLocation must run before any of them can fire.
 */
package com.spark.tian.golfwatch.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class HoleLocation
{
	LocationManager			lm;
	boolean					gps_enabled		= false;
	boolean					network_enabled	= false;
	LocationResultListener	locationListener;
	/**
	 * Reports the last-known fix if no provider has reported within LAST_LOCATION_DELAY.
	 */
	Timer					timer;
	static final int		LAST_LOCATION_DELAY	= 20000;

	public boolean getLocation(Context context, LocationResultListener result)
	{
		this.locationListener = result;
		// The manager is fetched on the first call and reused on later calls.
		if (lm == null)
		{
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// If a provider check throws, the exception is ignored and the flag keeps its previous
		// value, which is false on the first call.
		try
		{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex)
		{}
		try
		{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex)
		{}

		// With no provider enabled, nothing is registered and no timer starts, so the caller's
		// listener is never invoked; the false return tells the caller this.
		if (!gps_enabled && !network_enabled)
		{
			return false;
		}

		if (gps_enabled)
		{
			// Updates come at most every 3000 ms or 1 m of movement, but only the first one is
			// used.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, locationListenerGps);
		}
		if (network_enabled)
		{
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, locationListenerNetwork);
		}
		// Each call creates a new Timer, and GetLastLocation reports to the caller on that timer's
		// background thread, not the main thread.
		timer = new Timer();
		timer.schedule(new GetLastLocation(), LAST_LOCATION_DELAY);

		return true;
	}

	LocationListener locationListenerGps = new LocationListener()
											{
												@Override
												public void onLocationChanged(Location location)
												{
													// Cancelling first stops the timer fallback from
													// delivering a second result after this fix.
													timer.cancel();
													locationListener.gotLocation(location);
													lm.removeUpdates(this);
													lm.removeUpdates(locationListenerNetwork);
												}

												@Override
												public void onProviderDisabled(String provider)
												{}

												@Override
												public void onProviderEnabled(String provider)
												{}

												@Override
												public void onStatusChanged(String provider, int status, Bundle extras)
												{}
											};

	LocationListener locationListenerNetwork = new LocationListener()
												{
													@Override
													public void onLocationChanged(Location location)
													{
														timer.cancel();
														locationListener.gotLocation(location);
														lm.removeUpdates(this);
														lm.removeUpdates(locationListenerGps);
													}

													@Override
													public void onProviderDisabled(String provider)
													{}

													@Override
													public void onProviderEnabled(String provider)
													{}

													@Override
													public void onStatusChanged(String provider, int status, Bundle extras)
													{}
												};

	class GetLastLocation extends TimerTask
	{
		@Override
		public void run()
		{
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null)
			{
				// The newer fix wins by its time, for example GPS at 1000 against network at 900
				// picks GPS; with equal times the network fix is chosen.
				if (gps_loc.getTime() > net_loc.getTime())
					locationListener.gotLocation(gps_loc);
				else
					locationListener.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null)
			{
				locationListener.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null)
			{
				locationListener.gotLocation(net_loc);
				return;
			}
			// The caller gets null when neither enabled provider has a cached fix.
			locationListener.gotLocation(null);
		}

	}

	public static interface LocationResultListener
	{
		public void gotLocation(Location location);
	}
}
