package com.evbebex;

import com.telroRix.dragon.Staract;

/**
 * What the Lua side reaches through the engine's Lua bridge: the running activity, and the Lua
 * handler that hears of network changes.
 */
public class NativeInterFace {
	public static Staract s_instance;

	/** The Lua handler of network changes; 0 when none is registered. */
	public static int connectionChangeLuaFun = 0;

	/** Called by Lua with its handler's id; ConnectionChangeReceiver sends it each change. */
	public static void setConnectionChangeLuaFun(int luaFun) {
		connectionChangeLuaFun = luaFun;
	}
}
