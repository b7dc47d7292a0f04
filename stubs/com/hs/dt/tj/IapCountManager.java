// Stand-in for the statistics and exchange server SDK: events are logged (tag IapCountManager),
// nothing is sent. Its server answers toExchange (tag 0x064) and toBug (0x065) with the Base64
// of the text it was sent.
package com.hs.dt.tj;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.hs.dt.tj.http.CallBack;

public class IapCountManager {
	private static final String TAG = "IapCountManager";
	private static final IapCountManager instance = new IapCountManager();
	private int orders;

	public static IapCountManager getInstance() {
		return instance;
	}

	private static void log(String event, Object... fields) {
		StringBuilder line = new StringBuilder(event);
		for (Object field : fields) {
			line.append(' ').append(field);
		}
		Log.i(TAG, line.toString());
	}

	public void init(Context context, String sdkid) {
		log("init", sdkid);
	}

	public String CreateOrderID(Context context, String sdkid, String payId, String gameData) {
		String id = sdkid + "-" + payId + "-" + System.currentTimeMillis() + "-" + (++orders)
				+ "-" + Integer.toHexString(gameData.hashCode());
		log("CreateOrderID", id, gameData);
		return id;
	}

	public void payLog(Context context, String sdkid, String payId, int state) {
		log("payLog", sdkid, payId, state);
	}

	public void PackageLog(Context context, String sdkid, String giftId, int handle) {
		log("PackageLog", giftId, handle);
	}

	public void joinpass(Context context, String sceneId, String sceneName, String extra) {
		log("joinpass", sceneId, sceneName);
	}

	public void endpass(Context context, String sceneId, String sceneName, String level, String status) {
		log("endpass", sceneId, sceneName, level, status);
	}

	public void guideLog(Context context, String guideId) {
		log("guideLog", guideId);
	}

	public void onPause(Context context, String extra) {
		log("onPause");
	}

	public void onResume(Context context) {
		log("onResume");
	}

	public void toExchange(Context context, String code, CallBack callback) {
		log("toExchange", code);
		callback.DataCallBack(Base64.encodeToString(code.getBytes(), Base64.NO_WRAP), 0x064);
	}

	public void toBug(Context context, String bugText, String qq, CallBack callback) {
		log("toBug", bugText, qq);
		callback.DataCallBack(Base64.encodeToString(bugText.getBytes(), Base64.NO_WRAP), 0x065);
	}
}
