/*
 * Stand-in for the Solar2D runtime (an engine that can't be had here): a Lua state with LuaJ's
 * standard libraries, whose `require "plugin.X"` constructs the Java class plugin.X.LuaLoader and
 * calls it with "plugin.X"; it runs Lua scripts, then the tasks sent to it until none is left, and
 * tells the runtime listeners when it starts and ends. No display, timers or other Solar2D libraries.
 */
package com.ansca.corona;

import android.app.Activity;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

public class CoronaRuntime {
	static final Map<LuaState, CoronaRuntime> runtimes = new HashMap<LuaState, CoronaRuntime>();

	final Queue<CoronaRuntimeTask> tasks = new ArrayDeque<CoronaRuntimeTask>();
	private final LuaState L = new LuaState();

	public CoronaRuntime(Activity activity) {
		CoronaEnvironment.activity = activity;
		runtimes.put(L, this);
		L.getGlobal("package");
		L.getField(-1, "searchers");
		L.pushJavaFunction(lua -> {
			String name = lua.toString(1);
			try {
				lua.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				lua.pushString("\n\tno class '" + name + ".LuaLoader'");
			}
			return 1;
		});
		L.rawSet(-2, L.length(-2) + 1);
		L.pop(2);
	}

	public LuaState getLuaState() {
		return L;
	}

	/** Runs the app's main script, between the onLoaded and onStarted calls, then the tasks sent meanwhile. */
	public void start(String script, String name) {
		tell(listener -> listener.onLoaded(this));
		L.load(script, name);
		L.call(0, 0);
		tell(listener -> listener.onStarted(this));
		runTasks();
	}

	/** Runs more Lua code in the running app, then the tasks sent meanwhile. */
	public void run(String script, String name) {
		L.load(script, name);
		L.call(0, 0);
		runTasks();
	}

	private void tell(Consumer<CoronaRuntimeListener> call) {
		new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.listeners).forEach(call);
	}

	private void runTasks() {
		while (!tasks.isEmpty()) {
			L.pop(L.getTop());
			tasks.poll().executeUsing(this);
		}
	}

	public void exit() {
		tell(listener -> listener.onExiting(this));
	}
}
