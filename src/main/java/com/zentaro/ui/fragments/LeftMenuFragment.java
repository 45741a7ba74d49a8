/*
 * Builds and runs the app's side navigation menu. On attach, the fragment reads the offline "menu"
 * JSON array and parses it into a root MenuItem whose children become the menu rows. It can also
 * append an admin update/export row. Each reload builds a fresh MenuItemListAdapter from that root
 * and tells MenuItem.toList whether a session is active. Reloads happen on view creation, after
 * sign-out and on a language change. A row click is dispatched on the item's key to one of several
 * actions: a tab switch, a list or web fragment, the login activity, a sign-out confirmation or
 * the language picker.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.IteratorAdapter;
import com.zentaro.datamodel.MenuItem;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.main.TabManager;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.RuledSizeImageView;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.LanguageListener;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.OfflineData;

import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class LeftMenuFragment extends ListFragment implements LanguageListener {
	public static final String TAG = "LeftMenuFragment";
	/**
	 * Keys compared with MenuItem.getKey() in onListItemClick. A row whose key matches no branch
	 * is still tracked, but nothing else happens.
	 */
	public static final String KEY_FAVOURITES = "favourites";
	public static final String KEY_NOTIFICATIONS = "notifications";

	public static final String KEY_FEATURED = "featured";

	public static final String KEY_PREFERENCES = "preferences";
	public static final String KEY_ME = "me";
	public static final String KEY_SIGNIN = "signin";
	public static final String KEY_SIGNOUT = "signout";
	public static final String KEY_EXPLORE = "explore";
	public static final String KEY_PLANNER = "planner";
	public static final String KEY_LANGUAGES = "language";

	/**
	 * Together with BANNER_ASPECT_Y this gives a 520:255 banner ratio, so a banner 1040 pixels
	 * wide at that ratio is 510 pixels tall.
	 */
	public static final int BANNER_ASPECT_X = 520;

	public static final int BANNER_ASPECT_Y = 255;

	public static final String KEY_MY_COUPONS = "MyCoupons";
	

	public static final String KEY_WEB = "web";
	public static final String KEY_UPDATE_EXPORT_APP = "updateParse";
	public int[] imageResourcesIds = null;
	/**
	 * Key-to-drawable lookup, filled in the constructor for six menu keys.
	 */
	public Hashtable<String, Integer> imagesIdByKey = new Hashtable<String, Integer>();

	/**
	 * Root whose children are the menu rows. After init it is never null, because init installs an
	 * empty item before it tries to parse.
	 */
	private MenuItem rootMenuItem = null;
	private View view = null;

	private ListView lvMenu = null;
	private RuledSizeImageView iBanner;

	public LeftMenuFragment() {
		imagesIdByKey.put(LeftMenuFragment.KEY_EXPLORE,
				R.drawable.explorer);

		imagesIdByKey.put(LeftMenuFragment.KEY_PLANNER,
				R.drawable.planner);

		imagesIdByKey.put(LeftMenuFragment.KEY_SIGNIN,
				R.drawable.sign_in_v);
		imagesIdByKey.put(LeftMenuFragment.KEY_LANGUAGES,
				R.drawable.languages);
		imagesIdByKey.put(LeftMenuFragment.KEY_NOTIFICATIONS,
				R.drawable.notification);

		imagesIdByKey.put(LeftMenuFragment.KEY_ME, R.drawable.sign_in);

		// Registered from the constructor, so updateLanguage can arrive before any view exists.
		// reloadMenu checks for a null activity and a null list for that reason. Removed in
		// onDestroy.
		LanguageUtils.addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LanguageUtils.removeListener(this);
	}

	public MenuItem getRootMenuItem() {
		return rootMenuItem;
	}

	/**
	 * An empty root is installed first, so if reading or parsing the offline file throws, the menu
	 * stays empty rather than null and the exception is only logged. getActivity() must be
	 * non-null here, which holds when init is called from onAttach.
	 */
	public void init() {
		setRootMenuItem(new MenuItem());

		try {
			JSONArray jsonMenus = OfflineData.readJSONArrayFromOffline(
					getActivity().getBaseContext(), "menu");

			IteratorAdapter iaMenuArray = new IteratorAdapter(jsonMenus);

			MenuItem kiki = parse(iaMenuArray, true);
			setRootMenuItem(kiki);
		} catch (IOException _ex) {
			Log.e(TAG, "init", _ex);
		} catch (JSONException _ex) {
			Log.e(TAG, "init", _ex);
		}

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Runs before onCreateView, so the root is ready when the view's first reloadMenu builds
		// the adapter.
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			this.view = inflater.inflate(R.layout.left_menu, null);

			ResourceHelper.singleton().setBgColorFromResource(view,
					"menuBgColor");
	

		lvMenu = (ListView) view.findViewById(android.R.id.list);

		lvMenu.setCacheColorHint(android.R.color.transparent);

		iBanner = (RuledSizeImageView) this.view.findViewById(R.id.iBanner);
		iBanner.setAspectRatio(BANNER_ASPECT_X, BANNER_ASPECT_Y);



		// getActivity() is non-null here and lvMenu has just been set, so both guards in
		// reloadMenu pass and the first adapter is built.
		reloadMenu();

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					// We also support deprecated method
					@Override
					public void onGlobalLayout() {
						// The listener unregisters itself on its first callback. The header image
						// is therefore loaded once, after the view has been laid out, and not on
						// every later layout.
						if (view.getViewTreeObserver().isAlive()) {
							view.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
						ImageLoader.loadResourceImage("header", iBanner);
					}
				});

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter here is the MenuItemListAdapter set by reloadMenu, and the row's MenuItem
		// supplies the key compared below.
		MenuItemListAdapter menuAdapater = (MenuItemListAdapter) l.getAdapter();
		MenuItem menuItem = (MenuItem) menuAdapater.getItem(position);

		AppTracking.track("Menu clicked "+menuItem.getKey(),null,getActivity());

			if (LeftMenuFragment.KEY_EXPLORE.equals(menuItem.getKey())) {
				// Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name every back-stack entry
				// is popped before showContent runs. The host activity must be a Zentaro, or this
				// cast and the ones below throw ClassCastException.
				getActivity().getSupportFragmentManager().popBackStack(
						null, 1);
				((Zentaro)getActivity()).showContent();

			} else if (LeftMenuFragment.KEY_PLANNER.equals(menuItem.getKey())) {
				TabManager.changeFragment(getActivity(), "planner", true);

			} else if (LeftMenuFragment.KEY_FAVOURITES.equals(menuItem.getKey())) {

				// The favourites, notifications and coupons branches differ only in the last
				// newInstance argument and the tab tag. Each one titles the list with the row's
				// translated label.
				GenericListFragment fatherBf = GenericListFragment
						.newInstance(
								"",
								0,
								5);

				fatherBf.setLeftButtonType(0);
				fatherBf.setTitle(ResourceHelper.singleton().getI18nString(
						menuItem.getI18n()));

				TabManager.changeFragment(getActivity(), "favourites", true,fatherBf);

			} else if (LeftMenuFragment.KEY_NOTIFICATIONS
					.equals(menuItem.getKey())) {
				GenericListFragment fatherBf = GenericListFragment
						.newInstance(
						"",
						0,
						9);
				fatherBf.setLeftButtonType(0);
				fatherBf.setTitle(ResourceHelper.singleton().getI18nString(
						menuItem.getI18n()));

				TabManager.changeFragment(getActivity(), "notifications", true,fatherBf);
				
			} else if (LeftMenuFragment.KEY_MY_COUPONS
					.equals(menuItem.getKey())) {
				
				GenericListFragment fatherBf = GenericListFragment
						.newInstance(
						"",
						0,
						8);
				fatherBf.setLeftButtonType(0);
				fatherBf.setTitle(ResourceHelper.singleton().getI18nString(
						menuItem.getI18n()));

				TabManager.changeFragment(getActivity(), "my_coupons", true,fatherBf);
		
			
			} else if (LeftMenuFragment.KEY_ME.equals(menuItem.getKey())) {
				// With a profile URL the profile opens in a web view. Without one, the settings
				// tab opens instead.
				String urlProfile = ResourceHelper.singleton().getStringResource("onlinesettings_user_profile_web");
				Log.d(TAG, "urlProfile: "+urlProfile);
				if (urlProfile != null) {
					// The ${...} placeholders appended to the profile URL are left for
					// URLEngine.parseURL to fill.
					String urlFinal = URLEngine.parseURL(urlProfile
							+ "?destination_id=${destinationID}&user_id=${userID}&language_id=${languageID}");

					Category webCategory = new Category();
					webCategory.setParentID("0");
					webCategory.setName(ResourceHelper.singleton()
							.getI18nString(menuItem.getI18n()));
					
					BaseClickListener
							.changeFragment(WebViewFragment.newInstance("webview", urlFinal, webCategory),
									getActivity(), null, true);
					
					((Zentaro)getActivity()).showContent();
				}else{
					TabManager.changeFragment(getActivity(), "settings", true);
				}

			} else if (LeftMenuFragment.KEY_PREFERENCES.equals(menuItem.getKey())) {

				TabManager.changeFragment(getActivity(), "preferences", true);

			} else if (LeftMenuFragment.KEY_SIGNIN.equals(menuItem.getKey())) {

				Intent i = new Intent(getActivity().getBaseContext(),
						ZentaroLogin.class);
				// Started from the fragment, so the result is delivered back to this fragment with
				// request code 1.
				startActivityForResult(i, 1);

			} else if (LeftMenuFragment.KEY_SIGNOUT.equals(menuItem.getKey())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setMessage(ResourceHelper.singleton().getI18nString(
						"SignOutTitleKey"));

				// Confirming clears the stored login, the user and the session data and marks the
				// session inactive. reloadMenu then rebuilds the adapter from the session state
				// just changed.
				builder.setPositiveButton(
						ResourceHelper.singleton().getI18nString("OkBtnKey"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {


								SpSession.saveLogin(getActivity(), "none", null,
										null);

								SpSession.clearUser(getActivity());

								SpSession.singleton().clearSessionData();
								SpSession.singleton().setSessionActive(false);
								SpSession.singleton().updateSessionActive(
										getActivity());

								
								reloadMenu();

							}
						});

				// A null listener means Cancel only dismisses the dialog.
				builder.setNegativeButton(
						ResourceHelper.singleton().getI18nString("CancelBtnKey"),
						null);
				builder.show();

			} else if (LeftMenuFragment.KEY_LANGUAGES.equals(menuItem.getKey())) {
				// Only a confirmed choice calls showContent. Cancelling does nothing.
				LanguageUtils.selectLanguageDialog(getActivity(),
						new ActionListener() {

							@Override
							public void actionPerformed() {
								((Zentaro)getActivity()).showContent();
							}

							@Override
							public void actionCanceled() {

							}
						});

			} else if (LeftMenuFragment.KEY_WEB.equals(menuItem.getKey())) {

				Category webCategory = new Category();
				webCategory.setParentID("0");
				webCategory.setName(ResourceHelper.singleton().getI18nString(
						menuItem.getI18n()));

				// The web row always opens the URL stored under the terms-of-service translation
				// key, whatever the row's label says.
				BaseClickListener
						.changeFragment(
								WebViewFragment.newInstance(
										"webview",
										ResourceHelper
												.singleton()
												.getI18nString(
														"console_general_settings_termsofservice_url"),
										webCategory), getActivity(), null,
								true);
				
				((Zentaro)getActivity()).showContent();

			} else if (LeftMenuFragment.KEY_UPDATE_EXPORT_APP.equals(menuItem
					.getKey()) ){
				// setRootMenuItem adds the update/export row when Zentaro.ENABLE_UPDATE_EXPORT_APP
				// is set.
				TabManager.changeFragment(getActivity(), "ADMIN", true);

			}

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	
	}

	/**
	 * Splits parsed items by type. TYPE_SECTION items show as section rows in the adapter, and all other
	 * items go to disableItems.
	 */
	public MenuItem parse(IteratorAdapter iaArray, boolean addSpecialOptions)
			throws JSONException {
		MenuItem rootItem = new MenuItem();

		MenuItem disableItems = new MenuItem();


		while (iaArray.hasNext()) {

			MenuItem item = MenuItem.parseObject(iaArray.next(), addSpecialOptions);
			if(item.getType()==MenuItem.TYPE_SECTION){
				rootItem.addChild(item);
			}else{
				disableItems.addChild(item);
			}


		}
		// Advance through the root items until one matches the item's section and state
		MenuItem child = rootItem.getChild(0);
		int r = 0;
		for (int i = 0; i < disableItems.getChildCount(); i++) {
			MenuItem disabledItem = disableItems.getChild(i);
			while (disabledItem.getSection().compareTo(child.getSection()) > 0
					|| (disabledItem.getState() != child.getState())) {
				if (rootItem.getChildCount() > r + 1) {
					r++;
					child = rootItem.getChild(r);
				} else {
					break;
				}
			}
			rootItem.addChild(disabledItem);

		}
		
		
		// Final row order comes from MenuItem.sortChilds, which runs after both the sections and
		// the other items have been added.
		rootItem.sortChilds();
		
		
		
		
		// Logged when the array held no non-section items, which includes an empty array.
		if (disableItems.getChildCount() <= 0) {

			Log.e("ZentaroApplication",
					"InitParse: No Menu found in Parse");
		}

		return rootItem;

	}

	public void reloadMenu() {
		if (getActivity() != null) {

			// The value is 1 with an active session and 0 without. It goes to MenuItem.toList,
			// whose list becomes the adapter's rows.
			int activeUser = SpSession.singleton().isSessionActive() ? 1 : 0;
		

			if (lvMenu != null) {

				// A new adapter is built rather than the old one refreshed, so the session state
				// and the translations are read afresh on each reload.
				MenuItemListAdapter adapter = new MenuItemListAdapter(
						getActivity(), R.layout.list_menu_item,
						getRootMenuItem(), activeUser);

				lvMenu.setAdapter(adapter);

			} else {
				Log.w(LeftMenuFragment.TAG, "updateSessionActive. lvMenu.");
			}

		}
	}

	/**
	 * init calls this twice, first with the empty root and then with the parsed one. Each root
	 * gets its own update/export row, so the row appears only once in the menu that is kept.
	 */
	public void setRootMenuItem(MenuItem rootMenuItem) {

		this.rootMenuItem = rootMenuItem;


		if (Zentaro.ENABLE_UPDATE_EXPORT_APP) {
			MenuItem updateExport = new MenuItem();
			updateExport.setActive(true);
			updateExport.setKey(KEY_UPDATE_EXPORT_APP);

			// The label is registered as an i18n resource under the row's key, so that
			// updateTextTranslation in getView can resolve it.
			ResourceHelper.singleton().putI18nResource(KEY_UPDATE_EXPORT_APP,
					"Update/Export App");
			updateExport.setI18n(KEY_UPDATE_EXPORT_APP);
			updateExport.setState(0);
			rootMenuItem.addChild(updateExport);
		}

	}
	@Override
	public void updateLanguage() {
		// Recreating the adapter re-binds every row, which applies the new language through
		// updateTextTranslation in getView.
		reloadMenu();
		
	}

	public class MenuItemListAdapter extends ArrayAdapter<MenuItem> {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SECTION = 1;

		private static final int TYPE_MAX_COUNT = TYPE_SECTION + 1;

		Activity activity = null;
		int layoutResource;

		public MenuItemListAdapter(Activity activity, int layoutResource,
				MenuItem rootMenuItem, int activeUser) {
			// The list built by toList(activeUser) is the adapter's backing data, so a change of
			// session state needs a new adapter.
			super(activity, layoutResource, rootMenuItem.toList(activeUser));
			this.activity = activity;
			this.layoutResource = layoutResource;
		}
		@Override
		public int getItemViewType(int position) {
			// The item's own type is used as the view type, so every MenuItem type must be 0 or 1,
			// the range ListView accepts for a view-type count of 2. ListView offers a recycled
			// row only to a row of the same type, which keeps the per-type colouring consistent.
			return getItem(position).getType();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			View rowView = convertView;
		
			MenuItem item = (MenuItem) getItem(position);
			ViewHolder holder;
			// Colours are applied only when a row is inflated. A recycled row keeps what was set at
			// that point.
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				holder = new ViewHolder();

				rowView = inflater.inflate(R.layout.list_menu_item, null);
				// configure view holder
				holder.textView = (TextView) rowView.findViewById(R.id.tvMenuName);
				holder.bottomLine = rowView.findViewById(R.id.vBottomLine);
				ResourceHelper.singleton().setBgColorFromResource(
						holder.bottomLine, "menuBottomlineBgColor");

				holder.topLine = rowView.findViewById(R.id.vTopLine);
				ResourceHelper.singleton().setBgColorFromResource(
						holder.topLine, "menuToplineBgColor");

				// Item rows get the configured text colour. Section rows get a grey background
				// instead.
				switch (type) {
				case TYPE_ITEM:
					ResourceHelper.singleton().setTextColorFromResource(
							holder.textView, "menuTextColor");

					break;
				case TYPE_SECTION:

					rowView.setBackgroundColor(Color.GRAY);
					break;

				}

			holder.imageView= (ImageView)rowView.findViewById(R.id.Image);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			// Runs on every bind, so recycled rows and language changes always show the current
			// image and label.
			ImageLoader.loadResourceImage(item.getResourceId(), holder.imageView);
			ResourceHelper.singleton().updateTextTranslation(holder.textView,
					item.getI18n());
		
			return rowView;
		}
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

	}
	/**
	 * Caches a row's views in its tag, so binding a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public View bottomLine;
		public ImageView imageView;
		public View topLine;
		public TextView textView;
	}

}
