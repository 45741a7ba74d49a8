/*
 * Builds a user profile from a JSON object, reading every key as required, then URL-decodes the
 * image and thumbnail values. The fields are filled only by parse and are read back through plain
 * getters.
 */
package com.zentaro.datamodel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	private String birthday;
	private String gender;
	private int goal;
	private int id;
	private String image;
	private String languageId;
	/**
	 * Both coordinates are read with getDouble, so each must be present and numeric or parse
	 * throws.
	 */
	private double latitude;
	private double longitude;
	private int notifications;
	private int opportunities;
	private int points;
	private String realName;
	private int shares;
	private String status;
	private int tags;
	private String thumb;
	private String username;
	
	/**
	 * A missing key, or a value that cannot be read as the requested type, throws JSONException,
	 * and no partial User is returned. Two key spellings differ from their field names:
	 * language_id and realname.
	 */
	public static User parse(JSONObject userJSON) throws JSONException {
		
		User user = new User();
	
		user.tags = userJSON.getInt("tags");
		user.birthday = userJSON.getString("birthday");
		user.status =  userJSON.getString("status");
		user.image =  userJSON.getString("image");
		user.thumb =  userJSON.getString("thumb");
		user.goal =  userJSON.getInt("goal");
		user.shares =  userJSON.getInt("shares");
		user.id =  userJSON.getInt("id");
		user.languageId =  userJSON.getString("language_id");
		user.username =  userJSON.getString("username");
		user.notifications =  userJSON.getInt("notifications");
		user.gender =  userJSON.getString("gender");
		user.longitude =  userJSON.getDouble("longitude");
		user.latitude =  userJSON.getDouble("latitude");
		user.points = userJSON.getInt("points");
		user.realName = userJSON.getString("realname");
		user.opportunities = userJSON.getInt("opportunities");
		// Decoding turns percent escapes back into characters and plus signs into spaces, so a%2Fb
		// becomes a/b.
		try {
			if (user.thumb != null)
				user.thumb = URLDecoder.decode(user.thumb,"utf-8");
			if (user.image != null)
				user.image = URLDecoder.decode(user.image,"utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not expected
			// to run. If it did, the fields would keep the raw values already read.
			System.out.println("Can't decode url");
			e.printStackTrace();
		}
		
		return user;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	public int getGoal() {
		return goal;
	}

	public int getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getLanguageId() {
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

	public String getRealName() {
		return realName;
	}

	public int getShares() {
		return shares;
	}

	public String getStatus() {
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
	
}
