/*
 * Checks the kakaolink function that the game's Lua calls. setUp builds CoronaActivity so the
 * runtime listeners fire, and the test keeps the loaded runtime's LuaState. run feeds that state
 * one Lua line and reads its single result as a boolean. Each test then reads what the call left
 * behind: the started VIEW intent and its decoded query, the false return when no app takes the
 * link, or the LuaError on too few arguments.
 */
package com.norvilix.corona.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KakaolinkFunctionTest {
	private static final String CALL = "return kakaolink('Play with me!', 'exec', 'market', 'iosexec', 'iosmarket')";

	private Application app;
	private LuaState lua;

	/** Starts the game as Android does: the app's Application is created, then CoronaActivity. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				// Every listener gets the same fresh runtime, so lua holds the state on which the
				// app's registered functions live.
				lua = runtime.getLuaState();
			}
		});
		Robolectric.buildActivity(CoronaActivity.class).setup();
	}

	private boolean run(String line) {
		lua.load(line, "=test");
		// call(0, 1) pops the compiled chunk and pushes exactly one result, so a chunk that
		// returns nothing reads as nil, which toBoolean turns into false.
		lua.call(0, 1);
		return lua.toBoolean(-1);
	}

	@Test
	public void opensKakaoLinkWithMessageAppAndMetaInfo() throws Exception {
		assertTrue(run(CALL));

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Uri link = intent.getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Play with me!", link.getQueryParameter("msg"));
		assertEquals(app.getPackageName(), link.getQueryParameter("appid"));
		assertEquals("1.0", link.getQueryParameter("appver"));
		assertEquals("Playtime", link.getQueryParameter("appname"));
		JSONArray metaInfo = new JSONObject(link.getQueryParameter("metainfo")).getJSONArray("metainfo");
		// The CALL arguments land in order: 'exec' and 'market' go in the android entry, 'iosexec'
		// and 'iosmarket' in the ios one.
		assertEquals(2, metaInfo.length());
		assertEquals("android", metaInfo.getJSONObject(0).getString("os"));
		assertEquals("exec", metaInfo.getJSONObject(0).getString("executeurl"));
		assertEquals("market", metaInfo.getJSONObject(0).getString("installurl"));
		assertEquals("ios", metaInfo.getJSONObject(1).getString("os"));
		assertEquals("iosexec", metaInfo.getJSONObject(1).getString("executeurl"));
		assertEquals("iosmarket", metaInfo.getJSONObject(1).getString("installurl"));
	}

	@Test
	public void returnsFalseWithoutKakaoTalk() {
		// With activity checking on, starting an intent that nothing resolves throws, and the test
		// expects the Lua call to return false instead.
		shadowOf(app).checkActivities(true);
		assertFalse(run(CALL));
	}

	@Test
	public void missingArgumentIsLuaError() {
		try {
			// The missing fifth argument reads as nil in the state; the test expects a LuaError
			// and no started activity.
			run("return kakaolink('Play with me!', 'exec', 'market', 'iosexec')");
			fail();
		} catch (LuaError expected) {
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}
