/*
 * Adapts the base connection service to the golf watch: after discovery it reads the device serial
 * number, then writes the current date and time. Afterwards bound clients can send hole distances,
 * raw bytes and RSSI requests. Incoming data flows from the base class into receivedData, which
 * stores the serial number, filters messages from the read characteristic and broadcasts the rest.
 * The serial number is set from a read callback and later used by getDateList, on the
 * sendDataFirst thread, to adjust the year byte.
 */
package com.spark.golfwatchsdk.conn;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Binder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class GolfWatchService extends BaseConnService implements GeneralInterface {
    public static final String ORDER_DISCONNECT = "com.spark.golfwatch.conn.ORDER_DISCONNECT";
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_SERIAL_NUM_STR = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public static final String TAG = GolfWatchService.class.getSimpleName();
    /**
     * First byte of the date message built by getDateList.
     */
    private final int SEND_DATE_HEADER = 129;
    /**
     * First byte of the distance message from setGolfData, and also the header of the two-byte
     * messages checked on the read characteristic.
     */
    private final int SEND_GOLF_HEADER = 130;
    //序列号
    // Set on the Bluetooth callback thread and read on the worker thread of sendDataFirst.
    volatile StringBuilder serialNumStr = null;

    /**
     * Serial number replies are stored and also broadcast. From the read characteristic only
     * two-byte messages starting with 130 are acted on, and every other message there is dropped
     * without a broadcast. Data from any other characteristic is broadcast unchanged.
     */
    public void receivedData(ArrayList<Integer> listData, BluetoothGattCharacteristic characteristic, String action) {
        // Each serial number byte becomes one character, and the string is replaced, whole, on
        // every read.
        if (DEVICE_SERIAL_NUM_STR.equals(characteristic.getUuid())) {
            StringBuilder serial = new StringBuilder();
            for (int data : listData) {
                serial.append((char) data);
            }
            serialNumStr = serial;
        } else {
            if (GOLF_WATCH_Characteristic_READ.equals(characteristic.getUuid())) {
                if (listData.size() == 2 && listData.get(0) == SEND_GOLF_HEADER) {
                    // A zero second byte is answered by sending an all-zero distance message back
                    // to the watch, with no broadcast.
                    if (listData.get(1) == 0) {
                        setGolfData(0, 0, 0, 0);
                        return;
                    } else {
                        ArrayList<Integer> newList = new ArrayList<Integer>();
                        newList.add(listData.get(0));
                        // The byte's hex digits are read back as a decimal number: 0x12 (18)
                        // becomes the string 12 and then the integer 12.
                        newList.add(Integer.valueOf(Integer.toHexString(listData.get(1))));
                        broadcastUpdate(action, newList, characteristic.getUuid());

                        return;
                    }
                }
                return;
            }
        }

        broadcastUpdate(action, listData, characteristic.getUuid());

    }

    /**
     * Each call returns a new LocalBinder; every one of them hands back this same service.
     */
    public Binder getBinder() {
        return new LocalBinder();
    }

    /**
     * The serial read result arrives asynchronously through receivedData, so the second pause
     * gives serialNumStr a chance to be set before getDateList reads it; if it is still null, the
     * year is left unadjusted.
     */
    public void sendDataFirst() {
        sleep(SEND_DATA_FIRST_SLEEP_TIME);
        getWatchIfoData(DEVICE_INFORMATION_SERVICE, DEVICE_SERIAL_NUM_STR);
        sleep(SEND_DATA_FIRST_SLEEP_TIME);
        sendData(getDateList());
    }

    /**
     * Builds seven values: header 129, then year, month, day, hour, minute and second, each passed
     * through ToHex.intToHex. The year keeps two digits and the month is shifted from Calendar's
     * zero base, so March 2016 gives year 16 and month 3 before conversion.
     */
    private ArrayList<Integer> getDateList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) % 100;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int second = calendar.get(Calendar.SECOND);
        ToHex toHexClass = new ToHex();
        int hexYear = toHexClass.intToHex(year);
        int hexMonth = toHexClass.intToHex(month);

        // Adjusts only with a stored serial number that parses as an integer no greater than
        // 20151201; then, for months up to 2, four specific year values are swapped for others.
        if (serialNumStr != null && !serialNumStr.toString().equals("")) {
            int serialNum = Integer.valueOf(serialNumStr.toString().trim());
            Log.d("TAG", "serialNum:" + serialNum + "   hexYear:" + hexYear);

            if (serialNum <= 20151201) {

                if (hexYear == 0x16 && hexMonth <= 2) {
                    hexYear = 0x10;
                }

                if (hexYear == 0x20 && hexMonth <= 2) {
                    hexYear = 0x14;
                }

                if (hexYear == 0x24 && hexMonth <= 2) {
                    hexYear = 0x18;
                }

                if (hexYear == 0x28 && hexMonth <= 2) {
                    hexYear = 0x22;
                }

            }

        }

            list.add(SEND_DATE_HEADER);
            list.add(hexYear);
            // Month is converted again here with the same call that produced hexMonth.
            list.add(toHexClass.intToHex(month));
            list.add(toHexClass.intToHex(day));
            list.add(toHexClass.intToHex(hour));
            list.add(toHexClass.intToHex(minute));
            list.add(toHexClass.intToHex(second));

            return list;
        }

    public String getTAG() {
        return TAG;
    }

    /**
     * Each value is cast to a byte, keeping its low eight bits, so 130 is sent as 0x82. Returns
     * whether the write was started, and false when there is no GATT, service FFF0 or
     * characteristic FFF1.
     */
    public boolean sendData(ArrayList<Integer> mListData) {
        boolean statue = false;
        if (mBluetoothGatt == null) {
            Log.e(TAG, "mBluetoothGatt is null");
            return statue;
        }
        BluetoothGattService srs = mBluetoothGatt.getService(GOLF_WATCH_SERVICE);
        if (srs == null) {
            Log.e(TAG, "SERVICE is null");
            return statue;
        }
        BluetoothGattCharacteristic msrscharac =
                srs.getCharacteristic(GOLF_WATCH_Characteristic_WRITE);
        if (msrscharac != null) {
            int length = mListData.size();
            byte[] value = new byte[length];
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                value[i] = (byte) mListData.get(i).intValue();
                sb.append("0x" + Integer.toHexString(mListData.get(i).intValue()) + ",");
            }
            msrscharac.setValue(value);
            Log.i(TAG, " send " + sb.toString());
            statue = mBluetoothGatt.writeCharacteristic(msrscharac);

        } else {
            Log.e(TAG, "SRS_Characteristic_WRITE is null");
            statue = false;
        }

        return statue;

    }

    /**
     * Returns whether the read was started; the value arrives later through onCharacteristicRead
     * and receivedData.
     */
    public boolean getWatchIfoData(UUID service_uuid, UUID characteristic_uuid) {
        boolean returnStatue = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt
                    .getService(service_uuid);
            if (service == null) {
                Log.d(TAG, " service not found !");
                return returnStatue;
            }

            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(characteristic_uuid);
            if (characteristic == null) {
                Log.d(TAG, "characteristic not found !");
                return returnStatue;
            } else {
                returnStatue = mBluetoothGatt.readCharacteristic(characteristic);
            }

        }

        return returnStatue;
    }

    /**
     * Each distance is split into hundreds and remainder, so 356 gives 3 and 56. The message is
     * header 130, then the back, middle and front pairs, then the hole number, an order unlike the
     * parameter order.
     */
    public boolean setGolfData(int holeNum, int frontDistance,
                               int middleDistance, int BackDistance) {
        int front_distance_H = frontDistance / 100;
        int front_distance_L = frontDistance % 100;

        int middle_distance_H = middleDistance / 100;
        int middle_distance_L = middleDistance % 100;

        int back_distance_H = BackDistance / 100;
        int back_distance_L = BackDistance % 100;

        ToHex toHexClass = new ToHex();
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(SEND_GOLF_HEADER);
        list.add(toHexClass.intToHex(back_distance_H));
        list.add(toHexClass.intToHex(back_distance_L));
        list.add(toHexClass.intToHex(middle_distance_H));
        list.add(toHexClass.intToHex(middle_distance_L));
        list.add(toHexClass.intToHex(front_distance_H));
        list.add(toHexClass.intToHex(front_distance_L));
        list.add(toHexClass.intToHex(holeNum));

        return sendData(list);
    }

    /**
     * The reading comes back as an ACTION_GATT_RSSI broadcast from the base callback; this returns
     * only whether the request was started.
     */
    public boolean getRssi() {
        boolean returnStatue = false;
        if (mBluetoothGatt != null) {
            returnStatue = mBluetoothGatt.readRemoteRssi();
        }
        return returnStatue;
    }

    /**
     * Lets in-process clients get the service instance and call its methods directly.
     */
    public class LocalBinder extends Binder {
        public GolfWatchService getService() {
            return GolfWatchService.this;
        }
    }


}
