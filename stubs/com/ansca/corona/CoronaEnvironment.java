/*
 * Stand-in for the Corona engine's environment (the engine is not served anywhere): the running
 * CoronaActivity and the runtime listeners.
 */
package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static CoronaActivity coronaActivity;
	private static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		runtimeListeners.add(listener);
	}

	static void loaded(CoronaActivity activity) {
		coronaActivity = activity;
		CoronaRuntime runtime = new CoronaRuntime();
		for (CoronaRuntimeListener listener : new ArrayList<CoronaRuntimeListener>(runtimeListeners)) {
			listener.onLoaded(runtime);
		}
	}
}
