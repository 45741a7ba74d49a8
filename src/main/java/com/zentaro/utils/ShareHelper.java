/*
 * Offers a chooser of sharing apps and sends content to the one picked. publishItem builds a
 * subject, a message and a link from an Item and localized resources, then calls share. share
 * finds activities that accept text/plain ACTION_SEND and keeps those whose package name contains
 * "facebook", "mail" or "twitter". It lists them in a dialog through ShareIntentListAdapter. A
 * Facebook pick opens a ShareDialog with link content; any other pick gets an explicit intent
 * carrying the link and text, cut to TWITTER_MAX_LENGTH for Twitter.
 */
package com.zentaro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ShareHelper {
	/**
	 * Renders each entry, which must be a ResolveInfo, as a row with the app's label and icon
	 * taken from the given layout.
	 */
	public class ShareIntentListAdapter extends ArrayAdapter<Object> {
		  Activity	activity;
		  private final Object[] items;
		  int		layoutResId;
				  
		  public ShareIntentListAdapter(Activity context, int textViewResourceId,  Object[] objects) {
			  super(context, textViewResourceId, objects);
			  activity = context;
			  items = objects;
			  layoutResId = textViewResourceId;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater = activity.getLayoutInflater();
			  View rowView = inflater.inflate(layoutResId, null);
			  TextView textView = (TextView) rowView.findViewById(R.id.Text);
			  // The label and icon come from the application rather than the activity, so two
			  // activities of one app show the same name.
			  String text = ((ResolveInfo)items[position]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
			  textView.setText(text);

			  ImageView imageView = (ImageView) rowView.findViewById(R.id.AppImage);
			  Drawable icon = ((ResolveInfo)items[position]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager());
			  imageView.setImageDrawable(icon);
			  return rowView;
		  }
	}

	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * This field is public and not final, so other code can change the Twitter cut-off at runtime.
	 */
	public static int TWITTER_MAX_LENGTH	= 140;

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static boolean pendingPublishReauthorization = false;
	private static ShareIntentListAdapter shareIntentAdapter = null;

	/**
	 * Returns false at the first element missing from superset. An empty subset gives true, and
	 * duplicates do not matter.
	 */
	public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * The subtitle key depends on whether the item is a ServiceProvider. A null description
	 * becomes "" so the message never contains "null". A null or empty link falls back to the
	 * "link" resource.
	 */
	public void publishItem(final FragmentActivity activity, Item item){
		final String	subtitle;
		if(item instanceof ServiceProvider){
			subtitle = ResourceHelper.singleton().optI18nString("spShareEmailKey");
		}else{
			subtitle = ResourceHelper.singleton().optI18nString("opportunityShareEmailKey");
		}
		String desc	= item.getDescription();
		if(desc==null) desc = "";
		String	link	= item.getLinkTo();
		if((link==null)||(link.length()==0)){
			link = (String) ResourceHelper.singleton().getResource("link");			
		}
		final String message = subtitle + "\n" + desc;
			
		String title;
		if(item instanceof ServiceProvider){
			title = ((ServiceProvider)item).getServiceName();
		}else{
			title = item.getName();
		}

		share(activity, title, message, item.getImage(), link);
	}
	
	public void share(final Activity activity, final String subject, final String text, final String imageUrl, final String link){
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		/* Build the list of intents that can handle this type of action */
		PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> activitiesList = pm.queryIntentActivities(shareIntent, 32);
		// With no matching activities, no dialog appears and the method returns silently. If none
		// pass the name filter, the dialog is shown with an empty list.
		if(!activitiesList.isEmpty()){
		/* Remove all unnecessary intents */
			List<ResolveInfo> filteredList = new ArrayList<ResolveInfo>();
			for(ResolveInfo resInfo:activitiesList){
				String appName = resInfo.activityInfo.packageName;
				// This is a plain substring test on the package name, so any package containing
				// "mail" anywhere, such as com.example.mailclient, is kept.
				if((appName.indexOf("facebook")>-1) ||
				   (appName.indexOf("mail")>-1) ||
				   (appName.indexOf("twitter")>-1)){
				  filteredList.add(resInfo);
				}
			}

		/* Display list of items to share */
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(ResourceHelper.singleton().optI18nString("shareKey"));

			final ShareIntentListAdapter adapter = new ShareIntentListAdapter(activity, 
															R.layout.basic_list_item, 
															filteredList.toArray());
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ResolveInfo item = (ResolveInfo) adapter.getItem(which);
					if(item.activityInfo.packageName.contains("facebook")){
						// Facebook receives structured link content (title, URL, description,
						// image) instead of a text intent.
						ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle(subject).setContentUrl(Uri.parse(link)).setContentDescription(text).setImageUrl(Uri.parse(imageUrl)).build();
						ShareDialog shareDialog= new ShareDialog(activity);
						
						shareDialog.show(content);
					}else{
						// The link comes first, so Twitter truncation cuts the text and keeps the
						// link. A 200-character message keeps only its first 140 characters.
						String message = link + "\n" + text;
						// > Twitter Special
						if(item.activityInfo.packageName.contains("twitter")){
							if(message.length()>TWITTER_MAX_LENGTH){
								message = message.substring(0,TWITTER_MAX_LENGTH);
							}
						}
						// < Twitter Special
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						// Naming the chosen component sends the intent straight to that activity
						// instead of opening a system chooser.
						shareIntent.setClassName(item.activityInfo.packageName, item.activityInfo.name);
			        	shareIntent.setType("text/plain");
			        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			        	shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			        	activity.startActivity(shareIntent);
					}
				}
			}).create().show();
		}
	}
}
