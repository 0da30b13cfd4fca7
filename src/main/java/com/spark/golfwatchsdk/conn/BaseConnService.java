/*
 * Keeps one BLE GATT connection to a single device address, started by a start command carrying
 * DEVICE_ADDRESS, and keeps retrying until services are discovered or the user disconnects. The
 * GATT callback moves mConnectionStates from DISCONNECTED to CONNECTING once the link is up and to
 * CONNECTED once services are found. Whenever the state is not CONNECTED, reConnRun, posted on
 * reConnHandler with random delays, reconnects or restarts discovery. After discovery it checks
 * for the required service, enables notifications and runs the subclass's sendDataFirst on a new
 * thread. Incoming characteristic bytes become unsigned ints and go to the subclass's
 * receivedData, which decides what to broadcast.
 */
package com.spark.golfwatchsdk.conn;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

public abstract class BaseConnService extends Service implements BaseConnInterface {
    public static final String ACTION_GATT_AVAILABLE = "com.spark.golfwatch.conn.connected.ACTION_GATT_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.spark.golfwatch.conn.connected.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.spark.golfwatch.conn.connected.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_RSSI = "com.spark.golfwatchsdk.conn.ACTION_GATT_RSSI";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.spark.golfwatch.conn.connected.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String DEVICE_ADDRESS = "com.spark.golfwatchsdk.conn.DEVICE_ADDRESS";
    public static final UUID GOLF_WATCH_Characteristic_READ = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    public static final String RSSI_VALUE = "com.spark.golfwatchsdk.conn.RSSI_VALUE";
    public static final String SEND_LIST_DATA_NAME = "com.spark.golfwatchsdk.conn.SEND_LIST_DATA_NAME";
    public static final String SEND_UUID_STR = "com.spark.golfwatchsdk.conn.SEND_UUID_STR";
    /**
     * These values equal BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and
     * STATE_CONNECTED, which reConnRun compares mConnectionStates against, so they must stay in
     * step.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Static, so the flag is shared by every instance in the process; onCreate clears it and
     * DeviceDisconnect sets it, and while it is set no retry runs and a disconnect ends the
     * service.
     */
    private static boolean isUserDisconnect = false;
    /**
     * Null whenever no connection object is held, since close() sets it back to null; subclasses
     * use it for their reads and writes.
     */
    public BluetoothGatt mBluetoothGatt;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only when connect builds a new GATT; reConnRun and closeAndReConnect reconnect to this
     * address.
     */
    String mBluetoothDeviceAddress;
    BluetoothManager mBluetoothManager;
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on notifications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public final UUID GOLF_WATCH_SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public final UUID GOLF_WATCH_Characteristic_WRITE = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    public int mConnectionStates = STATE_DISCONNECTED;
    /**
     * Callbacks arrive on a Bluetooth binder thread rather than the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);


            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v(BaseConnService.this.getTAG() + "_BaseConn", "---Connected to GATT server."
                        + "   status" + status
                        + "   newState:" + newState
                );
                Log.v(BaseConnService.this.getTAG(),
                        "---Attempting to start service discovery:"
                                + mBluetoothGatt.discoverServices());
                // The link is up but services are not known yet, so the state stays at CONNECTING.
                // Meanwhile the retry runnable keeps starting discovery on the existing GATT.
                mConnectionStates = STATE_CONNECTING;


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v(BaseConnService.this.getTAG() + "_BaseConn", "----disconnected from GATT server.");
                mConnectionStates = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null, null);
                // Any pending retry is dropped first, so only the one chosen below stays queued.
                reConnHandler.removeCallbacks(reConnRun);
                // A user-requested disconnect ends the service; any other drop retries after a
                // fixed 2000 ms instead of the random delay.
                if (isUserDisconnect) {
                    close();
                    stopSelf();
                } else {
                    reConnHandler.postDelayed(reConnRun, 2000);

                }

            } else {
                // For other states only status 133 is handled: the GATT is released and a fresh
                // connection is tried after a random 15000 to 45000 ms delay.
                if (status == 133) {
                    close();
                    reConnHandler.postDelayed(reConnRun, getRandomNum(RE_CONN_TIME));
                }
            }

        }

        ;

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // The signal strength requested by getRssi arrives here and is broadcast as an int
            // extra under RSSI_VALUE.
            Intent mIntent = new Intent(ACTION_GATT_RSSI);
            mIntent.putExtra(RSSI_VALUE, rssi);
            sendBroadcast(mIntent);
        }

        ;

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(BaseConnService.this.getTAG() + "_BaseConn", "onServicesDiscovered.");
                // Set before the support check, so a pending reConnRun does nothing; an
                // unsupported device is then disconnected, and the disconnect callback resets the
                // state.
                mConnectionStates = STATE_CONNECTED;
                if (!isRequiredServiceSupported(gatt)) {
                    Log.e(BaseConnService.this.getTAG() + "_BaseConn", "Device is not supported");
                    disconnect();
                } else {

                    // sendDataFirst sleeps between its steps, so it runs on its own thread and
                    // keeps the callback thread free for the reads and writes it triggers.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendDataFirst();

                        }
                    }).start();

                    // Sent without waiting for sendDataFirst, which is still sleeping on its
                    // thread.
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null, null);
                }

            } else {
                Log.e(BaseConnService.this.getTAG() + "_BaseConn", "onServicesDiscovered received:" + status);
                // A failed discovery posts reConnRun at once; with the state still CONNECTING, it
                // retries discovery on the same GATT.
                restartBluetooth();
            }

        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads started by getWatchIfoData, such as the serial number, are delivered to
                // receivedData here.
                broadcastDataUpdate(ACTION_GATT_AVAILABLE, characteristic);
                Log.v(BaseConnService.this.getTAG() + "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
            } else {
                Log.e(BaseConnService.this.getTAG() + "_BaseConn", "onCharacteristicRead received:" + status);
            }

        }

        ;

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Notifications from the read characteristic enabled in isRequiredServiceSupported
            // arrive here with the same action as reads.
            broadcastDataUpdate(ACTION_GATT_AVAILABLE, characteristic);
        }

        ;
    };
    /**
     * Created in onCreate with the current thread's looper, so reConnRun runs on the service's
     * main thread.
     */
    Handler reConnHandler;
    /**
     * Retry loop that reposts itself at random intervals until the state reaches CONNECTED or the
     * user disconnects.
     */
    Runnable reConnRun = new Runnable() {

        @Override
        public void run() {
            // Clears any other queued copy, so at most one retry is pending after this run reposts
            // itself.
            reConnHandler.removeCallbacks(reConnRun);

            // Once services are discovered the loop stops without reposting; a later disconnect
            // restarts it from the callback.
            if (mConnectionStates != BluetoothProfile.STATE_CONNECTED) {
                if (!isUserDisconnect) {

                    if (mConnectionStates == BluetoothProfile.STATE_CONNECTING) {
                        connect(mBluetoothDeviceAddress);
                        // The link is already up, so connect reports nothing: discovery, which
                        // failed or never answered, is started again.
                        mBluetoothGatt.discoverServices();
                        reConnHandler.postDelayed(reConnRun, getRandomNum(RE_CONN_TIME));

                    } else {
                        // Otherwise the old GATT is dropped and a new one is created to the saved
                        // address.
                        closeAndReConnect();
                        reConnHandler.postDelayed(reConnRun, getRandomNum(RE_CONN_TIME));
                    }
                }
            }

        }

        ;
    };
    /**
     * Base delay in ms; getRandomNum stretches it to a value from 15000 up to just under 45000 ms.
     */
    private final int RE_CONN_TIME = 15000;

    /**
     * Caches the BluetoothManager across calls but fetches the adapter each time; on false,
     * mBluetoothAdapter stays null and connect then refuses every address.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(BaseConnService.this.getTAG() + "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(BaseConnService.this.getTAG() + "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }

        return true;
    }


    /**
     * Asks the device to drop the link; the outcome comes later through onConnectionStateChange,
     * and the GATT object is kept for reuse.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(BaseConnService.this.getTAG() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }

        mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT so that a later connect must build a new one; the state is reset only when
     * a GATT was held, and errors from close are logged and ignored.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBluetoothGatt = null;
            mConnectionStates = STATE_DISCONNECTED;
        }
    }

    /**
     * Returns true when an attempt was started, not when the link is up; the callback reports the
     * result. With the stored address and a live GATT it reuses that GATT through
     * mBluetoothGatt.connect(), while any other address gets a new GATT.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(BaseConnService.this.getTAG() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(BaseConnService.this.getTAG() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(BaseConnService.this.getTAG() + "_BaseConn", "Device not found.Unable to connect.");
            return false;
        }

        // A GATT still held for another address is released before it is replaced.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(BaseConnService.this.getTAG() + "_BaseConn", "Trying to create a new connection");
        // Stored only on this path, so the reuse check above matches this address next time.
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Reads each byte as unsigned through FORMAT_UINT8, so byte 0x82 becomes 130 rather than -126,
     * then hands the list to the subclass, which decides whether to broadcast.
     */
    private void broadcastDataUpdate(final String action,
                                     final BluetoothGattCharacteristic characteristic) {

        ArrayList<Integer> listData = new ArrayList<Integer>();

        byte[] data = characteristic.getValue();

        for (int i = 0; i < data.length; i++) {
            int value = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, i);
            listData.add(value);
        }

        Log.v(BaseConnService.this.getTAG() + "_BaseConn", "received:" + listData);

        receivedData(listData, characteristic, action);

    }

    /**
     * Data and UUID extras are added only when listData is non-null; status actions such as
     * ACTION_GATT_DISCONNECTED pass null and carry no extras. The UUID is stored as a Serializable
     * extra.
     */
    public void broadcastUpdate(final String action, ArrayList<Integer> listData, UUID uuid) {
        final Intent intent = new Intent(action);
        if (listData != null) {
            intent.putExtra(SEND_LIST_DATA_NAME, listData);
            intent.putExtra(SEND_UUID_STR, uuid);
        }

        sendBroadcast(intent);
    }

    public void onCreate() {
        super.onCreate();
        Log.v(BaseConnService.this.getTAG() + "_BaseConn", "onCreate");
        // Cleared on each create, because the static flag outlives a stopped service.
        isUserDisconnect = false;
        reConnHandler = new Handler();

        // On failure the service keeps running with no adapter, so each connect attempt returns
        // false.
        if (!initialize()) {
            Log.e(BaseConnService.this.getTAG() + "_BaseConn", "BLE initialize error!!!");
            return;
        }
    }

    ;

    /**
     * Each start command with an address calls deviceConnect, which ignores it unless the state is
     * DISCONNECTED, so repeated starts while connecting or connected change nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String device_address = intent.getStringExtra(DEVICE_ADDRESS);
            deviceConnect(device_address);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The binder comes from the subclass's getBinder.
     */
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    ;

    /**
     * Ending the service counts as a user disconnect, so no retry outlives it.
     */
    public void onDestroy() {
        Log.v(BaseConnService.this.getTAG() + "_BaseConn", "onDestroy");
        DeviceDisconnect();
        super.onDestroy();
    }

    /**
     * Starts a connection and arms the retry loop, which repeats at random 15000 to 45000 ms
     * intervals until the state reaches CONNECTED.
     */
    public void deviceConnect(String device_address) {
        if (mConnectionStates == STATE_DISCONNECTED) {
            connect(device_address);
            reConnHandler.postDelayed(reConnRun, getRandomNum(RE_CONN_TIME));
        }

    }

    /**
     * The flag is set before disconnect so that the callback, if it comes, closes and stops the
     * service instead of retrying; pending retries are cancelled and the GATT is released at once.
     */
    public void DeviceDisconnect() {
        isUserDisconnect = true;
        if (reConnHandler != null) {
            reConnHandler.removeCallbacks(reConnRun);
        }
        disconnect();
        close();

    }

    /**
     * Needs service FFF0 with characteristic FFF2 and returns false if either is missing. When
     * both exist, it turns on local notification delivery and writes ENABLE_NOTIFICATION_VALUE to
     * the configuration descriptor so the device starts sending. It returns whether the local
     * enable succeeded.
     */
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        boolean isNotified = false;
        BluetoothGattService srs = gatt.getService(GOLF_WATCH_SERVICE);
        if (srs == null) {
            return isNotified;
        }
        BluetoothGattCharacteristic mCharacteristic =
                srs.getCharacteristic(GOLF_WATCH_Characteristic_READ);
        if (mCharacteristic == null) {
            return isNotified;
        }

        isNotified = gatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor descriptor =
                mCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        return isNotified;

    }

    /**
     * Posts reConnRun to run at once rather than after a delay.
     */
    protected void restartBluetooth() {
        Log.e(BaseConnService.this.getTAG() + "_BaseConn", "Bluetooth restart   !!!");
        reConnHandler.post(reConnRun);
    }

    /**
     * Blocks the calling thread, here the sendDataFirst worker; an interrupt is logged and ends
     * the sleep early.
     */
    public void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * close() nulls the GATT first, so connect skips its reuse branch and builds a new GATT to the
     * saved address.
     */
    private void closeAndReConnect() {
        close();
        connect(mBluetoothDeviceAddress);
    }

    /**
     * Math.random() is in [0,1), so the factor is in [1,3): with 15000 and a random 0.25, the
     * delay is 15000 × 1.5 = 22500 ms.
     */
    private int getRandomNum(int baseNum) {
        return (int) (baseNum * (Math.random() * 2 + 1));
    }
}
