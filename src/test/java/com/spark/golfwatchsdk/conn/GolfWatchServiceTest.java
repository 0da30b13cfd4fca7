/*
 * Robolectric tests of GolfWatchService. setUp starts the service with a device address,
 * TestHost.connectWatch brings the link up with a given serial, and the checks read two records:
 * the broadcasts the application has sent and the latest bytes written to the GATT shadow.
 * Broadcasts pile up across a test, so later counts are compared against a count taken earlier.
 * Calendar is stubbed only inside dateFrameOn, which pins the date that sendDataFirst writes.
 */
package com.spark.golfwatchsdk.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import com.spark.tian.golfwatch.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GolfWatchServiceTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private ServiceController<GolfWatchService> controller;
	private GolfWatchService service;

	@Before
	public void setUp() {
		// The adapter must be on before the service starts, or there is no link to open.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), GolfWatchService.class).putExtra(BaseConnService.DEVICE_ADDRESS, ADDRESS);
		// The start command carries the address, and this is what opens the GATT link to it; the
		// first test checks the device's address.
		controller = Robolectric.buildService(GolfWatchService.class, start).create().startCommand(0, 1);
		service = controller.get();
	}

	/**
	 * Every broadcast since the test began is scanned and kept in the order it was sent, so index
	 * 0 is the earliest broadcast with that action.
	 */
	private static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals(action)) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Only the last write is visible, so each check must read right after the step that writes.
	 */
	private static byte[] written(BluetoothGatt gatt) {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	@Test
	public void connectsToTheStartAddressEnablesNotificationsReadsTheSerialAndSendsTheDate() throws Exception {
		// The time is taken before connecting, and the year and month of the date frame are
		// compared with it.
		Calendar before = Calendar.getInstance();
		BluetoothGatt gatt = TestHost.connectWatch(service, "20160301");
		assertEquals(ADDRESS, gatt.getDevice().getAddress());
		assertEquals(BaseConnService.STATE_CONNECTED, service.mConnectionStates);
		assertEquals(1, broadcasts(BaseConnService.ACTION_GATT_SERVICES_DISCOVERED).size());
		// Connecting writes the enable-notification value to NOTIFY's client configuration
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(TestHost.GOLF).getCharacteristic(TestHost.NOTIFY)
				.getDescriptor(UUID.fromString(BaseConnService.CLIENT_CHARACTERISTIC_CONFIG)).getValue());
		// The serial number is relayed unchanged, as the data of any characteristic but FFF2.
		Intent serial = broadcasts(BaseConnService.ACTION_GATT_AVAILABLE).get(0);
		assertEquals(TestHost.SERIAL, serial.getSerializableExtra(BaseConnService.SEND_UUID_STR));
		// The list holds the character codes of the serial text "20160301", one per character,
		// with no decoding.
		assertEquals(Arrays.asList(50, 48, 49, 54, 48, 51, 48, 49), serial.getIntegerArrayListExtra(BaseConnService.SEND_LIST_DATA_NAME));

		byte[] date = written(gatt);
		// Header 129, then the date and time fields, each written by reading its decimal digits as
		// hex; 2016 gives 16, which becomes 0x16.
		assertEquals(7, date.length);
		assertEquals((byte) 129, date[0]);
		assertEquals(Integer.parseInt(String.valueOf(before.get(Calendar.YEAR) % 100), 16), date[1]);
		assertEquals(Integer.parseInt(String.valueOf(before.get(Calendar.MONTH) + 1), 16), date[2]);
	}

	/** The date frame of sendDataFirst, sent at the given date. */
	private byte[] dateFrameOn(BluetoothGatt gatt, int year, int month) {
		Calendar date = Calendar.getInstance();
		// Calendar months count from zero, so the constants are passed as they are; the day, hour,
		// minute and second become 10, 9, 30 and 15.
		date.set(year, month, 10, 9, 30, 15);
		// CALLS_REAL_METHODS keeps Calendar's other static methods real, and the try block ends
		// the stub before the frame is read.
		try (MockedStatic<Calendar> calendar = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
			calendar.when(Calendar::getInstance).thenReturn(date);
			service.sendDataFirst();
		}
		return written(gatt);
	}

	@Test
	public void theYearRuleOnlyTouchesOldSerialsInJanuaryAndFebruaryOfItsYears() throws Exception {
		BluetoothGatt gatt = TestHost.connectWatch(service, "20151201");
		// With serial 20151201, February 2016 gives the year byte 0x10 rather than 0x16; the rest
		// of the frame is 0x02, 0x10, 0x09, 0x30, 0x15.
		assertArrayEquals(new byte[] { (byte) 129, 0x10, 0x02, 0x10, 0x09, 0x30, 0x15 }, dateFrameOn(gatt, 2016, Calendar.FEBRUARY));
		// The same lowered year shows in January or February of 2020, 2024 and 2028, six below the
		// two-digit year each time: 20 gives 0x14 and 28 gives 0x22.
		assertEquals(0x14, dateFrameOn(gatt, 2020, Calendar.JANUARY)[1]);
		assertEquals(0x18, dateFrameOn(gatt, 2024, Calendar.FEBRUARY)[1]);
		assertEquals(0x22, dateFrameOn(gatt, 2028, Calendar.JANUARY)[1]);
		// March of 2016 and January of 2017 fall outside the rule and keep their year.
		assertEquals(0x16, dateFrameOn(gatt, 2016, Calendar.MARCH)[1]);
		assertEquals(0x17, dateFrameOn(gatt, 2017, Calendar.JANUARY)[1]);

		// The next date frame follows the characteristic's current value, so serial 20151202 keeps
		// the year 0x16 even in February 2016.
		gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")).getCharacteristic(TestHost.SERIAL).setValue("20151202");
		assertEquals(0x16, dateFrameOn(gatt, 2016, Calendar.FEBRUARY)[1]);
	}

	@Test
	public void holeFramesFromTheWatchAreDecodedAZeroHoleIsAnsweredAndRssiIsRelayed() throws Exception {
		BluetoothGatt gatt = TestHost.connectWatch(service, "20160301");
		// The serial broadcast is already counted, so only broadcasts past this count come from
		// the frames below.
		int relayed = broadcasts(BaseConnService.ACTION_GATT_AVAILABLE).size();

		TestHost.watchSends(gatt, TestHost.NOTIFY, 0x82, 0x12);
		List<Intent> available = broadcasts(BaseConnService.ACTION_GATT_AVAILABLE);
		assertEquals(relayed + 1, available.size());
		// The second byte comes back as decimal: 0x12 is relayed as 12, and the header 0x82 as
		// 130.
		assertEquals(Arrays.asList(130, 12), available.get(relayed).getIntegerArrayListExtra(BaseConnService.SEND_LIST_DATA_NAME));
		assertEquals(TestHost.NOTIFY, available.get(relayed).getSerializableExtra(BaseConnService.SEND_UUID_STR));

		TestHost.watchSends(gatt, TestHost.NOTIFY, 0x82, 0x00);
		// A zero hole gets an 8-byte answer of header 130 and seven zeros.
		assertArrayEquals(new byte[] { (byte) 130, 0, 0, 0, 0, 0, 0, 0 }, written(gatt));
		TestHost.watchSends(gatt, TestHost.NOTIFY, 0x82, 0x01, 0x02);
		TestHost.watchSends(gatt, TestHost.NOTIFY, 0x81, 0x03);
		// Only the first frame was relayed; the zero hole, the three-byte frame and the 0x81 frame
		// add none.
		assertEquals(relayed + 1, broadcasts(BaseConnService.ACTION_GATT_AVAILABLE).size());

		shadowOf(gatt).setRssi(-61);
		// getRssi returns true at once, while the value only arrives in a broadcast after the main
		// looper runs.
		assertTrue(service.getRssi());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-61, broadcasts(BaseConnService.ACTION_GATT_RSSI).get(0).getIntExtra(BaseConnService.RSSI_VALUE, 0));
	}

	@Test
	public void aLostLinkIsRetriedAndAUserDisconnectClosesAndStopsTheService() throws Exception {
		BluetoothGatt gatt = TestHost.connectWatch(service, "20160301");
		// A drop the user did not ask for sets the state to disconnected and sends one disconnect
		// broadcast.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertEquals(BaseConnService.STATE_DISCONNECTED, service.mConnectionStates);
		assertEquals(1, broadcasts(BaseConnService.ACTION_GATT_DISCONNECTED).size());
		// Within two seconds the old link is closed and a new GATT object takes its place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(gatt).isClosed());
		BluetoothGatt again = service.mBluetoothGatt;
		assertNotSame(gatt, again);

		TestHost.connectWatch(service, "20160301");
		// A user disconnect closes the current link, clears the field and stops the service.
		service.DeviceDisconnect();
		assertTrue(shadowOf(again).isClosed());
		assertNull(service.mBluetoothGatt);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Even after a minute no new link is made, so a user disconnect schedules no retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(service.mBluetoothGatt);
	}

	@Test
	public void aDiscoveryThatFailsOnALiveLinkIsStartedAgain() {
		BluetoothGattCallback callback = shadowOf(service.mBluetoothGatt).getGattCallback();
		shadowOf(service.mBluetoothGatt).notifyConnection(ADDRESS);
		// Android's connect() on a linked GATT, unlike Robolectric's, reports nothing.
		BluetoothGatt linked = Mockito.mock(BluetoothGatt.class);
		// Swapping the field makes the retried discovery land on the mock, which can then be
		// checked.
		service.mBluetoothGatt = linked;
		callback.onServicesDiscovered(linked, BluetoothGatt.GATT_FAILURE);
		// The second discovery is posted to the main looper, so it runs only once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Mockito.verify(linked).discoverServices();
	}

	@Test
	public void stoppingTheServiceClosesTheLink() throws Exception {
		BluetoothGatt gatt = TestHost.connectWatch(service, "20160301");
		// Destroying the service closes the link and leaves it disconnected.
		controller.destroy();
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(shadowOf(gatt).isConnected());
	}
}
