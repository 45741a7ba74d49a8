package com.belritra.picker.engine.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationHelper {


    /**
     * Picks the newest last known location of all enabled providers, preferring the more
     * accurate one when the accuracies differ by 50 or more.
     * @return the chosen location, or null if none is known or access is denied
     */
    public static Location getBestLastKnownLocation(Context context) {
        // Get the location manager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Criteria is configured but not used for choosing a provider
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Location bestLocation = null;
        // Only enabled providers are queried; if none are enabled, null is returned.
        List<String> matchingProviders = locationManager.getProviders(true);

        try {
            for (String provider: matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The first provider's result is taken even when null; a later non-null one then
                // replaces it.
                if (bestLocation == null) {
                    bestLocation = location;
                } else if (location != null) {
                    float disAcc = 0f;
                    if (bestLocation.hasAccuracy() && location.hasAccuracy()) {
                        // A positive value means the candidate is more accurate. E.g. best 120,
                        // candidate 40 gives 80; 120 vs 90 gives 30, which is treated as a tie.
                        disAcc = bestLocation.getAccuracy() - location.getAccuracy();
                        if (Math.abs(disAcc) < 50f) {
                            disAcc = 0f;
                        }
                    }

                    // Equal times go to the later provider. If either fix lacks accuracy, only
                    // time decides.
                    long disTime = location.getTime() - bestLocation.getTime();
                    if(disAcc > 0 || (disAcc == 0 && disTime >= 0)){
                        bestLocation = location;
                    }
                }
            }
        } catch (SecurityException s) {
            // Denied access discards any location already found.
            bestLocation = null;
        }

        return bestLocation;
    }



}
