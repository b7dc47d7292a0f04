/*
 * Connects Lua payment requests to the order flow of a Staract activity and reports results back
 * to Lua as flat JSON strings. The constructor must run first: it stores the activity, reads the
 * IMSI and IMEI through TelephonyManager, and caches them with an operator code in static fields.
 * pay records the item code, random number and Lua callback handle in static fields. With testPay
 * at 1 it starts hs_order on the UI thread, and a later onPayResult or onResult call reads those
 * fields, builds the JSON on the GL thread, calls the callback and releases it. Otherwise pay
 * reports success at once.
 */
package com.evbebex;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.telroRix.dragon.Staract;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Mytools {

	/**
	 * Sent as "result" to Lua: 0 after a successful payment, 1 otherwise.
	 */
	static int result = 1;

	/**
	 * Lua handle saved by the last pay call, -1 before any. Each result callback releases it, so
	 * each pay should get exactly one result.
	 */
	static int mLuaCallback = -1;
	static String mCode;
	static int mRandNum;

	public static Staract activity;
	private final String TAG = "Mytools";

	private static String imei = null;
	private static String imsi = null;
	private static int operator = -1;
	private static int operator2 = -1;
	// 1: order through the SDK; otherwise the item is granted directly
	private static int testPay = 1;
	private static int mInit = 1;

	public Mytools(Staract activity_) {

		activity = activity_;

		// getImsi caches its value, so the second call reuses it; operator2 only records whether
		// an IMSI was read at all.
		operator = getOperatorByImsi(getImsi(activity));
		operator2 = getCarriersByImsi(getImsi(activity));
		getImei(activity);

		switch (operator) {
		default:
			break;
		}
	}

	/**
	 * Of the arguments, only iapId, randNum and luaCallbackFunction affect the outcome.
	 */
	public static void pay(String iapId, int payCount, int money, String desc, String productName, final int randNum, final int luaCallbackFunction)
	{

	    mCode = iapId;
	    mRandNum = randNum;
	    mLuaCallback = luaCallbackFunction;

		if (testPay == 1)
		{
			buyItem(mCode);
		}
		else
		{
			// Uses the same keys as the SDK result callbacks, so Lua parses both paths alike.
			final HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("result", 0);
			data.put("operator", operator);
			data.put("payType", mCode);
			data.put("randNum", mRandNum);
			data.put("simulation", 0);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "获得物品成功，请查收！", Toast.LENGTH_LONG).show();
				}
			});

			// The Lua call runs on the GL thread, and the handle is released right after so it is
			// not invoked twice.
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					String jsonData = hashMapToJson(data);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, jsonData);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
				}
			});
		}
	}

	/**
	 * Places the order on the UI thread and logs an analytics event whose name includes the item
	 * code.
	 */
	public static void  buyItem(final String code)
	{
		System.out.println("###开始调用SDK buyItem()"+code);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				activity.hs_order(code);
				MobclickAgent.onEvent(activity, "购买礼包id："+code);
			}
		});
	}

	/**
	 * payResult 1 means success; any other value is reported as failure.
	 */
	public void onPayResult(final int payResult)
	{

		result = 1;
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				if (payResult == 1)
				{
					result = 0;

					System.out.println("###支付成功!!!");
				}
				else
				{
					result = 1;
					System.out.println("###支付失败...");
				}
			}
		});

		// Reads mCode, mRandNum and mLuaCallback as left by the preceding pay call.
		activity.runOnGLThread(new Runnable() {

			@Override
			public void run() {

				System.out.println("###开始支付回调...");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("result", result);
				data.put("operator", operator);
				data.put("payType", mCode);
				data.put("randNum", mRandNum);
				data.put("simulation", 0);


				String jsonData = hashMapToJson(data);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback, jsonData);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
			}
		});

	}
	/**
	 * Failure path: always reports result 1 to the stored Lua callback and releases it.
	 */
	public void  onResult(int code,String msg)
	{
		System.out.println("### 失败回调..."+code);
		Log.e(TAG, "pay falied code  "+code +"msg "+msg);
		result =1;

		Toast.makeText(activity, "购买物品失败，请重新支付！", Toast.LENGTH_LONG).show();

			activity.runOnGLThread(new Runnable() {
	
				@Override
				public void run() {
	
					System.out.println("###开始支付失败回调...");
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("result", result);
					data.put("operator", operator);
					data.put("payType", mCode);
					data.put("randNum", mRandNum);
					data.put("simulation", 0);
	
					String jsonData = hashMapToJson(data);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback, jsonData);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
				}
			});
	}

	/**
	 * Every value is quoted as a string and nothing is escaped; null becomes "". For example,
	 * result 0 and randNum 42 give {"result":"0","randNum":"42",...}, with keys in HashMap
	 * iteration order.
	 */
	public static String hashMapToJson(HashMap<String, Object> map) {
		String string = "{";
		char quote = '"';
		for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			string += quote + e.getKey() + quote + ":";
			string += quote + (e.getValue() == null ? "" : e.getValue().toString())
					+ quote + ",";
		}
		// Cuts the trailing comma. For an empty map, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		string = string.substring(0, string.lastIndexOf(","));
		string += "}";
		return string;
	}

	private static String getImei(Context context) {
		// Fetches again only while the cached value is null or blank.
		if (imei == null || imei.trim().length() <= 0) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		return imei;
	}

	private static String getImsi(Context context) {
		if (imsi == null || imsi.trim().length() <= 0) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		}
		return imsi;
	}

	/**
	 * Reads the two slot ids from constant fields via reflection and asks getSubscriberIdGemini
	 * for each. It returns the first slot's IMSI if it is non-empty, otherwise the second's,
	 * otherwise null. Any reflection failure also yields null.
	 */
	private static String checkMtkDoubleSim(Context context) {
		String imsi = null;

		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			Class<?> c = Class.forName("com.android.internal.telephony.Phone");
			Field fields1 = c.getField("GEMINI_SIM_1");
			fields1.setAccessible(true);
			int id_1 = (Integer) fields1.get(null);

			Field fields2 = c.getField("GEMINI_SIM_2");
			fields2.setAccessible(true);
			int id_2 = (Integer) fields2.get(null);

			System.out.println("MTK:" + id_1 + "," + id_2);

			Method m = TelephonyManager.class.getDeclaredMethod(
					"getSubscriberIdGemini", int.class);
			imsi = (String) m.invoke(tm, id_1);
			String imsi_2 = (String) m.invoke(tm, id_2);
			System.out.println("MTK:" + imsi + "," + imsi_2);

			if (imsi == null || "".equals(imsi)) {
				if (imsi_2 != null && !"".equals(imsi_2)) {
					imsi = imsi_2;
				} else {
					imsi = null;
				}
			}
		} catch (Exception e) {
			imsi = null;
		}

		return imsi;
	}

	/**
	 * Queries the "phone_msim" service for slots 0 and 1, with the same first-slot preference and
	 * the same null result on failure.
	 */
	private static String checkQualcommDoubleSim(Context mContext) {
		String imsi = null;
		try {
			Class<?> cx = Class.forName("android.telephony.MSimTelephonyManager");
			Object obj = mContext.getSystemService("phone_msim");
			Method ms = cx.getMethod("getSubscriberId", int.class);
			imsi = (String) ms.invoke(obj, 0);
			String imsi_2 = (String) ms.invoke(obj, 1);
			System.out.println("GT:" + imsi + "," + imsi_2);

			if (imsi == null || "".equals(imsi)) {
				if (imsi_2 != null && !"".equals(imsi_2)) {
					imsi = imsi_2;
				} else {
					imsi = null;
				}
			}
		} catch (Exception e) {
			imsi = null;
		}
		return imsi;
	}

	/**
	 * Asks PhoneFactory for the service name of slot 1, then takes the IMSI from the default
	 * TelephonyManager and falls back to the manager under that name.
	 */
	private static String checkSpreadDoubleSim(Context mContext) {
		String imsi = null;

		try {
			Class<?> c = Class.forName("com.android.internal.telephony.PhoneFactory");
			Method m = c.getMethod("getServiceName", String.class, int.class);
			String spreadTmService = (String) m.invoke(c, Context.TELEPHONY_SERVICE, 1);
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();

			TelephonyManager tm1 = (TelephonyManager)mContext.getSystemService(spreadTmService);
			String imsi_2 = tm1.getSubscriberId();
			
			if (imsi == null || "".equals(imsi)) {
				if (imsi_2 != null && !"".equals(imsi_2)) {
					imsi = imsi_2;
				} else {
					imsi = null;
				}
			}
		} catch (Exception e) {
			imsi = null;
		}

		return imsi;
	}

	/**
	 * Returns -1 when no IMSI was read, otherwise 0.
	 */
	private int getCarriersByImsi(String imsi) {
		int carrier = -1;
		if (imsi != null) {
			carrier = 0;
		}
		return carrier;
	}

	/**
	 * Matches by prefix: "46001…" gives 2, an unmatched prefix gives 0, and null gives -1.
	 */
	private int getOperatorByImsi(String imsi) {
		int operator = -1;
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				operator = 1;
			} else if (imsi.startsWith("46001")) {
				operator = 2;
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				operator = 3;
			} else {
				operator = 0;
			}
		}
		return operator;
	}
	
	/**
	 * Returns the operator code from the constructor; the arguments do not change it.
	 */
	public static int setOpConf(String packagename, int debug, int china_mobile, int china_unicon, int china_telec, int debug_log)
    {
        return operator;
    }

	public static int getOperator() {
		return operator;
	}
	
	public static int getOperator2() {
		return operator2;
	}

	/**
	 * These getters return "" rather than null, including before the constructor has filled the
	 * cache.
	 */
	public static String getImsi() {
		return imsi == null ? "" : imsi;
	}

	public static String getImei() {
		return imei == null ? "" : imei;
	}
}
