/*
 * Downloads an image for a ConnectionRequest on a background thread, reuses ImageCache when the
 * URL is already cached, and shrinks bitmaps wider than the fragment's screen width.
 * doInBackground keeps the request and target view in fields. onPostExecute then reads them on the
 * UI thread to cache the bitmap, show it if the fragment is still added, and notify the listener.
 */
package com.zentaro.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentaro.ui.fragments.BaseFragment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpAsyncTask extends AsyncTask<ConnectionRequest, Void, Bitmap>{

	private ImageView targetImage = null;
	private HttpAsyncTaskListener listener = null;
	private BaseFragment fragment = null;
	private ConnectionRequest cr = null;

	public HttpAsyncTask(HttpAsyncTaskListener listener,BaseFragment fragment) {
		this.listener = listener;
		this.fragment = fragment;
	}



	@Override
	protected Bitmap doInBackground(ConnectionRequest... params) {
		Bitmap bm = null;
		// Only the first request is used; with none, cr stays null and a null bitmap is returned.
		if( params != null && params.length >=1 ){
			cr  = params[0];
			targetImage = cr.getImageView();
			bm = ImageCache.getImage(cr.getUrl());		
			if( bm == null ){
				try{
					Log.v("HttpAsyncTask","*************** Downloading "+cr.getUrl());
					URL url = new URL(cr.getUrl());
					URLConnection cnn = url.openConnection();
					cnn.setUseCaches(true);
					InputStream inputStream = cnn.getInputStream();
					FlushedInputStream fis = new FlushedInputStream(inputStream);
					InputStream bis = new DoneHandlerInputStream(fis);
					try {
						bm = BitmapFactory.decodeStream(bis);
						// scale bitmaps wider than the screen down to the screen width
						if( bm.getWidth() > this.fragment.getZentaro().getScreenWidth() ){
							int width = bm.getWidth();
							int height = bm.getHeight();
							// Example: a 2160x1440 decode on a 1080-wide screen gives ratio 2.0
							// and a 1080x720 result.
							float ratio = ((float)bm.getWidth()/(float)this.fragment.getZentaro().getScreenWidth());
							Bitmap scaled = Bitmap.createScaledBitmap(bm,this.fragment.getZentaro().getScreenWidth(),(int)(bm.getHeight()/ratio),true);   
							// createScaledBitmap can hand back the source bitmap itself, so
							// recycling is skipped in that case to keep the result usable.
							if( scaled != bm ){
								bm.recycle();
								bm = scaled;
							}
							Log.w("HttpAsyncTask","*************** huge bitmap "+cr.getUrl()+" "+width+"x"+height+" scaled to "+scaled.getWidth()+"x"+scaled.getHeight());
						}
					} catch (Exception e) {
						Log.e("HttpAsyncTask","Error decoding bitmap. Out of Memory Exception?");
					} finally {
						try {
							// Closing the connection's own stream releases it whether decoding
							// worked or not.
							inputStream.close();
						} catch (IOException closeEx) {
							Log.w("HttpAsyncTask","Error closing stream for "+cr.getUrl());
						}
					}
				}
				catch(MalformedURLException ex){
					ex.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}




	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			// Keeps calling the wrapped skip until n bytes are skipped or a call skips none; e.g.
			// n=100 with calls skipping 60 then 40 returns 100, while 60 then 0 returns 60.
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					break;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if( result != null ){
			ImageCache.putImage(cr.getUrl(), result );
			if( targetImage != null ){
				if( fragment.isAdded() ){
					int w = targetImage.getWidth();
					int h = targetImage.getHeight();  
					// A view that has not been laid out yet reports zero size, so the bitmap's own
					// size is used instead.
					if( w == 0 || h == 0 ){
						w = result.getWidth();
						h = result.getHeight();
					}
					targetImage.setImageBitmap(result);
					ViewGroup.LayoutParams layoutParams = targetImage.getLayoutParams();
					layoutParams.width = w;
					layoutParams.height = h;  
					Log.v("HttpAsyncTask.onPostExecute",cr.getUrl()+" bitmap: "+layoutParams.width+", "+layoutParams.height+", "+w+", "+h);
					targetImage.setLayoutParams(layoutParams);					
					targetImage.invalidate();
				}
			}
		}
		// The listener is told on every finish, including a failed download.
		listener.onHttpAsyncTaskFinish(cr);
	}

	@Override
	protected void onPreExecute() {

	}

}
