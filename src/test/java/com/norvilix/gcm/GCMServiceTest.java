/*
 * Checks how GCMService handles a push by driving it the way GCM delivers one, then reading what
 * it left in Robolectric's shadows: the started screen, the notification, the badge broadcast and
 * the vibration. push sends the RECEIVE broadcast and idles the main looper so the receiver starts
 * the service. It then creates the service and calls onHandleIntent on the test thread, and the
 * small readers look up the results afterwards. The tests cover the popup against running tasks,
 * notification taps for each kind of target, picture download fallbacks and the network check.
 */
package com.norvilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;

import com.ansca.corona.CoronaActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GCMServiceTest {
	private static final String MSG = "New stage!";

	private Application app;
	private NotificationManager notifications;
	private ConnectivityManager connectivity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Delivers a push as GCM does: a broadcast to the receiver, then the service it started. */
	private void push(String popup, String type, String target, String pictureURL) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("type", type).putExtra("msg", MSG).putExtra("popup", popup)
				.putExtra("target", target).putExtra("pictureURL", pictureURL);
		app.sendBroadcast(intent);
		// Without idling the main looper the broadcast is never delivered, and no started service
		// is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<GCMService> service = Robolectric.buildService(GCMService.class, started).create();
		service.get().onHandleIntent(started);
		service.destroy();
	}

	private Notification notification() {
		// Returns null when nothing was posted under this id, which the popup and game-on-top
		// tests expect.
		return shadowOf(notifications).getNotification(-65535);
	}

	private Intent tap() {
		// The saved intent is the one the notification's PendingIntent wraps, that is, what a tap
		// would start.
		return shadowOf(notification().contentIntent).getSavedIntent();
	}

	private String style() {
		return notification().extras.getString(Notification.EXTRA_TEMPLATE);
	}

	private Intent badge() {
		// Scans every broadcast the app sent and yields the first badge update, or null when none
		// was sent.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
				return broadcast;
			}
		}
		return null;
	}

	private void runningTasks(String... topActivities) {
		ActivityManager.RunningTaskInfo[] tasks = new ActivityManager.RunningTaskInfo[topActivities.length];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new ActivityManager.RunningTaskInfo();
			tasks[i].topActivity = new ComponentName(app.getPackageName(), topActivities[i]);
		}
		// The shadow ActivityManager then reports these tasks in the given order, each with the
		// named class of this package on top.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tasks));
	}

	@Test
	public void popupOpensScreenSetsBadgeAndVibrates() {
		// No running tasks are set here, so the game counts as not running and the screen is
		// expected with flag false. popup is a lowercase y here and an uppercase Y in the next
		// test, and both give the screen.
		push("y", "MAIN", "", null);

		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowGCMMessage.class.getName(), screen.getComponent().getClassName());
		assertEquals(MSG, screen.getStringExtra("alert"));
		assertFalse(screen.getBooleanExtra("flag", true));
		assertNull(notification());

		Intent badge = badge();
		assertEquals(1, badge.getIntExtra("badge_count", 0));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		assertEquals(CoronaActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void gameOnTopOfFirstTaskShowsNothingButBehindOneGetsPopupWithFlag() {
		// With the game on top of the first task there is no screen, badge or notification. With
		// the game on top of only the second task, the screen comes with flag true.
		runningTasks(CoronaActivity.class.getName());
		push("Y", "MAIN", "", null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(badge());
		assertNull(notification());

		runningTasks("com.example.Other", CoronaActivity.class.getName());
		push("Y", "MAIN", "", null);
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("flag", false));
	}

	@Test
	public void mainNotificationOpensGame() {
		// popup N gives a notification instead of a screen.
		push("N", "MAIN", "", null);

		Notification n = notification();
		assertEquals("Playtime", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MSG, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.BigTextStyle.class.getName(), style());
		assertEquals(CoronaActivity.class.getName(), tap().getComponent().getClassName());
		assertTrue(tap().getBooleanExtra("KILL_APP", false));
	}

	@Test
	public void packageTargetOpensMarketUntilInstalledThenTheApp() {
		String other = "com.norvilix.other";
		// Before com.norvilix.other is installed, the tap goes to its market page. Once the
		// package and a launcher activity resolving for it are known, the tap starts other +
		// ".Main" directly.
		push("N", "EVENT", other, null);
		assertEquals("market://details?id=" + other, tap().getDataString());

		PackageInfo info = new PackageInfo();
		info.packageName = other;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = other;
		launcher.activityInfo.name = other + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other), launcher);
		push("N", "EVENT", other, null);
		assertEquals(new ComponentName(other, other + ".Main"), tap().getComponent());
	}

	@Test
	public void webTargetOpensMendedAddressAndKeepsHttps() {
		push("N", "EVENT", "http://http://news.example/today", null);
		assertEquals(Intent.ACTION_VIEW, tap().getAction());
		assertEquals("http://news.example/today", tap().getDataString());

		push("N", "EVENT", "https://news.example/today", null);
		assertEquals("https://news.example/today", tap().getDataString());
	}

	@Test
	public void pictureIsShownBigOrFallsBackToBigText() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("res/drawable/notification_icons.png"));
		// Port 0 lets the system pick a free port, which is read back into base below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/picture.png");
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// A length of -1 sends no body, so any path other than /picture.png gets a bare 404.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
			if (found) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(png);
				}
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			push("N", "MAIN", "", "http://" + base + "/picture.png");
			assertEquals(Notification.BigPictureStyle.class.getName(), style());
			assertNotNull(notification().extras.get(Notification.EXTRA_PICTURE));

			push("N", "MAIN", "", base + "/missing.png");
			assertEquals(Notification.BigTextStyle.class.getName(), style());

			push("N", "MAIN", "", "http://");
			assertEquals(Notification.BigTextStyle.class.getName(), style());

			shadowOf(connectivity).setActiveNetworkInfo(null);
			push("N", "MAIN", "", base + "/picture.png");
			assertEquals(Notification.BigTextStyle.class.getName(), style());
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void checkNetworkStateTellsConnectedFromNot() {
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected network gives 1; a disconnected one or no active network gives 0.
		assertEquals(1, GCMService.checkNetworkState(app));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, GCMService.checkNetworkState(app));

		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, GCMService.checkNetworkState(app));
	}
}
