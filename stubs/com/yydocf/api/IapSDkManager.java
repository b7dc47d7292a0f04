// Stand-in for the IAP aggregator (billing) SDK: nothing is charged. Every order answers unpaid
// (2) unless a test's own call sets nextResult (1 paid, anything else cancelled).
package com.yydocf.api;

import android.app.Activity;
import android.util.Log;

import com.yydocf.interfaces.OnIapInitListener;
import com.yydocf.interfaces.OnIapPurchaseListener;

import java.util.HashMap;

public class IapSDkManager {
	public static final String SDK_ID = "stub-iap";
	private static final IapSDkManager instance = new IapSDkManager();

	public static int nextResult = 2;
	public String lastOrderId;
	HashMap<String, String> prices;

	public static IapSDkManager getInstance() {
		return instance;
	}

	public void initFromActivity(Activity activity, String appid, String key, OnIapInitListener listener) {
		listener.setOnListener(0, SDK_ID);
	}

	public void setPayCodes(HashMap<String, String> eg, HashMap<String, String> wo,
			HashMap<String, String> jd, HashMap<String, String> mm, HashMap<String, String> price,
			HashMap<String, String> subject, HashMap<String, String> body) {
		prices = price;
	}

	public void order(Activity activity, String payId, String orderId, OnIapPurchaseListener listener) {
		lastOrderId = orderId;
		Log.i("IapSDkManager", "order " + payId + " price " + prices.get(payId) + " id " + orderId);
		listener.setOnListener(nextResult, orderId);
	}
}
