package com.telroRix.dragon;

import java.util.HashMap;

/**
 * The pay points, keyed by the pay id that Lua hands to Mytools.pay: each carrier's code, the
 * price, the item's name and what the player gets.
 */
public class PayCodeOperator {
	public static HashMap<String, String> EGHashMap = new HashMap<String, String>();
	public static HashMap<String, String> WoHashMap = new HashMap<String, String>();
	public static HashMap<String, String> JDHashMap = new HashMap<String, String>();
	public static HashMap<String, String> MMHashMap = new HashMap<String, String>();
	public static HashMap<String, String> priceHashMap = new HashMap<String, String>();
	public static HashMap<String, String> SubjectPayCodes = new HashMap<String, String>();
	public static HashMap<String, String> BodyPayCodes = new HashMap<String, String>();

	static {
		add("1", "5132001", "001", "TOOL1", "30000812345601", "200", "新手礼包", "钻石x20");
		add("2", "5132002", "002", "TOOL2", "30000812345602", "1000", "至尊礼包", "钻石x120");
	}

	private static void add(String id, String eg, String wo, String jd, String mm, String price,
			String subject, String body) {
		EGHashMap.put(id, eg);
		WoHashMap.put(id, wo);
		JDHashMap.put(id, jd);
		MMHashMap.put(id, mm);
		priceHashMap.put(id, price);
		SubjectPayCodes.put(id, subject);
		BodyPayCodes.put(id, body);
	}
}
