/*
 * Receives the network result for one document request and parses its JSON body. It uses the
 * errorCode field to decide whether the body counts as data, stores it through NoSQLDatabase, and
 * hands it to an EntityListener as an EntityMap of the request's type. RoboSpice calls arrive
 * through onRequestSuccess and onRequestFailure, which also update the application's internet
 * status. connectionSucceeded does the parsing and is also the ConnectionListener entry point.
 * Failures reach loadedFail when a listener is set, except a RoboSpice failure while there is no
 * data connection.
 */
package com.zentaro.db;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DocumentWrapperListener implements RequestListener<ConnectionResponse>, ConnectionListener {
	/**
	 * These codes in a response body are still treated as a usable result rather than as an error.
	 */
	public static final Integer ERROR_EMPTY_RESULT = new Integer(1015);
	public static final Integer ERROR_NOT_FOUND = new Integer(404);

	public static final String TAG = "DocumentWrapperListener";
	
	String documentId;
	int type;
	EntityListener entityListener;
	int resultFormat;

	public DocumentWrapperListener(EntityListener listener, int docType, String id, int _resultFormat) {
		entityListener = listener;
		documentId = id;
		type = docType;
		resultFormat = _resultFormat;
	}

	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> processResponse(ConnectionResponse response) throws IOException {
		Map<String, Object> result = null;
		
		ObjectMapper mapper = new ObjectMapper(); 

		result = mapper.readValue(response.getTextData(), HashMap.class);

        return result;
	}


	@Override
	public void connectionFailed(ConnectionResponse errorMessage) {
		if (entityListener != null) {
			entityListener.loadedFail("Failed Response: "+errorMessage.getResponseCode());
		}

		Log.e("ExploreFragment", "Connection failed: "+errorMessage.getResponseCode());
	}

	@Override
	public void connectionSucceeded(ConnectionResponse response) {
    	try {
			Map<String, Object> obj = DocumentWrapperListener.processResponse(response);

			Integer errorCode = (Integer) obj.get("errorCode");
			String description = (String) obj.get("description");
			
			// A missing code, 0, 1015 and 404 all take the success path; for example, a body with
			// errorCode 1015 is replaced by an empty map, so the listener gets an entity with no
			// properties.
			if (errorCode == null || errorCode.intValue() == 0 || ERROR_EMPTY_RESULT.equals(errorCode) || ERROR_NOT_FOUND.equals(errorCode)) {
				//store Values in a cache
				
				if (ERROR_EMPTY_RESULT.equals(errorCode)) {
					obj = new HashMap<String, Object>();
				}
				// If storing fails, the map parsed so far is still delivered, without whatever
				// createDocumentByWSResult would have returned.
				try {
					obj = NoSQLDatabase.createDocumentByWSResult(obj, type, documentId);
				} catch (Exception e) {
					Log.e(TAG, "Creating Document", e);
				}

				Log.v(TAG, "DBoffline Store cache."+ "Id:"+documentId);
				if (entityListener != null) {
					Log.v(TAG, "DBoffline Refresh View."+ "Id:"+documentId);
					entityListener.loaded(new EntityMap(obj, type));
				}
			} else {
	        	Log.e(TAG, "Error "+errorCode+" "+description+". [Received response]: "+response.getTextData()+"for request: " + response.getRequest());
	        	if(entityListener != null) {
	        		entityListener.loadedFail(description);
	        	}
	        }

		} catch (JsonParseException e) {
        	// Malformed JSON is logged and reported to the listener through loadedFail.
        	if (entityListener != null) {
        		entityListener.loadedFail(e.toString());
        	}
        	Log.e(TAG, "connectionSucceeded for: "+ response.getRequest().getUrl(), e);
		} catch (Exception e) {
			if (entityListener != null) {
				entityListener.loadedFail(e.toString());
			}
        	Log.e(TAG, "connectionSucceeded", e);
		} 
	} 

	public String getId() {
		return documentId;
	}

	@Override
	public void onRequestFailure(SpiceException err) {
		if (entityListener != null) {
			// -1: no data connection
			if (ZentaroApplication.getConnType() != -1) {
				entityListener.loadedFail("Failed Response: "+err.getMessage());
			}
			// On NoNetworkException, notifyInternetStatus runs before the status is set to -1.
			if (err instanceof NoNetworkException) {
				ZentaroApplication.notifyInternetStatus();
				ZentaroApplication.setInternetStatus(-1);
			}
		}
		Log.e("ExploreFragment", "Connection failed: "+err.getMessage());
	}

	@Override
	public void onRequestSuccess(ConnectionResponse response) {
		// A success marks the internet status as 0 before the body is processed.
		ZentaroApplication.setInternetStatus(0);
		connectionSucceeded(response);
	}

	public void setId(String id) {
		documentId = id;
	}

}
