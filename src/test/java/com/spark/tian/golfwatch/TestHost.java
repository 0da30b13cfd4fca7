package com.spark.tian.golfwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.spark.golfwatchsdk.conn.GolfWatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import courseserver.CourseServer;

/**
 * What the host gives the app in the tests: the course servers' stand-in behind the JVM's proxy
 * settings, the watch played through Robolectric's Bluetooth shadows, and time for the app's own
 * threads.
 */
public class TestHost {
	private static CourseServer server;

	/** Starts the stand-in once, on a free port, and points the app's HTTP requests at it. */
	public static synchronized void startCourseServer() throws Exception {
		if (server == null) {
			server = new CourseServer(0, "stubs/courses.txt");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	/** A GPS fix at the given position, taken now. */
	public static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Creates the watch service and hands its binder to whoever binds it, as Android does. */
	public static GolfWatchService bindWatchService() {
		Application app = RuntimeEnvironment.getApplication();
		GolfWatchService service = Robolectric.buildService(GolfWatchService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GolfWatchService.class), service.onBind(null));
		return service;
	}

	/** The watch's golf service, its write and notify characteristics, and its serial number. */
	public static final UUID GOLF = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

	/**
	 * Plays the watch for the service's GATT: the link comes up, then discovery finds the golf
	 * service and the device information service holding serial. Returns once the date frame is
	 * written.
	 */
	public static BluetoothGatt connectWatch(GolfWatchService service, String serial) throws InterruptedException {
		final BluetoothGatt gatt = service.mBluetoothGatt;
		BluetoothGattService golf = new BluetoothGattService(GOLF, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		golf.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		golf.addCharacteristic(notify);
		BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic serialNumber = new BluetoothGattCharacteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		serialNumber.setValue(serial);
		info.addCharacteristic(serialNumber);

		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		shadowOf(gatt).addDiscoverableService(golf);
		shadowOf(gatt).addDiscoverableService(info);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		// Android reports discovery after the connection callback has returned.
		gatt.discoverServices();
		idleUntil(() -> shadowOf(gatt).getLatestWrittenBytes()[0] == (byte) 129);
		return gatt;
	}

	/** The watch sends value on characteristic uuid of the golf service. */
	public static void watchSends(BluetoothGatt gatt, UUID uuid, int... value) {
		BluetoothGattCharacteristic characteristic = gatt.getService(GOLF).getCharacteristic(uuid);
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			bytes[i] = (byte) value[i];
		}
		characteristic.setValue(bytes);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
