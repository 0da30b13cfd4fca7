/*
 * Looks up nearby courses on a background thread. It posts the location's latitude and longitude,
 * plus a fixed radius of 100, as UTF-8 form fields. It parses the "items" array of the JSON reply
 * into SearchBean objects and sends the list to the Handler with what set to DATA_WHAT. Only a
 * null reply, which includes a null location, sends nothing.
 */
package com.spark.tian.golfwatch.web;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.spark.tian.golfwatch.bean.SearchBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchThread extends Thread {
	private static final String TAG = SearchThread.class.getSimpleName();
	public static final int DATA_WHAT = 345;

	private String url;
	private Location location;
	private Handler handler;

	public SearchThread(String url, Location location, Handler handler) {
		super();
		this.url = url;
		this.location = location;
		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		String result = startSearch(location);
		ArrayList<SearchBean> searchlist = processSearchResult(result);
		// An empty list is still sent. The receiver sees zero results both when the reply has no
		// items and when it fails to parse.
		if (searchlist != null) {
			Message msg = new Message();
			msg.what = DATA_WHAT;
			msg.obj = searchlist;
			handler.sendMessage(msg);
		}
	}

	public String startSearch(Location location) {
		// A null location returns before any request, so run sends no message.
		if (location == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("lat", String.valueOf(location.getLatitude()));
		map.put("long", String.valueOf(location.getLongitude()));
		map.put("radius", String.valueOf(100));
		return HttpUtils.submitPostData(url, map, "utf-8");
	}

	private ArrayList<SearchBean> processSearchResult(String result) {
		if (result == null) {
			return null;
		}
		ArrayList<SearchBean> list = new ArrayList<SearchBean>();
		try {
			JSONObject jsobj1 = new JSONObject(result);
			// For an array value, getString returns its JSON text, so parsing that text again
			// rebuilds the array.
			String items = jsobj1.getString("items");

			JSONArray jsonArray = new JSONArray(items);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// All four keys are required. A missing one throws JSONException, which stops the
				// loop and keeps the beans already added. Numeric values are turned into their
				// string form.
				String distance = object.getString("distance");
				String city = object.getString("city");
				String id = object.getString("id");
				String name = object.getString("name");

				SearchBean bean = new SearchBean();
				bean.setDistance(distance);
				bean.setCity(city);
				bean.setId(id);
				bean.setName(name);

				list.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns a list that is never null and holds only the items parsed before any JSON error.
		return list;
	}
}
