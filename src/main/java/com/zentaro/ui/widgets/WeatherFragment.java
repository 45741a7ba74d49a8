/*
 * Fetches the weather for a category and fills a fixed three-day layout. onCreateView inflates the
 * view and calls loadData(true); loadDataImpl requests the Weather URL for the category id;
 * connectionSucceeded parses the JSON into a Weather object and buildWeatherScreen sets the images
 * and texts. fragmentView must exist before the response arrives or updateLanguage runs, since
 * both look views up in it.
 */
package com.zentaro.ui.widgets;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Weather;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import java.util.Hashtable;

import org.json.JSONObject;

public class WeatherFragment extends CategoryBaseFragment {
    public static String TAG = "WeatherFragment";
    private View fragmentView;


    /**
     * Picks the large background for a condition string by case-insensitive match. Any unmatched
     * value, including null (equalsIgnoreCase returns false for null), falls through to the sun
     * image. For example, "Partly Cloudy" gives the cloud-and-sun background, and "thunderstorm"
     * or "chance of showers" give the storm one.
     */
    private int getBackgroundImageFromConditions(String conditions) {
        if ("clear".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_sun;
        } else if ("cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("foggy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("haze".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("light rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("mostly cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("overcast".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("partly cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudsun;
        } else if ("light rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("rain showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("thunderstorm".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_storm;
        } else if ("chance of showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_storm;
        } else if ("snowing".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_snow;
        } else if ("rain and snow".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_snow;
        } else if ("snow storm".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_snow;
        } else if ("partly sunny".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudsun;
        } else if ("scattered showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_cloudy;
        } else if ("sunny".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_sun;
        } else {
            return R.drawable.weather_sun;
        }
    }


    /**
     * Same condition keys as the background mapping but returns the small icons. Here
     * "thunderstorm" and "chance of showers" map to the cloud icon, not a storm one; unknown or
     * null conditions give the sun icon.
     */
    private int getImageFromConditions (String conditions) {
        if ("clear".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_sun;
        } else if ("cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("foggy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("haze".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("light rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("mostly cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("overcast".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("partly cloudy".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_cloudssun;
        } else if ("light rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("rain".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("rain showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("thunderstorm".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("chance of showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("snowing".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_snow;
        } else if ("rain and snow".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_snow;
        } else if ("snow storm".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_snow;
        } else if ("partly sunny".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_cloudssun;
        } else if ("scattered showers".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_clouds;
        } else if ("sunny".equalsIgnoreCase(conditions)) {
            return R.drawable.weather_icon_sun;
        } else {
            return R.drawable.weather_icon_sun;
        }
    }

    /**
     * Creates the fragment and passes the title, subtitle and category to the shared initialize.
     */
    public static CategoryBaseFragment newInstance(String title, String subtitle, Category category) {
        WeatherFragment fragment = new WeatherFragment();
        initialize(fragment, title, subtitle, category);
        return fragment;
    }
    
    /**
     * Only delegates to the base class's failure handling.
     */
    @Override
    public void connectionFailed(ConnectionResponse response) {
        super.connectionFailed(response);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The base class runs first. A parse error is only logged, so the screen keeps whatever it
     * showed before.
     */
    @Override
    public void connectionSucceeded(ConnectionResponse response) {
        super.connectionSucceeded(response);
        Log.v("WeatherFragment.connectionSucceeded", "Connection succeeded: " + response.getResponseCode());
        String textData = response.getTextData();
        try {
            JSONObject jsonObject = new JSONObject(textData);
            Weather weather = Weather.parse(jsonObject);
            buildWeatherScreen(weather);
        
        } catch (Exception e) {
            Log.e(TAG, "Parsing response", e);
        }
        
    }

    /**
     * Needs a non-null category, since its id is read with no check. The id is substituted into
     * the Weather URL template, and the request names this fragment as the listener.
     */
    @Override
    public void loadDataImpl(boolean reloading) {
        // Get Resources    
        Resources resource = this.getResources();
        Hashtable<String, String> externalLinks = new Hashtable<String, String>();
        externalLinks.put("categoryID", this.getCategory().getId());
        String url = URLEngine.parseURL(resource.getString(R.string.Weather), externalLinks);
        ConnectionRequest request = new ConnectionRequest(1, url, this);
        ServerRequestSolver.singleton().request(request);        
    }

	/**
	 * fragmentView is assigned before loadData so a fast response can already find its views.
	 * Passing true makes every view creation a reload.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fragmentView = inflater.inflate(R.layout.weather, container, false);
        
        loadData(true);     
        return fragmentView;
    } 
    
    /**
     * Today's condition drives both the background and the main icon; tomorrow and the day after
     * get only icons. Wind is turned into text by concatenation, and the bearing is set as
     * returned. Each temperature gets a " ºC" suffix.
     */
    private void buildWeatherScreen(Weather weatherConditions) {
        //Set the views from the JSON data
        
        int backgroundImage;
        int weatherImage;
        int weatherImageTommorrow;
        int weatherImageAfterTomorrow;
        
        backgroundImage = getBackgroundImageFromConditions(weatherConditions.getWeatherToday());
        weatherImage = getImageFromConditions(weatherConditions.getWeatherToday());
        weatherImageTommorrow = getImageFromConditions(weatherConditions.getWeatherTomorrow());
        weatherImageAfterTomorrow = getImageFromConditions(weatherConditions.getWeatherAfterTomorrow());
        
        ImageView iw = (ImageView) fragmentView.findViewById(R.id.weather_icon);
        
        iw.setImageResource(weatherImage);
        iw = (ImageView) fragmentView.findViewById(R.id.weather_background);
        iw.setImageResource(backgroundImage);
        iw = (ImageView) fragmentView.findViewById(R.id.weather_icon_tomorrow);
        iw.setImageResource(weatherImageTommorrow);
        iw = (ImageView) fragmentView.findViewById(R.id.weather_icon_aftertomorrow);
        iw.setImageResource(weatherImageAfterTomorrow);

        TextView tv = (TextView) fragmentView.findViewById(R.id.wind);
        tv.setText(weatherConditions.getWind() + "");
        tv = (TextView) fragmentView.findViewById(R.id.windBearing);
        tv.setText(weatherConditions.getWindBearing());

        tv = (TextView) fragmentView.findViewById(R.id.tmp_max);
        tv.setText(weatherConditions.getTemperature() + " \u00baC");
        tv = (TextView) fragmentView.findViewById(R.id.tmp_min);
        tv.setText(weatherConditions.getTemperatureMin() + " \u00baC");
        tv = (TextView) fragmentView.findViewById(R.id.TomorrowMaxTempText);
        tv.setText(weatherConditions.getTemperatureTomorrow() + " \u00baC");
        tv = (TextView) fragmentView.findViewById(R.id.TomorrowMinTempText);
        tv.setText(weatherConditions.getTemperatureMinTomorrow() + " \u00baC");
        tv = (TextView) fragmentView.findViewById(R.id.AfterTomorrowMaxTempText);
        tv.setText(weatherConditions.getTemperatureAfterTomorrow() + " \u00baC");
        tv = (TextView) fragmentView.findViewById(R.id.AfterTomorrowMinTempText);
        tv.setText(weatherConditions.getTemperatureMinAfterTomorrow() + " \u00baC");
    }

    /**
     * Re-translates the three day headings from the keys todayKey, dayplusKey and dayplus2Key.
     */
    @Override
    public void updateLanguage() {
        super.updateLanguage();
        TextView t = (TextView) fragmentView.findViewById(R.id.TodayText);
        ResourceHelper.singleton().updateTextTranslation(t, "todayKey");
        t = (TextView) fragmentView.findViewById(R.id.TomorrowText);
        ResourceHelper.singleton().updateTextTranslation(t, "dayplusKey");
        t = (TextView) fragmentView.findViewById(R.id.AfterTomorrowText);
        ResourceHelper.singleton().updateTextTranslation(t, "dayplus2Key");
    }

}
