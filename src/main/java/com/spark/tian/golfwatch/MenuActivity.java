/*
 * Settings menu opened from the main screen's menu_tv button. It shows whether a watch address is
 * stored, switches the distance unit, and opens the pairing, tutorial, troubleshooting and website
 * screens. State lives in the preferences object spf, which it shares with MainActivity through
 * ADDRESS_SPF_STR. initUI wires each clickable row to onClick, which dispatches on the view id.
 */
package com.spark.tian.golfwatch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spark.tian.golfwatch.log.MyLog;
import com.spark.tian.golfwatch.pair.ConnActivity;
import com.spark.tian.golfwatch.trouble.TroubleActivity;
import com.spark.tian.golfwatch.tutorial.TutorialActivity;

public class MenuActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Preference key for the unit choice: true shows meters, while false or an absent key shows
	 * yards.
	 */
	public static final String UNIT_MI_SPF = "com.spark.tian.golfwatch.UNIT_MI_SPF";
	private static final String TAG = MenuActivity.class.getSimpleName();
	
	private LinearLayout pair_ll,visit_ll,unit_ll,trouble_ll;
	private TextView state_tv,unit_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity);
		
		initUI();
		
		MyLog.i(TAG, "onCreate");
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MyLog.i(TAG, "onResume");
		
		// Read on each resume rather than once in onCreate, so an address stored while another
		// screen was in front shows here when this menu returns.
		String preAddress = spf.getString(MainActivity.ADDRESS_SPF_STR, null);
		if(preAddress == null){
			state_tv.setText(res.getString(R.string.menu_state_not_pair));
		}else{
			state_tv.setText(res.getString(R.string.menu_state_pair));
		}
	}

	
	private void initUI() {
		// MainActivity uses this same menu_tv id to open the menu; here the view is relabelled as
		// a Back button.
		TextView backTv = findViewById(R.id.menu_tv);
		backTv.setText("Back");
		Drawable drawable = getResources().getDrawable(R.drawable.back1);
		// setCompoundDrawables draws nothing unless the drawable already has bounds, so they are
		// first set to its minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		backTv.setCompoundDrawablePadding(20);
		backTv.setCompoundDrawables(drawable,null,null,null);
		backTv.setOnClickListener(this);
		
		((TextView) findViewById(R.id.title_tv)).setText(" ");
		
		state_tv = findViewById(R.id.state_tv);
		
		pair_ll = findViewById(R.id.pair_ll);
		pair_ll.setOnClickListener(this);
		
		visit_ll = findViewById(R.id.visit_ll);
		visit_ll.setOnClickListener(this);
		
		unit_ll = findViewById(R.id.unit_ll);
		unit_ll.setOnClickListener(this);
		
		unit_tv = findViewById(R.id.unit_tv);
		
		boolean isMI = spf.getBoolean(UNIT_MI_SPF, false);
		if(isMI){
			unit_tv.setText(res.getString(R.string.menu_meters));
		}else{
			unit_tv.setText(res.getString(R.string.menu_yards));
		}
		
		findViewById(R.id.tutorial_ll).setOnClickListener(this);
		trouble_ll = findViewById(R.id.trouble_ll);
		trouble_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pair_ll:
			Intent intent = new Intent(this,ConnActivity.class);
			startActivity(intent);
			// Closing the menu right after starting pairing means that leaving the pairing screen
			// returns to the screen before the menu.
			onBackPressed();
			break;
		case R.id.tutorial_ll:
			Intent intent2 = new Intent(this,TutorialActivity.class);
			startActivity(intent2);
			break;
		case R.id.visit_ll:
			// 进入官网
			visit60beatWeb();
			break;
		case R.id.unit_ll:
			// change unit
			changeUnit();
			break;
		case R.id.trouble_ll:
			Intent intent3 = new Intent(this,TroubleActivity.class);
			startActivity(intent3);
			
			break;
		case R.id.menu_tv:
			//back to MainActivity
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 改变单位
	 */
	private void changeUnit() {
		// Flips the stored flag and the label together. commit writes synchronously, so the new
		// unit is saved before this returns.
		boolean isMI = spf.getBoolean(UNIT_MI_SPF, false);
		if(isMI){
			spf.edit().putBoolean(UNIT_MI_SPF, false).commit();
			unit_tv.setText(res.getString(R.string.menu_yards));
		}else{
			spf.edit().putBoolean(UNIT_MI_SPF, true).commit();
			unit_tv.setText(res.getString(R.string.menu_meters));
		}
	}
	
	/**
	 * 进入官网
	 */
	private void visit60beatWeb() {
		String url = "https://www.vendor-site.example";
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);    
		Uri content_url = Uri.parse(url);   
		intent.setData(content_url);  
		startActivity(intent);
	}

}
