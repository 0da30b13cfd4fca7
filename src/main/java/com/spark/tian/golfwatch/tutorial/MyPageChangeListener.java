/*
 * Keeps a three-dot page indicator and the left and right arrow buttons in step with the selected
 * ViewPager page. On each selection both arrows are first made visible. Then the handler for that
 * position lights its dot and dims the other two. It also hides the left arrow on page 0 and the
 * right arrow on page 2. For positions above 2, only the arrow reset runs.
 */
package com.spark.tian.golfwatch.tutorial;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.spark.tian.golfwatch.R;

public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
	private int pageCount = 3;
	private ImageView point1_iv, point2_iv, point3_iv, point4_iv, point5_iv,
			point6_iv, point7_iv, point8_iv;
	private ImageButton tutorial_left_ib;
	private ImageButton tutorial_right_ib;

	/**
	 * Only the first three dot views are assigned, so the listener drives exactly three dots. The
	 * same button instances the activity uses are passed in, so both sides change the same views.
	 */
	public MyPageChangeListener(ImageView point1_iv, ImageView point2_iv,
			ImageView point3_iv, ImageButton tutorial_left_ib,
			ImageButton tutorial_right_ib) {
		this.point1_iv = point1_iv;
		this.point2_iv = point2_iv;
		this.point3_iv = point3_iv;
		this.tutorial_left_ib = tutorial_left_ib;
		this.tutorial_right_ib = tutorial_right_ib;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Both arrows are reset before the per-page handler runs, so a middle page shows both. For
		// example, moving from page 0 to 1 brings back the left arrow hidden on page 0.
		if (tutorial_left_ib != null) {
			tutorial_left_ib.setVisibility(View.VISIBLE);
			tutorial_right_ib.setVisibility(View.VISIBLE);
		}

		switch (position) {
		case 0:
			selectPoint0(pageCount);
			break;
		case 1:
			selectPoint1(pageCount);
			break;
		case 2:
			selectPoint2(pageCount);
			break;
		}
	}

	private void selectPoint0(int mPageCount) {
		point1_iv.setImageResource(R.drawable.pager_point_on);
		point2_iv.setImageResource(R.drawable.pager_point_off);
		point3_iv.setImageResource(R.drawable.pager_point_off);

		// Page 0 has no earlier page, so the left arrow is hidden.
		if (tutorial_left_ib != null) {
			tutorial_left_ib.setVisibility(View.INVISIBLE);
		}
	}

	private void selectPoint1(int mPageCount) {
		point1_iv.setImageResource(R.drawable.pager_point_off);
		point2_iv.setImageResource(R.drawable.pager_point_on);
		point3_iv.setImageResource(R.drawable.pager_point_off);
	}

	private void selectPoint2(int mPageCount) {
		point1_iv.setImageResource(R.drawable.pager_point_off);
		point2_iv.setImageResource(R.drawable.pager_point_off);
		point3_iv.setImageResource(R.drawable.pager_point_on);

		// Page 2 is the last page, so the right arrow is hidden.
		if (tutorial_right_ib != null) {
			tutorial_right_ib.setVisibility(View.INVISIBLE);
		}
	}
}
