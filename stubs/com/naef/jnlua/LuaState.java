/*
 * Stand-in for JNLua's LuaState, the Lua state inside the Solar2D runtime (JNLua is not served here).
 * It keeps the Lua C API's stack semantics and hands the Lua work to LuaJ: a Java function called from
 * Lua sees its own arguments at 1..n, a negative index counts down from the top, and the number that
 * JavaFunction.invoke returns hands that many values from the top back to Lua.
 */
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -1001000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = slot(index);
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	/** The list position of a stack index: 1 is the bottom, -1 the top. */
	private int slot(int index) {
		return index > 0 ? index - 1 : stack.size() + index;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	private LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					return varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					stack = caller;
				}
			}
		};
	}

	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public void load(String chunk, String chunkname) {
		push(globals.load(chunk, chunkname));
	}

	/**
	 * A negative nresults pushes nothing in this stub, unlike lua_call, where MULTRET (-1) leaves
	 * every result on the stack.
	 */
	public void call(int nargs, int nresults) {
		int base = stack.size() - nargs - 1;
		LuaValue f = stack.get(base);
		LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nargs]);
		stack.subList(base, stack.size()).clear();
		Varargs results = f.invoke(LuaValue.varargsOf(args));
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	/**
	 * A nil on top is stored under a new number in this stub, unlike luaL_ref, which pops the nil
	 * and returns REFNIL without storing anything.
	 */
	public int ref(int index) {
		LuaValue table = get(index);
		int reference = table.rawlen() + 1;
		table.rawset(reference, pop());
		return reference;
	}

	/** As lua_tolstring does, a number is turned into a string in its stack slot. */
	public String toString(int index) {
		LuaValue value = get(index);
		if (value.type() == LuaValue.TNUMBER) {
			stack.set(slot(index), value = value.tostring());
		}
		return value.isstring() ? value.tojstring() : null;
	}

	public double toNumber(int index) {
		return get(index).todouble();
	}

	public int toInteger(int index) {
		return get(index).toint();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	public LuaType type(int index) {
		return LuaType.values()[get(index).type()];
	}

	/** True for a string or a number, as lua_isstring. */
	public boolean isString(int index) {
		return get(index).isstring();
	}

	/** True for a number or a string that converts to one, as lua_isnumber. */
	public boolean isNumber(int index) {
		return get(index).isnumber();
	}

	public boolean isBoolean(int index) {
		return type(index) == LuaType.BOOLEAN;
	}

	public boolean isTable(int index) {
		return type(index) == LuaType.TABLE;
	}

	public boolean isNil(int index) {
		return type(index) == LuaType.NIL;
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, pop());
	}

	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(pop());
		if (entry.arg1().isnil()) {
			return false;
		}
		push(entry.arg1());
		push(entry.arg(2));
		return true;
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public void setTable(int index) {
		LuaValue table = get(index);
		LuaValue value = pop();
		table.set(pop(), value);
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public int getTop() {
		return stack.size();
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public void remove(int index) {
		stack.remove(slot(index));
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushJavaFunction(JavaFunction f) {
		push(function(f));
	}
}
