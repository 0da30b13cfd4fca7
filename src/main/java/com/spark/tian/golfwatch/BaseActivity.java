package com.spark.tian.golfwatch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Gives each screen the app's settings file and its resources.
 */
public class BaseActivity extends Activity {

	/**
	 * The file HoleActivity reads too, opened in the same mode.
	 */
	protected SharedPreferences spf;
	protected Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spf = getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		res = getResources();
	}
}
