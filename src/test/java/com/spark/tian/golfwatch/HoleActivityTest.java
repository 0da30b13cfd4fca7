/*
 * Robolectric tests of HoleActivity. Each test opens the screen for a course with a start
 * location, waits until a hole number is shown, and reads the hole texts, map markers, pairing
 * views and bytes written to the watch. The watch service is bound in setUp, so tests can connect
 * a watch or send its broadcasts straight to the screen.
 */
package com.spark.tian.golfwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.spark.golfwatchsdk.conn.BaseConnService;
import com.spark.golfwatchsdk.conn.GolfWatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HoleActivityTest {
	private Application app;
	private GolfWatchService service;
	private ActivityController<HoleActivity> opened;

	@Before
	public void setUp() throws Exception {
		// The course data comes from the server TestHost starts, so HoleActivity's download has
		// something to answer.
		TestHost.startCourseServer();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The bound instance lets tests connect a watch and send broadcasts as if the watch had
		// sent them.
		service = TestHost.bindWatchService();
		app = RuntimeEnvironment.getApplication();
		// GPS is off but where a test gives fixes: a request left waiting would report a late fix
		// into a later test.
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	private HoleActivity openCourse(String id, double latitude, double longitude) throws Exception {
		Intent intent = new Intent(app, HoleActivity.class).putExtra("name", "Pine Hills Golf Club").putExtra("id", id)
				.putExtra("myLocation", TestHost.fix(latitude, longitude));
		// The controller is kept in opened so a test can take the screen through pause, stop and
		// destroy.
		final HoleActivity hole = (opened = Robolectric.buildActivity(HoleActivity.class, intent).setup()).get();
		// The course arrives asynchronously; the hole number is filled in only once it has loaded.
		TestHost.idleUntil(() -> text(hole, R.id.hole_num_tv).length() > 0);
		return hole;
	}

	private static String text(HoleActivity hole, int id) {
		return ((TextView) hole.findViewById(id)).getText().toString();
	}

	private static String distances(HoleActivity hole) {
		return text(hole, R.id.hole_num_tv) + ": " + text(hole, R.id.hole_back_tv) + " " + text(hole, R.id.hole_middle_tv) + " "
				+ text(hole, R.id.hole_front_tv);
	}

	@Test
	public void showsTheNearestHolesDistancesInYardsOrMetres() throws Exception {
		// Yards are the default; from this start position hole 2 is the nearest.
		assertEquals("2: 204yds 189yds 174yds", distances(openCourse("101", 40.0032, -75.0020)));

		// The setting is written before the second screen is opened, and that screen shows metres.
		app.getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", 0).edit().putBoolean(MenuActivity.UNIT_MI_SPF, true).commit();
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		// 174 yards is 159.1 metres, yet 160m is shown, so the metre figures are not taken from
		// the rounded yards.
		assertEquals("2: 187m 173m 160m", distances(hole));
		assertEquals("187m 173m 160m", text(hole, R.id.hole_backmap_tv) + " " + text(hole, R.id.hole_middlemap_tv) + " " + text(hole, R.id.hole_frontmap_tv));
	}

	@Test
	public void nextAndPreviousStopAtTheEnds() throws Exception {
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		// From hole 2, two taps of next reach 3 and stay there; three taps of previous reach 1 and
		// stay there.
		hole.findViewById(R.id.next_bt).performClick();
		hole.findViewById(R.id.next_bt).performClick();
		assertEquals("3", text(hole, R.id.hole_num_tv));
		for (int i = 0; i < 3; i++) {
			hole.findViewById(R.id.pre_bt).performClick();
		}
		assertEquals("1", text(hole, R.id.hole_num_tv));
	}

	@Test
	public void showMapSwapsTheViewsAndFlagsTheGreen() throws Exception {
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		// Showing the map hides the text view, shows the map view and relabels the toggle as hide
		// map.
		hole.findViewById(R.id.show_map_tv).performClick();
		assertEquals(View.GONE, hole.findViewById(R.id.normal_view_ll).getVisibility());
		assertEquals(View.VISIBLE, hole.findViewById(R.id.map_view_ll).getVisibility());
		assertEquals(app.getString(R.string.hide_map), text(hole, R.id.show_map_tv));

		GoogleMap map = ((SupportMapFragment) hole.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<MarkerOptions> markers = map.getMarkers();
		// The red flag is first and marks the green's centre; the two blue flags follow.
		assertEquals(3, markers.size());
		assertEquals(R.drawable.red_flag, markers.get(0).getIcon().resourceId);
		assertEquals(40.0035, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(-75.0040, markers.get(0).getPosition().longitude, 1e-9);
		assertEquals(R.drawable.blue_flag, markers.get(1).getIcon().resourceId);
		assertEquals(R.drawable.blue_flag, markers.get(2).getIcon().resourceId);
		// The blue flags stand half the green's depth (28 m) either side of the green's centre.
		for (int i = 1; i < 3; i++) {
			float[] metres = new float[1];
			Location.distanceBetween(40.0035, -75.0040, markers.get(i).getPosition().latitude, markers.get(i).getPosition().longitude, metres);
			assertEquals(14, metres[0], 0.5);
		}
		// The camera is centred on the green's centre.
		assertEquals(40.0035, map.getCameraPosition().target.latitude, 1e-9);

		// A second tap brings the text view back.
		hole.findViewById(R.id.show_map_tv).performClick();
		assertEquals(View.VISIBLE, hole.findViewById(R.id.normal_view_ll).getVisibility());
	}

	@Test
	public void aNewFixMovesToTheNearestHoleWithinAMinute() throws Exception {
		LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// GPS must be on for the screen to ask for fixes at all.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		shadowOf(locationManager).simulateLocation(TestHost.fix(40.0020, -75.0045));
		// At 59 seconds the new fix has not yet changed the hole; at 60 seconds hole 3, the
		// nearest to it, is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("2", text(hole, R.id.hole_num_tv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("3", text(hole, R.id.hole_num_tv));
		// The requests made every 2 s meanwhile get their fix too, so none waits past this test.
		shadowOf(locationManager).simulateLocation(TestHost.fix(40.0020, -75.0045));
		shadowOf(Looper.getMainLooper()).idle();
		// Once every waiting request has had its fix, none is left on the provider.
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	private static int icon(HoleActivity hole) {
		return shadowOf(((ImageView) hole.findViewById(R.id.ble_flag_iv)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theShownDistancesGoToTheConnectedWatchUntilItAnswersWithAHole() throws Exception {
		// A saved address makes the screen show paired and the link icon.
		app.getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", 0).edit()
				.putString(MainActivity.ADDRESS_SPF_STR, "00:11:22:33:44:55").commit();
		// The service is given the address before the link comes up, so the screen finds a
		// connected watch when it opens.
		service.deviceConnect("00:11:22:33:44:55");
		BluetoothGatt gatt = TestHost.connectWatch(service, "20160301");
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		assertEquals(app.getString(R.string.course_paired), text(hole, R.id.pair_state_tv));
		assertEquals(R.drawable.icon_link, icon(hole));
		// Header 130, then back, middle and front as hundreds and remainder, then the hole, each
		// as two decimal digits: 204, 189 and 174 yards on hole 2.
		byte[] golf = { (byte) 0x82, 0x02, 0x04, 0x01, (byte) 0x89, 0x01, 0x74, 0x02 };
		assertArrayEquals(golf, shadowOf(gatt).getLatestWrittenBytes());

		// A frame of 0 is written, and within six seconds the golf frame is written again.
		service.sendData(new ArrayList<Integer>(Arrays.asList(0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertArrayEquals(golf, shadowOf(gatt).getLatestWrittenBytes());

		// A hole from the watch moves the screen to hole 3 and goes into the next golf frame's
		// last byte.
		TestHost.watchSends(gatt, TestHost.NOTIFY, 0x82, 0x03);
		assertEquals("3", text(hole, R.id.hole_num_tv));
		assertEquals(0x03, shadowOf(gatt).getLatestWrittenBytes()[7]);
		// After that answer nothing more is resent: twelve seconds later the last write is still
		// the 0 frame.
		service.sendData(new ArrayList<Integer>(Arrays.asList(0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertArrayEquals(new byte[] { 0 }, shadowOf(gatt).getLatestWrittenBytes());

		// A dropped link switches the icon to unlinked once the broadcast has been handled.
		shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.icon_unlink, icon(hole));
	}

	@Test
	public void onlyTheLatestHoleIsResentAndNotAfterTheScreenCloses() throws Exception {
		service.deviceConnect("00:11:22:33:44:55");
		TestHost.connectWatch(service, "20160301");
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		// Moving to another hole removes the pending resend and posts a new one.
		Runnable first = hole.reSendRun;
		hole.findViewById(R.id.next_bt).performClick();
		assertFalse(hole.reSendHandler.hasCallbacks(first));
		// Closing the screen removes the resend still waiting.
		opened.pause().stop().destroy();
		assertFalse(hole.reSendHandler.hasCallbacks(hole.reSendRun));
	}

	@Test
	public void theWatchsHoleChoiceIsKeptWithinTheCourse() throws Exception {
		HoleActivity hole = openCourse("101", 40.0032, -75.0020);
		// With no saved address the screen reads not paired, yet it still takes holes from the
		// watch's broadcasts.
		assertEquals(app.getString(R.string.course_not_paired), text(hole, R.id.pair_state_tv));
		// The relayed list is already decimal; hole 20 is held to the last hole, 3, and hole 0 to
		// the first, 1.
		service.broadcastUpdate(BaseConnService.ACTION_GATT_AVAILABLE, new ArrayList<Integer>(Arrays.asList(0x82, 20)), TestHost.NOTIFY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", text(hole, R.id.hole_num_tv));
		service.broadcastUpdate(BaseConnService.ACTION_GATT_AVAILABLE, new ArrayList<Integer>(Arrays.asList(0x82, 0)), TestHost.NOTIFY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(hole, R.id.hole_num_tv));
	}
}
