/* Stand-in for the Solar2D runtime's CoronaRuntimeTask (the runtime can't be had here): work run on the Lua thread. */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
