/*
 * Hooks a connection service subclass supplies: handling incoming bytes, the bind object, a log
 * tag, and the first message after discovery.
 */
package com.spark.golfwatchsdk.conn;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Binder;

import java.util.ArrayList;

public interface BaseConnInterface {
   void receivedData(ArrayList<Integer> listData, BluetoothGattCharacteristic characteristic, String action);

   Binder getBinder();

   String getTAG();

   void sendDataFirst();
}
