/*
 * Stand-in for the two course servers the app posts to (course search and hole data), which can't
 * be had here. It answers from the data file stubs/courses.txt. The app reaches it through the
 * JVM's proxy settings: http.proxyHost=127.0.0.1, http.proxyPort=its port.
 *
 * Run: java stubs/server/courseserver/CourseServer.java [port] [data file]
 */
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class CourseServer {
	/** Mean earth radius in miles; the search radius and the distances are in miles. */
	private static final double EARTH_RADIUS_MILES = 3958.8;

	private final List<String[]> courses = new ArrayList<String[]>();
	private final List<String[]> holes = new ArrayList<String[]>();
	private final HttpServer server;

	/** Serves dataFile on port, or on a free port when port is 0. */
	public CourseServer(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields[0].equals("course")) {
				courses.add(fields);
			} else if (fields[0].equals("hole")) {
				holes.add(fields);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/search/", exchange -> reply(exchange, search(form(exchange))));
		server.createContext("/holes/", exchange -> reply(exchange, holes(form(exchange).get("id"))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The courses within radius of lat, long, nearest first, as {"items":[…]}. */
	String search(Map<String, String> form) {
		double lat = Double.parseDouble(form.get("lat"));
		double lng = Double.parseDouble(form.get("long"));
		double radius = Double.parseDouble(form.get("radius"));
		List<String[]> found = new ArrayList<String[]>();
		for (String[] course : courses) {
			if (distanceMiles(lat, lng, course) <= radius) {
				found.add(course);
			}
		}
		found.sort(Comparator.comparingDouble(course -> distanceMiles(lat, lng, course)));
		StringJoiner items = new StringJoiner(",", "{\"items\":[", "]}");
		for (String[] course : found) {
			items.add("{\"distance\":" + quote(String.format(Locale.US, "%.1f mi", distanceMiles(lat, lng, course)))
					+ ",\"city\":" + quote(course[3]) + ",\"id\":" + quote(course[1]) + ",\"name\":" + quote(course[2]) + "}");
		}
		return items.toString();
	}

	/** The hole rows of the course id, one a line; nothing for an unknown id. */
	String holes(String id) {
		StringBuilder rows = new StringBuilder();
		for (String[] hole : holes) {
			if (hole[1].equals(id)) {
				rows.append(String.join("\t", Arrays.copyOfRange(hole, 2, hole.length))).append('\n');
			}
		}
		return rows.toString();
	}

	/** Great-circle distance in miles from lat, lng to the course's position. */
	private static double distanceMiles(double lat, double lng, String[] course) {
		double courseLat = Double.parseDouble(course[4]);
		double dLat = Math.toRadians(courseLat - lat);
		double dLng = Math.toRadians(Double.parseDouble(course[5]) - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(courseLat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String dataFile = args.length > 1 ? args[1] : "stubs/courses.txt";
		CourseServer server = new CourseServer(port, dataFile);
		System.out.println("Course server on 127.0.0.1:" + server.getPort() + " (set http.proxyHost=127.0.0.1 http.proxyPort=" + server.getPort() + ")");
	}
}
