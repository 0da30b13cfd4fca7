/*
 * Checks that clicking menu_tv on TroubleActivity finishes the screen.
 */
package com.spark.tian.golfwatch.trouble;

import static org.junit.Assert.assertTrue;

import com.spark.tian.golfwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TroubleActivityTest {

	@Test
	public void backClosesTheScreen() {
		// setup() takes the activity through create, start and resume, so its layout is inflated
		// before the click.
		TroubleActivity activity = Robolectric.buildActivity(TroubleActivity.class).setup().get();
		activity.findViewById(R.id.menu_tv).performClick();
		assertTrue(activity.isFinishing());
	}
}
