/*
 * Renders ItemInterface entries as list rows from R.layout.list_item, reusing row views through a
 * ViewHolder stored as the row's tag. Each row gets its background color, an image through
 * ImageLoader, the name and the distance. When the item has attributed fields, spannable text
 * built by AttributedFieldUtils replaces title and extra and fills subtitle and price. Iconify
 * then turns icon markers in that text into icons.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;
import com.zentaro.datamodel.ItemInterface;
import com.zentaro.main.R;

import java.util.ArrayList;
import java.util.Map;

public class ItemAdapter extends ArrayAdapter<ItemInterface> {
	
	Activity activity;
	int layoutResource;
	
	public ItemAdapter(Activity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		this.activity = activity;
		layoutResource = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemInterface item = getItem(position);
		View rowView = convertView;
		ViewHolder holder;
		// Only a new row is inflated and has its child views looked up; a recycled row reuses the
		// holder from its tag.
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.list_item, null);
			holder.contentView = rowView.findViewById(R.id.contentView);
			holder.itemImage = (ImageView) rowView.findViewById(R.id.itemImage);
			holder.titleView = (TextView) rowView.findViewById(R.id.tvTitle);
			holder.subtitleView = (TextView) rowView.findViewById(R.id.tvSubtitle);
			holder.extraView = (TextView) rowView.findViewById(R.id.tvSubtitle2);
			holder.priceView = (TextView) rowView.findViewById(R.id.tvSubtitle3);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		Integer cellColor = item.getCellColor();
		// A null color leaves whatever background the recycled row already had.
		if(cellColor != null) {
			holder.contentView.setBackgroundColor(cellColor);
		}
		//TODO Include a better place holder
		holder.itemImage.setBackgroundResource( R.color.place_holder_gray );
		// With -1, ImageLoader makes neither placeholder call, so the gray background set just
		// before shows until the image arrives.
		ImageLoader.loadImage(item.getImage(), -1, holder.itemImage, null, activity);
		// Title and extra get plain data first and are overwritten below when attributed fields
		// exist.
		holder.titleView.setText(item.getName());
		holder.extraView.setText(item.getDistanceFromUser());
		
		Map<String, ArrayList<Map<String, Object>>> attributedFields = item.getAttributedFields(); 
		if(attributedFields != null) {
			ArrayList<Map<String, Object>> attrTitle = attributedFields.get("title");
			holder.titleView.setText(AttributedFieldUtils.buildSpannable(attrTitle, item), TextView.BufferType.SPANNABLE);
			Iconify.addIcons( holder.titleView );
			
			ArrayList<Map<String, Object>> attrSubtitle = attributedFields.get("subtitle");
			// The subtitle view is shown only for a non-empty subtitle list and hidden otherwise,
			// since a recycled row may still have it visible.
			if(attrSubtitle.size() != 0) {
				holder.subtitleView.setVisibility(View.VISIBLE); 
				holder.subtitleView.setText(AttributedFieldUtils.buildSpannable(attrSubtitle, item), TextView.BufferType.SPANNABLE);
				Iconify.addIcons( holder.subtitleView );
			} else {
				holder.subtitleView.setVisibility(View.GONE); 
			}
			
			ArrayList<Map<String, Object>> attrExtra = attributedFields.get("extra");
			holder.extraView.setText(AttributedFieldUtils.buildSpannable(attrExtra, item), TextView.BufferType.SPANNABLE);
			Iconify.addIcons( holder.extraView );
			
			ArrayList<Map<String, Object>> attrPrice = attributedFields.get("price");
			holder.priceView.setText(AttributedFieldUtils.buildSpannable(attrPrice, item), TextView.BufferType.SPANNABLE);
			Iconify.addIcons( holder.priceView );
		} else {
			// Without attributed fields the title and extra keep the name and distance set above,
			// while subtitle and price are cleared so nothing from a recycled row remains.
			holder.subtitleView.setVisibility(View.GONE);
			holder.priceView.setText("");
		}
		return rowView;
	}
	
	public static class ViewHolder {
		View contentView;
		ImageView itemImage;
		TextView titleView;
		TextView subtitleView;
		TextView extraView;
		TextView priceView;
	}

}
