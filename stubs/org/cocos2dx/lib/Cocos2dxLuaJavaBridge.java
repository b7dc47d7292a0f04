// Stand-in for the engine's Lua bridge: no Lua VM runs here. Each call is logged, and what each
// Lua function received and which were released is kept.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {
	/** The last value each Lua function id received. */
	public static final Map<Integer, String> received = new HashMap<Integer, String>();
	public static final Set<Integer> released = new HashSet<Integer>();

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i("Lua", "call " + luaFunctionId + " " + value);
		received.put(luaFunctionId, value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i("Lua", "release " + luaFunctionId);
		released.add(luaFunctionId);
		return 0;
	}
}
