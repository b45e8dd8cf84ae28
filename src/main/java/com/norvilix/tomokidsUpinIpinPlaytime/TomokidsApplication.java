package com.norvilix.tomokidsUpinIpinPlaytime;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.norvilix.corona.util.KakaolinkFunction;

/**
 * The app's Application: registers the Java functions that the game's Lua calls each time the
 * Corona runtime is loaded.
 */
public class TomokidsApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				runtime.getLuaState().register(new KakaolinkFunction());
			}
		});
	}
}
