/*
 * Item is the abstract base for records that come from a web-service response, and it turns raw
 * maps into typed ServiceProvider or Opportunity objects. parseWS takes the "result" list from an
 * EntityMap, and parseItem sends each entry to the subclass parser that matches its "type". update
 * fills the fields from one EntityMap: it rebuilds the gallery, turns the literal string "null"
 * into a default and parses coordinates written with a comma. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order. clone gives the copy its
 * own Gallery but shares every other field.
 */
package com.zentaro.datamodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.DataProcess;
import com.zentaro.utils.ParcelUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Item implements Parcelable, ItemInterface, Cloneable {

	/**
	 * Log tag used by cloneTrusted and update.
	 */
	private static final String TAG = "BaseModelObject";

	/**
	 * Each element must be a Map. Entries whose "type" is missing or is neither "service_provider"
	 * nor "opportunity" are dropped without notice, so the result can be shorter than the input.
	 * For example, three entries typed "opportunity", "other" and "service_provider" give two
	 * items.
	 */
	public static List<Item> parseItem(List<Object> rawSeviceList, boolean forceUpdate) {
		List<Item> resultList = new ArrayList<Item>();
		for (int x = 0; x < rawSeviceList.size(); x++) {
			Map addMap = (Map<String, Object>) rawSeviceList.get(x);
			// Calling equals on the literal keeps a missing or null "type" from throwing.
			if ("service_provider".equals(addMap.get("type"))) {
				// The DB type constant passed to EntityMap matches the subclass parser called
				// next.
				EntityMap entity = new EntityMap(addMap, NoSQLDatabase.DB_TYPE_SERVICE_PROV);
				ServiceProvider sp = ServiceProvider.parseServiceProvider(entity, forceUpdate);
				resultList.add(sp);
			} else if ("opportunity".equals(addMap.get("type"))) {
				EntityMap entity = new EntityMap(addMap, NoSQLDatabase.DB_TYPE_OPPORTUNITY);
				Opportunity op = Opportunity.parseOpportunity(entity, forceUpdate);
				resultList.add(op);
			}
		}
		return resultList;
	}

	/**
	 * Returns null, not an empty list, when "result" is absent or null. A response of {"result":
	 * []} gives an empty list instead, so callers must tell these two cases apart.
	 */
	public static List<Item> parseWS(EntityMap req, boolean forceUpdate) {
		List<Object> rawSeviceList = (List<Object>) req.get("result");
		if (rawSeviceList != null) {
			List<Item> resultList = parseItem(rawSeviceList, forceUpdate);
			return resultList;
		} else {
			return null;
		}
	}

	private int id;
	private String name;
	private String image;
	private String thumb;
	private int statusAddTo;
	private String distanceFromUser;
	private double latitude;
	private double longitude;
	/**
	 * These start as null, but update stores "" in place of the literal string "null" for phone,
	 * email and address.
	 */
	private String phone = null, email = null, address = null, description = null, linkTo = null;
	private Gallery gallery = null;
	private String audio = null, video = null;
	private String pinImage;
	/**
	 * Each map is read by index through getExtraField, getExtraFieldValue, getExtraKeyField and
	 * getExtraTitle, using the keys "field", "value", "key_field" and "title".
	 */
	private ArrayList<Map<String, Object>> extraFields;
	/**
	 * Each map is read by index using the keys "days", "open" and "close".
	 */
	private ArrayList<Map<String, Object>> schedule;
	/**
	 * Each map is read by index using the keys "text", "textColor" and "backgroundColor".
	 */
	private ArrayList<Map<String, Object>> subtitles;
	/**
	 * Only the "cell_color" entry is read here, by getCellColor.
	 */
	private Map<String, Object> extra;
	/**
	 * Matched by exact string equality in hasFilterValue.
	 */
	private ArrayList<String> filters;
	private ArrayList<Map<String, Object>> actionsList;
	private Map<String, ArrayList<Map<String, Object>>> attributedFields;
	private ArrayList<Map<String, Object>> highLightedActionsList;
	private String actionIcon;
	/**
	 * Filled from "timerSeconds" and stays 0 when that key is absent.
	 */
	private int galleryTimer = 0;

	public Item() {

	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. A field added to one
	 * method must be added at the same position in the other, or every later value is read from
	 * the wrong place.
	 */
	public Item(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.image = in.readString();
		this.thumb = in.readString();
		this.statusAddTo = in.readInt();
		this.distanceFromUser = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.phone = in.readString();
		this.email = in.readString();
		this.address = in.readString();
		this.description = in.readString();
		this.linkTo = in.readString();
		// Gallery reads its own block from the parcel, matching gallery.writeToParcel in
		// writeToParcel.
		this.gallery = new Gallery(in);
		this.audio = in.readString();
		this.video = in.readString();
		// The collections go through ParcelUtils' generic object helpers. The casts check only the
		// outer raw type, so a wrong element type shows up only when an element is read.
		this.extraFields = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(in);
		this.schedule = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(in);
		this.subtitles = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(in);
		this.extra = (Map<String, Object>) ParcelUtils.readObjectFromParcel(in);
		this.filters = (ArrayList<String>) ParcelUtils.readObjectFromParcel(in);
		this.actionsList = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(in);
		this.attributedFields = (Map<String, ArrayList<Map<String, Object>>>) ParcelUtils.readObjectFromParcel(in);
		this.highLightedActionsList = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(in);
		this.actionIcon = in.readString();
		this.galleryTimer = in.readInt();
	}

	/**
	 * super.clone copies every field shallowly. Only gallery is then replaced with
	 * gallery.clone(), so the lists and maps such as extraFields and schedule are still the same
	 * objects in both copies.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Item cloned = (Item) super.clone();
		cloned.gallery = (Gallery) gallery.clone();
		return cloned;
	}

	/**
	 * Wraps clone so callers don't need a try block: on CloneNotSupportedException it logs the
	 * error and returns null, so callers must cast the result and check it for null.
	 */
	public Object cloneTrusted() {
		try {
			return clone();
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "Clone Fail", e);
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getActionIcon() {
		return actionIcon;
	}

	public ArrayList<Map<String, Object>> getActionsList() {
		return actionsList;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public Map<String, ArrayList<Map<String, Object>>> getAttributedFields() {
		return attributedFields;
	}

	public String getAudio() {
		return audio;
	}

	/**
	 * Returns null when extra is absent. Otherwise the "cell_color" string is passed to
	 * ResourceHelper.parseColor.
	 */
	@Override
	public Integer getCellColor() {
		if (extra != null)
			return ResourceHelper.parseColor((String) extra.get("cell_color"));
		return null;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String getDistanceFromUser() {
		return distanceFromUser;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The index must be below getExtraFieldCount(). The same holds for the other extra-field
	 * getters.
	 */
	public String getExtraField(int index) {
		return (String) extraFields.get(index).get("field");
	}

	/**
	 * Returns 0 when extraFields is null, so an index loop bounded by this count never reaches the
	 * getters.
	 */
	public int getExtraFieldCount() {
		return extraFields != null ? extraFields.size() : 0;
	}

	public String getExtraFieldValue(int index) {
		return (String) extraFields.get(index).get("value");
	}

	public String getExtraKeyField(int index) {
		return (String) extraFields.get(index).get("key_field");
	}

	public String getExtraTitle(int index) {
		return (String) extraFields.get(index).get("title");
	}

	public Gallery getGallery() {
		return gallery;
	}

	public int getGalleryTimer() {
		return galleryTimer;
	}

	public ArrayList<Map<String, Object>> getHighLightedActionsList() {
		return highLightedActionsList;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getImage() {
		return image;
	}

	public abstract String getItemType();

	@Override
	public double getLatitude() {
		return latitude;
	}

	public String getLinkTo() {
		return linkTo;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPinImage() {
		return pinImage;
	}

	/**
	 * The index must be below getScheduleCount(). The same holds for getScheduleDays and
	 * getScheduleOpen.
	 */
	public String getScheduleClose(int index) {
		return (String) schedule.get(index).get("close");
	}

	public int getScheduleCount() {
		return schedule != null ? schedule.size() : 0;
	}

	public String getScheduleDays(int index) {
		return (String) schedule.get(index).get("days");
	}

	public String getScheduleOpen(int index) {
		return (String) schedule.get(index).get("open");
	}

	public int getStatusAddTo() {
		return statusAddTo;
	}

	/**
	 * Returns 0 when subtitles is null. The subtitle getters need an index below this count.
	 */
	@Override
	public int getSubtitleCount() {
		return subtitles != null ? subtitles.size() : 0;
	}

	@Override
	public String getSubtitleText(int index) {
		return (String) subtitles.get(index).get("text");
	}

	@Override
	public Integer getSubtitleTextBackgroundColor(int index) {
		return ResourceHelper.parseColor((String) subtitles.get(index).get("backgroundColor"));
	}

	@Override
	public Integer getSubtitleTextColor(int index) {
		return ResourceHelper.parseColor((String) subtitles.get(index).get("textColor"));
	}

	public String getThumb() {
		return thumb;
	}

	public String getVideo() {
		return video;
	}

	/**
	 * Returns false when either the filter list or the argument is null, and otherwise scans the
	 * list in order. For example, filters ["a","b"] with "b" gives true, and with "c" gives false.
	 */
	public boolean hasFilterValue(String filterValue) {
		if (filters == null || filterValue == null)
			return false;
		for (String filter : filters) {
			if (filterValue.equals(filter))
				return true;
		}
		return false;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDistanceFromUser(String distanceFromUser) {
		this.distanceFromUser = distanceFromUser;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setStatusAddTo(int statusAddTo) {
		this.statusAddTo = statusAddTo;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	@Override
	public String toString() {
		// Shows a null name as empty but a null image as "null". For example, image "x.png" with
		// no name gives "{x.png,,}".
		return "{" + this.getImage() + "," + (this.getName() != null ? this.getName() : "") + ",}";
	}

	/**
	 * Overwrites most fields from the entity. thumb, distanceFromUser, description and linkTo are
	 * left alone, and audio and video change only when their keys are present.
	 */
	public void update(EntityMap entity, boolean forceUpdate) {

		this.id = entity.optInt("id");
		this.setName(entity.optString("name"));
		// Reads image with getString, not optString, and passes it through
		// DataProcess.getJsonDecodedURL before storing it.
		this.image = DataProcess.getJsonDecodedURL(entity.getString("image"));
		statusAddTo = entity.optInt("status_addto");
		// The gallery is parsed only when the key is present, non-null and not the string "null".
		// Otherwise the current Gallery object is cleared and reused, so it must already be set
		// before this call.
		if (entity.has("gallery") && entity.get("gallery") != null && !"null".equals(entity.get("gallery"))) {
			this.setGallery(Gallery.parse((List<Object>) entity.get("gallery")));
		} else {// No gallery: build it from the image.
			this.getGallery().clear();
			// With no usable gallery, the image becomes the only gallery entry, unless the image
			// is null or the string "null".
			if (this.getImage() != null && !"null".equals(this.getImage())) {
				try {
					// If the image cannot be parsed, the error is logged and the gallery stays
					// empty.
					this.getGallery().addItem(GalleryItem.parse(this.getImage()));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Banner Image whithout gallery", e);
				}
			}
		}

		// The service may send the literal string "null", which is stored as "". For example,
		// {"phone":"null"} gives phone "".
		this.phone = entity.optString("phone");
		if ("null".equals(phone)) {
			phone = "";
		}

		this.email = entity.optString("email");
		if ("null".equals(email)) {
			email = "";
		}

		this.address = entity.optString("address");
		if ("null".equals(address)) {
			address = "";
		}

		// The URL is decoded first, and the result is then checked for the literal "null".
		this.pinImage = DataProcess.getJsonDecodedURL(entity.optString("pinimage"));
		if ("null".equals(pinImage)) {
			pinImage = "";
		}

		// These casts are unchecked, so a wrong element type fails only later, in the getters that
		// read these fields.
		this.subtitles = (ArrayList<Map<String, Object>>) entity.get("subtitle");
		this.extraFields = (ArrayList<Map<String, Object>>) entity.get("extra_fields");
		this.schedule = (ArrayList<Map<String, Object>>) entity.get("schedule");
		this.extra = (Map<String, Object>) entity.get("extra");
		this.actionsList = (ArrayList<Map<String, Object>>) entity.get("actions_list");
		this.attributedFields = (Map<String, ArrayList<Map<String, Object>>>) entity.get("attributedFields");
		this.highLightedActionsList = (ArrayList<Map<String, Object>>) entity.get("highLightedActions");
		// "fa-chevron-up" is used both when the key is absent and when its value is the string
		// "null".
		this.actionIcon = entity.optString("actionButtonIcon", "fa-chevron-up");
		if ("null".equals(actionIcon)) {
			actionIcon = "fa-chevron-up";
		}
		this.galleryTimer = entity.optInt("timerSeconds", 0);

		// optDouble gives the value used when the key is null. Otherwise the value is read again
		// as text with commas turned into dots, so "12,5" gives 12.5. Text that Double.valueOf
		// cannot parse throws NumberFormatException.
		this.latitude = entity.optDouble("latitude");
		if (!entity.isNull("latitude")) {
			String lat = entity.getString("latitude");
			if (lat != null) {
				this.latitude = Double.valueOf(lat.replace(",", "."));
			}
		}
		this.longitude = entity.optDouble("longitude");
		if (!entity.isNull("longitude")) {
			String lon = entity.getString("longitude");
			if (lon != null) {
				this.longitude = Double.valueOf(lon.replace(",", "."));
			}
		}
		// audio and video keep their earlier values when their keys are absent.
		if (entity.has("audio")) {
			audio = entity.optString("audio");
		}
		if (entity.has("video")) {
			video = entity.optString("video");
		}
		this.filters = (ArrayList<String>) entity.get("filters");
	}

	/**
	 * Must write in the same order the Parcel constructor reads. gallery must not be null, because
	 * its own writeToParcel is called here.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(this.id);
		out.writeString(this.name);
		out.writeString(this.image);
		out.writeString(this.thumb);
		out.writeInt(statusAddTo);
		out.writeString(this.distanceFromUser);
		out.writeDouble(this.latitude);
		out.writeDouble(this.longitude);
		out.writeString(phone);
		out.writeString(email);
		out.writeString(address);
		out.writeString(description);
		out.writeString(linkTo);
		this.gallery.writeToParcel(out, flag);
		out.writeString(audio);
		out.writeString(video);
		ParcelUtils.writeObjectToParcel(extraFields, out, flag);
		ParcelUtils.writeObjectToParcel(schedule, out, flag);
		ParcelUtils.writeObjectToParcel(subtitles, out, flag);
		ParcelUtils.writeObjectToParcel(extra, out, flag);
		ParcelUtils.writeObjectToParcel(filters, out, flag);
		ParcelUtils.writeObjectToParcel(actionsList, out, flag);
		ParcelUtils.writeObjectToParcel(attributedFields, out, flag);
		ParcelUtils.writeObjectToParcel(highLightedActionsList, out, flag);
		out.writeString(actionIcon);
		out.writeInt(galleryTimer);
	}

}
