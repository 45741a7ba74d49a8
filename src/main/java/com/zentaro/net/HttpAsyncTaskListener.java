/*
 * Callback that receives the request when an HttpAsyncTask finishes.
 */
package com.zentaro.net;

public interface HttpAsyncTaskListener {	
	public void onHttpAsyncTaskFinish( ConnectionRequest request );
}
