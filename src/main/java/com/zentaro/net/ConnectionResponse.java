/*
 * Holds the outcome of one request: the raw bytes, the text, any caught exception and the
 * originating ConnectionRequest. It keeps two codes, the raw HTTP status and a coarser response
 * code that setHttpResponseCode derives from it; both start at RESPONSE_UNKNOWN. The text is
 * decoded from the bytes on first use and then cached.
 */
package com.zentaro.net;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionResponse {

	public static final int RESPONSE_UNKNOWN = 1;
	public static final int RESPONSE_ERROR = 2;
	public static final int RESPONSE_OK = 3;
	public static final int RESPONSE_JSON_ERROR = 4;
	public static final int RESPONSE_AUTH_ERRROR = 5;

	public final String TAG = "ConnectionResponse";

	private byte[] data;
	private Exception exception;
	private String mimeType;
	private ConnectionRequest request;
	private String textData;
	private int responseCode, httpResponseCode;

	public ConnectionResponse() {
		httpResponseCode = RESPONSE_UNKNOWN;
		responseCode = RESPONSE_UNKNOWN;
	}

	/**
	 * Sets only the coarse code; the HTTP code stays RESPONSE_UNKNOWN (1).
	 */
	public ConnectionResponse(int responseCode) {
		this();

		this.responseCode = responseCode;
	}

	/**
	 * Requires an original request that has a non-null listener; connectionSucceded has the same
	 * requirement.
	 */
	public void connectionFailed() {
		request.getListener().connectionFailed(this);
	}

	public void connectionSucceded() {
		request.getListener().connectionSucceeded(this);
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Parses the text as a JSON object and reads its "errorCode" integer. A body that is not JSON,
	 * or that lacks the key, gives -1.
	 */
	public int getErrorCode() {
		int result = -1;
		try {
			JSONObject jobj = new JSONObject(getTextData());
			result = jobj.getInt("errorCode");
		} catch (JSONException jsonException) {
			Log.e(TAG, "Error in errorCode", jsonException);
		}
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public String getMimeType() {
		return mimeType;
	}

	public ConnectionRequest getRequest() {
		return request;
	}

	public int getRequestType(){
		return getRequest().getRequestCode();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getTextData() {
		// Decodes once with the platform default charset. A later setData does not refresh the
		// cached text.
		if (textData == null && getData() != null) {
			textData = new String(getData());
		}
		return textData;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Example: 404, or the placeholder 1, maps to RESPONSE_UNKNOWN; only 200, 401, 400 and 500 get
	 * their own codes. A later setResponseCode call overrides this mapping.
	 */
	public void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
		if (this.httpResponseCode == 200) {
			setResponseCode(RESPONSE_OK);
		} else if (this.httpResponseCode == 401) {
			setResponseCode(RESPONSE_AUTH_ERRROR);
		} else if (this.httpResponseCode == 400) {
			setResponseCode(RESPONSE_JSON_ERROR);
		} else if (this.httpResponseCode == 500) {
			setResponseCode(RESPONSE_ERROR);
		} else {
			setResponseCode(RESPONSE_UNKNOWN);
		}
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setOriginalRequest(ConnectionRequest request) {
		this.request = request;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setTextData(String textData) {
		this.textData = textData;
	}

}
