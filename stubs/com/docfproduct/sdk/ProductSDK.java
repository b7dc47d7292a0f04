// Stand-in for the product config server SDK: the config is the text of the local file that the
// system property productsdk.config names; code 0 with the text, or 1 and "" without such a file.
package com.docfproduct.sdk;

import android.app.Activity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProductSDK {
	public static void init(Activity activity, String appid, OnResultListener listener) {
		String file = System.getProperty("productsdk.config");
		try {
			String config = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			listener.onResult(0, config, 0);
		} catch (IOException | RuntimeException e) {
			listener.onResult(1, "", 0);
		}
	}
}
