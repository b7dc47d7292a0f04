// Stand-in for the product config SDK's callback.
package com.docfproduct.sdk;

public interface OnResultListener {
	void onResult(int code, String config, int extra);
}
