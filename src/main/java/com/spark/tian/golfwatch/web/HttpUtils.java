/*
 * Sends form POSTs and reads the reply: the fields are url-encoded into one body, written to the
 * connection, and the reply is returned as a string, or null on any failure.
 */
package com.spark.tian.golfwatch.web;

import com.spark.tian.golfwatch.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POSTs to the course servers.
 */
public class HttpUtils {
	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * Posts the course id as the form field "id".
	 */
	public static String submitPostData(String url, String id) {
		// With only the id field there is a single pair, e.g. id 101 gives the body "id=101".
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		return submitPostData(url, params, "utf-8");
	}

	/**
	 * Posts params url-encoded in encode and returns the reply body, or null when the request
	 * fails or the reply is not 200.
	 */
	public static String submitPostData(String url, Map<String, String> params, String encode) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The '&' goes before every pair except the first, so no separator leads or
				// trails.
				if (body.length() > 0) {
					body.append('&');
				}
				// Only the value is encoded; keys are written as they are.
				body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), encode));
			}
			// An encoding name the platform does not know throws here and ends in the catch,
			// giving null.
			byte[] data = body.toString().getBytes(encode);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Each timeout is five seconds, one for connecting and one for each read.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "response code:" + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				reply.write(buffer, 0, len);
			}
			in.close();
			return new String(reply.toByteArray(), encode);
		} catch (Exception e) {
			MyLog.e(TAG, "post failed:" + e);
			return null;
		}
	}
}
