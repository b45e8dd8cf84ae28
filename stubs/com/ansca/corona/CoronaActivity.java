/*
 * Stand-in for the Corona engine's activity (the engine is not served anywhere). It draws nothing:
 * on create it becomes the environment's activity and hands a fresh runtime to the listeners.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.loaded(this);
	}
}
