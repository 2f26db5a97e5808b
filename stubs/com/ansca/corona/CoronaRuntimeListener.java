/* Stand-in for the Solar2D runtime's CoronaRuntimeListener (the runtime can't be had here): its life-cycle callbacks. */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	/**
	 * This stub's CoronaRuntime never calls onSuspended or onResumed, unlike Solar2D, which calls
	 * them when the app is suspended and resumed.
	 */
	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
