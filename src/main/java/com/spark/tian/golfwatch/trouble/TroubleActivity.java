/*
 * Shows the trouble_activity screen, which has only a header: a "Back" label with a left icon that
 * leaves the screen through the normal back handling, and a title set to a single space.
 */
package com.spark.tian.golfwatch.trouble;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.spark.tian.golfwatch.R;

public class TroubleActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.trouble_activity);
		initUI();
	}

	private void initUI() {
		TextView backTv = findViewById(R.id.menu_tv);
		backTv.setText("Back");
		Drawable drawable = getResources().getDrawable(R.drawable.back1);
		// Bounds must be set by hand because setCompoundDrawables draws a drawable at its current
		// bounds, and they start out empty.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		backTv.setCompoundDrawablePadding(20);
		backTv.setCompoundDrawables(drawable, null, null, null);
		backTv.setOnClickListener(this);
		
		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(" ");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_tv:
			// The default back handling finishes this activity, so a tap acts the same as the
			// system back key.
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
