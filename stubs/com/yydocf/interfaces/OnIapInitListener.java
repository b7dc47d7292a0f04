// Stand-in for the IAP aggregator SDK's init callback.
package com.yydocf.interfaces;

public interface OnIapInitListener {
	void setOnListener(int code, String data);
}
