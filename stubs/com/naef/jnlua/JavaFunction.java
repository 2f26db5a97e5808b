/* Stand-in for JNLua's JavaFunction (JNLua is not served here): a Java function that Lua can call. */
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
