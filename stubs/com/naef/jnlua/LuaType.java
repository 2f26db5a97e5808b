/* Stand-in for JNLua's LuaType (JNLua is not served here): the Lua types, in the order of Lua's type codes. */
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
