/*
 * Checks HoleLocation's fallback when no fresh fix arrives. After getLocation starts a request,
 * the test cancels its timer and runs GetLastLocation itself. Each run reports to the listener
 * either null or one provider's last known fix, chosen by its time.
 */
package com.spark.tian.golfwatch.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HoleLocationTest {

	/**
	 * Sets only the provider and the time, and the time is what decides which fix the fallback
	 * picks here.
	 */
	private static Location fix(String provider, long time) {
		Location location = new Location(provider);
		location.setTime(time);
		return location;
	}

	@Test
	public void withoutAFixTheNewestLastKnownOneOrNullIsReported() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final List<Location> reported = new ArrayList<Location>();
		HoleLocation holeLocation = new HoleLocation();
		assertTrue(holeLocation.getLocation(app, location -> reported.add(location)));
		// Cancelling the timer leaves the test to trigger GetLastLocation itself, so each run
		// below adds one entry to reported, read back by index.
		holeLocation.timer.cancel();

		holeLocation.new GetLastLocation().run();
		assertNull(reported.get(0));
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1000));
		holeLocation.new GetLastLocation().run();
		assertEquals(LocationManager.GPS_PROVIDER, reported.get(1).getProvider());

		// Both fixes now carry time 1000 and the network one is reported, so a tie does not go to
		// GPS.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1000));
		holeLocation.new GetLastLocation().run();
		assertEquals(LocationManager.NETWORK_PROVIDER, reported.get(2).getProvider());
	}
}
