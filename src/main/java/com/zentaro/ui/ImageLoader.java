/*
 * Central entry point for loading images with Picasso into ImageViews or background targets. Most
 * loadImage overloads fill in defaults and forward to the eight-argument version. That version
 * resolves the source (a ResourceModel path, a String or a Uri) and applies placeholder and cache
 * options. When the connection type is -1, it falls back to a bundled asset on error. Every load
 * goes through one shared Picasso instance built lazily by singletonPicasso, which also rewrites
 * static map requests.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.ui.glide.ResourceModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
	public static final int LIBRARY_GLIDE = 1;
	public static final int LIBRARY_PICASSO = 2;
	public static final int LIBRARY_UIL = 3;
	public static final int LIBRARY = LIBRARY_PICASSO;
	public static final String TAG = "ImageLoader";
	
	/**
	 * Picasso keeps only a weak reference to a Target, so a target in this set stays reachable
	 * until its onBitmapLoaded or onBitmapFailed removes it.
	 */
	private static final Set<Target> activeTargets = new HashSet<Target>();
	
	public static boolean debug = false;
	
	public static void clearMemoryCache() {
	}
	
	public static Bitmap getCacheImage(String url) {
		Bitmap cachedBitmap = null;
		return cachedBitmap;
	}
	
	public static void init(Context context) {
	}
	
	/**
	 * Tries to show url from Picasso's caches only, since NetworkPolicy.OFFLINE rules out the
	 * network. The result is false only when building or starting the request throws; a cache miss
	 * is reported later through callback.onError.
	 */
	public static boolean isImageInCache(ImageView view, int placeHolderId, String url, Callback callback) {
		boolean inCache = true;
		try {
			// picassoInstance is read directly, so singletonPicasso must have run before; while it
			// is still null this throws and the method returns false.
			RequestCreator requestor = picassoInstance.load(url)
					.networkPolicy(NetworkPolicy.OFFLINE);
			if(placeHolderId > 0) {				
				requestor.placeholder(placeHolderId);
			} else {
				requestor.noPlaceholder();
			}
			requestor.into(view, callback);
		} catch (Exception e) {
			inCache = false;
		}
		return inCache;
	}
	
	public static void loadImage(Object url, int placeHolderId, ImageView imageTarget, 
			Object bgTarget, Context context) {
		loadImage(url, imageTarget, bgTarget, placeHolderId, context, false, false, null); 
	}
	
	public static void loadImage(Object url, ImageView imageView) {
		loadImage(url, imageView, null, 0, null, false, false, null);
	}
	
	public static void loadImage(Object url, ImageView imageView, int placeHolderId) {
		loadImage(url, imageView, null, placeHolderId, null, false, false, null);
	}
	
	public static void loadImage(Object url, ImageView imageTarget, 
			Object bgTarget, int placeHolderId, Context context) {
		loadImage(url, imageTarget, bgTarget, placeHolderId, context, false, false, null);
	}
	
	public static void loadImage(final Object url, final ImageView imageTarget, 
			final Object bgTarget, final int placeHolderId, Context context, final boolean noCache, final boolean noFade, final Callback callback) {
		if (url != null) {
			Object imageUrl = url;
			if (url instanceof ResourceModel) {
				imageUrl = ((ResourceModel) url).getPath();
			}
			
			Picasso picasso = singletonPicasso(context);
			RequestCreator requestCreator = null;
			if (imageUrl instanceof String
					&& !((String) imageUrl).startsWith("http")) {
				// Check for files to load from assets
				requestCreator = picasso.load(
						"file:///android_asset/offline/" + (String) imageUrl);
			} else if (imageUrl instanceof String) {
				requestCreator = picasso.load((String) imageUrl);
			} else if (imageUrl instanceof Uri) {
				requestCreator = picasso.load((Uri) imageUrl);
			}

			if (requestCreator != null) {
				// A placeHolderId above 0 is a drawable id and 0 clears any placeholder; a
				// negative value, as ItemAdapter passes, makes neither call.
				if (placeHolderId > 0) {
					requestCreator.placeholder(placeHolderId);
				} else if (placeHolderId == 0) {
					requestCreator.noPlaceholder();
				}
				if (noCache) {
					requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
				}
				
				Callback loadingCallback = callback;
				// With connection type -1 the caller's callback is replaced and so is not called.
				// Instead, a failed load retries from the bundled asset with the same file name
				// through loadOfflineImage.
				if (ZentaroApplication.getConnType() == -1) {
					loadingCallback = new Callback() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							Log.d(TAG, "Load Offline Image Error: "
									+ url);
							loadOfflineImage(url, noFade, imageTarget);
						}
					};
				}
				// bgTarget must implement Target. On this path noFade and the callback are not used.
				if(bgTarget != null) {
					// The target is added before into so it is held while Picasso works; the
					// target's own callbacks remove it.
					activeTargets.add((Target) bgTarget);
					requestCreator.into((Target) bgTarget);
				} else {
					if (noFade) {
						requestCreator.noFade();
					}
					
					requestCreator.into(imageTarget, loadingCallback);
				}
				
			}

		}
	}
	
	
	public static void loadImage(Object url, ImageView imageView, Object bgTarget, Context context) {
		loadImage(url, imageView, bgTarget, 0, context, false, false, null); 
	}
	
	public static void loadImage(Object url, ImageView imageView, Object bgTarget, Context context, boolean noCache) {
		loadImage(url, imageView, bgTarget, 0, context, noCache, false, null);
	}
	
	public static void loadImage(Object url, ImageView imageView, Object bgTarget, Context context, boolean noCache, boolean noFade) {
		loadImage(url, imageView, bgTarget, 0, context, noCache, noFade, null);
	}
	public static void loadImage(Object url, ImageView imageView, boolean noCache) {
		loadImage(url, imageView, null, null, noCache);
	}
	
	public static void loadImage(Object url, ImageView imageView, boolean noCache, boolean noFade) {
		loadImage(url, imageView, null, null, noCache, noFade);
	}
	
	public static void loadImageAndRefresh(Object onlineUrl, ImageView imageView) {
		loadImageAndRefresh(onlineUrl, onlineUrl, imageView);
	}
	
	/**
	 * Both loads target the same view. The second, with noCache set, follows the first to refresh
	 * what it shows: it starts when the first has ended, as a new load into a view cancels the
	 * one before.
	 */
	public static void loadImageAndRefresh(Object offlineUrl, final Object onlineUrl, final ImageView imageView) {
		loadImage(offlineUrl, imageView, null, 0, null, false, false, new Callback() {
			@Override
			public void onSuccess() {
				loadImage(onlineUrl, imageView, true);
			}

			@Override
			public void onError() {
				loadImage(onlineUrl, imageView, true);
			}
		});
	}
	
	public static void loadImageCache(String url, Context context, Callback callback) {
		// fetch only fills Picasso's caches and shows nothing; callback reports whether the
		// download succeeded.
		singletonPicasso(context).load(url).fetch(callback);
	}
	
	/**
	 * Shows cachedUri from cache first, then loads url. After a cache hit the follow-up load uses
	 * placeholder 0, so no placeholder is set over the cached image; after a miss it uses
	 * placeHolderId. A null cachedUri goes straight to the normal load.
	 */
	public static void loadImageCachedUri(String cachedUri, final int placeHolderId, final String url, final ImageView imageView) {
		if(cachedUri != null) {
			isImageInCache(imageView, placeHolderId, cachedUri, new Callback() {
				
				@Override
				public void onSuccess() {
					ImageLoader.loadImage(url, imageView);
				}
				
				@Override
				public void onError() {
					ImageLoader.loadImage(url, imageView, null, placeHolderId, null, false, false, null);
				}
			});
		} else {
			loadImage(url, imageView, null, placeHolderId, null, false, false, null);
		}
	}
	
	/**
	 * Loads the image through an ImageViewTarget instead of directly into the view.
	 */
	public static void loadImageObs(Object url, ImageView imageView) {
		// The view travels inside the target and null goes in its place, so the view's context is
		// passed for creating the shared Picasso instance.
		loadImage(url, null, new ImageViewTarget(imageView), imageView.getContext());
	}
	
	public static void loadOfflineImage(Object onlineUrl, boolean noFade, ImageView imageView) {
		Picasso picasso = singletonPicasso(null);
		if (picasso != null && (onlineUrl instanceof String)
				&& ((String) onlineUrl).startsWith("http")) {
			int index = ((String) onlineUrl).lastIndexOf("/");
			if (index > -1) {
				String filename = ((String) onlineUrl)
						.substring(index + 1);
				String offlineUrl = "file:///android_asset/offline/"
						+ filename;
				Log.i(TAG, "Load Offline Image Error: "
						+ offlineUrl);
				RequestCreator offlineRequestor = picasso
						.load(offlineUrl);
				offlineRequestor.noPlaceholder();
				if (noFade) {
					offlineRequestor.noFade();
				}
				offlineRequestor.into(imageView);
			}
		}
	}
	
	/**
	 * Resolves key through ResourceHelper and sets the result as the view's background once the
	 * view has been laid out. The listener removes itself first, so the load runs on the first
	 * layout pass only. The overriding BgViewTarget reports success or failure to callback when
	 * one is given, and exceptions are logged instead of thrown.
	 */
	public static void loadResourceBgImage(final Object key, final View view, final Callback callback) {
		// Wait for the layout pass before loading the background
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        
	        @Override
	        public void onGlobalLayout() {
	        	try {
	        		if (view.getViewTreeObserver().isAlive()) {
	                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
		        	
		        	Object url = ResourceHelper.singleton().getResource(key);
		        	loadImage(url, null, new BgViewTarget(view) {
		        		@Override
		        		public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom arg1) {
		        			super.onBitmapLoaded(loadedBitmap, arg1);
		        			if (callback != null) {
		        				callback.onSuccess();
		        			}
		        		}

		        		@Override
		        		public void onBitmapFailed(Drawable arg0) {
		        			super.onBitmapFailed(arg0);
		        			if (callback != null) {
		        				callback.onError();
		        			}
		        		}
		        	}, 0, view.getContext(), false, false, callback);
				} catch (Exception e) {
					Log.e(TAG,"loadResourceImage: ", e);
				}
	        }
	    });
	}
	
	/**
	 * Shows the resource for key at once. A ResourceModel not yet marked updated and having a URI
	 * then gets a no-cache load of that URI into the same view to refresh it. The model is marked
	 * updated even when new URL throws, so the refresh is tried once per model.
	 */
	public static void loadResourceImage(Object key, ImageView imageView) {
		Object url = ResourceHelper.singleton().getResource(key);
		if (url != null && imageView != null) {
			loadImage(url, imageView, null, imageView.getContext());
			if (url instanceof ResourceModel) {
				ResourceModel resource = (ResourceModel) url;
				if (!resource.isUpdated() && resource.getUri() != null) {
					try {
						URL urlRef = new URL(resource.getUri());
						ImageLoader.loadImage(urlRef.toString(), imageView, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					resource.setUpdated(true);
				}
			}
		}
	}
	
	/**
	 * Builds the shared Picasso instance on first use and returns it afterwards; context matters
	 * only for that first call. The debug flags are applied only at creation, so later changes to
	 * debug do not reach an existing instance.
	 */
	public static Picasso singletonPicasso(Context context) {
		if(picassoInstance == null) {
			synchronized (ImageLoader.class) {
				picassoInstance = new Picasso.Builder(context)
				.requestTransformer(new Picasso.RequestTransformer(){
					@Override
					public Request transformRequest(Request request) {
						Uri uri = request.uri;
						// Static map requests get the target size appended
						if(uri.getPath().indexOf("/maps/api/staticmap") > -1) {
							// Example: a request resized to 300 by 200 gets size=300x200 appended
							// to its staticmap URL; without a resize both values are 0.
							String resolution = request.targetWidth + "x" + request.targetHeight;
							Request.Builder builder = request.buildUpon();
							builder.setUri(uri.buildUpon().appendQueryParameter("size", resolution).build());
							request = builder.build();
						}	
						return request;
					}
				})
				.build();
			}
			if(debug) {
				picassoInstance.setIndicatorsEnabled(debug);
				picassoInstance.setLoggingEnabled(debug);
			}
		} 
		return picassoInstance;
	}

	public static Picasso picassoInstance = null;
	
	/**
	 * Target that sets a loaded bitmap as a View's background, leaves the view unchanged on
	 * failure and drops itself from activeTargets once a result arrives.
	 */
	public static class BgViewTarget implements Target {

		private View view;
		private SizeDeterminerByObservable sizeDeterminer;
		private boolean ignoreCache = false;
		
		public BgViewTarget(View view) {
			this.view = view;
			this.sizeDeterminer = new SizeDeterminerByObservable(view);
		}
		
		public boolean ignoreCache() {
			return ignoreCache;
		}
		
		@Override
		public void onBitmapFailed(Drawable arg0) {
			activeTargets.remove(this);
		}

		@Override
		public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom arg1) {
			activeTargets.remove(this);
			onImageReady(loadedBitmap);
		}

		public void onImageReady(Bitmap loadedBitmap) {
			 if(loadedBitmap != null) {
				 view.setBackgroundDrawable(new BitmapDrawable(loadedBitmap));
			 } else {
				 Log.e(TAG, "ImageSetter in bgImage: " + view);
			 }
		}
		
		@Override
		public void onPrepareLoad(Drawable arg0) {
		}

		public void setPlaceholder(Drawable d) {
			
		}

		public void startAnimation(android.view.animation.Animation animation) {
			
		}
	}

	/**
	 * Target used by loadImageObs that puts the loaded bitmap into an ImageView, dropping itself
	 * from activeTargets once a result arrives.
	 */
	public static class ImageViewTarget implements Target {
		
		private ImageView view;
		private SizeDeterminerByObservable sizeDeterminer;
		
		public ImageViewTarget(ImageView view) {
			this.view = view;
			this.sizeDeterminer = new SizeDeterminerByObservable(view);
		}
		
		public boolean ignoreCache() {
			return false;
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
			activeTargets.remove(this);
		}

		@Override
		public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom arg1) {
			activeTargets.remove(this);
			onImageReady(loadedBitmap);
		}
		
		public void onImageReady(Bitmap loadedBitmap) {
			if(loadedBitmap != null) {
				view.setImageBitmap(loadedBitmap);
			} else {
				Log.e(TAG, "ImageSetter in bgImage: " + view);
			}
		}
		
		@Override
		public void onPrepareLoad(Drawable arg0) {
			
		}

		public void setPlaceholder(Drawable arg0) {
			
		}

		public void startAnimation(android.view.animation.Animation animation) {
			
		}
		
	}
	
	public static class SizeDeterminerByObservable {

		private View view;
		
		public SizeDeterminerByObservable(View view) {
			this.view = view;
		}
		
	}

}
