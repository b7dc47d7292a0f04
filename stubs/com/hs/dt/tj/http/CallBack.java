// Stand-in for the statistics SDK's server answer callback.
package com.hs.dt.tj.http;

public interface CallBack {
	void DataCallBack(String state, int tag);
}
