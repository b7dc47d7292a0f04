// Stand-in for the IAP aggregator SDK's purchase callback.
package com.yydocf.interfaces;

public interface OnIapPurchaseListener {
	void setOnListener(int result, String returnid);
}
