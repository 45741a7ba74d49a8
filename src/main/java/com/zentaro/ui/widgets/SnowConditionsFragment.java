/*
 * Fetches current snow conditions from a server and shows them on an inflated layout, with two
 * buttons that switch between valley and mountain snow depths. onResume calls the inherited
 * loadData, and loadDataImpl builds the request and hands it to the shared request solver with
 * this fragment attached. connectionSucceeded parses the JSON reply into SnowConditions and passes
 * it to updateConditionsScreen, which fills the text views and avalanche icons and then selects
 * the valley view. The toggle reads the snowConditions field stored by the last successful update.
 * onCreateView must run before any update because every update method reads fragmentView and
 * avalancheDefaults.
 */
package com.zentaro.ui.widgets;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.SnowConditions;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import org.json.JSONObject;

public class SnowConditionsFragment extends CategoryBaseFragment
{
    /**
     * Creates the fragment and applies title, description and category through the inherited
     * static initialize.
     */
    public static CategoryBaseFragment newInstance(String title, String description, Category category)
    {
        CategoryBaseFragment fragment = new SnowConditionsFragment();
        initialize(fragment, title, description, category);
        return fragment;
    }
    private View fragmentView;

    /**
     * Holds the last value passed to setValley; it starts true to match the valley selection made
     * after each update.
     */
    private boolean valley = true;
    /**
     * Stays null until the first response parses, so tapping a button before that only swaps the
     * button images and leaves the depth texts alone.
     */
    private SnowConditions snowConditions = null;
    /**
     * The five avalanche icons as inflated from the layout, in level order.
     */
    private Drawable[] avalancheDefaults;

    /**
     * Both buttons start grey and only the chosen one turns blue, so exactly one is highlighted;
     * for example false leaves the valley button grey and the mountain button blue.
     */
    private void setValley( boolean value )
    {
        int valley_resource = R.drawable.snow_conditions_button_grey;
        int mountain_resource = R.drawable.snow_conditions_button_grey;
        if ( value )
            valley_resource = R.drawable.snow_conditions_button_blue;
        else
            mountain_resource = R.drawable.snow_conditions_button_blue;
        ImageView valley = (ImageView) fragmentView.findViewById(R.id.ValleyButton);
        valley.setImageResource(valley_resource);
        ImageView mountain = (ImageView) fragmentView.findViewById(R.id.MountainButton);
        mountain.setImageResource(mountain_resource);
        updateSnowConditionsScreen(value);
        this.valley = value;
    }

    /**
     * Stores the data first because the closing setValley(true) reads it back through
     * updateSnowConditionsScreen.
     */
    private void updateConditionsScreen( SnowConditions data)
    {
        snowConditions = data;
        TextView minmax = (TextView) fragmentView.findViewById(R.id.MaxTempView);
        minmax.setText(data.getTemperature() + " \u00baC");
        minmax = (TextView) fragmentView.findViewById(R.id.MinTempView);
        minmax.setText("0 \u00baC");

        minmax = (TextView) fragmentView.findViewById(R.id.WindDirView);
        minmax.setText("NE");
        minmax = (TextView) fragmentView.findViewById(R.id.WindSpeedView);
        minmax.setText("10 km/h");

        minmax = (TextView) fragmentView.findViewById(R.id.TrafficView);
        minmax.setText(data.getRoadCondition());

        minmax = (TextView) fragmentView.findViewById(R.id.snow_slopes);
        // Shows open over total, so 12 open slopes of 30 display as "12/30"; the lifts line below
        // uses the same form.
        minmax.setText(data.getSlopesOpen() + "/" + data.getSlopesTotal());
        minmax = (TextView) fragmentView.findViewById(R.id.snow_lifts);
        minmax.setText(data.getNumberOfOpenFacilities() + "/" + data.getFacilitiesTotal());

        ImageView avalanche1 = (ImageView) fragmentView.findViewById(R.id.Avalanche1View);
        ImageView avalanche2 = (ImageView) fragmentView.findViewById(R.id.Avalanche2View);
        ImageView avalanche3 = (ImageView) fragmentView.findViewById(R.id.Avalanche3View);
        ImageView avalanche4 = (ImageView) fragmentView.findViewById(R.id.Avalanche4View);
        ImageView avalanche5 = (ImageView) fragmentView.findViewById(R.id.Avalanche5View);
        // All five icons return to their layout images first. Only levels 1 to 5 then activate
        // an icon, and only the icon for that level.
        avalanche1.setImageDrawable(avalancheDefaults[0]);
        avalanche2.setImageDrawable(avalancheDefaults[1]);
        avalanche3.setImageDrawable(avalancheDefaults[2]);
        avalanche4.setImageDrawable(avalancheDefaults[3]);
        avalanche5.setImageDrawable(avalancheDefaults[4]);
        // A level outside 1 to 5, such as 0, matches no case and leaves all five icons at their
        // layout images.
        switch(data.getAvalanche()) {
            case 1:
                avalanche1.setImageResource(R.drawable.snow_avalanche_level1_activate);
                break;
            case 2:
                avalanche2.setImageResource(R.drawable.snow_avalanche_level2_activate);
                break;
            case 3:
                avalanche3.setImageResource(R.drawable.snow_avalanche_level3_activate);
                break;
            case 4:
                avalanche4.setImageResource(R.drawable.snow_avalanche_level4_activate);
                break;
            case 5:
                avalanche5.setImageResource(R.drawable.snow_avalanche_level5_activate);
        }

        // Every new update reopens on the valley figures, whatever the user had toggled before.
        setValley(true);
    }

    /**
     * Valley (true) writes the resort new-snow and resort depth values; mountain (false) writes
     * the arena low and arena high depths into the same two views.
     */
    private void updateSnowConditionsScreen(boolean value) {
        if ( snowConditions != null ) {
            TextView minmax = (TextView) fragmentView.findViewById(R.id.NewSnowView);
            if ( value ) {
                minmax.setText(snowConditions.getNewFallenSnowHeightResort());
                minmax = (TextView) fragmentView.findViewById(R.id.TotalSnowView);
                minmax.setText(snowConditions.getDepthSnowOrtResort());
            } else {
                minmax.setText(snowConditions.getDepthSnowOrtArenaLow());
                minmax = (TextView) fragmentView.findViewById(R.id.TotalSnowView);
                minmax.setText(snowConditions.getDepthSnowOrtArenaHigh());
            }
        }
    }

    /**
     * Request failed
     */
    @Override
    public void connectionFailed(ConnectionResponse response) {
        super.connectionFailed(response);
    }

    /**
     * Request succeed
     */
    @Override
    public void connectionSucceeded(ConnectionResponse response) {
        super.connectionSucceeded(response);
        String string = response.getTextData();
        try {
            JSONObject json = new JSONObject(string);
            // This local shadows the field; the field is assigned inside updateConditionsScreen.
            SnowConditions snowConditions = SnowConditions.parse(json);
            updateConditionsScreen(snowConditions);
        } catch (Exception e) {
            Log.e("SnowConditions", "Exception parsing data ", e);
        }
    }

    /**
     * Load data implementation
     */
    @Override
    public void loadDataImpl(boolean loadMore) {
        // The URL template comes from a string resource and goes through URLEngine.parseURL before
        // it is requested.
        String urlString = getResources().getString(R.string.SnowConditions);
        urlString = URLEngine.parseURL(urlString);
        // This fragment is passed to the request, and its connectionSucceeded and connectionFailed
        // overrides handle the reply.
        ConnectionRequest request = new ConnectionRequest(1, urlString, this);
        ServerRequestSolver.singleton().request(request);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get super view
        super.onCreateView(inflater, container, savedInstanceState);
        //inflate view and save reference
        fragmentView = inflater.inflate(R.layout.snow_conditions, container, false);
        // The images are captured right after inflation, before any update has changed them, so
        // updateConditionsScreen can restore them and a previously activated level does not stay
        // lit. The array order matches Avalanche1View to Avalanche5View.
        avalancheDefaults = new Drawable[] {
                ((ImageView) fragmentView.findViewById(R.id.Avalanche1View)).getDrawable(),
                ((ImageView) fragmentView.findViewById(R.id.Avalanche2View)).getDrawable(),
                ((ImageView) fragmentView.findViewById(R.id.Avalanche3View)).getDrawable(),
                ((ImageView) fragmentView.findViewById(R.id.Avalanche4View)).getDrawable(),
                ((ImageView) fragmentView.findViewById(R.id.Avalanche5View)).getDrawable()
        };


        TextView tCon = (TextView) fragmentView.findViewById(R.id.ValleyText);
        // Label texts are looked up by translation key through ResourceHelper.
        ResourceHelper.singleton().updateTextTranslation(tCon, "lowKey");
        ImageView valley = (ImageView) fragmentView.findViewById(R.id.ValleyButton);
        valley.setClickable(true);
        valley.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValley(true);
            }
        });

        tCon = (TextView) fragmentView.findViewById(R.id.MountainText);
        ResourceHelper.singleton().updateTextTranslation(tCon, "highKey");
        ImageView mountain = (ImageView) fragmentView.findViewById(R.id.MountainButton);
        mountain.setClickable(true);
        mountain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValley(false);
            }
        });

        tCon = (TextView) fragmentView.findViewById(R.id.NewSnowText);
        ResourceHelper.singleton().updateTextTranslation(tCon, "newSnowKey");

        tCon = (TextView) fragmentView.findViewById(R.id.TotalSnowText);
        ResourceHelper.singleton().updateTextTranslation(tCon, "totalSnowKey");

        //return the inflated view so the fragment manager can show it
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the fragment requests fresh data.
        loadData(false);
    }
}
