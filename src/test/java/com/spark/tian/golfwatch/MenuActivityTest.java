/*
 * Robolectric tests of MenuActivity. The screen is opened with its lifecycle driven through
 * ActivityController, taps are made on its rows, and the results are read from the view texts, the
 * settings file and the next started activity.
 */
package com.spark.tian.golfwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.spark.tian.golfwatch.pair.ConnActivity;
import com.spark.tian.golfwatch.trouble.TroubleActivity;
import com.spark.tian.golfwatch.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * This is the file the screens keep their settings in, so the test reads and writes the same
	 * values.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", Context.MODE_PRIVATE);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void unitToggleIsSavedPairStateFollowsTheSavedAddressAndBackCloses() {
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		MenuActivity menu = controller.get();
		// With no saved address and no unit setting, the screen shows not paired and yards.
		assertEquals("Not paired", text(menu, R.id.state_tv));
		assertEquals("Yards", text(menu, R.id.unit_tv));

		// Each tap flips the unit; the first tap shows meters and saves UNIT_MI_SPF as true.
		menu.findViewById(R.id.unit_ll).performClick();
		assertEquals("Meters", text(menu, R.id.unit_tv));
		assertTrue(prefs().getBoolean(MenuActivity.UNIT_MI_SPF, false));
		menu.findViewById(R.id.unit_ll).performClick();
		assertEquals("Yards", text(menu, R.id.unit_tv));

		// The pair state is read again on resume, so a saved address shows as paired after pause
		// and resume.
		prefs().edit().putString(MainActivity.ADDRESS_SPF_STR, "00:11:22:33:44:55").commit();
		controller.pause().resume();
		assertEquals("Paired", text(menu, R.id.state_tv));

		// The menu button closes this screen.
		menu.findViewById(R.id.menu_tv).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void eachRowOpensItsScreen() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

		menu.findViewById(R.id.tutorial_ll).performClick();
		assertEquals(TutorialActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.trouble_ll).performClick();
		assertEquals(TroubleActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// The visit row opens a web page with ACTION_VIEW.
		menu.findViewById(R.id.visit_ll).performClick();
		Intent web = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.vendor-site.example", web.getDataString());

		// Opening pairing also finishes the menu, unlike the other rows.
		menu.findViewById(R.id.pair_ll).performClick();
		assertEquals(ConnActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}
}
