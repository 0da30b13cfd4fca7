/*
 * Shows the distances from the player to the front, middle and back of a golf hole's green, in a
 * text panel or on a satellite map, and sends them to a watch through a bound GolfWatchService. On
 * creation it starts a HoleThread for the course id. The hole list it returns arrives on the
 * main-thread handler, which picks the hole nearest the player and draws it. Two self-reposting
 * timers refresh the location every 2 s and re-pick the nearest hole every minute; both stop after
 * two hours without a click or watch data. Service broadcasts update the link icon, and a watch
 * reply selects a hole and ends resending.
 */
package com.spark.tian.golfwatch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.spark.golfwatchsdk.conn.GolfWatchService;
import com.spark.tian.golfwatch.bean.HoleBean;
import com.spark.tian.golfwatch.location.HoleLocation;
import com.spark.tian.golfwatch.location.NearestHole;
import com.spark.tian.golfwatch.log.MyLog;
import com.spark.tian.golfwatch.web.HoleThread;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Activity that is its own location and click listener; its Handler fields are built with no
 * looper argument while the activity is constructed, so their callbacks run on the main thread.
 */
public class HoleActivity extends FragmentActivity implements HoleLocation.LocationResultListener,View.OnClickListener{

	protected String TAG = HoleActivity.class.getSimpleName();
	public static final double RADIUS_OF_EARTH_METERS = 6371009; 
	/**
	 * Yards per metre; showDistance multiplies truncated metres by it, so 100 m gives 109 yd.
	 */
	public static final double METER_TO_YARD=1.093613298;

	private TextView back_tv,show_tv,hole_name_tv,hole_back_tv,hole_middle_tv,hole_front_tv;
	private TextView hole_frontmap_tv,hole_middlemap_tv,hole_backmap_tv;
	private TextView holeNum_tv,pair_state_tv;
	private ImageView ble_flag_iv;
	private LinearLayout normal_ll,map_ll;
	private Button pre_bt,next_bt;
	private GoogleMap mMap;

	private SharedPreferences spf;
	private ArrayList<HoleBean> list;
	private LatLng myLatLng;

	/**
	 * Message code that getNumRunnable sends so that the handler redraws the current hole.
	 */
	private final int CHANGE_HOLE_NUM_MSG = 239;
	/**
	 * Period of the location poll in ms; also the delay before the nearest-hole check that follows
	 * a serial-number reply from the watch.
	 */
	private final int GET_LOC_DELAY_MILLIS = 2000;
	/**
	 * One minute, in ms, between nearest-hole re-picks.
	 */
	private final int GET_NEAREST_HOLE_NUM = 60000;
	/**
	 * 7,200,000 ms, well inside int range; this long without a click or watch data stops both
	 * polls.
	 */
	private final int DORMANT_TIME = 2*60*60*1000;	//two hours

	/**
	 * Codes for changeHoleNum: move back, move forward, or redraw the current hole without moving.
	 */
	private final int BUTTON_PRE = 0;
	private final int BUTTON_NEXT = 1;
	private final int NOT_CLICK = 2;
	/**
	 * True while the map panel is shown and the text panel is hidden.
	 */
	private boolean isShowMap = false;
	/**
	 * When true, distances are shown and sent in metres; when false they are converted to yards.
	 * Read once in onCreate.
	 */
	private boolean isMI;
	/**
	 * Zero-based index into list; the screen and the watch get currentNum + 1.
	 */
	private int currentNum = 0;
	private Resources res = null;
	/**
	 * Set when the service binds and cleared when it disconnects; while null, nothing is sent to
	 * the watch.
	 */
	GolfWatchService mService = null;

	/**
	 * Actions handled by mBroadcastReceiver_Hole, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private IntentFilter getIntentFilter() {
		final IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_SERVICES_DISCOVERED");  
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_DISCONNECTED");
		mFilter.addAction("com.spark.golfwatch.conn.connected.ACTION_GATT_AVAILABLE");
		return mFilter;
	}
	
	/**
	 * initUI must run before getHoleData, which writes the hole name view. spf and isMI are set
	 * after HoleThread starts, but its result reaches the main-thread handler only after onCreate
	 * returns, so they are ready by then. resetDormantTime starts both polls, and getLocation asks
	 * for a first fix at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.i(TAG, "onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.hole_activity);
		initUI();
		res = getResources();
		bindService(true);
		getHoleData();
		setUpMapIfNeeded();

		spf = getSharedPreferences("com.spark.tian.golfwatch.SHARE_PRE_STR", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		isMI = spf.getBoolean("com.spark.tian.golfwatch.UNIT_MI_SPF", false);

		registerReceiver(mBroadcastReceiver_Hole, getIntentFilter());
		isConnect();
		resetDormantTime();
		getLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Removes every pending callback of the four handlers so that none runs against a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		MyLog.i(TAG, "onDestroy");
		unregisterReceiver(mBroadcastReceiver_Hole);
		bindService(false);
		getLocHandler.removeCallbacks(getLocRunnable);
		getNumHandler.removeCallbacks(getNumRunnable);
		dormantHandler.removeCallbacks(dormantRun);
		reSendHandler.removeCallbacks(reSendRun);
		super.onDestroy();
	}

	/**
	 * The pair text and icon visibility follow whether an address was ever stored in the
	 * preferences; the link image follows the live state of the bound service.
	 */
	private void isConnect()
	{
		String preAddress = spf.getString("com.spark.tian.golfwatch.ADDRESS_SPF_STR", null);
		if(preAddress == null)
		{
			pair_state_tv.setText(res.getString(R.string.course_not_paired));
			ble_flag_iv.setVisibility(View.GONE);
		}
		else
		{
			ble_flag_iv.setVisibility(View.VISIBLE);
			pair_state_tv.setText(res.getString(R.string.course_paired));
		}

		// Until the service binds, the icon keeps its current image; onServiceConnected calls this
		// method again.
		if(mService != null)
		{
			// STATE_CONNECTED shows the link icon and is the only state in which data is sent to
			// the watch.
			if(mService.mConnectionStates == GolfWatchService.STATE_CONNECTED)
				ble_flag_iv.setImageResource(R.drawable.icon_link);
			else
				ble_flag_iv.setImageResource(R.drawable.icon_unlink);
		}
	}
	
	private void initUI()
	{
		back_tv = findViewById(R.id.back_tv);
		back_tv.setOnClickListener(this);
		show_tv = findViewById(R.id.show_map_tv);
		show_tv.setOnClickListener(this);

		normal_ll = findViewById(R.id.normal_view_ll);
		map_ll = findViewById(R.id.map_view_ll);

		pre_bt = findViewById(R.id.pre_bt);
		pre_bt.setOnClickListener(this);
		next_bt = findViewById(R.id.next_bt);
		next_bt.setOnClickListener(this);

		hole_name_tv = findViewById(R.id.hole_name_tv);

		hole_back_tv = findViewById(R.id.hole_back_tv);
		hole_middle_tv = findViewById(R.id.hole_middle_tv);
		hole_front_tv = findViewById(R.id.hole_front_tv);

		hole_frontmap_tv = findViewById(R.id.hole_frontmap_tv);
		hole_middlemap_tv = findViewById(R.id.hole_middlemap_tv);
		hole_backmap_tv = findViewById(R.id.hole_backmap_tv);

		holeNum_tv = findViewById(R.id.hole_num_tv);
		pair_state_tv = findViewById(R.id.pair_state_tv);
		ble_flag_iv = findViewById(R.id.ble_flag_iv);
	}

	/**
	 * Expects the extras "name", "id" and a Location under "myLocation"; without that Location,
	 * getLatitude throws. The Location seeds myLatLng until gotLocation replaces it.
	 */
	private void getHoleData()
	{
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		hole_name_tv.setText(name);

		String id = intent.getStringExtra("id");
		// The hole list comes back on handler with what equal to HoleThread.DATA_WHAT.
		HoleThread thread = new HoleThread("http://golf-server.example/holes/",id,handler);
		thread.start();

		Location myLocation = intent.getParcelableExtra("myLocation");
		myLatLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
	}

	/**
	 * Both panels show the same three distances, since showDistance writes both sets of views.
	 */
	private void showMap()
	{
		if(isShowMap)
		{
			isShowMap = false;
			normal_ll.setVisibility(View.VISIBLE);
			map_ll.setVisibility(View.GONE);
			show_tv.setText(getResources().getString(R.string.show_map));
		}
		else
		{
			isShowMap = true;
			normal_ll.setVisibility(View.GONE);
			map_ll.setVisibility(View.VISIBLE);
			show_tv.setText(getResources().getString(R.string.hide_map));
		}
	}

	/**
	 * getMap can return null; mMap then stays null and addMapMarker only logs a warning, while
	 * distances are still shown and sent.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mMap.setMyLocationEnabled(true);
			}
		}
	}

	/**
	 * Every click, including back, restarts the two-hour dormant timer and both polls.
	 */
	@Override
	public void onClick(View v) {
		resetDormantTime();
		switch(v.getId())
		{
		case R.id.back_tv:
			onBackPressed();
			break;
		case R.id.show_map_tv:
			showMap();
			break;
		case R.id.pre_bt:
			changeHoleNum(BUTTON_PRE);
			break;
		case R.id.next_bt:
			changeHoleNum(BUTTON_NEXT);
			break;
		}
	}

	/**
	 * Moves stay within 0..list.size()-1, and a press at an end does nothing: with 18 holes, Next
	 * at index 17 neither moves nor redraws. Ignored until the hole list has arrived.
	 */
	private void changeHoleNum(int buttonState)
	{
		if(list == null)
			return;
		switch (buttonState) {
		case BUTTON_PRE:
			if(currentNum > 0)
			{
				currentNum--;
				getLatLng(currentNum);
			}
			break;
		case BUTTON_NEXT:
			if(currentNum < list.size() -1)
			{
				currentNum++;
				getLatLng(currentNum);
			}
			break;
		case NOT_CLICK:
			getLatLng(currentNum);
			break;
		default:
			break;
		}
	}

	/**
	 * Takes half the green depth as the offset from the green centre to its front and back edges;
	 * a depth of 30 gives 15, which addMapMarker treats as metres.
	 */
	private void getLatLng(int currentNum)
	{
		if(list == null)
			return;
		HoleBean bean = list.get(currentNum);
		LatLng greenLatLng = new LatLng(bean.getGreenLat(), bean.getGreenLong());  
		LatLng holeLatLng  = new LatLng(bean.getHoleLat(),bean.getHoleLong());
		LatLng teeLatLng   = new LatLng(bean.getTeeLat(),bean.getTeeLong());
		double distance = bean.getGreenDepth()/2.0;   
		addMapMarker(greenLatLng, holeLatLng, teeLatLng, distance);
	}

	/**
	 * Places the two edge points on the line through the hole point and the green point. With
	 * ratio = distance / distanceBM, latLng1 = green + (green − hole) × ratio lies beyond the
	 * green, away from the hole point, and latLng2 is its mirror through the green centre. For
	 * points 200 m apart and a distance of 15, the ratio is 0.075, so each edge is about 15 m from
	 * the centre; scaling raw degrees is a flat approximation for such short spans.
	 */
	private void addMapMarker(LatLng greenLL,LatLng holeLL,LatLng teeLatLng,double distance)
	{
		double distanceBM = toRadiusMeters(greenLL, holeLL);
		double degree = distance/distanceBM;
		LatLng latLng1 = new LatLng((greenLL.latitude - holeLL.latitude)*degree +greenLL.latitude, (greenLL.longitude - holeLL.longitude)*degree +greenLL.longitude);
		LatLng latLng2 = new LatLng(greenLL.latitude*2 - latLng1.latitude, greenLL.longitude*2 - latLng1.longitude);
		showDistance(greenLL, latLng1, latLng2);

		if (mMap == null) {
			MyLog.w(TAG, "mMap is null!!!");
		} else {
			// Clearing removes the previous hole's flags before the red centre flag and two blue
			// edge flags are added.
			mMap.clear();
			mMap.addMarker(new MarkerOptions().position(greenLL).icon(BitmapDescriptorFactory.fromResource(R.drawable.red_flag)).draggable(false));
			mMap.addMarker(new MarkerOptions().position(latLng1).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_flag)).draggable(false));
			mMap.addMarker(new MarkerOptions().position(latLng2).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_flag)).draggable(false));
			// Centres the camera on the green at zoom 16.5 and animates there over one second.
			CameraPosition NEW_POSITION =
					new CameraPosition.Builder()
					.target(greenLL)
					.zoom(16.5f)
					.bearing(0)
					.tilt(15)
					.build();
			CameraUpdate update = CameraUpdateFactory.newCameraPosition(NEW_POSITION);
			mMap.animateCamera(update, 1*1000, null);
		}
	}

	/**
	 * The middle distance is to the green centre. Of the two edge points, the one nearer the
	 * player is reported as front and the farther as back, whichever side of the green it lies on.
	 */
	private void showDistance(LatLng backLL,LatLng latLng1,LatLng latLng2)
	{
		int middleDist = (int)toRadiusMeters(backLL, myLatLng);
		int backDist = (int)toRadiusMeters(latLng1, myLatLng);
		int frontDist = (int)toRadiusMeters(latLng2, myLatLng);

		if(backDist < frontDist)
		{
			int temp = frontDist;
			frontDist = backDist;
			backDist = temp;
		}

		// Metres are truncated before conversion and again after: 150.9 m becomes 150, then
		// 164.04, then 164 yd. The watch gets the same converted numbers.
		if(!isMI)
		{
			middleDist = (int)(middleDist*METER_TO_YARD);
			backDist = (int)(backDist * METER_TO_YARD);
			frontDist = (int)(frontDist * METER_TO_YARD);

			hole_middle_tv.setText(String.valueOf(middleDist)+res.getString(R.string.yds));
			hole_middlemap_tv.setText(String.valueOf(middleDist)+res.getString(R.string.yds));

			hole_back_tv.setText(String.valueOf(backDist)+res.getString(R.string.yds));
			hole_front_tv.setText(String.valueOf(frontDist)+res.getString(R.string.yds));

			hole_backmap_tv.setText(String.valueOf(backDist)+res.getString(R.string.yds));
			hole_frontmap_tv.setText(String.valueOf(frontDist)+res.getString(R.string.yds));

		}
		else
		{
			hole_middle_tv.setText(String.valueOf(middleDist)+res.getString(R.string.m));
			hole_middlemap_tv.setText(String.valueOf(middleDist)+res.getString(R.string.m));

			hole_back_tv.setText(String.valueOf(backDist)+res.getString(R.string.m));
			hole_front_tv.setText(String.valueOf(frontDist)+res.getString(R.string.m));

			hole_backmap_tv.setText(String.valueOf(backDist)+res.getString(R.string.m));
			hole_frontmap_tv.setText(String.valueOf(frontDist)+res.getString(R.string.m));
		}
		
		holeNum_tv.setText(String.valueOf(currentNum+1));

		if(mService != null)
		{
			if(mService.mConnectionStates == GolfWatchService.STATE_CONNECTED)
			{
				// A failed send waits one second on the calling thread, the main thread here, then
				// sends once more without checking the result.
				boolean isSend = mService.setGolfData(currentNum+1, frontDist, middleDist, backDist);
				if(!isSend)  //resend
				{	
					sleep(1000);
					mService.setGolfData(currentNum+1, frontDist, middleDist, backDist);
				}
				// Sending repeats every RESENT_TIME until a watch reply clears isNeedResent. The
				// earlier hole's repeats are dropped first, so one chain repeats the latest hole.
				if(isNeedResent)
				{
					reSendHandler.removeCallbacks(reSendRun);
					reSendRun = new reSendRun(currentNum,frontDist,middleDist,backDist);
					reSendHandler.postDelayed(reSendRun, RESENT_TIME);
				}
			}
		}
	}	

	/**
	 * Location.distanceBetween writes the distance in metres between the two points into
	 * result[0]; it is a plain point-to-point distance, whatever the parameter names.
	 */
	private static double toRadiusMeters(LatLng center, LatLng radius) {
		float[] result = new float[1];
		Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result);
		return result[0];
	}

	/**
	 * Runs on the main thread, so list, currentNum and the views are changed here in step with the
	 * click and broadcast code.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// hole list loaded by HoleThread
			if (msg.what == HoleThread.DATA_WHAT) {
				// The cast takes obj as an ArrayList<HoleBean>; a null obj leaves list null, and
				// nothing is drawn.
				list = (ArrayList<HoleBean>) msg.obj;
				if (list != null) {
					currentNum = getNearestHole(myLatLng, list);
					changeHoleNum(NOT_CLICK);
					MyLog.i(TAG, "list<HoleBean> size:" + list.size() + "  nearest num:" + currentNum);
				}
			}else if(msg.what == CHANGE_HOLE_NUM_MSG)
				changeHoleNum(NOT_CLICK);
		};
	};

	/**
	 * Linear scan for the smallest NearestHole distance; ties keep the earlier index. A null list
	 * returns 0. An empty list makes get(0) throw, which is caught, so 0 is returned as well; an
	 * exception mid-scan returns the best index found so far.
	 */
	private int getNearestHole(LatLng myLatLng,ArrayList<HoleBean> list)
	{
		int nearestIndex = 0;
		double nearestDistance;
		try {
			if(list != null)
			{
				HoleBean bean = list.get(0);
				NearestHole near = new NearestHole(myLatLng, bean);
				nearestDistance = near.getHoleNearDst();
				for(int index = 1; index < list.size(); index++)
				{
					HoleBean currentBean = list.get(index);
					NearestHole currentNear = new NearestHole(myLatLng, currentBean);
					double currentDistance = currentNear.getHoleNearDst();
					if(currentDistance < nearestDistance)
					{
						nearestDistance = currentDistance;
						nearestIndex = index;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nearestIndex;
	}

	Handler getLocHandler = new Handler();
	/**
	 * Reposts itself every 2 s. Each run starts a new HoleLocation request whose result only
	 * updates myLatLng, so shown distances change on the next redraw, not on each fix.
	 */
	Runnable getLocRunnable = new Runnable() {

		@Override
		public void run() {
			getLocation();
			getLocHandler.postDelayed(getLocRunnable, GET_LOC_DELAY_MILLIS);
		}
	};

	Handler getNumHandler = new Handler();
	Runnable getNumRunnable = new Runnable() {

		@Override
		public void run() {
			// Overrides any hole picked by hand with the nearest one each minute. Before the list
			// loads, getNearestHole returns 0 and changeHoleNum returns early, so nothing is
			// drawn.
			currentNum = getNearestHole(myLatLng, list);
			MyLog.i(TAG, "  nearest num:"+currentNum);
			getNumHandler.postDelayed(getNumRunnable, GET_NEAREST_HOLE_NUM);
			handler.sendEmptyMessage(CHANGE_HOLE_NUM_MSG);
		}
	};

	private void getLocation()
	{
		HoleLocation myLocation = new HoleLocation();
		myLocation.getLocation(this, this);
	}

	Handler dormantHandler = new Handler();
	/**
	 * Stops both polls after DORMANT_TIME. They restart only through resetDormantTime, on a click
	 * or an ACTION_GATT_AVAILABLE broadcast; the resend chain is not stopped here.
	 */
	Runnable dormantRun = new Runnable() {

		@Override
		public void run() {
			getLocHandler.removeCallbacks(getLocRunnable);
			getNumHandler.removeCallbacks(getNumRunnable);
		}
	};

	/**
	 * Removing before posting leaves one pending dormant timer and one pending run of each poll,
	 * whatever was queued before.
	 */
	private void resetDormantTime()
	{
		dormantHandler.removeCallbacks(dormantRun);
		dormantHandler.postDelayed(dormantRun, DORMANT_TIME);
		getLocHandler.removeCallbacks(getLocRunnable);
		getNumHandler.removeCallbacks(getNumRunnable);
		getLocHandler.postDelayed(getLocRunnable, GET_LOC_DELAY_MILLIS);
		getNumHandler.postDelayed(getNumRunnable, GET_NEAREST_HOLE_NUM);
	}

	/**
	 * A null fix keeps the previous myLatLng, so distances stay based on the last known position.
	 */
	@Override
	public void gotLocation(Location location) {
		if (location == null) {
			MyLog.w(TAG, "location is null!!!");
		} else {
			MyLog.i(TAG, "location:"+location.toString());
			myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		}
	}
	
	/**
	 * Milliseconds between repeated sends of the current hole to the watch.
	 */
	private int RESENT_TIME = 6000;
	/**
	 * True from the start and again whenever the watch's services are discovered; a 0x82 reply
	 * sets it false, which stops the resend chain.
	 */
	private boolean isNeedResent = true;
	
	/**
	 * Passing true binds with BIND_AUTO_CREATE and false unbinds; both use the same
	 * mServiceConnection.
	 */
	private void bindService(boolean isBind)
	{
		Intent gattServiceIntent = new Intent(HoleActivity.this, GolfWatchService.class);
		if(isBind)
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		else
			unbindService(mServiceConnection);
	}
	
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// The cast to LocalBinder means the service runs in this process; isConnect is called
        	// again so the icon reflects the service's live state.
        	mService = ((GolfWatchService.LocalBinder) service).getService();
        	isConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// With mService null, showDistance stops sending until the service binds again.
        	mService = null;
        }
    };
	
	/**
	 * Services discovered re-arms resending, and a disconnect only refreshes the icon. Data from
	 * the watch restarts the dormant timer and may trigger a nearest-hole check or a hole change.
	 */
	BroadcastReceiver mBroadcastReceiver_Hole = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_SERVICES_DISCOVERED"))
			{
				isConnect();
				isNeedResent  = true;
			}
			else if(action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_DISCONNECTED"))
				isConnect();
			else if(action.equals("com.spark.golfwatch.conn.connected.ACTION_GATT_AVAILABLE"))
			{
				resetDormantTime();
				isConnect();
				
				// The UUID tells which characteristic the data came from; the list holds its
				// values as ints.
				UUID receiveUUID = (UUID)intent.getSerializableExtra("com.spark.golfwatchsdk.conn.SEND_UUID_STR");
				ArrayList<Integer> listData = intent.getIntegerArrayListExtra("com.spark.golfwatchsdk.conn.SEND_LIST_DATA_NAME");
				// A serial-number read schedules a nearest-hole re-pick in 2 s, after which that
				// runnable keeps reposting every minute.
				if(GolfWatchService.DEVICE_SERIAL_NUM_STR.equals(receiveUUID))
					getNumHandler.postDelayed(getNumRunnable, GET_LOC_DELAY_MILLIS);
				
				if(GolfWatchService.GOLF_WATCH_Characteristic_READ.equals(receiveUUID))
				{
					if(list != null)
					{	
						// Only a two-value reply starting with 0x82 is a hole selection, and its
						// second value is a one-based hole number.
						if(listData.size() == 2 && listData.get(0) == 0x82)
						{
							isNeedResent = false;
							int holeNum = listData.get(1);
							// Clamps to the loaded holes: with 18 holes, 20 selects index 17, and
							// 0 or less selects index 0. getLatLng then redraws and sends the hole
							// back; with isNeedResent now false, no new resend chain starts.
							if(holeNum > list.size())
							{
								currentNum = list.size()-1;
								getLatLng(currentNum);
							}
							else
							{
								if(holeNum <=0)
									holeNum=1;
								currentNum = holeNum-1;
								getLatLng(currentNum);
							}
						}
					}
				}
			}
		}
	};

	Runnable reSendRun;
	Handler reSendHandler = new Handler();
	/**
	 * Blocks the calling thread; an interrupt is only logged and ends the wait early.
	 */
	public void sleep(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Snapshot of one hole's send; holeNum holds the zero-based index and is sent as holeNum + 1.
	 */
	class reSendRun implements Runnable
	{
		int holeNum;
		int frontDistance;
		int middleDistance;
		int BackDistance;

		public reSendRun(int holeNum,int frontDistance,int middleDistance,int BackDistance)
		{
			this.holeNum = holeNum;
			this.frontDistance = frontDistance;
			this.middleDistance = middleDistance;
			this.BackDistance = BackDistance;
		}

		/**
		 * Reposts the reSendRun field rather than this, so once showDistance replaces it, only the
		 * newest snapshot keeps repeating. The chain ends by not reposting once isNeedResent is
		 * false.
		 */
		@Override
		public void run() {
			if(isNeedResent)
			{
				mService.setGolfData(holeNum+1,frontDistance,middleDistance ,BackDistance);
				reSendHandler.postDelayed(reSendRun, RESENT_TIME);
			}
		}
	}
}
