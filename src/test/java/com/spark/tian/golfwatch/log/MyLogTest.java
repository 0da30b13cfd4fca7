package com.spark.tian.golfwatch.log;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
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

		// Sessions are numbered across the whole run, and the provider lists none: the one MyLog
		// opened at this test's start is the last that session/N still finds.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		int newest = 0;
		while (true) {
			Cursor session = resolver.query(Uri.withAppendedPath(MyLogContentProvider.AUTHORITY_URI, "session/" + (newest + 1)), null, null, null, null);
			boolean found = session.moveToFirst();
			session.close();
			if (!found) {
				break;
			}
			newest++;
		}

		Uri entries = Uri.withAppendedPath(MyLogContentProvider.AUTHORITY_URI, "session/" + newest + "/log");
		Cursor cursor = resolver.query(entries, null, null, null, null);
		StringBuilder all = new StringBuilder();
		while (cursor.moveToNext()) {
			all.append(cursor.getString(cursor.getColumnIndexOrThrow("data"))).append('\n');
		}
		cursor.close();
		assertTrue(all.toString(), all.toString().contains("Probe  hello watch"));
	}
}
