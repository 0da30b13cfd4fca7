package com.spark.tian.golfwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.spark.golfwatchsdk.conn.GolfWatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import courseserver.CourseServer;

/**
 * What the host gives the app in the tests: the course servers' stand-in behind the JVM's proxy
 * settings, and time for the app's own threads.
 */
public class TestHost {
	private static CourseServer server;

	/** Starts the stand-in once, on a free port, and points the app's HTTP requests at it. */
	public static synchronized void startCourseServer() throws Exception {
		if (server == null) {
			server = new CourseServer(0, "stubs/courses.txt");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
	}

	/** Creates the watch service and hands its binder to whoever binds it, as Android does. */
	public static GolfWatchService bindWatchService() {
		Application app = RuntimeEnvironment.getApplication();
		GolfWatchService service = Robolectric.buildService(GolfWatchService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GolfWatchService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
