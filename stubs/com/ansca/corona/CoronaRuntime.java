/*
 * Stand-in for the Corona engine's runtime (the engine is not served anywhere): it only holds the
 * Lua state that the game's Lua runs in.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	public LuaState getLuaState() {
		return luaState;
	}
}
