/*
 * Stand-in for the Corona engine's runtime listener (the engine is not served anywhere).
 * Only onLoaded, the one event the app listens to.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);
}
