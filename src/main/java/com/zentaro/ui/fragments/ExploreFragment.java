/*
 * Hosts the child fragment shown in the category content area and runs the shared top bar, bottom
 * bar and no-connection banner around it. createView binds the views and wires the top bar
 * buttons, which pass map, share, custom and refresh actions on to the current child fragment.
 * updateTopbarButtons and the isTopbar, getLeftButtonType and isRefreshEnabled overrides copy the
 * child's settings, or fall back to defaults when no child other than this fragment is present.
 * Application state and notification listeners are registered only between onStart and onStop. The
 * toolbar animation and settings listeners are added once per retained instance and removed in
 * onDestroy.
 */
package com.zentaro.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Item;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.ui.AnimationListener;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.RuledSizeImageView;
import com.zentaro.utils.ActionListener;
import com.zentaro.utils.AppTracking;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.ShareHelper;
import com.squareup.picasso.Target;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONObject;

/**
 * Receives application notifications through showNotification, which re-checks the connection type
 * and may slide the no-connection banner in and out.
 */
public class ExploreFragment extends BaseFragment implements ZentaroApplication.NotificationListener, ZentaroApplication.StateListener  {

	public static final String TAG = "ExploreFragment";

	private View fragmentView;

	private RelativeLayout topBarBackground;
	private RuledSizeImageView topBarLogo;
	private LinearLayout bottomBar;
	private ImageView mapButton;
	private ImageView shareButton;
	private ImageView slidingMenu;
	private ImageView refreshButton;
	private TextView topBarTitle;
	private TextView noConnection;
	private ImageView customButton;
	private Animation animation;
	private Animation animationHide;

	/**
	 * Read by createView and updateView, so it must be set before the view is created;
	 * ItemViewerFragment sets it to false in its constructor.
	 */
	private boolean slidingMenuEnabled = true;

	/**
	 * Guards against adding the toolbar listeners again when createView runs for a new view on the
	 * same retained instance.
	 */
	private boolean toolbarListenersAdded = false;

	private AnimationListener refreshAnimationListener;

	private PropertyChangeListener settingsListener;

	public ExploreFragment() {
		super();
		// Because the instance is retained, its fields, including the listener guard, outlive the
		// views that createView rebuilds.
		setRetainInstance(true);
	}

	/**
	 * True from the start of the show animation until the hide animation ends, so repeated
	 * notifications do not start overlapping banner animations.
	 */
	private boolean animationRunning = false;

	@Override
	public void stateChanged(int oldState, int newState) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}

		});
	}

	@Override
	public void showNotification() {
		updateConnType();
	}

	/**
	 * A connection type of -1 slides the banner down from its own height above over 500 ms. It
	 * then waits 600 ms and slides back up over 500 ms, so the banner sequence lasts about 1.6 s.
	 * Any other type hides the banner at once. If the banner has not been laid out yet, its height
	 * is 0 and it appears without sliding.
	 */
	public void updateConnType() {
		if (ZentaroApplication.getConnType() == -1) {
			if (!animationRunning) {
				animation = new TranslateAnimation(0, 0, -noConnection.getHeight(), 0);
				animation.setDuration(500);
				animation.setFillAfter(false);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Chains the hide step; animationHide is read when this callback fires, by
						// which time it has already been assigned below.
						noConnection.startAnimation(animationHide);

					}
				});

				animationHide = new TranslateAnimation(0, 0, 0, -noConnection.getHeight());
				animationHide.setStartOffset(600);
				animationHide.setDuration(500);
				animationHide.setFillAfter(false);
				animationHide.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Resets the guard and removes the banner only after the hide step
						// finishes, because setFillAfter(false) would otherwise snap it back into
						// view.
						animationRunning = false;

						noConnection.clearAnimation();
						noConnection.setVisibility(View.GONE);
					}
				});

				animationRunning = true;
				noConnection.startAnimation(animation);
				noConnection.setVisibility(View.VISIBLE);
			}
		} else {
			noConnection.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateView() {
		// Views exist only after createView, so every view update is skipped until then.
		if (isViewReady()) {
			ResourceHelper.singleton().updateTextTranslation(noConnection, "app_message_error_connection_issues");
			// The target is held in a field so it stays reachable while the background image loads
			// asynchronously into the layout.
			backgroundTarget = new ImageLoader.BgViewTarget(topBarBackground);
			ImageLoader.loadImage(ResourceHelper.singleton().getResource("topbar_bg"), null, backgroundTarget, topBarBackground.getContext());
			ImageLoader.loadResourceImage("topbar_logo", topBarLogo);
			// Only ever shows the bottom bar here; it is never hidden again by this method.
			if (Zentaro.bottomBarVisible) {
				bottomBar.setVisibility(View.VISIBLE);
			}
			ImageLoader.loadResourceImage("map_icon", mapButton);
			ImageLoader.loadResourceImage("topbar_btn_refresh", refreshButton);
			ImageLoader.loadResourceImage("share_Icon", shareButton);
			if (Zentaro.slidindMenuEnabled && isSlidingMenuEnabled())
				ImageLoader.loadResourceImage("topbar_menu", slidingMenu);
			// -1 means no root title color is configured, so the layout's own color is kept.
			if (Zentaro.titleColorAtRootLevel != -1)
				((TextView) fragmentView.findViewById(R.id.topbar_title)).setTextColor(Zentaro.titleColorAtRootLevel);

			fragmentView.requestLayout();
		}
	}

	@Override
	public void connectionFailed(ConnectionResponse response) {
		super.connectionFailed(response);
		// Stops the refresh spin started by the toolbar animation when a request fails.
		refreshButton.clearAnimation();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.explore, container, false);
		this.fragmentView = view;

		noConnection = (TextView) view.findViewById(R.id.no_connection);

		topBarBackground = (RelativeLayout) view.findViewById(R.id.topbar_bg);
		topBarTitle = (TextView) view.findViewById(R.id.topbar_title);
		topBarLogo = (RuledSizeImageView) view.findViewById(R.id.topbar_logo);
		topBarLogo.setStaticAspectRatio(true);
		// Keeps the logo at a 400:88 width-to-height ratio regardless of the image loaded into it.
		topBarLogo.setAspectRatio(400, 88);

		bottomBar = (LinearLayout) view.findViewById(R.id.bottombar);

		mapButton = (ImageView) view.findViewById(R.id.topbar_map);
		mapButton.setClickable(true);

		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCurrentFragment().showMap();
			}
		});

		shareButton = (ImageView) view.findViewById(R.id.topbar_share);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sharing applies only to an item child; it reloads the child's data before
				// reading the item to publish.
				if (getCurrentFragment() != null && getCurrentFragment() instanceof ItemView) {
					getCurrentFragment().loadData(true);
					Item item = ((ItemView) getCurrentFragment()).getItem();
					ShareHelper sh = new ShareHelper();
					sh.publishItem(getActivity(), item);
				}

			}
		});

		this.customButton = (ImageView) view.findViewById(R.id.topbar_custom);

		this.customButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getCurrentFragment() != null) {
					getCurrentFragment().customAction();
				}

			}
		});
		updateTopbarButtons();

		refreshButton = (ImageView) view.findViewById(R.id.topbar_refresh);
		refreshButton.setClickable(true);

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The cache is cleared and the connection status re-read first, so the reload goes
				// to the server. Nothing is reloaded unless the connection type is 0 after the
				// re-check.
				ServerRequestSolver.singleton().clearCache();
				getZentaroApplication().updateInternetStatus();
				if (ZentaroApplication.getConnType() == 0) {

					try {
						if (getCurrentFragment() != null) {
							getCurrentFragment().loadData(true);
							// Only category children with a category are synced and tracked. A JSON
							// failure is logged after the reload has already been issued.
							if (getCurrentFragment() instanceof CategoryBaseFragment) {
								Category category = ((CategoryBaseFragment) getCurrentFragment()).getCategory();
								if (category != null) {
									getCurrentFragment().sync();
									JSONObject properties = new JSONObject();
									properties.put("id", category.getId());
									properties.put("name", category.getName());
									AppTracking.track("Category update", properties);
								}
							}
						}

					} catch (Exception e) {
						Log.e(TAG, "Error json", e);
					}
				}

			}
		});

		slidingMenu = (ImageView) view.findViewById(R.id.topbar_data);

		if (Zentaro.slidindMenuEnabled && isSlidingMenuEnabled()) {
			slidingMenu.setVisibility(View.VISIBLE);
			slidingMenu.setClickable(true);
			slidingMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getZentaro().getSlidingMenu().toggle();

				}
			});
		} else {
			slidingMenu.setVisibility(View.GONE);
			slidingMenu.setClickable(false);
		}

		// The instance is retained, so the app-wide listeners are added only once; they read the
		// current view fields.
		if (!toolbarListenersAdded) {
			// Spins the refresh button for as long as the toolbar animation runs. The spin starts
			// only if the button is visible and the fragment is attached to an activity.
			getZentaroApplication().getAnimationToolbar().addListener(refreshAnimationListener = new AnimationListener() {

				@Override
				public void onAnimationStart(com.zentaro.ui.Animation animation) {
					if (getActivity() != null && refreshButton.getVisibility() == View.VISIBLE)
						refreshButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_inf));

				}

				@Override
				public void onAnimationEnd(com.zentaro.ui.Animation animation) {
					if (getActivity() != null)
						refreshButton.clearAnimation();

				}
			});

			// A change to the "_settings" property reloads images, translations and colors through
			// updateView.
			getZentaroApplication().getToolbar().addPropertyChangeListener(settingsListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					if ("_settings".equals(event.getPropertyName()))
						updateView();
				}
			});
			toolbarListenersAdded = true;
		}

		// Runs on every view creation, but the dialog appears only while no language has been
		// chosen.
		checkLanguage();

		return view;
	}

	/**
	 * The language is marked as set right after the dialog is opened, so the dialog is not offered
	 * again even if the user cancels. Confirming a choice reloads the left menu.
	 */
	private void checkLanguage() {
		// Ask for language
		if (!LanguageUtils.isCurrentLanguageSet() && LanguageUtils.restoreLanguage(getZentaroApplication()) == null) {
			ActionListener l = new ActionListener() {

				@Override
				public void actionPerformed() {
					Zentaro zentaro = getZentaro();
					if (zentaro != null) {
						zentaro.getLeftMenu().reloadMenu();
					}
				}

				@Override
				public void actionCanceled() {

				}
			};

			LanguageUtils.selectLanguageDialog(getActivity(), l);
			LanguageUtils.setCurrentLanguageSet(true);
		}
	}

	Target backgroundTarget;

	@Override
	public void onStart() {
		super.onStart();
		// Application callbacks arrive only while the fragment is started, so banner updates never
		// run against a stopped fragment.
		ZentaroApplication.addStateListener(this);
		ZentaroApplication.addNotificationListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		ZentaroApplication.removeStateListener(this);
		ZentaroApplication.removeNotificationListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listeners that createView added once for this retained instance.
		getZentaroApplication().getAnimationToolbar().removeListener(refreshAnimationListener);
		getZentaroApplication().getToolbar().removePropertyChangeListener(settingsListener);
	}

	public BaseFragment getCurrentFragment() {
		// Returns whatever fragment occupies the content area, or null if none has been placed
		// there yet.
		return (BaseFragment) getFragmentManager().findFragmentById(R.id.category_content_area);
	}

	@Override
	public boolean isTopbar() {
		// With no child, or when this fragment itself fills the area, the top bar is shown.
		return getCurrentFragment() != null && getCurrentFragment() != this ? getCurrentFragment().isTopbar() : true;
	}

	@Override
	public int getLeftButtonType() {
		// Falls back to type 0, which updateTopbarButtons treats as the refresh button slot.
		return getCurrentFragment() != null && getCurrentFragment() != this ? getCurrentFragment().getLeftButtonType() : 0;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

	public boolean isSlidingMenuEnabled() {
		return slidingMenuEnabled;
	}

	/**
	 * Every button is hidden and the refresh spin cleared first, so at most one button ends up
	 * visible. For example, type 2 shows only share, and type 0 shows refresh only if the child
	 * enables it.
	 */
	public void updateTopbarButtons(int type) {
		if (isViewReady()) {
			refreshButton.clearAnimation();
			refreshButton.setVisibility(View.GONE);
			mapButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			customButton.setVisibility(View.GONE);

			// 1 = map, 2 = share, 3 = custom action, otherwise refresh if enabled
			if (type == 1) {
				mapButton.setVisibility(View.VISIBLE);
			} else if (type == 2) {
				shareButton.setVisibility(View.VISIBLE);
			} else if (type == 3) {
				customButton.setVisibility(View.VISIBLE);
				ImageLoader.loadResourceImage(getCurrentFragment().getCustomIcon(), customButton);
				// The custom button shows a list icon tinted with the root title color and sized
				// for an action bar.
				customButton.setImageDrawable(new IconDrawable(getActivity(), com.joanzapata.iconify.fonts.FontAwesomeIcons.fa_list_ol).color(Zentaro.titleColorAtRootLevel).actionBarSize());
			} else if (isRefreshEnabled()) {
				refreshButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void updateTopbarButtons() {
		// Takes the button type from the current child, falling back to 0.
		updateTopbarButtons(getLeftButtonType());
	}

	public void updateTitle(String title) {
		// The title is stored even when the views are not ready; only the view changes below are
		// skipped.
		setTitle(title);
		if (isViewReady()) {
			// The child decides whether the top bar background is shown at all.
			if (getCurrentFragment().isTopbar())
				topBarBackground.setVisibility(View.VISIBLE);
			else
				topBarBackground.setVisibility(View.GONE);
			// A null or empty title shows the logo in place of the text; "News" would hide the
			// logo and show the text instead.
			if (title == null || title.equals("")) {
				topBarLogo.setVisibility(View.VISIBLE);
				topBarTitle.setVisibility(View.GONE);
			} else {
				topBarLogo.setVisibility(View.GONE);
				topBarTitle.setVisibility(View.VISIBLE);
				topBarTitle.setText(title);
			}
		}
	}

	@Override
	public boolean isRefreshEnabled() {
		// Refresh stays off unless a child other than this fragment enables it.
		return getCurrentFragment() != null && getCurrentFragment() != this ? getCurrentFragment().isRefreshEnabled() : false;
	}

	/**
	 * Affects the menu button only in views created after this call.
	 */
	public void setSlidingMenuEnabled(boolean slidingMenuEnabled) {
		this.slidingMenuEnabled = slidingMenuEnabled;
	}
}
