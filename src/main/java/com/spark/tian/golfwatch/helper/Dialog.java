package com.spark.tian.golfwatch.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.spark.tian.golfwatch.R;

public class Dialog {

	/**
	 * Asks the user to turn location on. OK opens the location settings, Cancel only closes the
	 * prompt.
	 */
	public static void displayPromptForEnablingGPS(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.gps_prompt)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}
}
