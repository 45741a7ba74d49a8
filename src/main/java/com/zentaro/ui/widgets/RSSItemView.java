/*
 * Fragment that shows one RSS item: its description as HTML in a WebView, followed by a translated
 * "more" link to the item's link, and the item's thumbnail when one is present. The item is set by
 * newInstance and is read only in onCreateView.
 */
package com.zentaro.ui.widgets;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.fragments.BaseFragment;

public class RSSItemView extends BaseFragment {
	
	private RSSItem item;
	
	public static RSSItemView newInstance(RSSItem item) {
		RSSItemView newItem = new RSSItemView();
		newItem.item = item;
		
		return newItem;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.widget_rss_item, container, false);
	
		WebView rssTextContent = (WebView) view.findViewById(R.id.rss_content);
		// The description is inserted as raw HTML, while the link is HTML-encoded inside the href;
		// a null link becomes the literal text "null".
		rssTextContent.loadDataWithBaseURL("fake://not/needed", 
				item.getDescription() + "<br/><a href='"+TextUtils.htmlEncode(item.getLink() != null ? item.getLink() : "null")+"'>"+ResourceHelper.singleton().optI18nString("moreKey")+"... </a>", 
				"text/html", "utf-8", "");
		
		ImageView enclosureImage = (ImageView) view.findViewById(R.id.enclosure_image);
		// A blank or whitespace-only thumbnail hides the image view instead of loading anything.
		if (item.getThumbnail() != null && item.getThumbnail().trim().length() > 0) {	
			ImageLoader.loadImage(item.getThumbnail(), enclosureImage);
		} else {
			enclosureImage.setVisibility(View.GONE);
		}
			
		return view;
	}	
}
