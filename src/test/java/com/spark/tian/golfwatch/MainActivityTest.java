/*
 * Robolectric tests of MainActivity. setUp makes BLE and Bluetooth available and keeps GPS off,
 * and searchAt turns GPS on, opens the screen and gives it a fix, then waits for the course list.
 * Rows are checked through the list's adapter; started services and activities, dialogs and toasts
 * are read from the Robolectric shadows.
 */
package com.spark.tian.golfwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.spark.golfwatchsdk.conn.GolfWatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen as the phone starts it: BLE present, Bluetooth on, GPS on, the course server's
 * stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		TestHost.startCourseServer();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// GPS is off but where a test gives a fix: a request left waiting would report a late null
		// fix into a later test.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	/** Opens the main screen with GPS on and gives it a fix; returns it once the course list is shown. */
	private MainActivity searchAt(double latitude, double longitude) throws Exception {
		// GPS is turned on before the screen opens, so the screen asks for a fix instead of
		// showing the GPS prompt.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(locationManager).simulateLocation(TestHost.fix(latitude, longitude));
		// The list gets an adapter only after the server's reply, which comes asynchronously.
		TestHost.idleUntil(() -> ((ListView) main.findViewById(R.id.listview)).getAdapter() != null);
		return main;
	}

	private static String row(ListView list, int position) {
		// Passing no recycled view makes the adapter inflate a new row, so the texts are those of
		// that position.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.name_tv)).getText() + "|" + ((TextView) view.findViewById(R.id.city_tv)).getText()
				+ "|" + ((TextView) view.findViewById(R.id.distance_tv)).getText();
	}

	@Test
	public void startsTheWatchServiceAndShowsTheGpsPromptWhoseOkOpensLocationSettings() {
		app.getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", 0).edit()
				.putString(MainActivity.ADDRESS_SPF_STR, "00:11:22:33:44:55").commit();
		// The saved address goes to the started watch service as the DEVICE_ADDRESS extra.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GolfWatchService.class.getName(), service.getComponent().getClassName());
		assertEquals("00:11:22:33:44:55", service.getStringExtra(GolfWatchService.DEVICE_ADDRESS));

		// GPS is off here, so opening the screen shows the prompt; OK starts the location settings
		// screen.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// The menu opens MenuActivity and leaves the main screen running.
		main.findViewById(R.id.menu_tv).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void closesWithoutBleOrWhenBluetoothIsRefused() {
		// Without BLE the screen shows the not-supported toast and finishes.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// With Bluetooth off the screen asks to enable it, and a cancelled answer finishes the
		// screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aFixListsTheServersCoursesNearby() throws Exception {
		MainActivity main = searchAt(40.0010, -75.0010);
		ListView list = main.findViewById(R.id.listview);
		// Both courses near the fix are listed, nearest first, with the distance in miles to one
		// decimal.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Pine Hills Golf Club|Springfield|0.1 mi", row(list, 0));
		assertEquals("River Bend Links|Riverton|1.4 mi", row(list, 1));
		// The progress bar is hidden once the list is shown.
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void aFixWithNoCourseWithinTheRadiusGivesAnEmptyList() throws Exception {
		// No course is near this fix, yet an adapter is still set, with no rows.
		MainActivity main = searchAt(0, 0);
		assertEquals(0, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void aNullFixRequestsAgain() throws Exception {
		MainActivity main = searchAt(40.0010, -75.0010);
		// After the fix, no GPS request is left open.
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// A null fix makes the screen ask for another, which shows as one open request after the
		// looper runs.
		main.gotLocation(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		final ListView list = main.findViewById(R.id.listview);
		final Object shown = list.getAdapter();
		// The next fix replaces the adapter, so the test waits for a new adapter object and not
		// just any adapter.
		shadowOf(locationManager).simulateLocation(TestHost.fix(0, 0));
		TestHost.idleUntil(() -> list.getAdapter() != shown);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tappingACourseOpensItsHoles() throws Exception {
		MainActivity main = searchAt(40.0010, -75.0010);
		ListView list = main.findViewById(R.id.listview);
		// Tapping the second row passes its name, id 102 and the fix the search used to
		// HoleActivity.
		list.performItemClick(null, 1, 1);
		Intent hole = shadowOf(main).getNextStartedActivity();
		assertEquals(HoleActivity.class.getName(), hole.getComponent().getClassName());
		assertEquals("River Bend Links", hole.getStringExtra("name"));
		assertEquals("102", hole.getStringExtra("id"));
		Location location = hole.getParcelableExtra("myLocation");
		assertEquals(40.0010, location.getLatitude(), 1e-9);
		assertEquals(-75.0010, location.getLongitude(), 1e-9);
	}
}
