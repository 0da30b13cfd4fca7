/*
 * Runs a three-page swipeable tutorial. initUI inflates the three page views and gives them to a
 * MyPageAdapter. It attaches a MyPageChangeListener that holds the same arrow buttons and dot
 * views. Swipes and arrow taps both end in that listener's onPageSelected, which sets the dots and
 * arrow visibility. loadImage decodes one image per page as RGB_565 and puts it into the page's
 * ImageView. The header "Back" label finishes the activity.
 */
package com.spark.tian.golfwatch.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.spark.tian.golfwatch.BaseActivity;
import com.spark.tian.golfwatch.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = TutorialActivity.class.getSimpleName();
	private ViewPager mViewPager;

	private ImageButton tutorial_left_ib;
	private ImageButton tutorial_right_ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tutorial_activity);
		initUI();
	}

	private void initUI() {
		// The arrows are kept in fields because clickLeft and clickRight change their visibility
		// and the page listener also receives them.
		tutorial_left_ib = findViewById(R.id.tutorial_left_ib);
		tutorial_right_ib = findViewById(R.id.tutorial_right_ib);
		tutorial_left_ib.setOnClickListener(this);
		tutorial_right_ib.setOnClickListener(this);

		ImageView point1_iv = findViewById(R.id.tutorial_p1_iv);
		ImageView point2_iv = findViewById(R.id.tutorial_p2_iv);
		ImageView point3_iv = findViewById(R.id.tutorial_p3_iv);

		mViewPager = findViewById(R.id.tutorial_vp);
		LayoutInflater inflater = LayoutInflater.from(this);
		ArrayList<View> views = new ArrayList<View>();
		View view1, view2, view3;
		view1 = inflater.inflate(R.layout.tutorial_page1, null);
		view2 = inflater.inflate(R.layout.tutorial_page2, null);
		view3 = inflater.inflate(R.layout.tutorial_page3, null);
		views.add(view1);
		views.add(view2);
		views.add(view3);

		MyPageAdapter adapter = new MyPageAdapter(views);
		mViewPager.setAdapter(adapter);
		// The change listener is attached only after this call, so this first selection does not
		// reach it.
		mViewPager.setCurrentItem(0, true);

		MyPageChangeListener mPageChange = new MyPageChangeListener(point1_iv,
				point2_iv, point3_iv, tutorial_left_ib, tutorial_right_ib);
		mViewPager.setOnPageChangeListener(mPageChange);

		// Runs after inflation because it looks up each page's ImageView inside view1 to view3.
		loadImage(view1, view2, view3);

		TextView backTv = findViewById(R.id.menu_tv);
		backTv.setText("Back");
		Drawable drawable = getResources().getDrawable(R.drawable.back1);
		// Bounds are required for setCompoundDrawables to draw the icon.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		backTv.setCompoundDrawablePadding(20);
		backTv.setCompoundDrawables(drawable, null, null, null);
		backTv.setOnClickListener(this);
		
		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(" ");
	}

	private void loadImage(View view1, View view2, View view3) {
		Bitmap bitmap1 = readBitMap(this, R.drawable.tutorial_menu_new);
		ImageView iv1 = view1.findViewById(R.id.tur_p1_icon);
		iv1.setImageBitmap(bitmap1);

		Bitmap bitmap2 = readBitMap(this, R.drawable.tutorial_connecting);
		ImageView iv2 = view2.findViewById(R.id.tur_p2_iv);
		iv2.setImageBitmap(bitmap2);

		Bitmap bitmap3 = readBitMap(this, R.drawable.tutorial_connected);
		ImageView iv3 = view3.findViewById(R.id.tur_p3_iv);
		iv3.setImageBitmap(bitmap3);
	}

	private void clickLeft() {
		int curIndex = mViewPager.getCurrentItem();
		// At index 0 nothing happens. From index 1 the pager moves to 0, and the listener then
		// hides the left arrow that was just made visible here.
		if (curIndex > 0) {
			tutorial_left_ib.setVisibility(View.VISIBLE);
			tutorial_right_ib.setVisibility(View.VISIBLE);
			mViewPager.setCurrentItem(curIndex - 1, true);
		}
	}

	private void clickRight() {
		int curIndex = mViewPager.getCurrentItem();
		// The upper bound 2 matches the three pages added in initUI. From index 1 the pager moves
		// to 2, and the listener hides the right arrow.
		if (curIndex < 2) {
			tutorial_left_ib.setVisibility(View.VISIBLE);
			tutorial_right_ib.setVisibility(View.VISIBLE);
			mViewPager.setCurrentItem(curIndex + 1, true);
		}
	}

	@Override
	public void onClick(View v) {
		// The index is read here only for the log line; clickLeft and clickRight read it again
		// themselves.
		int curIndex = mViewPager.getCurrentItem();
		Log.i(TAG, "curIndex:" + curIndex);
		switch (v.getId()) {
		case R.id.menu_tv:
			finish();
			break;
		case R.id.tutorial_left_ib:
			clickLeft();
			break;
		case R.id.tutorial_right_ib:
			clickRight();
			break;
		default:
			break;
		}
	}

	private Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4. This halves bitmap memory but
		// drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		// These deprecated flags let older platform releases free the decoded pixels under memory
		// pressure and decode them again from the shared input.
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// Reading the drawable's raw bytes skips the density scaling that getDrawable would apply,
		// so the bitmap keeps the file's pixel size.
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			// The stream is closed after decoding. A close failure is only printed, and the
			// bitmap, which is null if decoding failed, is still returned.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
