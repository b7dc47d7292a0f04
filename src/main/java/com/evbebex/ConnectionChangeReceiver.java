/*
 * Forwards each connectivity change broadcast to the Lua function whose handle is stored in
 * NativeInterFace, passing the current connection status code as a string, and does nothing while
 * that handle is zero.
 */
package com.evbebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNetwork;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(NativeInterFace.connectionChangeLuaFun != 0)
		{
			int status = PSNetwork.getInternetConnectionStatus();
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(NativeInterFace.connectionChangeLuaFun, String.valueOf(status));
		}
	}
}
