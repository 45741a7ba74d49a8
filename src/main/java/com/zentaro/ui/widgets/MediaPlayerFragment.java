/*
 * Fragment that hosts a WebView and loads a URL chosen when the fragment is created. newInstance
 * rewrites PDF links to an embedded online viewer and rewrites matching live-stream links to a
 * fixed RTSP address. createView then enables JavaScript and zoom and loads the URL. The shared
 * WebViewClient keeps page navigation inside the WebView and hands RTSP links to an external
 * activity.
 */
package com.zentaro.ui.widgets;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentaro.main.R;
import com.zentaro.ui.fragments.BaseFragment;

public class MediaPlayerFragment extends BaseFragment {
	private String url;
	private View fragmentView = null;
	private WebView webView = null;
	private final WebViewClient webViewClient = new WebViewClient() { 
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// The WebView cannot render RTSP, so these links go out as a VIEW intent; if no
			// activity handles it, the exception is swallowed and nothing opens.
			if ("rtsp".equalsIgnoreCase(Uri.parse(url).getScheme())) {
				Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			view.loadUrl(url);
			// Returning true after loadUrl keeps every other navigation inside this WebView.
			return true;
		} 
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
	}; 

	
	public static MediaPlayerFragment newInstance(String param) {
		MediaPlayerFragment fragment = new MediaPlayerFragment();	
		
		// The PDF URL is percent-encoded so that it survives as one query parameter of the viewer
		// URL.
		if (param != null && param.endsWith(".pdf")) {
			// Google helps with pdf loading
			param = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(param);
		} else if (param != null && param.indexOf("canalblautv")>-1 && param.indexOf("livestream")>-1){
			param = "rtsp://media10.lsops.net/live/alaan_ar_high.sdp";
		}
		// A null param passes through unchanged and is later handed to loadUrl.
		fragment.url = param;
		return fragment;
	}	
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.widget_webview, container, false);
		
		webView = (WebView) fragmentView.findViewById(R.id.widget_webview);					
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setLoadsImagesAutomatically(true);
		webView.setWebViewClient(webViewClient);

		webView.loadUrl(this.url);
		return fragmentView;
	}
}
