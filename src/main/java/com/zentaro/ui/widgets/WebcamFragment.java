/*
 * Shows the webcams of a category: it requests a list from the server, parses it into named
 * groups, and shows one group at a time as a horizontal strip of thumbnails above one large image
 * and its name. loadData in onCreateView starts the request. connectionSucceeded then fills
 * webcamGroups and webcamGroupsNames in the same order and selects the first group. The floating
 * button lets the user pick another group from those names. Selecting a group rebuilds the strip,
 * and tapping a thumbnail shows that webcam in the large image; selectedGroup is the state each
 * later tap reads.
 */
package com.zentaro.ui.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Webcam;
import com.zentaro.datamodel.WebcamGroup;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.RuledSizeImageView;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebcamFragment extends CategoryBaseFragment {
    /**
     * Strip of thumbnails; for each webcam of the selected group it holds an image followed by a
     * spacer.
     */
    private LinearLayout horContent;
    private RuledSizeImageView webcamImage;
    private TextView webcamName;

    private ArrayList<WebcamGroup> webcamGroups = new ArrayList<>();
    /**
     * Parallel to webcamGroups: entry i is the name of group i, so the index the dialog returns
     * picks the matching group.
     */
    private String [] webcamGroupsNames;
    private WebcamGroup selectedGroup = null;

    public WebcamFragment() {
    }
    public static String TAG=WebcamFragment.class.getSimpleName();
    /**
     * Creates the fragment and passes title, subtitle and category to the base class initializer;
     * loadDataImpl later reads the category back through getCategory.
     */
    public static CategoryBaseFragment newInstance(String title, String subtitle, Category category) {
        WebcamFragment fragment = new WebcamFragment();
        initialize(fragment, title, subtitle, category);
        return fragment;
    }

    @Override
    public void connectionSucceeded(ConnectionResponse response) {
        super.connectionSucceeded(response);
        // The reply is expected to hold errorCode, description and a webcams object that maps each
        // group name to a JSON array of webcams.
        try {
            JSONObject jsonData = new JSONObject(response.getTextData());
            int errorCode = jsonData.getInt("errorCode");
            String description = jsonData.getString("description");
            // A non-zero code becomes an exception so the catch below logs it; webcamGroups is not
            // cleared in that case and keeps what it held before.
            if (errorCode != 0){
                throw new JSONException("Server exception " + description);
            }
            JSONObject webcamGroup = jsonData.getJSONObject("webcams");
            JSONArray names = webcamGroup.names();
            webcamGroupsNames = new String[names.length()];
            webcamGroups.clear();
            for (int i=0; i<names.length(); i++){
                WebcamGroup group = WebcamGroup.parse(webcamGroup.getJSONArray(names.getString(i)));
                group.name = names.getString(i);
                webcamGroups.add(group);
                webcamGroupsNames[i] = group.name;
                group.setRefreshPending(true);
            }
        }catch (Exception ex){
            Log.e(TAG, "Parsing response", ex);
        }
        horContent.removeAllViews();
        // With at least one group, the first one is shown and its thumbnails are downloaded
        // afresh; with none, a toast appears only while the fragment is attached to an activity.
        if (webcamGroups.size() > 0){
            setSelectedWebCamGroup(webcamGroups.get(0), true);
        }
        else if (getActivity() != null){
            Toast.makeText(getActivity(), "No Info available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void loadDataImpl(boolean forceDownload) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();

        // Without a category no request is sent, so connectionSucceeded never runs and the strip
        // stays empty.
        if (getCategory() != null){
            parameters.put("categoryID", getCategory().getId());
            String url = URLEngine.parseURL(getResources().getString(R.string.WebCams),
                    parameters);
            // The fragment is its own listener, so the reply arrives in connectionSucceeded.
            ConnectionRequest request = new ConnectionRequest(1,
                    url,
                    this);
            ServerRequestSolver.singleton().request(request);
        }else{
            Log.e(TAG , "LoadData without Category !!");
        }
    }

    /**
     * Sizes in pixels, converted from dp in onCreateView; they must be set before
     * setSelectedWebCamGroup builds the strip.
     */
    float spacerHeight;
    float spacerWidth;
    float itemHeight;
    float itemWidth;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.widget_webcam, container, false);
        horContent = (LinearLayout) fragmentView.findViewById(R.id.hor_content);
        webcamImage = (RuledSizeImageView)fragmentView.findViewById(R.id.webcam_image);
        webcamImage.setAspectRatio(640, 480);

        webcamName = (TextView)fragmentView.findViewById(R.id.webcam_name);


        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        spacerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        spacerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        // Width is height times 1.33, close to the 4:3 shape of the images; at a density of 2.0,
        // 80 dp gives 160 px high and 212.8 px wide, cast to 212 where used.
        itemWidth =  itemHeight * 1.33f;


        FloatingActionButton actionButton = (FloatingActionButton) fragmentView.findViewById(R.id.fab);
        actionButton.setBackgroundTintList(ColorStateList.valueOf(ResourceHelper.singleton().getColorResource("offline_floatingAction_bg_color")));
        actionButton.setRippleColor(0);
        actionButton.setImageDrawable(new IconDrawable(getActivity(), FontAwesomeIcons.fa_plus)
            .color(ResourceHelper.singleton().getColorResource("offline_floatingAction_fg_color"))
            .actionBarSize());
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");

                // The checked item is the current group's index, or -1 when no group is selected,
                // in which case no item is shown as checked.
                builder.setSingleChoiceItems(webcamGroupsNames,
                        webcamGroups.indexOf(selectedGroup),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setSelectedWebCamGroup(webcamGroups.get(which), true);
                            }
                        });


                builder.show();

            }
        });


        // Runs after all views are looked up, because the reply handler writes into horContent.
        loadData(false);
        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Expects the group to hold at least one webcam, since the large image is set from webcam 0 at
     * the end.
     */
    public void setSelectedWebCamGroup(WebcamGroup group, boolean forceDownload){
        selectedGroup = group;
        horContent.removeAllViews();
        for (int i=0; i<group.getItemCount(); i++){
            RuledSizeImageView imageView = new RuledSizeImageView(getZentaro());
            imageView.setLayoutParams(new LinearLayout.LayoutParams((int)itemWidth, (int)itemHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            horContent.addView(imageView);
            imageView.setClickable(true);

            // Each listener keeps the position of its own thumbnail; the strip is rebuilt on every
            // group change, so that position refers to selectedGroup.
            imageView.setOnClickListener(new WebCamImageSwitcher(i));
            imageView.setAspectRatio(640, 480);

            View spacer = new View(getZentaro());
            spacer.setLayoutParams(new LinearLayout.LayoutParams((int)spacerWidth, (int)spacerHeight));
            horContent.addView(spacer);

            // forceDownload applies only to these thumbnails.
            ImageLoader.loadImage(group.getWebcam(i).getUrl(), imageView, forceDownload);
        }
        setWebcamImage(0);
    }

    public void setWebcamImage(int n){
        Webcam w = selectedGroup.getWebcam(n);
        // The large image is always downloaded again, and the webcam's pending refresh flag is
        // then cleared.
        ImageLoader.loadImage(w.getUrl(), webcamImage, true);
        w.setRefreshPending(false);
        webcamName.setText(selectedGroup.getWebcam(n).getName());
    }

    /**
     * Click listener bound to one thumbnail position in the selected group.
     */
    class WebCamImageSwitcher implements View.OnClickListener{
        private int index;
        public WebCamImageSwitcher(int index){
            this.index = index;
        }
        @Override
        public void onClick(View view) {
            setWebcamImage(index);
        }
    }
}
