/*
 * Checks TutorialActivity's arrow navigation. The arrows step the ViewPager, the page dots show
 * which page is current, and each arrow hides at its end of the pages.
 */
package com.spark.tian.golfwatch.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.spark.tian.golfwatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	/**
	 * Reads which drawable resource a dot's ImageView was created from, on or off.
	 */
	private int dot(TutorialActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void arrowsMoveThePagerAndDotsAndArrowsFollow() {
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = activity.findViewById(R.id.tutorial_vp);
		View left = activity.findViewById(R.id.tutorial_left_ib);
		View right = activity.findViewById(R.id.tutorial_right_ib);
		// Page 0 is the start, with nowhere to go left.
		assertEquals(View.INVISIBLE, left.getVisibility());

		// Two clicks from page 0 land on page 2, the page with no right arrow; dots p1 to p3 stand
		// for pages 0 to 2.
		right.performClick();
		right.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.pager_point_on, dot(activity, R.id.tutorial_p3_iv));
		assertEquals(R.drawable.pager_point_off, dot(activity, R.id.tutorial_p1_iv));
		assertEquals(View.INVISIBLE, right.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());

		left.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.pager_point_on, dot(activity, R.id.tutorial_p2_iv));
		assertEquals(View.VISIBLE, right.getVisibility());

		// menu_tv closes the tutorial.
		activity.findViewById(R.id.menu_tv).performClick();
		assertTrue(activity.isFinishing());
	}
}
