/*
 * Binds category records to tiles of an asymmetric grid, reusing each inflated tile through a
 * ViewHolder stored in the view's tag. getActualView fills the badge and the tile's click
 * listener. It then either checks the image cache for the category icon or, when there is no icon,
 * shows the tile at once in the category's own colors. updateView paints the name, message and
 * colors, and the image callbacks call it again when a load succeeds or fails. setFragmentActivity
 * must run before the first getActualView, because it supplies both the inflater and the activity
 * that each click listener receives.
 */
package com.zentaro.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.ui.fragments.BaseFragment;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Class CategoryAdapter. This is the custom grid view adapter for categories.
 */
public class CategoryAdapter extends AsymmetricGridViewAdapter<CategoryItem> {
	private static final String TAG = "CategoryAdapter";
	private BaseFragment baseFragment;
	/**
	 * Adapter-wide switch that is ANDed with each category's own badge flag and count; turning it
	 * off hides every badge on the next bind.
	 */
	private boolean badgeVisible = true;
	/**
	 * -1 is 0xFFFFFFFF, opaque white, as an ARGB int. It is applied to badge text only when a tile
	 * is first inflated, so a reused tile keeps the color it got then.
	 */
	private Integer badgeColor = -1;
	/**
	 * Opaque black; used as the name color in full-color mode when the category has none.
	 * setTextColorKey replaces it.
	 */
	private Integer textColor = 0xFF000000;
	private FragmentActivity fragmentActivity;

	/**
	 * ANDed with each category's isNameVisible in updateView to decide whether the name label
	 * shows.
	 */
	private boolean textVisible = true;
	private Object textColorKey = "categoryTextColor";

	/**
	 * Stays null until setFragmentActivity is called, so inflating a tile before that fails.
	 */
	private LayoutInflater mLayoutInflater;

	private static final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();

	/**
	 * Instantiates a new category adapter.
	 * 
	 * @param context
	 *            the context
	 * @param listView
	 *            the grid view
	 * @param items
	 *            the items
	 */
	public CategoryAdapter(final Context context,
			final AsymmetricGridView listView, final List<CategoryItem> items) {
		super(context, listView, items);
		ResourceHelper.singleton().getColorResource("labelColor");
	}

	/**
	 * As category item.
	 * 
	 * @param categories
	 *            the categories
	 * @return the list
	 */
	public static List<CategoryItem> asCategoryItem(
			final ArrayList<Category> categories) {
		// Wraps each category in input order, so an empty list gives an empty list and positions
		// match the source.
		final List<CategoryItem> items = new ArrayList<>();
		for (int i = 0; i < categories.size(); i++) {
			final CategoryItem item = new CategoryItem(categories.get(i));
			items.add(item);
		}
		return items;
	}

	/**
	 * Deactivate name.
	 * 
	 * @param nameText
	 *            the name text
	 */
	private void deactivateName(final TextView nameText) {
		nameText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Activate name.
	 * 
	 * @param category
	 *            the category
	 * @param nameText
	 *            the name text
	 */
	public void activateName(final Category category, final TextView nameText) {
		nameText.setVisibility(View.VISIBLE);
		String name = category.getName();
		// Both a null name and the literal text "null" show as an empty label rather than the
		// word.
		if (name == null || "null".equals(name)) {
			name = "";
		}
		nameText.setText(name);
	}

	@Override
	public View getActualView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh inflation looks up subviews, builds the click listener and loads the label
		// image; a recycled view reuses all of these from its tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.loadable_image, parent, false);
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.categoryImage = (RuledSizeImageView) convertView
					.findViewById(R.id.ivCategory);
			holder.categoryImage.setStaticAspectRatio(false);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.loadable_image_text_name);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.tvMessage);
			holder.badgeText = (TextView) convertView
					.findViewById(R.id.loadable_image_badge_text);
			holder.badgeView = convertView.findViewById(R.id.vBadge);
			holder.loadingImage = (ImageView) convertView
					.findViewById(R.id.ivLoading);
			if (this.badgeColor != null) {
				holder.badgeText.setTextColor(this.badgeColor);
			}
			
			holder.labelImage = (ImageView) convertView
					.findViewById(R.id.ivLabel);
			// The listener starts with no category and is re-pointed at each bind, so one listener
			// serves every category the tile shows over its life.
			holder.clickListener = new CategoryClickListener(
					this.getFragmentActivity(), null);
			
			holder.categoryImage.setOnClickListener(holder.clickListener);
			
			// The label image is the same for every tile, so it is loaded once per inflated view
			// instead of on every bind.
			ImageLoader.loadResourceImage("label", holder.labelImage);
			
			convertView.setTag(holder);
			
			holder.offlineText = (TextView) convertView.findViewById(R.id.tvOffline);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Category category = this.getItem(position).getCategory();
		
		holder.categoryImage.setClickable(true);
		holder.categoryImage.setFocusable(true);
		
		// Rebinding must update both the listener and boundCategory. The async image callbacks
		// compare boundCategory with the category they were started for and drop results for a
		// tile that has since been reused.
		holder.clickListener.setCategory(category);
		holder.boundCategory = category;

		// The badge needs all three conditions; for example, a count of 0 gives GONE, so the badge
		// takes no space, unlike the name, which is made INVISIBLE.
		if (this.isBadgeVisible() && category.isBadgeVisible()
				&& category.getNumOpportunities() != 0) {
			holder.badgeText.setText(category.getNumOpportunities() + "");
			holder.badgeView.setVisibility(View.VISIBLE);
		} else {
			holder.badgeView.setVisibility(View.GONE);
		}
		if (category.getIcon() != null) {
						
			final String finalUrl = category.getIcon();
			
			// The tile is first drawn in placeholder style (gray background, white text), and the
			// callbacks repaint it once the icon outcome is known.
			updateView(category, holder, false);
			
			holder.offlineText.setVisibility(View.GONE);
			
			holder.loadingImage.setVisibility(View.GONE);
			
			if (!ImageLoader.isImageInCache(
					holder.categoryImage,  0, 
					category.getIcon(), new Callback() {

				@Override
				public void onSuccess() {
					// Ignores a late result for a tile that has been rebound to another category
					// while the lookup ran.
					if (holder.boundCategory != category) return;
					updateView(category, holder, true);
					ImageLoader.loadImage(category.getIcon(), holder.categoryImage);
				}

				@Override
				public void onError() {
					if (holder.boundCategory != category) return;
					updateView(category, holder, false);
					Log.d(TAG, "Loading visible:" + category.getName());
					
					// -1 means there is no connection
					if (ZentaroApplication.getConnType() != -1) {
						// With a connection, a loading indicator shows while the icon is fetched.
						// Either outcome hides it, and only a failure reveals the offline label
						// while the tile stays in placeholder style.
						holder.loadingImage.setVisibility(View.VISIBLE);
						Callback loadListener = new Callback() {

							@Override
							public void onSuccess() {
								if (holder.boundCategory != category) return;
								updateView(category, holder, true);
								
								Log.d(TAG, "Loading Gone 1:" + category.getName());
								holder.loadingImage.setVisibility(View.GONE);
							}

							@Override
							public void onError() {
								if (holder.boundCategory != category) return;
								Log.d(TAG, "Loading Gone 2:" + category.getName());
								holder.loadingImage.setVisibility(View.GONE);			
								holder.offlineText.setVisibility(View.VISIBLE);
							}
							
						};
						ImageLoader.loadImage(finalUrl, 
								holder.categoryImage, 
								null, 0, null, false, false,
								loadListener);
					} else {
						// Without a connection, the offline label is shown and an offline copy of
						// the icon is requested instead of a network load.
						holder.offlineText.setVisibility(View.VISIBLE);
						
						ImageLoader.loadOfflineImage(category.getIcon(), false, holder.categoryImage);
					}
				}
			
			
			})) {
			}

		} else {
			// No icon: the Picasso request is cancelled so a load started for this view's previous
			// category cannot land here, then the image is cleared and the tile gets full colors
			// immediately.
			holder.offlineText.setVisibility(View.GONE);
			holder.loadingImage.setVisibility(View.GONE);
			ImageLoader.singletonPicasso(getFragmentActivity()).cancelRequest(holder.categoryImage);
			holder.categoryImage.setImageDrawable(null);
			updateView(category, holder, true);
		}

		return convertView;
	}

	/**
	 * Gets the base fragment.
	 * 
	 * @return the base fragment
	 */
	public BaseFragment getBaseFragment() {
		return this.baseFragment;
	}

	/**
	 * Gets the fragment activity.
	 * 
	 * @return the fragment activity
	 */
	public FragmentActivity getFragmentActivity() {
		return this.fragmentActivity;
	}

	/**
	 * Checks if is badge visible.
	 * 
	 * @return true, if is badge visible
	 */
	public boolean isBadgeVisible() {
		return this.badgeVisible;
	}

	/**
	 * Checks if is text visible.
	 * 
	 * @return true, if is text visible
	 */
	public boolean isTextVisible() {
		return this.textVisible;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Sets the badge visible.
	 * 
	 * @param badgeVisible
	 *            the new badge visible
	 */
	public void setBadgeVisible(final boolean badgeVisible) {
		this.badgeVisible = badgeVisible;
	}

	/**
	 * Sets the base fragment.
	 * 
	 * @param baseFragment
	 *            the new base fragment
	 */
	public void setBaseFragment(final BaseFragment baseFragment) {
		this.baseFragment = baseFragment;
	}

	/**
	 * Sets the fragment activity.
	 * 
	 * @param fragmentActivity
	 *            the new fragment activity
	 */
	public void setFragmentActivity(final FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
		// The inflater is tied to this activity; getActualView depends on this call having been
		// made.
		mLayoutInflater  = LayoutInflater.from(
				fragmentActivity);
	}

	/**
	 * Sets the text color key.
	 * 
	 * @param textColorKey
	 *            the new text color key
	 */
	public void setTextColorKey(final Object textColorKey) {
		// The key is resolved to a color immediately, so later changes to the resource table do
		// not reach this adapter until the method is called again.
		this.textColor = ResourceHelper.singleton().getColorResource(
				textColorKey);
	}

	/**
	 * Sets the text visible.
	 * 
	 * @param textVisible
	 *            the new text visible
	 */
	public void setTextVisible(final boolean textVisible) {
		this.textVisible = textVisible;
	}

	/**
	 * Update view.
	 * 
	 * @param category
	 *            the category
	 * @param holder
	 *            the holder
	 * @param alt
	 *            true to use the category's own colors, false for the
	 *            placeholder look
	 */
	public void updateView(final Category category, final ViewHolder holder,
			final boolean alt) {
		// The name shows only when both the adapter flag and the category flag allow it.
		if (this.isTextVisible() && category.isNameVisible()) {
			this.activateName(category, holder.nameText);
		} else {
			this.deactivateName(holder.nameText);
		}
		
		// A message needs the visibility flag and non-empty text; a null or "" message hides the
		// message view.
		if (category.isMessageVisible() 
				&& category.getMessage() != null 
				&& category.getMessage().length() > 0) {
            int fontSize = 0, lines = 0;
			int gravityV, gravityH;
			
			holder.messageText.setVisibility(View.VISIBLE);
			if (category.getMessageTextColor() != null) {
				holder.messageText.setTextColor(
					category.getMessageTextColor());
			} else {
				holder.messageText.setTextColor(Color.BLACK);
			}
			holder.messageText.setBackgroundColor(
					category.getMessageBgColor());
			
			// Horizontal alignment sets the text gravity inside the view; any value other than
			// LEFT, CENTER or RIGHT gives NO_GRAVITY.
			if (category.getMessageHorizontalAlignment().equals(
					"LEFT")) {
				gravityH = Gravity.LEFT;
			} else if (category.getMessageHorizontalAlignment().equals(
					"CENTER")) {
				gravityH = Gravity.CENTER_HORIZONTAL;
			} else if (category.getMessageHorizontalAlignment().equals(
					"RIGHT")) {
				gravityH = Gravity.RIGHT;
			} else {
				gravityH = Gravity.NO_GRAVITY;
			}
			holder.messageText.setGravity(gravityH);
			
			// Vertical alignment goes into the FrameLayout layout params, which position the whole
			// message view in its parent; unknown values fall back to TOP.
			if (category.getMessageVerticalAlignment().equals(
					"TOP")) {
				gravityV = Gravity.TOP;
			} else if (category.getMessageVerticalAlignment().equals(
					"CENTER")) {
				gravityV = Gravity.CENTER_VERTICAL;
			} else if (category.getMessageVerticalAlignment().equals(
					"BOTTOM")) {
				gravityV = Gravity.BOTTOM;
			} else {
				gravityV = Gravity.TOP;
			}
			FrameLayout.LayoutParams paramsText = (FrameLayout.LayoutParams) holder.messageText.getLayoutParams();
			paramsText.gravity = gravityV;
			holder.messageText.setLayoutParams(paramsText);
			
			
			
			holder.messageText.setText(category.getMessage());
			// Size codes map to a dimension and a line limit: 1 gives XL with 3 lines, 2 gives L
			// with 3, 3 gives M with 4, and 4 gives S with 5.
			switch (category.getMessageFontSize()) {
			case 1: // XL
				fontSize = R.dimen.category_message_font_size_xl;
				lines = 3;
				break;
			case 2: // L
				fontSize = R.dimen.category_message_font_size_l;
				lines = 3;
				break;
			case 3: // M
				fontSize = R.dimen.category_message_font_size_m;
				lines = 4;
				break;
			case 4:	// S
				fontSize = R.dimen.category_message_font_size_s;
				lines = 5;
				break;
			}
			
			// getDimensionPixelSize already returns pixels, so the size is set in PX units to
			// avoid scaling it a second time.
			holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.messageText.getResources().getDimensionPixelSize(fontSize));
			
			holder.messageText.setMaxLines(lines);
		} else {
			// INVISIBLE rather than GONE keeps the message's space in the tile layout.
			holder.messageText.setVisibility(View.INVISIBLE);
		}
		
		
		Integer nameTextColor;
		Integer nameBgColor;
		Integer messageTextColor;
		Integer messageBgColor;
		Integer iconBgColor;
		// alt false is the placeholder look: gray background, white text and transparent label
		// backgrounds. alt true takes the category's colors with fallbacks.
		if (!alt) {
			nameTextColor = Color.WHITE;
			nameBgColor = Color.TRANSPARENT;
			messageTextColor = Color.WHITE;
			messageBgColor = Color.TRANSPARENT;
			holder.rootView.setBackgroundResource(R.color.place_holder_gray);
			
			// In placeholder style, a tile without a message always shows its name, even when the
			// text or name visibility flags would hide it.
			if (!category.isMessageVisible() || 
					category.getMessage() == null 
					|| category.getMessage().length() == 0) {
				holder.nameText.setText(category.getName());
				activateName(category, holder.nameText);
			}
		} else {
			// The name color falls back to the adapter's textColor, the message color to black,
			// and the icon background to transparent.
			nameTextColor = category.getNameTextColor() == null ? this.textColor
					: category.getNameTextColor();
			nameBgColor = category.getNameBgColor();
			messageTextColor = category.getMessageTextColor() == null ? Color.BLACK
					: category.getMessageTextColor();
			messageBgColor = category.getMessageBgColor();
			iconBgColor = category.getIconBgColor() == null ? Color.TRANSPARENT
					: category.getIconBgColor(); 
			
			
			
			holder.rootView.setBackgroundColor(iconBgColor);
		}
		if (category.getMessageTextColor() != null) {
			holder.messageText.setTextColor(category.getMessageTextColor());
		} else {
			holder.messageText.setTextColor(Color.BLACK);
		}
		// These colors are applied last, so they override the message color set earlier in this
		// method.
		holder.nameText.setTextColor(nameTextColor);
		holder.nameText.setBackgroundColor(nameBgColor);
		
		
		holder.messageText.setTextColor(messageTextColor);
		holder.messageText.setBackgroundColor(messageBgColor);
	}

	/**
	 * Caches one tile's subviews, its reusable click listener and the category it currently shows.
	 */
	static class ViewHolder {
		RuledSizeImageView categoryImage;
		TextView nameText;
		
		TextView badgeText;
		TextView messageText;
		View badgeView;
		ImageView labelImage;
		ImageView loadingImage;
		TextView offlineText;
		CategoryClickListener clickListener;
		View rootView;
		Category boundCategory;
	}

}
