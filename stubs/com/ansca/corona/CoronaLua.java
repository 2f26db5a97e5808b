/*
 * Stand-in for the Solar2D runtime's CoronaLua helpers (the runtime can't be had here): events,
 * listener references and the conversion of values between Lua and Java.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CoronaLua {
	public static void newEvent(LuaState L, String name) {
		L.newTable(0, 1);
		L.pushString(name);
		L.setField(-2, "name");
	}

	public static boolean isListener(LuaState L, int index, String name) {
		if (L.type(index) == LuaType.FUNCTION) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, name);
		boolean isFunction = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return isFunction;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	/** Pops the event on top and calls the listener with it: a function as f(event), a table as t[event.name](t, event). */
	public static void dispatchEvent(LuaState L, int ref, int nresults) throws Exception {
		int event = L.getTop();
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		int nargs = 1;
		if (L.isTable(event + 1)) {
			L.getField(event, "name");
			String name = L.toString(-1);
			L.pop(1);
			L.getField(event + 1, name);
			L.pushValue(event + 1);
			nargs = 2;
		}
		if (L.type(event + nargs) != LuaType.FUNCTION) {
			L.pop(L.getTop() - event + 1);
			return;
		}
		L.pushValue(event);
		L.call(nargs, nresults);
		for (int i = 0; i < nargs; i++) {
			L.remove(event);
		}
	}

	public static Object toValue(LuaState L, int index) {
		switch (L.type(index)) {
			case BOOLEAN: return L.toBoolean(index);
			case NUMBER: return L.toNumber(index);
			case STRING: return L.toString(index);
			case TABLE:
				int table = index > 0 ? index : L.getTop() + index + 1;
				Hashtable<Object, Object> values = new Hashtable<Object, Object>();
				L.pushNil();
				while (L.next(table)) {
					Object key = toValue(L, -2);
					Object value = toValue(L, -1);
					if (key != null && value != null) {
						values.put(key, value);
					}
					L.pop(1);
				}
				return values;
			default: return null;
		}
	}

	public static void pushValue(LuaState L, Object value) {
		if (value instanceof String) {
			L.pushString((String) value);
		} else if (value instanceof Number) {
			L.pushNumber(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			L.pushBoolean((Boolean) value);
		} else if (value instanceof Map) {
			L.newTable(0, ((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				pushValue(L, entry.getKey());
				pushValue(L, entry.getValue());
				L.setTable(-3);
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			L.newTable(list.size(), 0);
			for (int i = 0; i < list.size(); i++) {
				pushValue(L, list.get(i));
				L.rawSet(-2, i + 1);
			}
		} else {
			L.pushNil();
		}
	}
}
