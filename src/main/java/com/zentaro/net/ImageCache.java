/*
 * Static, process-wide LRU store of bitmaps keyed by URL and shared by image downloads. initCache
 * must run first, since every other method uses the cache it creates.
 */
package com.zentaro.net;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class ImageCache{

	private static final String TAG = "ImageCache";
	
	private static LruCache<String,Bitmap> cache;
	
	public static void clear(){
		Log.d(TAG,"Clearing Cache. Low Memory ? ");
		cache.evictAll();
	}	
	
	public static Bitmap getImage(String url){
		Bitmap ret = null;
		if( url == null ){
			Log.w(TAG,"Trying to get a null bitmap");			
		}
		else{
			if( cache.get(url) != null ){
				Log.v(TAG,"Cache hit "+url);			
			}
			else{
				Log.v(TAG,"Cache miss "+url+" :: "+cache.size()+", "+cache.maxSize()+","+cache.hitCount() );											
			}
			
			// The URL is looked up a second time after the logging check, and both lookups count
			// toward LRU order and hit statistics.
			ret = cache.get(url);
		}
		return ret;		
	}
	
	public static void initCache(int max){
		// Because LruCache counts each entry as one by default, max is the number of bitmaps kept.
		cache = new LruCache<String, Bitmap>(max);		
	}

	public static void putImage(String url,Bitmap bitmap){
		if( url == null || bitmap == null ){
			Log.w(TAG,"Trying to store "+null+", bitmap into ImageCache");
		}
		else{
			Log.v(TAG,"Storing "+url+" heigthXwidth "+bitmap.getHeight()+"x"+bitmap.getWidth());			
			cache.put(url,bitmap);						
		}		
	}

}
