/*
 * Loads an entity of a given type and id, answering from the local NoSQLDatabase where it can,
 * then sends a network request whose result arrives through a DocumentWrapperListener. The static
 * getEntity overloads fill in defaults, build a configured instance with newInstance and call get.
 * getDocument is the purely local lookup used when there is no data connection. A listener can
 * therefore receive loaded more than once: first from the local copy, then from the network
 * result.
 */
package com.zentaro.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.couchbase.lite.Document;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ServerRequestSolver;

import java.io.IOException;
import java.util.Map;

public class GenericEntityProvider {
    public static final int WS_RESULT_LIST = 0;
    public static final int WS_RESULT_OBJECT = 1;
    public final static int WS_EMBEDDED_OBJECT = 2;
    public static final String TAG = "GenericEntityProvider";

    public static final boolean testLoad = true;

    /**
     * These defaults apply when an instance is built directly; newInstance overwrites both.
     */
    private int type = -1;
    private int resultFormat = WS_RESULT_LIST;

    /**
     * Prefers a stored document that has a current revision and otherwise falls back to
     * NoSQLDatabase.loadOfflineEntity; returns null when neither yields properties.
     */
    public static EntityMap getDocument(Context context, int type, String id) throws IOException {
        Map<String, Object> obj = null;
        Document doc = NoSQLDatabase.getDocument(type, id);
        if (doc != null &&
                doc.getCurrentRevision() != null) {
            Log.v(TAG, "DBoffline Hit. Id. "+id);
            obj = doc.getProperties();
        } else {
            obj = NoSQLDatabase.loadOfflineEntity(context, type, id);
            Log.v(TAG, "DBoffline Load. Id. " + id);
        }
        EntityMap result = null;
        if (obj != null) {
            result = new EntityMap(obj, type);
        }

        return result;
    }

    public static void getEntity(Context context, int type, String id, String url, int resultFormat, EntityListener entityListener) {
        getEntity(context, type, id, url, resultFormat, entityListener, false);
    }

    /**
     * Exceptions from get are only logged, so in that case the listener hears nothing.
     */
    public static void getEntity(Context context, int type, String id, String url, int resultFormat, EntityListener entityListener, boolean offline) {
        try {
            GenericEntityProvider provider = newInstance(type, resultFormat);
            provider.get(context, id, url, entityListener, offline);
        } catch (Exception e) {
            Log.e(TAG, "loadDataImpl", e);
        }
    }

    public static void getEntity(Context context, int type, String id, String urlString, EntityListener entityListener) {
        getEntity(context, type, id, urlString, entityListener, false);
    }

    public static void getEntity(Context context, int type, String id, String urlString, EntityListener entityListener, boolean offline) {
        getEntity(context, type, id, urlString, GenericEntityProvider.WS_RESULT_LIST, entityListener, offline);
    }

    public static GenericEntityProvider newInstance(int type, int resultFormat) {
        GenericEntityProvider g = new GenericEntityProvider();
        g.type = type;
        g.resultFormat = resultFormat;
        return g;
    }

    public void get(Activity context, String id, String url, EntityListener entityListener) throws IOException {
    	get(context, id, url, entityListener, false);

	}

    /**
     * With no connection (-1), the local copy or a failure is delivered first; a connected call
     * with offline false and a known type delivers any cached document first. In every branch the
     * network request below is still issued, unless getDocument throws.
     */
    public void get(Context context, String id, String url, EntityListener entityListener, boolean offline) throws IOException {
        // -1: no data connection
        if (ZentaroApplication.getConnType() == -1) {
            EntityMap result = getDocument(context, type, id);

            // This branch requires a non-null listener.
            if (result != null) {
                entityListener.loaded(result);
            } else {
                Log.e(TAG, "DBoffline Doc Not available. Type: "+type+",Id: "+id);
                entityListener.loadedFail("Not available: Type: "+type+",Id: "+id);
            }
        } else {
            //check cache Data
            if (!offline && type != -1) {
                Document doc = NoSQLDatabase.getDocument(type, id);
                if (entityListener != null && doc != null && doc.getCurrentRevisionId() != null) {
                    EntityMap result = new EntityMap(doc.getProperties(), type);
                    entityListener.loaded(result);
                    Log.v(TAG, "DB found entity: "+id);
                } else {
                    Log.v(TAG, "DB not found Network request."+ "Id:" + id);
                }
            }
        }
        DocumentWrapperListener docListener = new DocumentWrapperListener(entityListener, type, id, resultFormat);
	    // docListener serves both as the request's ConnectionListener and as the RoboSpice
	    // listener for the call.
	    ConnectionRequest request = new ConnectionRequest(1, url, docListener);
	    ServerRequestSolver.singleton().requestService(context, request, docListener);
	}
}
