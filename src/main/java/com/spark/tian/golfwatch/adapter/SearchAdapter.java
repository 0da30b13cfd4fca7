/*
 * Backs the course list with SearchBean rows: the count and item come straight from the list, and
 * getView fills each row's three text views from the bean at that position. The list is kept by
 * reference, so the adapter shows whatever that list holds when the view asks for rows.
 */
package com.spark.tian.golfwatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.spark.tian.golfwatch.R;
import com.spark.tian.golfwatch.bean.SearchBean;

import java.util.ArrayList;

/**
 * The rows of the course list: name, city and distance.
 */
public class SearchAdapter extends BaseAdapter {

	private ArrayList<SearchBean> list;
	private Context context;

	/**
	 * The list must not be null, because getCount calls size on it at once.
	 */
	public SearchAdapter(ArrayList<SearchBean> list, Context context) {
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is the id, so ids follow list order and change if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its texts are reset; a new row is inflated only when
		// none is passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_item, parent, false);
		}
		SearchBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.name_tv)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.city_tv)).setText(bean.getCity());
		((TextView) convertView.findViewById(R.id.distance_tv)).setText(bean.getDistance());
		return convertView;
	}
}
