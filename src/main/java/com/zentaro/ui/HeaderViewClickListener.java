/*
 * Turns a tap on a header gallery pager into navigation. setViewPager and setGallery must both be
 * called first. Taps then reach onClick either as a plain click or through a gesture detector's
 * confirmed single tap. onClick reads the pager's current page, looks up the gallery item at that
 * index and maps its URL type to a type and value for the superclass's five-argument onClick. For
 * category items it fills the shared Category first.
 */
package com.zentaro.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Gallery;
import com.zentaro.datamodel.GalleryItem;

public class HeaderViewClickListener  extends WidgetClickListener {
	
	ViewPager viewPager;
	Gallery gallery;	
	
	public HeaderViewClickListener(FragmentActivity activity) {
		// The fresh Category is the object that getCategory later returns, and onClick changes it
		// in place for category items.
		super(activity, new Category());
	}
	
	public Gallery getGallery() {
		return gallery;
	}
	
	@Override
	public void onClick(View v) {
		if((viewPager != null) && (gallery != null)) {
			int index = viewPager.getCurrentItem();
			// An index at or past the item count, or any type other than the four listed below,
			// leads to no action.
			if(index < gallery.getItemCount()) {
				GalleryItem galleryItem = gallery.getItem(index);
				Category categoryPrev = getCategory();
				String type = galleryItem.getUrlType();
				
				if("service_provider".equals(type)
					|| "opportunity".equals(type)
					|| "category".equals(type)
					|| "web".equals(type)) {
					
					String value = galleryItem.getUrlId();
					if("service_provider".equals(type)) {
						type = "service_provider";
					} else if("web".equals(type)) {
						// Example: an item of type web is passed on as webview, with its full URL
						// as the value instead of its id.
						type = "webview";
						value = galleryItem.getFullUrl(); //Set full URL for opening in WebView
					} else if("category".equals(type)) {
						type = "category";
						// Category items become a top-level category: parent id 0, with id, name
						// and folder settings copied from the gallery item.
						categoryPrev.setParentID("0");
						categoryPrev.setId(value);
						categoryPrev.setName(galleryItem.getName());
						categoryPrev.setFolderTime(galleryItem.getFolder_time());
						categoryPrev.setNumSons(galleryItem.getNumSons());
						categoryPrev.setFolderPresented(galleryItem.getFolder_how());
						categoryPrev.setFolderOrder(galleryItem.getFolder_order());
					}
					
					setCategory(categoryPrev);
					super.onClick(v, type, value, galleryItem.getName(), categoryPrev);
					return;
				}
			}
		}
	}
	
	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}
	
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		if(viewPager!= null) {
			viewPager.setOnClickListener(this);
			//Single taps on the pager are detected here and forwarded to onClick
			final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(viewPager.getContext(), new TapGestureListener());
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning false leaves the event to the pager, so swiping still works while
					// the detector only watches for taps.
					return false;
				}
			});
		}
	}
	
	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	        HeaderViewClickListener.this.onClick(HeaderViewClickListener.this.viewPager);
	        return true;
	    }
	}

}
