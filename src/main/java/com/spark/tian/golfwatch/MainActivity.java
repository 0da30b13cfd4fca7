package com.spark.tian.golfwatch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.spark.golfwatchsdk.conn.GolfWatchService;
import com.spark.tian.golfwatch.adapter.SearchAdapter;
import com.spark.tian.golfwatch.bean.SearchBean;
import com.spark.tian.golfwatch.helper.Dialog;
import com.spark.tian.golfwatch.location.HoleLocation;
import com.spark.tian.golfwatch.log.MyLog;
import com.spark.tian.golfwatch.web.SearchThread;

import java.util.ArrayList;

/**
 * The main search activity. The first step which do the requesting for course matching.
 */
public class MainActivity extends BaseActivity implements HoleLocation.LocationResultListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Shared-preference key for the paired device's MAC address. A null value means no device has
	 * been paired, and MenuActivity shows the "not paired" state.
	 */
	public static final String ADDRESS_SPF_STR = "com.spark.tian.golfwatch.ADDRESS_SPF_STR";
	
	private static final String TAG = MainActivity.class.getSimpleName();
	
	private ListView listview;
	private ArrayList<SearchBean> list;
	private SearchAdapter adapter;
	private ProgressBar progressBar;
	private Location myLocation;
	/**
	 * Cleared when the activity is destroyed, to stop retrying the location request.
	 */
	private boolean isGetLocation = true;
	
	private static final int LOCATION_NULL_MSG = 234;
	
	/**
	 * Runs on the main thread, so the list, adapter and views are only touched there. A message
	 * with what SearchThread.DATA_WHAT must carry the search result list in obj.
	 * LOCATION_NULL_MSG starts a new location request at once, with no delay.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == SearchThread.DATA_WHAT){
				list = (ArrayList<SearchBean>) msg.obj;
				MyLog.i(TAG, "search list size:"+list.size());
				adapter = new SearchAdapter(list,MainActivity.this);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
			}else if(msg.what == LOCATION_NULL_MSG ){
				// Stops the retry loop once onDestroy has run. Without this check, a null location
				// that arrives late would keep requesting fixes for a dead activity.
				if(isGetLocation){
					getLocation();
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		listview = findViewById(R.id.listview);
		listview.setOnItemClickListener(this);
		progressBar = findViewById(R.id.progressBar);
		findViewById(R.id.menu_tv).setOnClickListener(this);
		
		// This is null on first run. It is still passed to the service as the address extra.
		String preAddress = spf.getString(ADDRESS_SPF_STR, null);
		startService(preAddress, GolfWatchService.class, true);
		
		//BLE
		initBLE();
		
		// Only shown when Bluetooth is already on. Otherwise the same prompt waits for
		// onActivityResult, after the user enables Bluetooth.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			//show the dialog.
			Dialog.displayPromptForEnablingGPS(MainActivity.this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getLocation();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so that any queued LOCATION_NULL_MSG is ignored.
		isGetLocation = false;
		// The address is not used when stopping, so null is passed.
		startService(null, GolfWatchService.class, false);
		super.onDestroy();
	}

	/**
	 * @param device_address The mac address of the device which is conneted.
	 * @param cls The class of the service.
	 * @param isStartService if true,start service,else stop service.
	 */
	private void startService(String device_address,Class<?> cls,boolean isStartService) {
		Intent gattServiceIntent = new Intent(this,cls);
		if(!isStartService){
			// stop service
			stopService(gattServiceIntent);
		}else{
			gattServiceIntent.putExtra("com.spark.golfwatchsdk.conn.DEVICE_ADDRESS", device_address);
			startService(gattServiceIntent);
		}
	}
	private void getLocation() {
		HoleLocation myLocation = new HoleLocation();
		myLocation.getLocation(this, this);
	}
	
	@Override
	public void gotLocation(Location location) {
		if(location == null){
			MyLog.w(TAG, "location is null!!!");
			handler.sendEmptyMessage(LOCATION_NULL_MSG);
		}else{
			MyLog.i(TAG, "location:" + location.toString());
			myLocation = location;
			// The thread posts its result back through the handler. myLocation is set first, so it
			// is already non-null by the time the list can be clicked.
			SearchThread process = new SearchThread("http://course-search.example/search/?", location, handler);
			process.start();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(list == null){
			MyLog.e(TAG, "onItemClick ,list is null.");
		} else {
			// position indexes the same list the adapter was built from, so positions match.
			SearchBean bean = list.get(position);
			Intent intent = new Intent(this, HoleActivity.class);
			intent.putExtra("name", bean.getName());
			intent.putExtra("id", bean.getId());
			intent.putExtra("myLocation", myLocation);
			startActivity(intent);
		}
	}
	
	private static final int BLE_REQUEST_CODE = 222;
	BluetoothAdapter mBluetoothAdapter;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome, including the user refusing to turn Bluetooth on, closes the
		// activity.
		if (requestCode == BLE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			//show the dialog.
			Dialog.displayPromptForEnablingGPS(MainActivity.this);
		}else{
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_tv:
			Intent intent = new Intent(this,MenuActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 判断是否支持BLE;打开蓝牙配置
	 */
	private void initBLE() {
		// 检查设备是否支持BLE;如果不支持,退出
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		// 初始化蓝牙适配器,必须18及以上;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// 检查系统是否支持蓝牙
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
			finish();
		}else if(!mBluetoothAdapter.isEnabled()){
			//蓝牙未开启,开启蓝牙
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer arrives in onActivityResult under BLE_REQUEST_CODE.
			startActivityForResult(enableBtIntent, BLE_REQUEST_CODE);
		}
		
	}
	
}
