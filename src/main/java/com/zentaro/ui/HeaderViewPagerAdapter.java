/*
 * Supplies the pages of the header gallery pager, one ImageFragment per gallery item. getItem
 * builds each page on demand, with the banner drawable as placeholder and the gallery's
 * placeholder URI. The page count follows the current gallery and is 0 while it is null. update
 * swaps in a new gallery and notifies the pager. Because getItemPosition reports every page as
 * gone, all pages are then rebuilt from the new gallery rather than reusing old fragments.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentaro.datamodel.Gallery;
import com.zentaro.main.R;

import java.util.ArrayList;
import java.util.List;

public class HeaderViewPagerAdapter extends FragmentStatePagerAdapter {

	private List<ImageFragment> mFragments = new ArrayList<ImageFragment>();
	private Gallery gallery;
	
	public HeaderViewPagerAdapter(FragmentManager fm, Gallery gallery) {
	    super(fm);
	    this.gallery = gallery;
	}
	
	private ImageView newImageView(Context context, Bitmap bitmap) {
		ImageView imageView  = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		return imageView;
		
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
	
	@Override
	public int getCount() {
		return gallery != null ? gallery.getItemCount() : 0;
	}
	
	public Gallery getGallery() {
		return gallery;
	}
	
	@Override
	public Fragment getItem(int position) {
		// ViewPager asks only for positions below getCount, so gallery is non-null here; the
		// fragment gets the item's data through its arguments.
		return ImageFragment.newInstance(gallery.getItem(position), R.drawable.banner, gallery.getPlaceHolderUri());
	}
	
	@Override
    public int getItemPosition(Object object) {
    // POSITION_NONE: the pages are re-created whenever notifyDataSetChanged is called 
    return -2;
    }
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}
	
	public void update(Gallery gallery) {
		setGallery(gallery);
		// Replacing the gallery without this call leaves the pager showing the old page count and
		// pages.
		notifyDataSetChanged();
	}
	
}
