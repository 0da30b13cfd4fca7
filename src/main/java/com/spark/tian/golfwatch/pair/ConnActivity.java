/*
 * Pairing screen that binds GolfWatchService, scans for the watch over Bluetooth LE while in the
 * foreground and shows the service's connection state. A scan hit whose name matches WATCH_NAME
 * stops scanning, saves the device address and asks the service to connect. Service broadcasts
 * then drive isConnect, which either shows success or restarts a blinking pairing animation.
 * golfService stays null until binding completes, and isConnect changes nothing before then. A
 * 10-second timer then lets the troubleshooting link appear if the watch is still not connected.
 */
package com.spark.tian.golfwatch.pair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spark.golfwatchsdk.conn.GolfWatchService;
import com.spark.tian.golfwatch.BaseActivity;
import com.spark.tian.golfwatch.MenuActivity;
import com.spark.tian.golfwatch.R;
import com.spark.tian.golfwatch.log.MyLog;
import com.spark.tian.golfwatch.trouble.TroubleActivity;

public class ConnActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Blink period for pairState_run, in milliseconds.
	 */
	public static final int										CHANGE_DELAY_TIME	= 1000;
	/** The name the watch advertises; the scan acts on no other device. */
	public static final String									WATCH_NAME			= "60beat Golf Watch";
	/**
	 * Chooses which of the two blink backgrounds pairState_run shows next; pairState_run flips it
	 * on each tick.
	 */
	private boolean												isShowPoint;
	private final static String									TAG					= ConnActivity.class.getSimpleName();
	private TextView											trouble_tv;
	private RelativeLayout										pair_state_rl;
	private TextView											pair_state_tv;
	private Button												done_bt;
	private LinearLayout										looking_ll;
	// 判断当前是否正在搜索设备
	private boolean												mScanning;
	// Set between onResume and onPause, the only time a scan may start.
	private boolean												isForeground;
	// Set once Bluetooth is asked for, and cleared when it is seen on, so the user is asked once.
	private boolean												isBleRequested;

	private BluetoothAdapter									mBluetoothAdapter;
	private static final int									BLE_REQUEST_CODE	= 222;

	/**
	 * Every action refreshes the view. A disconnect in the foreground also restarts scanning, so
	 * the watch is reconnected automatically.
	 */
	BroadcastReceiver mBroadCast = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action is compared with the same three strings registered in getIntentFilter, so
			// any change must be made in both places.
			String action = intent.getAction();
			// Services discovered and GATT available both only refresh the view.
			if (action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_SERVICES_DISCOVERED"))
			{// 1、接收连接好服务
				isConnect();
			}
			else if (action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_DISCONNECTED"))
			{// 2、当连接断开
				isConnect();
				if (isForeground)
				{
					scanLeDevice(true);
				}
			}
			else if (action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_AVAILABLE"))
			{// 连接完成
				isConnect();
			}
		}
	};

	/**
	 * Must list exactly the actions that mBroadCast handles, or those broadcasts never arrive.
	 */
	private IntentFilter getIntentFilter()
	{
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_SERVICES_DISCOVERED");
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_DISCONNECTED");
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_AVAILABLE");
		return mFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "onCreate");
		setContentView(R.layout.conn_activity);
		// 初始化布局元素
		initUI();
		// 绑定服务
		bindService(true);
		// 初始化蓝牙设备
		initBLE();

		// The receiver is registered after binding starts, so a broadcast that arrives before the
		// service connects finds golfService null and changes nothing.
		registerReceiver(mBroadCast, getIntentFilter());
		// 设置连接状态、设置圆点个数
		isConnect();
		// After 10 seconds past10Sec is set and the view refreshed, so the troubleshooting link
		// appears if the watch is still not connected.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				past10Sec = true;
				isConnect();
			}
		}, 10000);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isForeground = true;
		// Scanning runs only while the screen is visible; onPause stops it.
		scanLeDevice(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isForeground = false;
		scanLeDevice(false);
	}

	@Override
	protected void onDestroy()
	{
		MyLog.i(TAG, "onDestroy");
		// Unregistering, unbinding and removing pending blink ticks stop further broadcasts,
		// service callbacks and animation for this activity.
		unregisterReceiver(mBroadCast);

		bindService(false);
		pairState_handler.removeCallbacks(pairState_run);
		super.onDestroy();
	}

	/**
	 * Bound to the main thread, because it is created while the activity is being constructed.
	 */
	Handler	pairState_handler	= new Handler();
	/**
	 * Alternates two backgrounds every CHANGE_DELAY_TIME (1000 ms) and reschedules itself. Only
	 * isConnect and onDestroy cancel it.
	 */
	Runnable	pairState_run				= new Runnable()
																				{

																					@SuppressWarnings("deprecation")
																					@Override
																					public void run()
																					{
																						// The first tick after a restart shows
																						// watch_pairing3 unless an earlier loop left
																						// isShowPoint true.
																						if (!isShowPoint)
																						{
																							isShowPoint = true;
																							pair_state_rl.setBackground(getResources().getDrawable(
																									R.drawable.watch_pairing3));
																						}
																						else
																						{
																							pair_state_rl.setBackground(getResources().getDrawable(
																									R.drawable.watch_pairing_press1));
																							isShowPoint = false;
																						}

																						// Each tick reposts itself, so a single postDelayed
																						// keeps the loop running.
																						pairState_handler.postDelayed(pairState_run, CHANGE_DELAY_TIME);
																					}
																				};

	/**
	 * Pending blinks are removed first so repeated calls never stack several blink loops.
	 * STATE_CONNECTED shows success and leaves blinking stopped. Any other state restarts blinking.
	 */
	private void isConnect()
	{
		pairState_handler.removeCallbacks(pairState_run);
		if (golfService != null)
		{
			// When connected, the searching views and troubleshooting link are hidden and the Done
			// button and success background are shown.
			if (golfService.mConnectionStates == GolfWatchService.STATE_CONNECTED)
			{
				pair_state_tv.setText(res.getString(R.string.pair_successful));
				done_bt.setVisibility(View.VISIBLE);
				looking_ll.setVisibility(View.GONE);
				trouble_tv.setVisibility(View.INVISIBLE);
				pair_state_rl.setBackground(getResources().getDrawable(R.drawable.watch_pairing_right1));
			}
			else
			{
				pair_state_tv.setText(res.getString(R.string.pair_press_button));
				done_bt.setVisibility(View.GONE);
				looking_ll.setVisibility(View.VISIBLE);
				pairState_handler.postDelayed(pairState_run, CHANGE_DELAY_TIME);
				// The troubleshooting link appears only after the 10-second timer has fired;
				// before that it keeps its layout visibility.
				if (past10Sec)
				{
					trouble_tv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void initUI()
	{
		pair_state_rl = findViewById(R.id.pair_state_rl);
		pair_state_tv = findViewById(R.id.pair_state_tv);
		done_bt = findViewById(R.id.done_bt);
		looking_ll = findViewById(R.id.looking_ll);
		findViewById(R.id.done_bt).setOnClickListener(this);
		// 返回符号
		TextView backTv = findViewById(R.id.menu_tv);
		backTv.setText("Back");
		Drawable drawable = getResources().getDrawable(R.drawable.back1);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		backTv.setCompoundDrawablePadding(20);
		backTv.setCompoundDrawables(drawable, null, null, null);
		backTv.setOnClickListener(this);
		// 连接时标题
		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(" ");
		// 跳转 故障提示
		trouble_tv = findViewById(R.id.trouble_tv);
		trouble_tv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Back opens MenuActivity and then closes this screen.
			case R.id.menu_tv:
			// 返回键
				Intent i = new Intent(this, MenuActivity.class);
				startActivity(i);
				onBackPressed();
				break;
			case R.id.done_bt:
			// 配对成功返回
				onBackPressed();
				break;
			case R.id.trouble_tv:
			// 跳转到TroubleActivity
				Intent gotoTroubleIntent = new Intent(this, TroubleActivity.class);
				startActivity(gotoTroubleIntent);
				break;
			default:
				break;
		}

	}

	// 是否已超过10秒仍未连接
	private boolean				past10Sec	= false;

	/**
	 * Without BLE support or an adapter this finishes the activity. If Bluetooth is off, it asks
	 * the user to enable it under BLE_REQUEST_CODE, once until Bluetooth is seen on again.
	 */
	private void initBLE()
	{
		// 判断是否支持蓝牙模块
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// 获取lluetoothAdapter
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A device that reports the BLE feature but has no adapter also ends the activity.
		if (mBluetoothAdapter == null)
		{
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		// start the bluetooth
		else if (!mBluetoothAdapter.isEnabled() && !isBleRequested)
		{
			// Set before asking, so scan attempts on later resumes do not raise the dialog again
			// while Bluetooth stays off.
			isBleRequested = true;
			// 蓝牙开启请求码
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, BLE_REQUEST_CODE);
		}
	}

	/**
	 * 绑定或解绑GolfWatchService
	 */
	private void bindService(boolean isBind)
	{
		// The same explicit intent is built for both binding and unbinding; unbinding uses only
		// golfServiceConnection.
		Intent gattServiceIntent = new Intent(this, GolfWatchService.class);
		if (isBind)
		{
			// BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected
			// arrives later, asynchronously.
			bindService(gattServiceIntent, golfServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			unbindService(golfServiceConnection);
		}
	}

	/** The golf service binder */
	GolfWatchService																					golfService	= null;

	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection	golfServiceConnection	= new ServiceConnection()
																																{
																																	@Override
																																	public void onServiceConnected(
																																			ComponentName componentName,
																																			IBinder service)
																																	{
																																		// The binder is cast to GolfWatchService.LocalBinder
																																		// to reach the service instance, and the view is
																																		// then refreshed with its state.
																																		golfService = ((GolfWatchService.LocalBinder) service)
																																				.getService();
																																		isConnect();
																																	}

																																	@Override
																																	public void onServiceDisconnected(ComponentName componentName)
																																	{
																																		// After this, isConnect ignores updates until the
																																		// service is bound again.
																																		golfService = null;
																																	}
																																};

	/**
	 * 开始或停止扫描手表，用于自动连接
	 */
	private void scanLeDevice(final boolean enable)
	{
		// When Bluetooth is off, starting a scan re-runs initBLE instead, which asks to enable it
		// unless it has asked since Bluetooth was last on. The next onResume retries.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
		{
			if (enable)
			{
				initBLE();
			}
			return;
		}
		// Bluetooth is on here, so if it is switched off later the user may be asked again.
		isBleRequested = false;

		if (enable)
		{
			mScanning = true;
			// startLeScan reports each nearby advertising device to mLeScanCallback until
			// stopLeScan is called.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		else
		{
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	// 用来扫描蓝牙的回调
	private BluetoothAdapter.LeScanCallback	mLeScanCallback	= new BluetoothAdapter.LeScanCallback()
																													{
																														@Override
																														public void onLeScan(final BluetoothDevice device,
																																final int rssi, byte[] scanRecord)
																														{
																															// Devices that advertise no name give null and are
																															// skipped.
																															String deviceName = device.getName();

																															if (deviceName != null && deviceName.equals(WATCH_NAME))
																															{
																																// A matching watch found before the service binds is
																																// ignored, and scanning continues.
																																if (golfService != null)
																																{
																																	// 停止扫蓝牙设备列表
																																	scanLeDevice(false);
																																	// 连接golf watch
																																	// 断开原来连接的设备
																																	golfService.disconnect();

																																	// The address is stored in spf under the fixed key
																																	// before connecting, replacing any address saved
																																	// earlier.
																																	String mBleDeviceAddress = device.getAddress();

																																	spf.edit()
																																			.putString("com.spark.tian.golfwatch.ADDRESS_SPF_STR", mBleDeviceAddress)
																																			.apply();
																																	// 进行GolfWatch连接操作
																																	golfService.deviceConnect(mBleDeviceAddress);
																																}
																															}
																														}
																													};
}
