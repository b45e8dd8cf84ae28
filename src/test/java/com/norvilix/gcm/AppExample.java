/*
 * Runs the game's Lua and a GCM push end to end under Robolectric and prints each result instead
 * of asserting. The Lua line runs in the LuaState kept from CoronaActivity's start. The push goes
 * through the broadcast, the service the receiver started and its onHandleIntent. The output lists
 * any started link intent, popup screen and posted notifications.
 */
package com.norvilix.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: does the hosts' part under Robolectric. It runs a line of Lua (-Dlua) in the game's
 * runtime, then delivers a push (-Dtype, -Dmsg, -Dpopup, -Dtarget, -DpictureURL) and prints what
 * came out. Run it with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous listener store the state, since it cannot assign
		// a local.
		final LuaState[] lua = new LuaState[1];
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				lua[0] = runtime.getLuaState();
			}
		});
		Robolectric.buildActivity(CoronaActivity.class).setup();

		String line = System.getProperty("lua", "return kakaolink('Play with me!', 'tomokids://start', "
				+ "'market://details?id=com.norvilix.tomokidsUpinIpinPlaytime', 'tomokids://start', 'https://apps.example/tomokids')");
		System.out.println("Lua: " + line);
		try {
			lua[0].load(line, "=example");
			lua[0].call(0, 1);
			System.out.println("Lua returned: " + lua[0].toBoolean(-1));
		} catch (RuntimeException e) {
			System.out.println("Lua error: " + e.getMessage());
		}
		Intent link = shadowOf(app).getNextStartedActivity();
		// The intent is null when nothing was started, for instance when the Lua line raised an
		// error.
		System.out.println("Link intent: " + (link == null ? null : link.getAction() + " " + link.getDataString()));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		push.putExtra("type", System.getProperty("type", "MAIN"));
		push.putExtra("msg", System.getProperty("msg", "A new episode is here!"));
		push.putExtra("popup", System.getProperty("popup", "N"));
		push.putExtra("target", System.getProperty("target", "com.norvilix.tomokidsUpinIpinPlaytime"));
		push.putExtra("pictureURL", System.getProperty("pictureURL", ""));
		app.sendBroadcast(push);
		// The broadcast reaches the receiver only when the main looper runs, and the receiver then
		// starts GCMService, whose intent is read next.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<GCMService> service = Robolectric.buildService(GCMService.class, started).create();
		// Calling onHandleIntent directly handles the push on the test thread, so its screen and
		// notifications exist before they are printed.
		service.get().onHandleIntent(started);
		service.destroy();

		Intent popup = shadowOf(app).getNextStartedActivity();
		if (popup != null) {
			System.out.println("Popup: " + popup.toUri(0) + " alert=" + popup.getStringExtra("alert")
					+ " flag=" + popup.getBooleanExtra("flag", false));
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification's tap intent is the one its PendingIntent wraps, printed as a URI.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("Notification: title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " style=" + n.extras.getString(Notification.EXTRA_TEMPLATE)
					+ " tap=" + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
		}
	}
}
