/*
 * Cache entry that pairs a ConnectionResponse with its data and response timestamp;
 * ServerRequestSolver compares that timestamp with its cache durability to decide whether the
 * entry is still fresh.
 */
package com.zentaro.net;

public class ServerRequest {

	private ConnectionResponse response;
	private long timestamp;
	private Object data;
	
	public Object getData() {
		return data;
	}
	
	public ConnectionResponse getResponse() {
		return response;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setData(Object data) {
		this.data = data;	
	}
	
	public void setResponse(ConnectionResponse response) {
		this.response = response;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
}
