/*
 * Stand-in for the Solar2D runtime's CoronaEnvironment (the runtime can't be had here): the activity
 * that the running CoronaRuntime was started on, and the runtime listeners.
 */
package com.ansca.corona;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	static Activity activity;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}

	public static Activity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}
}
