/*
 * Checks NearestHole's point-to-segment distance on a short hole running north. Beyond an end, it
 * is the distance to that end; beside the segment, it equals the perpendicular distance from
 * getDstPToLine.
 */
package com.spark.tian.golfwatch.location;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.spark.tian.golfwatch.bean.HoleBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearestHoleTest {
	// A hole running 100 m due north: tee, then the hole point, then the green 50 m further.
	private static final LatLng TEE = new LatLng(40.0, -75.0);
	private static final LatLng HOLE = new LatLng(40.0009, -75.0);

	private static NearestHole near(LatLng me) {
		HoleBean bean = new HoleBean();
		bean.setTeeLat(TEE.latitude);
		bean.setTeeLong(TEE.longitude);
		bean.setHoleLat(HOLE.latitude);
		bean.setHoleLong(HOLE.longitude);
		bean.setGreenLat(40.00135);
		bean.setGreenLong(-75.0);
		return new NearestHole(me, bean);
	}

	@Test
	public void segmentDistanceIsTheNearerEndBeyondTheEndsAndTheLineBesideIt() throws Exception {
		// 0.00027° of latitude south of the tee is about 30 m, and the tee is the nearer end;
		// getHoleNearDst, from the point given to the constructor, gives the same 30.
		LatLng behindTee = new LatLng(39.99973, -75.0);
		NearestHole near = near(behindTee);
		assertEquals(30, near.getNearDistance(behindTee, TEE, HOLE), 0.5);
		assertEquals(30, near.getHoleNearDst(), 0.5);

		// Halfway up the hole and 0.0001° east: at latitude 40 that is about 111 km × 0.0001 × cos
		// 40° ≈ 8.5 m.
		LatLng besideMiddle = new LatLng(40.00045, -74.9999);
		near = near(besideMiddle);
		assertEquals(near.getDstPToLine(besideMiddle, TEE, HOLE), near.getNearDistance(besideMiddle, TEE, HOLE), 0);
		assertEquals(8.5, near.getNearDistance(besideMiddle, TEE, HOLE), 0.5);
	}
}
