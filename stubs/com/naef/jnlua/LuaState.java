/*
 * Replacement for JNLua's LuaState (JNLua is not served) that hands the Lua work to LuaJ. Its value
 * stack indexes as JNLua's: 1 is the first value (in a function, its first argument), -1 the top.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private List<LuaValue> stack = new ArrayList<LuaValue>();

	/** Sets the function as a global under its name. */
	public void register(final NamedJavaFunction function) {
		globals.set(function.getName(), new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					return results(function.invoke(LuaState.this));
				} finally {
					stack = caller;
				}
			}
		});
	}

	/** Raises a Lua error when the value at index is missing or not a string. */
	public String checkString(int index) {
		LuaValue value = get(index);
		if (!value.isstring()) {
			throw new LuaError("bad argument #" + index + " (string expected, got " + value.typename() + ")");
		}
		return value.tojstring();
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	/** Compiles chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	/** Calls the function below the argCount arguments on top; pushes returnCount results (all for -1). */
	public void call(int argCount, int returnCount) {
		int functionIndex = stack.size() - argCount - 1;
		LuaValue function = stack.get(functionIndex);
		LuaValue[] args = stack.subList(functionIndex + 1, stack.size()).toArray(new LuaValue[argCount]);
		stack.subList(functionIndex, stack.size()).clear();
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		int count = returnCount < 0 ? results.narg() : returnCount;
		for (int i = 1; i <= count; i++) {
			stack.add(results.arg(i));
		}
	}

	private Varargs results(int count) {
		List<LuaValue> top = stack.subList(stack.size() - count, stack.size());
		return LuaValue.varargsOf(top.toArray(new LuaValue[count]));
	}

	private LuaValue get(int index) {
		int position = index > 0 ? index - 1 : stack.size() + index;
		return position >= 0 && position < stack.size() ? stack.get(position) : LuaValue.NIL;
	}
}
