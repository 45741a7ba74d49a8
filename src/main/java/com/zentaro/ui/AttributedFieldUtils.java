/*
 * Turns attribute maps that describe text segments into one styled SpannableStringBuilder. Each
 * map is read through the key constants, and each value is passed through
 * ResourceHelper.getSafeString. The values then go to the seven-argument buildSpannable, which
 * styles the segment and appends it to a shared builder, so segments appear in list order. Icon
 * segments become a braced token, location segments have their text replaced by the user's
 * distance to the given coordinates, and strikethrough segments get a strikethrough span. A
 * segment that throws is logged and skipped, and the rest are still processed.
 */
package com.zentaro.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;

import com.zentaro.datamodel.ItemInterface;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.ZentaroApplication;

import java.util.ArrayList;
import java.util.Map;

public class AttributedFieldUtils {
    public static final String TAG = "AttributedFieldUtils";
    /**
     * Keys read from each segment map by the list overload.
     */
    public static final String ATR_TEXT = "text";
    public static final String ATR_TYPE = "type";
    public static final String ATR_TEXTCOLOR = "textColor";
    public static final String ATR_BGCOLOR = "backgroundColor";

    /**
     * Values of the type key that change how a segment is built; any other type is styled as plain
     * coloured text.
     */
    public static final String ATR_TYPE_ICON = "icon";
    public static final String ATR_TYPE_LOCATION = "location";
    public static final String ATR_TYPE_STRIKE_THR = "strikethrough";

    /**
     * Builds a single segment with coordinates 0, 0, so a location type here measures the distance
     * to that point.
     */
    public static SpannableStringBuilder buildSpannable(String text, String textColor, String backgroundColor, String type) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        buildSpannable(text, textColor, backgroundColor, type, 0, 0, builder);
        return builder;
    }

    /**
     * Every location segment in the list uses this one latitude and longitude.
     */
    public static SpannableStringBuilder buildSpannable(ArrayList<Map<String, Object>> spannedText, double latitude, double longitude) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Map<String, Object> entry : spannedText) {
            String textString = ResourceHelper.getSafeString(entry.get(ATR_TEXT));
            String textColorString = ResourceHelper.getSafeString(entry.get(ATR_TEXTCOLOR));
            String backgroundColorString = ResourceHelper.getSafeString(entry.get(ATR_BGCOLOR));
            String typeString = ResourceHelper.getSafeString(entry.get(ATR_TYPE));
            buildSpannable(textString, textColorString, backgroundColorString, typeString, latitude, longitude, builder);
        }
        return builder;
    }

    /**
     * Takes the coordinates from item, so item must be non-null.
     */
    public static SpannableStringBuilder buildSpannable(ArrayList<Map<String, Object>> spannedText, ItemInterface item) {
        return buildSpannable(spannedText, item.getLatitude(), item.getLongitude());
    }

    /**
     * For icon type the text becomes a braced token: "star" with color "abc" gives "{star #abc}".
     * Only its first character gets the background span, and no foreground color is applied. Other
     * types span the length of the resulting text.
     */
    public static void buildSpannable(String text, String textColor, String backgroundColor, String type, double latitude, double longitude, SpannableStringBuilder builder) {
        int spanLength;
        Spannable textSpanned;
        try {
            if (ATR_TYPE_ICON.equals(type)) {
                // With a null textColor the token has no colour part, e.g. "star" gives "{star}".
                if (null != textColor) {
                    text += " #" + textColor;
                }
                text = "{" + text + "}";
                spanLength = 1;
                textSpanned = new SpannableString(text);
            } else {
                textSpanned = new SpannableString(getTextFromAttribute(text, type, latitude, longitude));
                // The spans cover the displayed text, which for a location segment is the distance
                // string, not the input text.
                spanLength = textSpanned.length();
                if (ATR_TYPE_STRIKE_THR.equals(type)) {
                    textSpanned.setSpan(new StrikethroughSpan(), 0, spanLength, 0);
                }
                // If parseColor returns null, no foreground span is added.
                Integer colorInt = ResourceHelper.parseColor(textColor);
                if (null != colorInt) {
                    textSpanned.setSpan(new ForegroundColorSpan(colorInt), 0, spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // This tests the input text, not the displayed string. A non-icon segment with null
            // text is dropped even when its type is location. An icon segment always passes,
            // because string concatenation never yields null.
            if (null != text) {
                Integer colorInt = ResourceHelper.parseColor(backgroundColor);
                if (null != colorInt) {
                    textSpanned.setSpan(new BackgroundColorSpan(colorInt), 0, spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Appending is the last step, so a segment that throws earlier adds nothing to the
                // builder.
                builder.append(textSpanned);
            }
        } catch (Exception e) {
            // The error is swallowed so one bad segment does not stop the list overload's loop.
            Log.e(TAG, "Attributed format exception", e);
        }
    }

    /**
     * Only the location type replaces the text; every other type returns it unchanged.
     */
    private static String getTextFromAttribute(String text, String type, double latitude, double longitude) {
        if (ATR_TYPE_LOCATION.equals(type)) {
            text = ZentaroApplication.getDistanceFromUser(latitude, longitude);
        }
        return text;
    }
}
