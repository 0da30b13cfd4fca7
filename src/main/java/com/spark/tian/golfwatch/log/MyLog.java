package com.spark.tian.golfwatch.log;

import android.content.Context;
import android.util.Log;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.Logger;

public class MyLog
{
	private static ILogSession	mLogSession;

	/**
	 * Until this runs, messages go only to logcat. Calling it again replaces the session. Without
	 * the nRF Logger app the session is kept by the app's own MyLogContentProvider.
	 */
	public static void getInstance(Context context)
	{
		mLogSession = Logger.newSession(context, "Log Collector", "GolfWatch");
		if (mLogSession == null)
		{
			mLogSession = LocalLogSession.newSession(context, MyLogContentProvider.AUTHORITY_URI, "Log Collector", "GolfWatch");
		}
	}

	/**
	 * The numeric level is passed to Logger.log unchanged: d 0, v 1, i 5, w 15, e 20.
	 */
	private static void showLog(String msg, int level)
	{
		if (mLogSession != null)
		{
			Logger.log(mLogSession, level, msg);
		}
	}

	/**
	 * Writes to logcat, and to the session prefixed with the tag and two spaces.
	 */
	public static void d(String TAG, String msg)
	{
		Log.d(TAG, msg);
		showLog(TAG + "  " + msg, 0);
	}

	public static void v(String TAG, String msg)
	{
		Log.v(TAG, msg);
		showLog(TAG + "  " + msg, 1);
	}

	public static void i(String TAG, String msg)
	{
		Log.i(TAG, msg);
		showLog(TAG + "  " + msg, 5);
	}

	public static void w(String TAG, String msg)
	{
		Log.w(TAG, msg);
		showLog(TAG + "  " + msg, 15);
	}

	public static void e(String TAG, String msg)
	{
		Log.e(TAG, msg);
		showLog(TAG + "  " + msg, 20);
	}
}
