/*
 * Drives ConnActivity, the watch-pairing screen, against Robolectric's Bluetooth and looper
 * shadows. It scans, keeps the first device carrying the watch name and saves its address; once
 * TestHost plays the watch connecting, it shows success. Other tests cover pausing, a disabled
 * adapter, the ten-second trouble link and the menu link. Each test binds the watch service before
 * building the activity, so the activity's bind receives that service's binder.
 */
package com.spark.tian.golfwatch.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.spark.golfwatchsdk.conn.BaseConnService;
import com.spark.golfwatchsdk.conn.GolfWatchService;
import com.spark.tian.golfwatch.MainActivity;
import com.spark.tian.golfwatch.MenuActivity;
import com.spark.tian.golfwatch.R;
import com.spark.tian.golfwatch.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnActivityTest {

	private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Identifies the current frame of the pairing animation by the drawable resource the
	 * background was created from.
	 */
	private static int background(ConnActivity pairing) {
		return shadowOf(pairing.findViewById(R.id.pair_state_rl).getBackground()).getCreatedFromResId();
	}

	@Test
	public void scansForTheWatchSavesItsAddressAndShowsSuccessOnceConnected() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// BLE support and an enabled adapter are set before the activity is built, so its setup
		// sees them.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		GolfWatchService service = TestHost.bindWatchService();
		ConnActivity pairing = Robolectric.buildActivity(ConnActivity.class).setup().get();
		// Runs the work that setup posted to the main looper before the first checks.
		shadowOf(Looper.getMainLooper()).idle();
		TextView state = pairing.findViewById(R.id.pair_state_tv);
		assertEquals(app.getString(R.string.pair_press_button), state.getText().toString());
		// Frames change only as main-looper time passes, so each one-second idleFor moves the
		// animation one step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.watch_pairing3, background(pairing));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.watch_pairing_press1, background(pairing));

		// getSingleLeScanCallback expects exactly one LE scan to be running. A device with another
		// name is passed over, and no GATT connection is opened for it.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(device(adapter, "66:77:88:99:AA:BB", "Heart Rate"), -50, new byte[0]);
		assertNull(service.mBluetoothGatt);
		// The device named WATCH_NAME ends the scan, and its address is stored in the app's shared
		// preferences under ADDRESS_SPF_STR.
		scan.onLeScan(device(adapter, "00:11:22:33:44:55", ConnActivity.WATCH_NAME), -50, new byte[0]);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals("00:11:22:33:44:55", app.getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", 0)
				.getString(MainActivity.ADDRESS_SPF_STR, null));

		// connectWatch idles the main looper until the app writes to the watch, so the state and
		// view updates have run before the next checks.
		TestHost.connectWatch(service, "20160301");
		assertEquals(BaseConnService.STATE_CONNECTED, service.mConnectionStates);
		assertEquals(app.getString(R.string.pair_successful), state.getText().toString());
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.done_bt).getVisibility());
		assertEquals(View.GONE, pairing.findViewById(R.id.looking_ll).getVisibility());
		assertEquals(R.drawable.watch_pairing_right1, background(pairing));
		// Ten seconds is when the trouble link shows on an unpaired screen, but after success it
		// stays hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.INVISIBLE, pairing.findViewById(R.id.trouble_tv).getVisibility());

		pairing.findViewById(R.id.done_bt).performClick();
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void aDisconnectWhilePausedStartsNoScanAndNoBlinkOutlivesTheScreen() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GolfWatchService service = TestHost.bindWatchService();
		// Pausing before the disconnect broadcast checks that a paused screen starts no scan.
		// Destroy must then leave no pending pairState_run on its handler.
		ActivityController<ConnActivity> controller = Robolectric.buildActivity(ConnActivity.class).setup().pause();
		service.broadcastUpdate(BaseConnService.ACTION_GATT_DISCONNECTED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		ConnActivity pairing = controller.stop().destroy().get();
		assertFalse(pairing.pairState_handler.hasCallbacks(pairing.pairState_run));
	}

	@Test
	public void bluetoothOffIsAskedForOnce() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		TestHost.bindWatchService();
		// Pause then resume runs onResume a second time with Bluetooth still off. Only one enable
		// request may be started, so the second poll returns null.
		ConnActivity pairing = Robolectric.buildActivity(ConnActivity.class).setup().pause().resume().get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(pairing).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(pairing).getNextStartedActivityForResult());
	}

	@Test
	public void showsTheTroubleLinkAfterTenSecondsAndBackOpensTheMenu() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TestHost.bindWatchService();
		ConnActivity pairing = Robolectric.buildActivity(ConnActivity.class).setup().get();
		// Nine seconds leaves the link hidden and the tenth shows it, so the delay is ten seconds
		// of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(View.INVISIBLE, pairing.findViewById(R.id.trouble_tv).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.trouble_tv).getVisibility());

		// menu_tv leaves pairing: it opens MenuActivity and finishes this screen.
		pairing.findViewById(R.id.menu_tv).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pairing.isFinishing());
	}
}
