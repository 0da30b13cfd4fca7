/*
 * Runs HoleThread and SearchThread against a local HTTP server that answers every request with a
 * set status and text. Each object the threads hand to a main-looper handler is recorded in order.
 * The tests show that parsing stops at the first bad hole row or at the first course lacking a
 * key. An empty or failed reply delivers no message.
 */
package com.spark.tian.golfwatch.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.spark.tian.golfwatch.bean.HoleBean;
import com.spark.tian.golfwatch.bean.SearchBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * How the two server threads read a reply, fed from a local server that answers the given text.
 */
@RunWith(RobolectricTestRunner.class)
public class WebThreadsTest {
	private final List<Object> delivered = new ArrayList<Object>();
	/**
	 * Bound to the main looper, so messages reach delivered only when the test idles that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			delivered.add(msg.obj);
		}
	};

	/**
	 * Serves on a free local port and drains the request body before answering, whatever the path
	 * or method, then returns the root URL.
	 */
	private static String serve(int status, String reply) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] data = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(status, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Calls run, not start, so the request and parsing happen on the test thread and have finished
	 * before the idle delivers the message.
	 */
	private void runThenIdle(Thread thread) {
		thread.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void holeRowsAreReadUntilABadField() throws Exception {
		// The header line yields no hole. Row 2's latitude 1.2.3 does not parse, which ends
		// reading, so row 3 is dropped though it is well formed.
		String url = serve(200, "hole\tunit\n"
				+ "1\tM\t40.0030\t-75.0001\t30\t40.0000\t-75.0000\t40.0015\t-75.0002\n"
				+ "2\tM\t1.2.3\t-75.0040\t28\t40.0031\t-75.0010\t40.0033\t-75.0025\n"
				+ "3\tM\t40.0002\t-75.0046\t32\t40.0031\t-75.0045\t40.0016\t-75.0044\n");
		runThenIdle(new HoleThread(url, "101", handler));
		ArrayList<HoleBean> holes = (ArrayList<HoleBean>) delivered.get(0);
		assertEquals(1, holes.size());
		// Row fields map in order to hole number, unit, green lat, long and depth, tee lat and
		// long, then hole lat and long.
		assertEquals("HoleBean [holeNum=1, Unit=M, greenLat=40.003, greenLong=-75.0001, greenDepth=30.0, teeLat=40.0, "
				+ "teeLong=-75.0, holeLat=40.0015, holeLong=-75.0002]", holes.get(0).toString());

		// An empty reply sends no message, so delivered still holds one.
		runThenIdle(new HoleThread(serve(200, ""), "999", handler));
		assertEquals(1, delivered.size());
	}

	@Test
	public void coursesAreReadUntilOneLacksAKeyAndAFailedRequestSendsNothing() throws Exception {
		Location location = new Location("gps");
		// The second course lacks distance, so only the first is kept and the third is never read.
		String url = serve(200, "{\"items\":[{\"distance\":\"0.1 mi\",\"city\":\"Springfield\",\"id\":\"101\",\"name\":\"Pine Hills\"},"
				+ "{\"city\":\"Riverton\",\"id\":\"102\",\"name\":\"River Bend\"},"
				+ "{\"distance\":\"2.0 mi\",\"city\":\"Oak Park\",\"id\":\"103\",\"name\":\"Oak Links\"}]}");
		runThenIdle(new SearchThread(url, location, handler));
		ArrayList<SearchBean> courses = (ArrayList<SearchBean>) delivered.get(0);
		assertEquals(1, courses.size());
		assertEquals("Pine Hills", courses.get(0).getName());

		// A 500 status is a failed request and delivers no message.
		runThenIdle(new SearchThread(serve(500, "{\"items\":[]}"), location, handler));
		assertEquals(1, delivered.size());
	}
}
