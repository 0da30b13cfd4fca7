/*
 * Fetches per-hole course data on a background thread. It posts the id to the given URL through
 * HttpUtils and parses the tab-separated text reply with a regex into HoleBean objects. A
 * non-empty list goes to the caller's Handler as a message whose what is DATA_WHAT. If the reply
 * is null or yields no beans, no message is sent.
 */
package com.spark.tian.golfwatch.web;

import android.os.Handler;
import android.os.Message;

import com.spark.tian.golfwatch.bean.HoleBean;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HoleThread extends Thread {
	private static final String TAG = HoleThread.class.getSimpleName();
	/**
	 * The receiving Handler checks this code to tell hole results apart from SearchThread's 345.
	 */
	public static final int DATA_WHAT = 654;

	private String url;
	private Handler handler;
	private String id;

	public HoleThread(String url, String id, Handler handler) {
		super();
		this.url = url;
		this.handler = handler;
		this.id = id;
	}

	@Override
	public void run() {
		super.run();
		String result = HttpUtils.submitPostData(url, id);
		ArrayList<HoleBean> list = processHoleResult(result);
		// A null reply or zero parsed records sends nothing, so the receiver gets no callback at
		// all in those cases.
		if ((list != null) && (list.size() != 0)) {
			Message msg = new Message();
			msg.what = DATA_WHAT;
			msg.obj = list;
			// The message is handled on the Looper thread the Handler is bound to, not on this
			// worker thread.
			handler.sendMessage(msg);
		}
	}

	private ArrayList<HoleBean> processHoleResult(String result) {
		if (result == null) {
			return null;
		}
		ArrayList<HoleBean> list = new ArrayList<HoleBean>();
		try {
			// Each record is a hole number, tab, an uppercase unit code, then seven tab-prefixed
			// numeric fields. For example, "7\tY\t51.5\t-0.12\t30\t51.6\t-0.13\t51.55\t-0.125"
			// gives holeNum 7, unit "Y", greenLat 51.5, greenLongt -0.12, greenDepth 30, teeLat
			// 51.6, teeLongt -0.13, holeLat 51.55, holeLongt -0.125.
			String patternHole = "([0-9]+)\t([A-Z]+)";
			// A field like "1.2.3" matches this class but makes Double.valueOf throw. That ends
			// parsing at that record and keeps the beans already added.
			String patternStr = "\t([0-9\\-\\.]+)";

			String patternProStr = patternHole + patternStr + patternStr
					+ patternStr + patternStr + patternStr + patternStr
					+ patternStr;
			Pattern pattern = Pattern.compile(patternProStr);
			Matcher matcher = pattern.matcher(result);

			// find scans left to right for records that do not overlap, so any text or line breaks
			// between records are skipped.
			while (matcher.find()) {
				String matchData = result.substring(matcher.start(),
						matcher.end());

				// Each field comes from rerunning the full pattern on the matched text and
				// replacing it with one group reference. Because matchData is exactly one whole
				// match, the result is just that group's text.
				String holeNum = matchData.replaceAll(patternHole + patternStr
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr, "$1");
				String unit = matchData.replaceAll(patternHole + patternStr
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr, "$2");
				String greenLat = matchData.replaceAll(patternHole
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr + patternStr, "$3");
				String greenLongt = matchData.replaceAll(patternHole
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr + patternStr, "$4");
				String greenDepth = matchData.replaceAll(patternHole
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr + patternStr, "$5");
				String teeLat = matchData.replaceAll(patternHole + patternStr
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr, "$6");
				String teeLongt = matchData.replaceAll(patternHole + patternStr
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr, "$7");
				String holeLat = matchData.replaceAll(patternHole + patternStr
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr, "$8");
				String holeLongt = matchData.replaceAll(patternHole
						+ patternStr + patternStr + patternStr + patternStr
						+ patternStr + patternStr + patternStr, "$9");

				HoleBean bean = new HoleBean();
				// A digit run too long for an int throws NumberFormatException here, and the catch
				// below absorbs it.
				bean.setHoleNum(Integer.valueOf(holeNum));
				bean.setUnit(unit);
				bean.setGreenLat(Double.valueOf(greenLat));
				bean.setGreenLong(Double.valueOf(greenLongt));
				bean.setGreenDepth(Double.valueOf(greenDepth));
				bean.setTeeLat(Double.valueOf(teeLat));
				bean.setTeeLong(Double.valueOf(teeLongt));
				bean.setHoleLat(Double.valueOf(holeLat));
				bean.setHoleLong(Double.valueOf(holeLongt));
				list.add(bean);
			}
		} catch (Exception e) {
		}
		// Any exception ends the loop silently. The list returned then holds only the records
		// parsed before it and may be empty.
		return list;
	}
}
