/*
 * Commands a client can issue to the watch service: read signal strength, write raw bytes, read a
 * characteristic, send hole distances.
 */
package com.spark.golfwatchsdk.conn;

import java.util.ArrayList;
import java.util.UUID;

public interface GeneralInterface {
	public final int SEND_DATA_FIRST_SLEEP_TIME = 600;
	boolean getRssi();
	boolean sendData(ArrayList<Integer> mListData);
	boolean getWatchIfoData(UUID service, UUID characteristic);
    boolean setGolfData(int holeNum, int frontDistance, int middleDistance, int BackDistance);
}
