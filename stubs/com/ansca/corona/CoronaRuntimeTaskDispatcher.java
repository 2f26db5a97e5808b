/* Stand-in for the Solar2D runtime's CoronaRuntimeTaskDispatcher (the runtime can't be had here): queues tasks on a Lua state's runtime. */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.runtimes.get(L);
	}

	public void send(CoronaRuntimeTask task) {
		runtime.tasks.add(task);
	}
}
