/*
 * Single shared dispatcher for ConnectionRequests. The request methods choose a path by cache
 * policy. Without caching, a request goes straight to an AsyncHttpTask; with caching, a
 * ProxyListener stores each success in requestsCache by URL before passing it on, and the
 * cache-first policy answers from that table while an entry is younger than cacheDurability. The
 * requestService methods instead wrap the request in an OkHttpRequest and give it to a RoboSpice
 * SpiceManager, or run it on the calling thread.
 */
package com.zentaro.net;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.listener.RequestListener;
import com.zentaro.db.BaseWrapperListener;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.RequestContextEnabled;
import com.zentaro.main.ZentaroActivity;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServerRequestSolver {
	
	/**
	 * Sits between the task and the caller's listener whenever a cache policy is in force.
	 */
	private class ProxyListener implements ConnectionListener{

		private ConnectionListener originalListener;
		
		@Override
		public void connectionFailed(ConnectionResponse connection) {
			Log.e("ServerRequestsolver","ConnectionFailed");
			this.originalListener.connectionFailed(connection);			
		}

		@Override
		public void connectionSucceeded(ConnectionResponse connection) {
			ServerRequest request = new ServerRequest();
			request.setResponse(connection);
			request.setData(connection.getData());		
			// The entry is stored even for an invalidated request, so a later cache-first call can
			// still use it; only the caller's callback is skipped.
			request.setTimestamp(connection.getRequest().getResponseTimestamp());
			requestsCache.put(connection.getRequest().getUrl(), request);
			if( !connection.getRequest().isInvalidated() ){
				this.originalListener.connectionSucceeded(connection);			
			}
		}		
	}
	
	public static final int CACHE_POLICY_NO_CACHE = 0;
	public static final int CACHE_POLICY_NETWORK_ELSE_CACHE = 1;
	public static final int CACHE_POLICY_CACHE_ELSE_NETWORK = 2;
	
	/**
	 * Milliseconds: 5*60*1000 = 300000, which is five minutes, and it is static, so every user
	 * shares it.
	 */
	private static int cacheDurability = 5*60*1000;
	
	private static ServerRequestSolver singleton = new ServerRequestSolver();
	
	public Hashtable<String,ServerRequest> requestsCache = new Hashtable<String,ServerRequest>();	
	public int defaultCachePolicy = CACHE_POLICY_NO_CACHE;
	public boolean isEncoded = true;
	private final String TAG = "ServerRequestSolver";
	
	private ServerRequestSolver(){
		
	}
	
	private void doCacheRequest( ConnectionRequest request , int cachePolicy ){		
		ServerRequest cache = getCache(request);
		// Example with the default 300000 ms: an entry stored at time T is served up to T+299999
		// and refetched from T+300000 on.
		if( cache ==  null || System.currentTimeMillis() - cache.getTimestamp() >= cacheDurability ){		
			Log.d("ServerRequesSolver","Cache miss:"+request.getUrl());
			doNetworkRequest(request,cachePolicy);
		}
		else{		
			Log.d("ServerRequesSolver","Cache hit:"+request.getUrl());
			// Marks the request as no longer in progress before answering synchronously on the
			// caller's thread.
			request.setRequestTimestamp(0l);
			request.setInProgress(false);
			if( !request.isInvalidated() ){
				request.getListener().connectionSucceeded(cache.getResponse());
			}
		}
	}
	
	private void doNetworkRequest(ConnectionRequest request, int cachePolicy) {
		// with a cache policy the original listener is wrapped by a ProxyListener
		if( cachePolicy != CACHE_POLICY_NO_CACHE ){
			ProxyListener listener = new ProxyListener();		
			listener.originalListener = request.getListener();		
			// The request now carries the proxy, so the task reports to it and the original
			// listener hears through it.
			request.setListener(listener);	
		}

		AsyncHttpTask connection = new AsyncHttpTask();
		connection.setDialog(request.getLoadingDialog());
		connection.execute(request);	
	}

	private ServerRequest getCache(ConnectionRequest request) {
		return requestsCache.get(request.getUrl());	
	}  

	public static int getCacheDurability() {
		return cacheDurability;
	}
	
	public static void setCacheDurability(int cacheDurability) {
		ServerRequestSolver.cacheDurability = cacheDurability;
	}
	
	public static ServerRequestSolver singleton(){
		return ServerRequestSolver.singleton;
	}

	public void clearCache(){
		requestsCache.clear();
	}

	//Method to remove only the specified URLs from cache
	public void clearCache(String urlPart){
		Enumeration<String> urls = this.requestsCache.keys();
		while( urls.hasMoreElements() ){
			// Hashtable's key Enumeration is not fail-fast, so removing entries during the walk
			// does not throw; an empty urlPart matches and removes every key.
			String url = urls.nextElement();
			if( url.indexOf(urlPart)> -1 ){
				requestsCache.remove(url);
			}
		}
	}

	
	public boolean isEncoded() {
		return isEncoded;
	}

	public void request(ConnectionRequest request){
		request(request,defaultCachePolicy);
	}

	public void request(ConnectionRequest request,int cachePolicy){


		// Both network policies send the request right away, and only the policy value decides in
		// doNetworkRequest whether the result is also cached. Any other value sends nothing.
		if( cachePolicy == CACHE_POLICY_NO_CACHE ){ 
			doNetworkRequest(request,cachePolicy);
		}
		else if( cachePolicy == CACHE_POLICY_NETWORK_ELSE_CACHE ){ 
			doNetworkRequest(request,cachePolicy);
		}
		else if( cachePolicy == CACHE_POLICY_CACHE_ELSE_NETWORK ){
			doCacheRequest(request,cachePolicy);
		}
	}

	/**
	 * A context that is not a ZentaroActivity is only logged: no request is sent and no listener
	 * is called.
	 */
	public void requestService(Context context, ConnectionRequest connection ){    	
		if( context instanceof ZentaroActivity ){
			ZentaroActivity activity = (ZentaroActivity)context;
			this.requestService(activity.getActivitySupport(), connection);
		}
		else{
			Log.e(TAG,"RequestService. Activity not registered in ServerRequestSolver !!!");
		}
	}
	
	
	public void requestService(Context context, ConnectionRequest connection, RequestListener<ConnectionResponse> spiceListener ){    	
		final OkHttpRequest request = new OkHttpRequest(connection);
		
		// RequestContextEnabled is checked first. The ZentaroActivity branch ignores spiceListener
		// and builds a listener from the connection instead.
		if( context instanceof RequestContextEnabled ){
			((RequestContextEnabled)context).getSpiceManager().execute(request,spiceListener);		
			
		}
		else if( context instanceof ZentaroActivity ){
			ZentaroActivity activity = (ZentaroActivity)context;
			this.requestService(activity.getActivitySupport(), connection);
		}
		else{
			Log.e(TAG,"RequestService. Activity not registered in ServerRequestSolver !!!");
		}		
	}
	
	
	
    /**
     * High level method for doing asynchronous requests.
     */
    public void requestService(final BaseActivitySupport activity,ConnectionRequest connection ){
    	RequestListener<ConnectionResponse> listener = null;
    	if( connection.getListener() != null ){
    		// A BaseWrapperListener is built from the connection only when it has a listener;
    		// otherwise null is passed on to the SpiceManager.
    		listener = new BaseWrapperListener(connection);
    	}
    	requestService(activity,connection,listener);
    }
    
    
	public void requestService(final BaseActivitySupport activity,ConnectionRequest connection, RequestListener<ConnectionResponse> spiceListener ){    	
    	final OkHttpRequest request = new OkHttpRequest(connection);
    	// Queued on the activity's SpiceManager, which runs it asynchronously and reports to
    	// spiceListener.
    	activity.getSpiceManager().execute(request, spiceListener);
    }
		
    
    
    public com.zentaro.net.ConnectionResponse requestServiceSync (final SpiceManager activity, ConnectionRequest connection ) throws IOException, URISyntaxException{    	
    	final OkHttpRequest request = new OkHttpRequest(connection);
		// A fresh OkHttpClient is set because this request never passes through a spice service;
		// the load runs on the calling thread and throws its IO or URI errors to the caller.
		final OkHttpClient client = new OkHttpClient();
		request.setOkHttpClient( client);
		return request.loadDataFromNetwork();
    }

	public void setEncoded(boolean isEncoded) {
		this.isEncoded = isEncoded;
	}

}
