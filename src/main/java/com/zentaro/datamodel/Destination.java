/*
 * Turns a server document into a destination model that callers then read through getters. parse
 * reads the id, name, nested location, image, optional parse value and facebook field. It then
 * builds the language list with an index by language id, and takes the default language from the
 * entry keyed "default". Banners come from the "banners" array when present, otherwise from the
 * single destination image. The radius defaults to 5, units become imperial only for "us", and
 * setRadius is the only mutator.
 */
package com.zentaro.datamodel;

import android.content.Context;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.main.R;
import com.zentaro.utils.LanguageUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class Destination {
    
    public static final String TAG = "Destination";
    
    /**
     * Stored in units by parse; any value other than "us" in the document, including a missing
     * one, yields METRIC_UNITS.
     */
    public static final String IMPERIAL_UNITS = "IMPERIAL_UNITS";
    public static final String METRIC_UNITS = "METRIC_UNITS";
    
    private String id;
    private String name;
    private double locationLatitude;
    private double locationLongitude;
    private float radius;
    private String image;
    private String facebook;
    private Language defaultLanguage;
    private String parse;
    private ArrayList<Language> languages;
    private Hashtable<String, Language> languagesById;
    private String units;
    private Gallery galleryBanners;
    
    
    /**
     * With a null context every field keeps its default, so languages, gallery and default
     * language stay null; even with a context only id and name are set.
     */
    public static Destination getDefaultInstance(Context context) {
        Destination dest = new Destination();
        if (context != null) {
            dest.id = context.getResources().getString(R.string.destination);
            dest.name = context.getResources().getString(R.string.title_activity);
        }
        return dest;
    }
    

    public static Destination parse(EntityMap doc) {
        int errorCode = doc.optInt("errorCode");
        String errorDescription = doc.getString("description");
        
        Destination dest = new Destination();
        dest.id = doc.getString("destination_id");
        dest.name = doc.getString("destination_name");
        // Destination position comes in a child object.
        EntityMap locationSubDoc = new EntityMap((Map<String, Object>)doc.get("destination_location"));
        dest.locationLatitude = locationSubDoc.optDouble("latitude");
        dest.locationLongitude = locationSubDoc.optDouble("longitude");
        dest.image = doc.getString("destination_image");
        // parse stays null when the key is absent.
        if (doc.has("parse")) {
            dest.parse = doc.getString("parse");
        }
        dest.facebook = doc.getString("facebook");


        // Handle supported languages
        dest.languages = new ArrayList<Language>();
        dest.languagesById = new Hashtable<String, Language>();
        // Each entry of the "language" map is itself a map with "id" and "code". The list follows
        // the key set's iteration order. A repeated id keeps both entries in the list, while the
        // index holds only the later one.
        EntityMap languagesSubDoc = new EntityMap((Map<String, Object>)doc.get("language"));
        Set<String> languagesKeys = languagesSubDoc.keySet();
        String code;
        String id;
        String label;
        EntityMap languageSubDoc;
        for (String key : languagesKeys) {
            languageSubDoc = new EntityMap((Map<String, Object>)languagesSubDoc.get(key));
            id = languageSubDoc.getString("id");
            label = LanguageUtils.getLanguageNameFromId(id);
            code = languageSubDoc.getString("code");
            Language language = new Language(id, code, label);
            dest.languages.add(language);
            dest.languagesById.put(languageSubDoc.getString("id"), language);
            // If no entry is keyed "default", defaultLanguage stays null; the default language is
            // also kept in the general list.
            if ("default".equals(key)) {
                dest.defaultLanguage = language;
            }
        }
        
        // Parse the gallery.
        if (doc.has("banners")) { 
            dest.galleryBanners = Gallery.parse(doc.getArray("banners"));
        } else {
            // Fallback: a one-item gallery from the destination image, skipped when the image is
            // null or the literal text "null"; a decoding failure is logged and leaves the gallery
            // empty.
            dest.galleryBanners = new Gallery();
            String urlImage = dest.getImage();
            if (dest.getImage() != null && !"null".equals(dest.getImage())) {
                try {
                    dest.galleryBanners.addItem(GalleryItem.parse(urlImage));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Banner Image whithout gallery", e);
                } 
            }
        }
        
        // Example: no "radius" key gives 5.0, stored as 5.0f; a present value is narrowed from
        // double to float.
        double rad = doc.optDouble("radius", 5D);
        dest.radius = (float) rad;
        if ("us".equals(doc.getString("units"))) {
            dest.units = IMPERIAL_UNITS;
        } else {
            dest.units = METRIC_UNITS;
        }
        
        return dest;
    }
    
    public Language getDefaultLanguage() {
        return defaultLanguage;
    }
    
    public String getFacebook() {
        return facebook;
    }
    
    public Gallery getGalleryBanners() {
        return galleryBanners;
    }

    public String getId() {
        return id;
    }
    
    public String getImage() {
        return image;
    }
    
    public ArrayList<Language> getLanguages() {
        return languages;
    }
    
    public double getLocationLatitude() {
        return locationLatitude;
    }
    
    public double getLocationLongitude() {
        return locationLongitude;
    }
    
    public String getName() {
        return name;
    }
    
    public String getParse() {
        return parse;
    }
    
    public float getRadius() {
        return radius;
    }
    
    public String getUnits() {
        return units;
    }
    
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
