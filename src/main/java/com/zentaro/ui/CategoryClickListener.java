/*
 * Decides what tapping a category tile does. onClick first gates private categories behind
 * sign-in, opens one kind of web target externally, and shows a date-picker dialog for date-based
 * folders. Otherwise it defers to the parent listener, then records a tracking event.
 * isFragmentTransition handles the direct actions itself (video, launcher, invites, calls,
 * immersive or external web) and returns true only when the caller should move to the fragment
 * from getNextFragment. The date picker's listener builds request parameters for that same next
 * fragment.
 */
package com.zentaro.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.zentaro.datamodel.Category;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.ImmersiveActivity;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.ZentaroLogin;
import com.zentaro.ui.fragments.BaseFragment;
import com.zentaro.ui.fragments.CalendarSelectionView;
import com.zentaro.ui.fragments.ProfileSettings;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.AppTracking;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Click listener for a category tile: opens the category's widget, folder or
 * external action.
 */
public class CategoryClickListener extends WidgetClickListener {

	/**
	 * Held only through its getter and setter in this class; the date-picker path builds its own
	 * parameters instead.
	 */
	private CategoryRequestParams requestParams;
	private CalendarSelectionView calendarSelection;

	public CategoryClickListener(final FragmentActivity fragmentActivity,
			final Category category) {
		super(fragmentActivity, category);
		this.setTag(null);
	}

	/**
	 * @return the calendarSelection
	 */
	public CalendarSelectionView getCalendarSelection() {
		// Created once per listener and reused, so the category id set here is the one current at
		// first use.
		if (calendarSelection == null) {
			calendarSelection = new CalendarSelectionView();
			
			calendarSelection.setCategoryId(getCategory().getId());
			
			calendarSelection
					.setDateSetListener(new CalendarSelectionView.OnDateSetListener() {
						@Override
						public void onDateSet(View v, Calendar d) {
							Log.v("OLF", "CalendarPicked: " + d.getTime());
							
							Date date = d.getTime();
							
							// Start and end are the same picked date, so the next fragment
							// receives a single-day range.
							CategoryRequestParams rp = new CategoryRequestParams();
							rp.setStartDate(date);
							rp.setEndDate(date);
							
							BaseFragment nextFragment = getNextFragment(v
									.getContext());
							nextFragment.setRequestParams(rp);
							changeFragment(nextFragment);
						}
					});
		}
		return calendarSelection;
	}

	@Override
	public BaseFragment getNextFragment(final Context context) {
		final BaseFragment nextFragment;
		// Widget categories get a widget fragment, "profile" gets the profile settings screen, and
		// everything else a folder fragment.
		if (this.getCategory().isWidget()) {
			nextFragment = WidgetFactory.getWidgetFragment(context,
					this.getCategory().getWidgetWhich(), this.getCategory()
							.getWidgetFromResolve(), this.getCategory());
		} else if ("profile".equals(this.getCategory().getWidgetWhich())) {
			nextFragment = (BaseFragment) Fragment.instantiate(
					this.activity, ProfileSettings.class.getName());
		} else {
			nextFragment = WidgetFactory.getCategoryFolderFragment(this
					.getCategory().getWidgetWhich(), this.getCategory()
					.getWidgetFromResolve(), this.getCategory());
		}
		return nextFragment;
	}

	/**
	 * @return the requestParams
	 */
	public CategoryRequestParams getRequestParams() {
		return requestParams;
	}

	@Override
	public boolean isClickEnabled() {
		return true;
	}

	@Override
	public boolean isFragmentTransition(final FragmentActivity fragmentActivity) {
		// The method returns true only when fragmentTransition is true and noAction is false; each
		// branch sets both.
		boolean noAction = true, fragmentTransition = false;
		final String widgetWhich = this.getCategory().getWidgetWhich();
		// A disabled category does nothing and returns false before any widget type is checked.
		if (this.getCategory().isDisabled()) {
			noAction = true;
		} else if ("profile".equals(widgetWhich)) {
			noAction = false;
			// Without a session, the login screen starts with request code 1 and no transition
			// happens; with one, the caller moves to the profile fragment.
			if (!SpSession.singleton().isSessionActive()) {
				fragmentActivity
						.startActivityForResult(
							new Intent(fragmentActivity
								.getBaseContext(), 
									ZentaroLogin.class), 
							1);
				fragmentTransition = false;
			} else {
				fragmentTransition = true;
			}
		} else if ("video".equals(widgetWhich)) {
			noAction = false;
			final Intent myIntent = new Intent(Intent.ACTION_VIEW);

			final String uri = this.getCategory().getWidgetFromResolve();
			// A null or empty target leaves the view intent without data.
			if (uri != null && uri.length() > 0) {
				myIntent.setData(Uri.parse(uri));
			}

			try {
				fragmentActivity.startActivity(myIntent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(
						fragmentActivity,
						ResourceHelper.singleton().getI18nString(
								"App_message_media_notinstalled"),
						Toast.LENGTH_SHORT).show();
			}
		} else if ("launcher".equals(widgetWhich)) {
			noAction = true;
			final String android = this.getCategory().getWidgetFromAndroid();
			if (android != null) {
				try {
					final Intent launchIntent = fragmentActivity
							.getPackageManager().getLaunchIntentForPackage(
									android);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					fragmentActivity.startActivity(launchIntent);
				} catch (final Exception e) {
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					e.printStackTrace();
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					marketIntent.setData(Uri
							.parse("market://details?id=" + android));
					fragmentActivity.startActivity(marketIntent);
				}
			}
		} else if ("app_invites".equals(widgetWhich)) {
			noAction = true;
			final String invite = this.getCategory().getWidgetFromResolve();
			if (invite != null) {
				// The target is split on a literal "|": for "a|b", a is the app link URL and b the
				// preview image URL; without a "|", the preview is null.
				final String[] parts = invite.split("\\|");
				if (parts.length > 0) {
					final String title = parts[0];
					String message = null;
					if (parts.length > 1) {
						message = parts[1];
					}
					if (AppInviteDialog.canShow()) {

						AppInviteDialog
								.show(fragmentActivity,
										new AppInviteContent.Builder()
												.setApplinkUrl(title)
												.setPreviewImageUrl(message).build());
					}
				}
			}
		} else if ("call".equals(widgetWhich)) {
			noAction = true;
			final String number = this.getCategory().getWidgetFromResolve();
			// A null number skips the call request entirely.
			if (number != null) {
				BaseActivitySupport.requestCall(fragmentActivity,
						number, true);
			}
		} else if ("webview".equals(this.getCategory().getWidgetWhich())
				&& (this.getCategory().isImmersive() || this.getCategory()
						.isExternalOpen())) {
			noAction = true;
			if (this.getCategory().isExternalOpen()) {
				fragmentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getCategory().getWidgetFrom())));
			} else {
				final Intent intent = new Intent(fragmentActivity.getBaseContext(),
						ImmersiveActivity.class);
				intent.putExtra("widget_which", this.getCategory()
						.getWidgetWhich());
				intent.putExtra("widget_param", this.getCategory()
						.getWidgetFrom());
				intent.putExtra("widget_downloadable", this.getCategory()
						.isDownloadAction());
				intent.putExtra("widget_navigation_bar", this
						.getCategory().isNavigationBar());
				fragmentActivity.startActivity(intent);
			}
		} else {
			// Every other widget type leads to a fragment change.
			noAction = false;
			fragmentTransition = true;
		}
		return fragmentTransition && !noAction;
	}

	@Override
	public void onClick(final View v) {
		// A private category without a session shows an alert whose sign-in action starts login
		// with request code 1; cancel does nothing.
		if (!SpSession.singleton().isSessionActive()
				&& this.getCategory().isPrivate()) {
			Util.showAlert(this.activity,
					ResourceHelper.singleton().optI18nString("AlertKey"),
					ResourceHelper.singleton().optI18nString("nonRegisteredMsgKey"),
					ResourceHelper.singleton().optI18nString("cancelKey"),
					ResourceHelper.singleton().optI18nString("signInKey"), new ActionListener() {

						@Override
						public void actionCanceled() {

						}

						@Override
						public void actionPerformed() {
							CategoryClickListener.this.activity
									.startActivityForResult(new Intent(
											CategoryClickListener.this.activity
													.getBaseContext(),
											ZentaroLogin.class),
											1);
						}
					});
		} else {
			// A web target whose resolved address contains "ustream" skips the in-app flow and
			// opens through ACTION_VIEW.
			if ("webview".equals(this.getCategory().getWidgetWhich())
					&& this.getCategory().getWidgetFromResolve() != null
					&& this.getCategory().getWidgetFromResolve()
							.indexOf("ustream") > -1) {
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(this.getCategory().getWidgetFromResolve()));
				this.activity.startActivity(intent);
			} else {
				// Folder time "1" with children counted, or with no children at all, opens the
				// date picker instead of the normal click handling.
				if ("1".equals(this.getCategory().getFolderTime())
						&& (this.getCategory().getNumSons() > 0 || !this
								.getCategory().hasChilds())) {
					final FragmentManager manager = this.activity
							.getSupportFragmentManager();
					final FragmentTransaction ft = manager.beginTransaction();
					// The dialog instance is removed before show, so reusing the same instance
					// does not try to add an already-added fragment.
					ft.remove(this.getCalendarSelection());
					ft.commit();
					this.getCalendarSelection().show(manager, "dialog");
				} else {
					super.onClick(v);
				}
				
				// Tracking runs after both the date-picker and default paths; any failure is
				// logged and swallowed so the click still completes.
				try {
					JSONObject eventParams = new JSONObject();
					
					eventParams.put("id", this.getCategory().getId());
					eventParams.put("name", this.getCategory().getName());
					
					AppTracking.track("Category clicked", eventParams, activity);
				} catch(Exception ex) {
					Log.e("CategoryClickListener", "Error al tracking", ex);
				}
			}
		}
	}

	/**
	 * @param requestParams
	 *            the requestParams to set
	 */
	public void setRequestParams(final CategoryRequestParams requestParams) {
		this.requestParams = requestParams;
	}

	@Override
	public String toString() {
		return "CategoryClickListener [category=" + this.getCategory() + "]";
	}
}
