/*
 * Holds a user's profile fields and builds them from a server JSON response. parse accepts only
 * error codes 0 and 404 and throws for any other code. After reading, image and thumb are
 * URL-decoded. readFromPreferences restores only the id from SharedPreferences and leaves every
 * other field at its Java default.
 */
package com.zentaro.datamodel;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User profile data model and management
 */
public class Profile  {

	public static final String TAG = "Profile";
	
	private String id;
	private String username;
	private String realname;
	private String birthday;
    private String image;
    private String thumb;
    private int languageId;
	private String gender;
	private double latitude;
	private double longitude;
	private int status;
	private int points;
	private int goal;
	private int opportunities;
	private int tags;
	private int notifications;
	private int shares;
	private String destinationName;

    /**
     * The org.json getters throw JSONException when a key is missing or cannot be converted, so
     * every field except username and realname is required. username and realname use optString
     * and default to "". errorCode and description are read first, so both must be present even on
     * success.
     */
    public static Profile parse(JSONObject response) throws JSONException{
		int code = response.getInt("errorCode");
		String description = response.getString("description");
		if(code == 0 || code == 404) {
			
			Profile profile = new Profile();
			profile.id = response.getString("id");
			profile.username = response.optString("username");
			profile.realname = response.optString("realname");
			profile.birthday = response.getString("birthday");
			profile.image = response.getString("image");
            profile.thumb = response.getString("thumb");

            // A language_id that cannot be read as an int is logged with its raw value and
            // replaced by 0. If the key is missing entirely, the getString inside the handler
            // throws JSONException out of parse.
            try {
                profile.languageId = response.getInt("language_id");
            }
            catch (Exception e) {
                Log.e(TAG, "Warning wrong language: '" + response.getString("language_id") + "'");
                profile.languageId = 0;
            }

			profile.gender = response.getString("gender");
			profile.latitude = response.getDouble("latitude");
			profile.longitude = response.getDouble("longitude");
			profile.status = response.getInt("status");
			profile.points = response.getInt("points");
			profile.goal = response.getInt("goal");
			profile.opportunities = response.getInt("opportunities");
			profile.tags = response.getInt("tags");
            profile.notifications = response.getInt("notifications");
            profile.shares = response.getInt("shares");
            profile.destinationName =  response.getString("destination_name");


            // Both URLs arrive encoded. If decoding image throws, thumb is left undecoded and the
            // profile is still returned.
            try {
                if (profile.image != null) {
                    profile.image = URLDecoder.decode(profile.image,"utf-8");
                }
                if (profile.thumb != null) {
                    profile.thumb = URLDecoder.decode(profile.thumb,"utf-8");
                }
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Can't decode url: '"+ profile +"'",e);
            }

			return profile;
		} else {
			
			// Any other code logs the server description and raises it as a JSONException, so
			// callers handle server errors and malformed JSON through the same exception.
			Log.e(TAG, "Server Error Code: " + description);
			throw new JSONException("Server exception "+ description);
			
		}
	}
	
	public void storeInPreferences(SharedPreferences prefs) {
	}
	
	/**
	 * Only "user_id" is restored; it defaults to null when absent, and every other field keeps its
	 * Java default.
	 */
	public static Profile readFromPreferences(SharedPreferences prefs) {
		Profile profile = new Profile();
		profile.setId(prefs.getString("user_id", null));
		

		return profile;
		
	}
	
	public String getBirthday() {
		return birthday;
	}
	public String getDestinationName() {
        return destinationName;
    }
    public String getGender() {
        return gender;
    }
    public int getGoal() {
        return goal;
    }
    public String getId() {
        return id;
    }
    public String getImage() {
        return image;
    }
    public int getLanguageId() {
        return languageId;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public int getNotifications() {
        return notifications;
    }
    public int getOpportunities() {
        return opportunities;
    }
    public int getPoints() {
        return points;
    }
    public String getRealname() {
        return realname;
    }
    public int getShares() {
        return shares;
    }
    public int getStatus() {
        return status;
    }
    public int getTags() {
        return tags;
    }
    public String getThumb() {
        return thumb;
    }
    public String getUsername() {
        return username;
    }
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }
    public void setRealname(String realname) {
        this.realname = realname;
    }
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
    public void setUsername(String username) {
        this.username = username;
    }
}
