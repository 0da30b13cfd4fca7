package com.spark.tian.golfwatch.log;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {

	@Test
	public void lineLoggedAfterStartIsServedByTheProvider() {
		MyLog.i("Probe", "hello watch");

		Uri entries = Uri.withAppendedPath(MyLogContentProvider.AUTHORITY_URI, "session/1/log");
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(entries, null, null, null, null);
		StringBuilder all = new StringBuilder();
		while (cursor.moveToNext()) {
			all.append(cursor.getString(cursor.getColumnIndexOrThrow("data"))).append('\n');
		}
		cursor.close();
		assertTrue(all.toString(), all.toString().contains("Probe  hello watch"));
	}
}
