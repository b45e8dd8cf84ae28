/*
 * Replacement for JNLua's NamedJavaFunction (JNLua is not served): a Java function that Lua calls
 * under its name. invoke reads its arguments from the state, pushes its results and returns their count.
 */
package com.naef.jnlua;

public interface NamedJavaFunction {
	int invoke(LuaState luaState);

	String getName();
}
