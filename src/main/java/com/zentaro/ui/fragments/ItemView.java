/*
 * Shows one item's detail screen as an abstract fragment: a header gallery that pages itself on a
 * timer, text fields built from the item's attributed fields, a play frame for video or audio, a
 * lite-mode map preview, a favourite toggle sent to the server, and a floating button that lists
 * the item's actions. createView must run first, because it inflates the layout, finds the views
 * and creates the pager adapter, the MapView and the Handler. updateView then fills those views
 * from the item that subclasses pass to setItem. The GoogleMap arrives later in onMapReady, and
 * markers are placed then and again whenever loaded() fires while a map exists. The fragment's
 * lifecycle callbacks are forwarded to the MapView, which the Maps library requires.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Destination;
import com.zentaro.datamodel.Gallery;
import com.zentaro.datamodel.GalleryItem;
import com.zentaro.datamodel.Item;
import com.zentaro.datamodel.Opportunity;
import com.zentaro.datamodel.ServiceProvider;
import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.BaseActivitySupport;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroMapV2;
import com.zentaro.main.TabManager;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.AttributedFieldUtils;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.HeaderViewClickListener;
import com.zentaro.ui.HeaderViewPagerAdapter;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.MapWithIconsLoader;
import com.zentaro.ui.VerticalScrollViewListener;
import com.zentaro.ui.widgets.WebViewFragment;
import com.zentaro.utils.POIList;
import com.zentaro.utils.ShareHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses supply getPoiType and pass their own layout id to createView. createView copes with a
 * missing like button, but it uses the playFrame, flMap, ivMapOverlap and fab views straight away,
 * so the layout must contain them.
 */
public abstract class ItemView extends BaseFragment implements OnMapReadyCallback, VerticalScrollViewListener {
    private static final String TAG = "ItemView";

    /**
     * Stays null until setItem is called. While it is null, updateView skips all item-specific
     * work and setupMapItem places no markers.
     */
    private Item item = null;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Replaced on each setupMapItem call, so every call builds a fresh set of markers on the
     * current map.
     */
    private MapWithIconsLoader mapLoader;
    private ViewPager viewPager;
    protected ImageView ivIWantIt;
    protected View vIWantIt;
    protected TextView tvAddToDo;
    protected FloatingActionButton bFab;
    private TextView tvAddress;
    private TextView tvDistance;
    private TextView tvAddressTitle;
    private TextView tvSubtitle;
    private TextView tvSubtitle2;
    private TextView tvSubtitle3;

    protected TextView tvTitle;
    protected TextView tvDescriptionTitle;
    protected TextView tvDescription;

    private CirclePageIndicator pageIndicator;
    private ImageView ivLikeButton;
    /**
     * Created in createView with no gallery. updateView later hands it the item's gallery, and its
     * page count decides whether the banner timer runs.
     */
    private HeaderViewPagerAdapter headerViewPageAdapter = null;
    private HeaderViewClickListener headerViewClickListener = null;
    /**
     * Created at the end of createView on the thread that runs it. It posts animateBanner and
     * cancels it again in updateBannerSliding and onPause.
     */
    private Handler viewPagerHandler;
    private View fragmentView;

    /**
     * Kept so that selectExtraField can inflate a view for its dialog after createView has
     * returned.
     */
    LayoutInflater inflater;
    /**
     * Static, so the last computed header size is shared by all instances. Both the constructor
     * and createView overwrite it.
     */
    static int viewWidth = 0;
    static int viewHeight = 0;

    /**
     * Header height follows from the screen width and Zentaro.IMAGE_SCALE; for example, a 1080 px
     * wide screen with a scale of 1.5 gives 720 px. Both values are static, so every ItemView
     * shares the last computed size.
     */
    public ItemView() {
        setLeftButtonType(2);
        viewWidth = Zentaro.screenWidth;
        viewHeight = (int) Math.round(viewWidth / Zentaro.IMAGE_SCALE);
    }

    /**
     * Passed as the type of the single POI built by populatePoints, which feeds both the preview
     * map and the full map.
     */
    protected abstract String getPoiType();

    // advances the header gallery to the next page
    private Runnable animateBanner = new Runnable() {
        @Override
        public void run() {
            // The runnable is only posted by updateBannerSliding, and this guard makes a tick that
            // fires after the views are gone, or while the pager is empty, do nothing.
            if (viewPager == null || viewPagerHandler == null
                    || viewPager.getAdapter().getCount() <= 0) {
                return;
            }
            // The page index wraps around: with 3 pages, a current index of 2 gives 3 % 3 = 0, so
            // the pager returns to the first page. Nothing is re-posted here. The animated page
            // change fires onPageScrollStateChanged, which calls updateBannerSliding, and that
            // schedules the next tick.
            int nextCount = (viewPager.getCurrentItem() + 1);
            nextCount = nextCount % headerViewPageAdapter.getCount();
            if (nextCount < viewPager.getAdapter().getCount())
                viewPager.setCurrentItem(nextCount, true);
        }
    };


    /**
     * Looks the button up in the inflated view on every call instead of using bFab. It needs
     * createView to have run, or fragmentView is null.
     */
    public FloatingActionButton getFAButton() {
        return (FloatingActionButton) fragmentView.findViewById(R.id.fab);
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resourceId) {
        this.inflater = inflater;
        setLeftButtonType(2);
        viewWidth = Zentaro.screenWidth;
        viewHeight = (int) Math.round(viewWidth / Zentaro.IMAGE_SCALE);

        fragmentView = inflater.inflate(resourceId,
                container, false);

        viewPager = (ViewPager) fragmentView.findViewById(R.id.viewPager);

        pageIndicator = (CirclePageIndicator)
                fragmentView.findViewById(R.id.indicator);

        headerViewPageAdapter = new HeaderViewPagerAdapter(this.getChildFragmentManager(), null);

        // Sizes the pager to the full screen width and the scaled height computed above, so the
        // header keeps its aspect ratio.
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
        // Only scroll state changes matter here. Each one restarts the banner timer, so a user
        // swipe, as well as each automatic advance, pushes the next automatic page change a full
        // timer length away.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
            }

            @Override
            public void onPageScrolled(int paramInt1, float paramFloat,
                                       int paramInt2) {
            }

            @Override
            public void onPageScrollStateChanged(int paramInt) {
                updateBannerSliding();
            }
        });
        viewPager.setAdapter(headerViewPageAdapter);

        // The click listener gets the pager so it can work out which page was tapped. updateView
        // later gives it the gallery.
        headerViewClickListener = new HeaderViewClickListener(this.getActivity());
        headerViewClickListener.setViewPager(viewPager);

        ivLikeButton = (ImageView) fragmentView.findViewById(R.id.spview_heart_button);

        // The like button is optional in the layout, and updateLikeStatus checks for it in the
        // same way.
        if (ivLikeButton != null)
            ivLikeButton.setOnClickListener(this.getFavoriteAction());


        tvTitle = (TextView) fragmentView.findViewById(R.id.spview_title);
        tvSubtitle = (TextView) fragmentView.findViewById(R.id.tvSubtitle);
        tvSubtitle2 = (TextView) fragmentView.findViewById(R.id.tvSubtitle2);
        tvSubtitle3 = (TextView) fragmentView.findViewById(R.id.tvSubtitle3);
        tvDistance = (TextView) fragmentView.findViewById(R.id.tvDistance);


        tvAddressTitle = (TextView) fragmentView.findViewById(R.id.tvAddressTitle);
        tvAddress = (TextView) fragmentView.findViewById(R.id.tvAddress);

        vPlayFrame = (View) fragmentView.findViewById(R.id.playFrame);

        vPlayFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Item currentItem = ItemView.this.getItem();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (currentItem != null && (currentItem.getVideo() != null && currentItem.getVideo().length() > 0))
                intent.setData(Uri.parse(currentItem.getVideo()));
            else if (currentItem != null && (currentItem.getAudio() != null && currentItem.getAudio().length() > 0))
                intent.setDataAndType(Uri.parse(currentItem.getAudio()), "audio/*");

            // If no installed app handles the intent, a translated toast is shown instead of
            // letting the exception end the activity.
            try {
                ItemView.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText (view.getContext(), ResourceHelper.singleton().getI18nString("App_message_media_notinstalled"), Toast.LENGTH_SHORT).show();
            }
        }
        });


        // A lite-mode map with every gesture turned off works as a static preview. Taps reach
        // openMap through the overlay image and through the map click listener set in setUpMap.
        GoogleMapOptions options = new GoogleMapOptions();
        options.liteMode(true);
        options.scrollGesturesEnabled(false);
        options.tiltGesturesEnabled(false);
        options.zoomGesturesEnabled(false);
        options.rotateGesturesEnabled(false);

        // The first camera uses whatever item is set when createView runs. The distance is raised
        // to at least 4000 before the zoom is chosen, so a single point, whose bounds span
        // nothing, still gets a usable zoom. setupMapItem zooms again with the same floor once the
        // map is ready.
        LatLngBounds bounds = ZentaroMapV2.calculateBounds(populatePoints());
        byte zoom = ZentaroMapV2.zoomLevel(Math.max(ZentaroMapV2.calculateDistance(bounds), 4000.0));
        options.camera(new CameraPosition(bounds.getCenter(), zoom, 0, 0));

        mapView = new MapView(getActivity(), options);
        mapView.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The fragment's onCreate runs before its view is created, so mapView is still null at
        // that point. The saved state is therefore forwarded here, right after the MapView is
        // built.
        mapView.onCreate(savedInstanceState);


        FrameLayout layout = (FrameLayout) fragmentView.findViewById(R.id.flMap);
        layout.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ImageView) fragmentView.findViewById(R.id.ivMapOverlap)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        // Cleared so that loaded() does not place markers on a map from an earlier view before
        // onMapReady supplies the new one.
        googleMap = null;
        mapView.getMapAsync(this);


        tvDescriptionTitle = (TextView) fragmentView.findViewById(R.id.tvDescriptionTitle);
        tvDescription = (TextView) fragmentView.findViewById(R.id.sp_description);



        bFab = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        bFab.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
        bFab.setRippleColor(Color.TRANSPARENT);
        // The floating button opens the action dialog built by selectExtraField.
        bFab.setOnClickListener(extraFieldAction);

        vIWantIt = fragmentView.findViewById(R.id.op_green_button);
        ivIWantIt     = (ImageView) fragmentView.findViewById(R.id.ivIWantIt);
        tvAddToDo = (TextView) fragmentView.findViewById(R.id.op_green_text);

        viewPagerHandler = new Handler();

        return fragmentView;
    }

    /**
     * Builds the rows of the action dialog from the item's actions list, reading the "name" and
     * "icon" keys of each entry. The icon text becomes a spannable that Iconify turns into font
     * glyphs. It needs a non-null item.
     */
    private ListAdapter createAdapter() {
        ListAdapter adapter =
                new ArrayAdapter<Map<String, Object>>(getActivity()
                , R.layout.action_item, item.getActionsList()) {
            // A single holder field on the adapter, reassigned on every getView call to the holder
            // of the row being bound.
            ViewHolder holder;

            class ViewHolder {
                TextView iconView;
                TextView nameView;
            }

            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);



                // New rows are inflated once and tagged with their holder. Recycled rows reuse the
                // tagged holder, which avoids repeating the findViewById lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.action_item, null);
                    holder = new ViewHolder();
                    holder.iconView = (TextView) convertView.findViewById(R.id.tvIcon);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Map<String, Object> actions = item.getActionsList().get(position);

                holder.nameView.setText((String) actions.get("name"));
                holder.iconView.setText(AttributedFieldUtils.buildSpannable((String) actions.get("icon")
                            , "000000", "ffffff", "icon")
                            , TextView.BufferType.SPANNABLE);
                Iconify.addIcons(holder.iconView);

                return convertView;
            }
        };

        return adapter;
    }

    /**
     * Returns silently when there is no item or its actions list is null or empty, so the button
     * then does nothing. Tapping a row closes the dialog and runs the action at that row's index.
     */
    public void selectExtraField(Activity activity) {

        Item currentItem = getItem();

        final ArrayList<Map<String, Object>> actions = currentItem == null ? null : currentItem.getActionsList();

        if(currentItem == null || actions == null || actions.size() <= 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setAdapter(createAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ItemView.this.goExtraField(which);
            }
        }).setView(inflater.inflate(R.layout.action_item, null));

        builder.show();

    }

    /**
     * Looks up the action by the dialog index, then dispatches its "type" and its "value", which
     * ResourceHelper.getSafeString converts to a string, through doAction.
     */
    public void goExtraField(int which) {
        ArrayList<Map<String, Object>> actions = item.getActionsList();
        doAction((String) actions.get(which).get("type"), ResourceHelper.getSafeString(actions.get(which).get("value")));
    }

    /**
     * Created along with the fragment, but it calls getActivity only at click time, so the dialog
     * always uses the current activity.
     */
    public View.OnClickListener extraFieldAction =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectExtraField(getActivity());
        }
    };

    /**
     * The argument is a dimension resource id, not pixels. It sets the bottom margin, the right
     * margin comes from fab_margin_right, and left and top become 0. The margins are only changed
     * when the button's layout params support them.
     */
    public void moveFabUp(int margin){

        final FloatingActionButton bFabVar = this.getFAButton();

        if(bFabVar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bFabVar.getLayoutParams();
            lp.setMargins (0, 0
                    , getResources().getDimensionPixelOffset(R.dimen.fab_margin_right)
                    , getResources().getDimensionPixelOffset(margin));
            bFabVar.requestLayout();
        }
    }

    /**
     * Only valid when the item is a ServiceProvider, because the cast throws otherwise.
     */
    public ServiceProvider getServiceProvider() {
        return (ServiceProvider) getItem();
    }

    private View vPlayFrame;

    /**
     * Returns early until the view is ready. It then sets the translated section titles and, when
     * an item exists, refreshes the like icon, the header gallery, the attributed texts, the play
     * frame, the address and the icon of the floating button.
     */
    @Override
    public void updateView() {

        super.updateView();

        if (!isViewReady())
            return;

        ResourceHelper.singleton().updateTextTranslation(tvDescriptionTitle, "opportunityDescriptionKey");
        ResourceHelper.singleton().updateTextTranslation(tvAddressTitle, "addressKey");

        final Item currentItem = getItem();

        if(currentItem != null){

            updateLikeStatus();


            // With more than one image, the page indicator is attached and shown. With none, the
            // item's single image, if it has one, is added as a gallery entry so the header is not
            // empty. That change stays in the item's gallery, so on a later call the count is 1
            // and the image is not added again.
            final Gallery itemGallery = currentItem.getGallery();
            Log.d(TAG, "Gallery. Items: " + itemGallery.toString());
            if (itemGallery.getItemCount() > 1) {
                pageIndicator.setViewPager(viewPager);
                pageIndicator.setVisibility(View.VISIBLE);
            }
            else if (itemGallery.getItemCount() == 0
                         && currentItem.getImage() != null && currentItem.getImage().length() > 0){

                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setImageUri(currentItem.getImage());
                itemGallery.addItem(galleryItem);
            }

            // The adapter and the click listener are swapped on the UI thread. The first image URI
            // of the previous gallery becomes the new gallery's placeholder URI, and the banner
            // timer restarts for the new page count.
            runOnUiThread (new Runnable() {
                public void run() {

                    headerViewClickListener.setGallery(itemGallery);
                    Gallery oldGallery = headerViewPageAdapter.getGallery();

                    if(oldGallery != null) {

                        Log.i(TAG, "Item Gallery Previous: " + oldGallery);

                        if(oldGallery != null
                                && oldGallery.getItemCount() > 0)
                            itemGallery.setPlaceHolderUri(oldGallery.getItem(0).getImageUri());
                    }

                    Log.i(TAG, "Item Gallery New: " + itemGallery);

                    headerViewPageAdapter.update(currentItem.getGallery());
                    updateBannerSliding();
                }
            });


            // The keys title, price, subtitle, extra and location fill five text views. Only the
            // price view is hidden when its list is empty; the others are always set.
            Map<String,ArrayList<Map<String, Object>>> attributedFields =  getItem().getAttributedFields();

            if(attributedFields != null) {
                ArrayList<Map<String, Object>> attributedTitle = attributedFields.get("title");
                tvTitle.setText(AttributedFieldUtils.buildSpannable(attributedTitle, getItem()), TextView.BufferType.SPANNABLE);
                Iconify.addIcons(tvTitle);

                ArrayList<Map<String, Object>> attributedSubTitle1 = attributedFields.get("price");

                if (attributedSubTitle1.size() != 0) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(AttributedFieldUtils.buildSpannable(attributedSubTitle1, getItem()), TextView.BufferType.SPANNABLE);
                    Iconify.addIcons(tvSubtitle);
                }
                else {
                    tvSubtitle.setVisibility(View.GONE);
                }

                ArrayList<Map<String, Object>> attributedSubTitle2 = attributedFields.get("subtitle");
                tvSubtitle2.setText(AttributedFieldUtils.buildSpannable(attributedSubTitle2, getItem()), TextView.BufferType.SPANNABLE);
                Iconify.addIcons(tvSubtitle2);

                ArrayList<Map<String, Object>> attributedSubTitle3 = attributedFields.get("extra");
                tvSubtitle3.setText(AttributedFieldUtils.buildSpannable(attributedSubTitle3, getItem()), TextView.BufferType.SPANNABLE);
                Iconify.addIcons(tvSubtitle3);

                ArrayList<Map<String, Object>> attributedDistance = attributedFields.get("location");
                tvDistance.setText(AttributedFieldUtils.buildSpannable(attributedDistance, getItem()), TextView.BufferType.SPANNABLE);
                Iconify.addIcons(tvDistance);
            }


            // The play frame is shown when the video or audio string is non-empty, which matches
            // the intent choice in its click listener.
            if((currentItem.getVideo() == null || currentItem.getVideo().length() <= 0)
                    && (currentItem.getAudio() == null || currentItem.getAudio().length() <= 0))
                vPlayFrame.setVisibility(View.GONE);
            else vPlayFrame.setVisibility(View.VISIBLE);


            if (currentItem.getAddress() != null && tvAddress != null)
                tvAddress.setText(getItem().getAddress());

            // Hyphens are replaced so that an icon name such as "fa-star" matches the enum
            // constant fa_star. An unknown name is logged and, like a missing one, falls back to
            // the chevron-up icon.
            FontAwesomeIcons iconEnum = null;
            String actionIcon = currentItem.getActionIcon();
            if(actionIcon != null){
                try {
                    iconEnum = FontAwesomeIcons.valueOf(actionIcon.replace("-", "_"));
                }
                catch(IllegalArgumentException  e){
                    Log.e(TAG, "Wrong Icon: " + actionIcon);
                }
            }

            if(iconEnum == null)
                iconEnum = FontAwesomeIcons.fa_chevron_up;

            bFab.setImageDrawable(new IconDrawable(getActivity(), iconEnum).color(ResourceHelper.singleton().getColorResource("offline_floatingAction_fg_color")).actionBarSize());
        }

    }

    /**
     * The string resource holds a file name under "offline/" in the app assets, and the bitmap is
     * tiled on both axes. A null or empty name leaves the background as it is, and a read failure
     * is only logged. View.setBackground only exists from Jelly Bean on, so older devices use the
     * older call.
     */
    protected void setBackground(View view, String resource) {

        try {
            String imageName = ResourceHelper.singleton().getStringResource(resource);
            if (imageName != null && imageName.length() > 0) {

                Drawable drawable = new BitmapDrawable(getActivity().getAssets().open("offline/" + imageName));
                ((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(drawable);
                } else {
                    view.setBackgroundDrawable(drawable);
                }
            }
        } catch(IOException e) {
            Log.e(TAG, "load_bg_image", e);
        }
    }

    /**
     * Applies the background to the fragment's root view, so createView must have run.
     */
    protected void setBackground(String resource) {
        setBackground(fragmentView, resource);
    }


    protected void setItem(Item item) {
        this.item = item;
    }

    /**
     * Only the address text view takes this color.
     */
    protected void setTextColor(int color) {
        tvAddress.setTextColor(color);
    }

    /**
     * Turns off the location button, the map toolbar and the my-location layer, so the preview
     * shows only the item. A map tap opens the full map, just as the overlay does.
     */
    private void setUpMap() {

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMyLocationEnabled(false);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                openMap();
            }
        });

        setupMapItem();
    }

    /**
     * Called when the map becomes ready and again after each data load. It does nothing without an
     * item, and otherwise places the item's marker and re-zooms with the same 4000 floor that
     * createView uses.
     */
    private void setupMapItem() {

        if(item != null) {
            POIList pois = populatePoints();
            mapLoader = new MapWithIconsLoader(googleMap, 0, 0, pois, null);
            mapLoader.loadMarkers(getActivity(), false, false);

            ZentaroMapV2.setupMapZoom(googleMap, mapView, 0, 0, pois, 4000);
        }

    }

    /**
     * The full map activity gets the destination centre as "lat"/"lon" and, when known, the last
     * device location. Both are added only when destination data is available, while the item's
     * POI list is always added.
     */
    private void openMap() {

        Intent intent = new Intent(getActivity(), ZentaroMapV2.class);
        if (SpSession.singleton().isDestinationDataAvailable()){
            Destination destination = SpSession.singleton().getDestination(getActivity());
            intent.putExtra("lat", destination.getLocationLatitude());
            intent.putExtra("lon", destination.getLocationLongitude());

            if(getZentaroApplication().getLastLocation() != null){
                intent.putExtra("locationLatitude", getZentaroApplication().getLastLocation().getLatitude());
                intent.putExtra("locationLongitude", getZentaroApplication().getLastLocation().getLongitude());
            }
        }


        populatePoints().putExtra(intent);
        startActivity(intent);
    }

    public Item getItem() {
        return item;
    }

    /**
     * A null item gives an empty list. Otherwise the list holds one POI with an empty second
     * field, built from the item's name, coordinates, image, id and pin image.
     */
    public static POIList populatePoints(Item item, String poiType) {
        POIList pois = new POIList(1);
        if (item != null){
            pois.addPOI (item.getName(), "", item.getLatitude(), item.getLongitude(), item.getImage(), item.getId(), item.getPinImage(), poiType);
        }
        return pois;
    }

    @Override
    public POIList populatePoints() {
        return populatePoints(getItem(), getPoiType());
    }

    /**
     * After data loads, the markers are refreshed only when a map already exists. Otherwise
     * onMapReady places them once the map arrives.
     */
    @Override
    public void loaded(EntityMap paramEntityMap) {
        super.loaded(paramEntityMap);
        if(googleMap != null)
            setupMapItem();
    }

    /**
     * A failure in MapsInitializer is logged, and the map is still set up.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            Log.e(TAG, "MapsInitializer", e);
        }

        setUpMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(mapView != null)
            mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mapView != null)
            mapView.onResume();
    }

    /**
     * Pausing cancels any pending banner tick. onResume does not restart it; the next
     * updateBannerSliding call, triggered by updateView, a page scroll or a cancelled vertical
     * scroll, does.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(mapView != null)
            mapView.onPause();

        if(viewPagerHandler != null)
            viewPagerHandler.removeCallbacks(animateBanner);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null)
            mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null)
            mapView.onLowMemory();
    }

    /**
     * Handles the reply to the favourite toggle sent by favoriteAction. Both outcomes close the
     * progress dialog.
     */
    public ConnectionListener statusButtonsListener = new ConnectionListener() {
        @Override
        public void connectionFailed(ConnectionResponse response) {
            dismissProgressDialog();
            Log.e(TAG, "connectionFailed. response: " + response);
        }

        @Override
        public void connectionSucceeded(ConnectionResponse response) {
            dismissProgressDialog();
            // parse result and update the item's status:
            try {

                // The reply must be JSON with "errorCode" and "description". If either is missing,
                // the text does not parse, or any other exception occurs, the reply is handled as
                // a failure and the like icon is left alone. "status" is optional, and when
                // present it replaces the item's status before the icon is refreshed.
                JSONObject js = new JSONObject(response.getTextData());
                int errorCode = js.getInt("errorCode");
                String errorDesc = js.getString("description");
                if (js.has("status")) {
                    getItem().setStatusAddTo(js.getInt("status"));
                }
            } catch (Exception e) {
                connectionFailed(response);
                return;
            }
            ItemView.this.updateLikeStatus();

        }
    };

    /**
     * A status of 1 shows the "on" icon, and any other value shows the "off" one. When the button
     * exists, the item must be non-null.
     */
    protected void updateLikeStatus(){
        if(ivLikeButton != null){
            if(item.getStatusAddTo() == 1)
                ImageLoader.loadResourceImage("offline_sp_fav_icon_on", ivLikeButton);
            else
                ImageLoader.loadResourceImage("offline_sp_fav_icon_off", ivLikeButton);
        }
    }

    public View.OnClickListener getFavoriteAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteAction();
            }
        };
    }

    /**
     * The requested status is (current + 1) % 2, so 0 becomes 1 and 1 becomes 0. The id and the
     * new status fill the URL template from the string resource, and the reply goes to
     * statusButtonsListener. Without an active session, the sign-in popup is shown instead.
     */
    public void favoriteAction() {
        if (SpSession.singleton().isSessionActive()) {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("serviceProviderID", "" + getItem().getId());
            params.put("statusAddTo", "" + (getItem().getStatusAddTo() + 1) % 2);
            String sppRequest = URLEngine.parseURL(getResources().getString(R.string.ServiceProvidersSetStatusAddTo), params);
            ConnectionRequest request = new ConnectionRequest(1, sppRequest, statusButtonsListener);
            ServerRequestSolver.singleton().request(request, 0);
        } else {
            buildSignInPopup();
        }
    }

    /**
     * Dispatches on the action type string, and unknown types do nothing. "favourites" reuses the
     * like button's listener with a null view. "owner" requires the item to be an Opportunity.
     * "more_details" opens only for a ServiceProvider with at least one detail item.
     */
    public void doAction (String actionType, String actionValue){
        if ("web".equals(actionType)) {
            WebViewFragment fragment = (WebViewFragment) WebViewFragment.newInstance("webview", actionValue, null, getTitle());
            BaseClickListener.changeFragment(fragment, getActivity(), null, true);
        }
        else if ("call".equals(actionType)) {
            callAction(actionValue);
        }
        else if ("email".equals(actionType)) {
            mailAction(actionValue);
        }
        else if ("share".equals(actionType)) {
            shareAction();
        }
        else if ("favourites".equals(actionType)) {
            getFavoriteAction().onClick(null);
        }
        else if ("owner".equals(actionType)) {
            goProviderAction();
        }
        else if ("promotions".equals(actionType)) {
            goPromotionsAction();
        }
        else if ("map".equals(actionType)) {
            showMap();
        }
        else if ("more_details".equals(actionType) ) {
            if (getItem() instanceof ServiceProvider) {
                ServiceProvider provider = (ServiceProvider) getItem();
                if (provider.getDetailItems() != null && provider.getDetailItems().size() > 0) {
                    ServiceProviderMoreDetailView fragment = ServiceProviderMoreDetailView.newInstance(provider);
                    BaseClickListener.changeFragment(fragment, getActivity(), null, true);
                }
            }
        }
    }

    private void shareAction() {
        ShareHelper shareHelper = new ShareHelper ();
        shareHelper.publishItem(this.getActivity(), this.getItem());
    }

    /**
     * Builds a mailto URI with the URL-encoded item name as its subject. If encoding throws, the
     * mail is offered without a subject. The chooser title comes from the "emailKey" translation.
     */
    public void mailAction (String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriString = "mailto:" + address;
        try {
            String subject = "?subject=" + URLEncoder.encode(this.getItem().getName(), "utf-8");
            uriString = uriString + subject;
        }
        catch (Exception e) {
            Log.e(TAG, "can't parse params: " + this.getItem().getName());
        }
        intent.setData(Uri.parse(uriString));
        startActivity(Intent.createChooser(intent, ResourceHelper.singleton().optI18nString("emailKey")));
    }

    public void callAction(String phoneNumber) {
        BaseActivitySupport.requestCall(this.getActivity(), phoneNumber, true);
    }

    /**
     * The new provider object carries only the owner id of the current Opportunity, and the cast
     * throws for any other item type.
     */
    public void goProviderAction() {
        ServiceProviderView fragment = null;
        ServiceProvider provider = new ServiceProvider();
        provider.setId(((Opportunity)getItem()).getOwnerID());
        TabManager.changeFragment (this.getActivity(), "service_provider", true, fragment = ServiceProviderView.newInstance(provider));
    }

    /**
     * Lists the current provider's opportunities under this fragment's title, so the item must be
     * a ServiceProvider.
     */
    public void goPromotionsAction() {
        GenericListFragment fragment = GenericListFragment.newInstance((List) getServiceProvider().getOpportunities(), getTitle(), NoSQLDatabase.DB_TYPE_OPPORTUNITY_LIST);
        TabManager.changeFragment (this.getActivity(), "itemviewer", true, fragment);
    }

    /**
     * When a vertical scroll ends without scrolling, the banner timer starts again.
     */
    @Override
    public void onVerticalScrollCancelled() {

        updateBannerSliding();

    }

    /**
     * The timer only runs with more than one page. Any pending tick is removed first, so at most
     * one is ever queued. The gallery timer is in seconds: 5 becomes a 5000 ms delay. A missing
     * item, or a timer of 0 or less, leaves the banner still.
     */
    private void updateBannerSliding() {

        if (headerViewPageAdapter.getCount() > 1) {
            viewPagerHandler.removeCallbacks(animateBanner);
            if (getItem() != null
                    && getItem().getGalleryTimer() > 0) {

                int timerLength = getItem().getGalleryTimer() * 1000;
                viewPagerHandler.postDelayed(animateBanner, timerLength);
            }
        }
    }

}
