package com.spark.golfwatchsdk.conn;

/**
 * The watch reads numbers as binary-coded decimal.
 */
public class ToHex {

    /**
     * Reads the decimal digits of value as hex digits, e.g. 16 gives 0x16 and 45 gives 0x45.
     */
    public int intToHex(int value) {
        return Integer.parseInt(String.valueOf(value), 16);
    }
}
