/*
 * Fragment that downloads an RSS feed from the URL in its param, parses it with SAX and lists the
 * item titles as clickable rows. loadDataImpl sends the request. connectionSucceeded parses the
 * response text with a namespace-aware reader, and the inner handler collects items. At
 * endDocument the handler calls buildScreen, which rebuilds the rows on the UI thread. Tapping a
 * row swaps this fragment for an RSSItemView of that item and puts the change on the back stack.
 * The refreshing flag is set when a request starts and cleared on success, on failure and on
 * resume.
 */
package com.zentaro.ui.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSFragment extends CategoryBaseFragment {
	
	private static final String TAG = RSSFragment.class.toString();

	private LinearLayout rssContent;
	private boolean refreshing = false;
	
	/**
	 * Collects character data between tags into one buffer. Each element start clears the buffer,
	 * so at an element's end the buffer holds that element's own text, provided the element has no
	 * child elements.
	 */
	private class RSSParser extends DefaultHandler {
		private StringBuilder currentString = null;
		
		/**
		 * Stays null until the first item element, so channel-level title, link and description
		 * elements are skipped by endElement.
		 */
		private RSSItem currentItem = null;
		private ArrayList<RSSItem> items = new ArrayList<RSSItem>();
		
		public RSSParser() {		
			
		}
		
		@Override
		public void startDocument() {
			currentString = new StringBuilder();
		}
		
		@Override
		public void endDocument() {
			//build the UI 
			buildScreen(items);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			currentString.append(ch, start, length);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			
			if ("item".equals(localName)){
				//new item 
				currentItem = new RSSItem();
			}
			// The enclosure's url attribute becomes the current item's thumbnail; an enclosure
			// without a url leaves the thumbnail unset.
			if ("enclosure".equals(localName)){
				String url = attributes.getValue("url");
				if (url != null)
					currentItem.setThumbnail(url);
			}
			
			//reset string builder
			currentString.delete(0, currentString.length());			
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Inside an item, each known tag copies the buffered text into its field and clears
			// the buffer, so <title>News</title> sets the title to "News"; other tags are ignored.
			if (currentItem != null) {
				if ("title".equals(localName)){
					currentItem.setTitle(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				if ("pubDate".equals(localName)){
					currentItem.setDate(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				if ("category".equals(localName)){
					currentItem.setCategory(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				if ("description".equals(localName)){
					currentItem.setDescription(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				if ("guid".equals(localName)){
					currentItem.setGuid(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				if ("link".equals(localName)){
					currentItem.setLink(currentString.toString());
					currentString.delete(0, currentString.length());
				}
				// An item is added when its closing tag arrives; currentItem is replaced only when
				// the next item starts.
				if ("item".equals(localName)){
					items.add(currentItem);
					Log.v("RSSFragment", "adding item " + currentItem);
				}
			} else {
				Log.v("RSSFragment", "item not supported " + currentItem);							
			}
			
		}
		
		@Override
		public void error(SAXParseException e) {
			connectionFailed(null);
		}
	}
	
	public static CategoryBaseFragment newInstance(String param1, String param2, Category category) {
		RSSFragment fragment = new RSSFragment();
		initialize(fragment, param1, param2, category);
		
		return fragment;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);	
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.widget_rss, container, false);
		rssContent = (LinearLayout)view.findViewById(R.id.rss_content);
		
		return view;
	}
	
	/**
	 * Called from the parser's thread during endDocument, so all view work happens inside
	 * runOnUiThread.
	 */
	protected void buildScreen(final ArrayList<RSSItem> items) {
		getResources();

		runOnUiThread(new Runnable() {
			public void run() {
				// Old rows are removed first, so a reload replaces the list instead of appending
				// to it.
				rssContent.removeAllViews();
				// Manually inflating the view
				for (int i=0;i<items.size();i++){
					// Each row is a padded outer layout around a full-width layout that holds the
					// clickable title, bound to its item through RSSClickListener.
					LinearLayout l = new LinearLayout(getZentaro()); 
					l.setPadding(0, 2, 0, 2);
					LinearLayout controller = new LinearLayout(getZentaro());
					controller.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					TextView title = new TextView(getZentaro());
					title.setTextColor(Color.BLACK);
					title.setBackgroundResource(R.drawable.table_view_cell);
					title.setPadding(10, 15, 5, 15);
					title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					title.setText(items.get(i).getTitle());
					title.setFocusable(true);
					title.setClickable(true);
					title.setOnClickListener(new RSSClickListener(items.get(i)));
					controller.addView(title);
					l.addView(controller);
					rssContent.addView(l);
				}
				rssContent.postInvalidate();
			}
		});
	}	
	
	/**
	 * Called when the request failed
	 */
	@Override
	public void connectionFailed(ConnectionResponse response) {
		// This method is also reached from connectionSucceeded when parsing throws, with the
		// response that failed to parse.
		super.connectionFailed(response);
		dismissProgressDialog();
		refreshing = false;
	}
	
	@Override
	public void connectionSucceeded(ConnectionResponse response) {
		super.connectionSucceeded(response);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			spf.setNamespaceAware(true); // the handler matches localName, which only namespace processing fills
			SAXParser sp = spf.newSAXParser(); 
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities of the feed
			try {
				// Disabling external entities stops the parser from loading outside resources
				// named in the feed; a parser that lacks these features only logs a warning and
				// parses anyway.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.w(TAG, "External entity features not supported", e);
			}
			RSSParser rssParser = new RSSParser();
			xr.setContentHandler(rssParser);
			// The response text is turned back into bytes with the platform default charset before
			// the parser reads it.
			xr.parse(new InputSource(new ByteArrayInputStream(response.getTextData().getBytes()))); 		
		} catch (Exception e) {
			Log.w(TAG, "Error parsing RSS:" + this.getParam(), e);
			// Any setup or parse exception is logged with the feed URL and handled as a failed
			// connection.
			this.connectionFailed(response);
		}
		// The flag is cleared here on both paths, including after a parse failure.
		refreshing = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshing = false;
		// On each resume the flag is reset and a load is requested; false is passed to the base
		// loadData.
		loadData(false);
	}

	@Override
	public void loadDataImpl(boolean b) {
		refreshing = true;
		this.startAnimation();
		// This fragment is passed to the request as the receiver of the response.
		ConnectionRequest connectionRequest = new ConnectionRequest(1, getParam(), this);
		connectionRequest.setZentaroWebService(false);
		ServerRequestSolver.singleton().request(connectionRequest);		
	}	
	
	/**
	 * Keeps its own item, so each row opens its own entry.
	 */
	class RSSClickListener implements View.OnClickListener {
		private RSSItem item;
		private RSSClickListener(RSSItem item) {
			this.item = item;
		}
		public void onClick(View v) {
			FragmentTransaction ft = getZentaro().getSupportFragmentManager().beginTransaction(); // Start a new FragmentTransaction
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // Set fragment transition
			// Removing the list and adding the item view over android.R.id.content in one
			// transaction, with a back stack entry, lets Back bring the list back.
			ft.remove(RSSFragment.this);
			ft.add(android.R.id.content, RSSItemView.newInstance(this.item), "rssitem");
			ft.addToBackStack("rssitem"); // Add to back stack (back button)
			ft.commit();
		}
	}	
}
