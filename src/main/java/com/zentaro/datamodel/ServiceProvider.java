/*
 * Models a service provider as an Item that is built from service maps and passed between Android
 * components in a Parcel. The static parse methods wrap each raw map in an EntityMap and call
 * parseServiceProvider, which runs update and then sets the virtual flag from the saved-item
 * argument. update fills the base fields through Item first and then this class's own fields: it
 * turns literal "null" strings into empty ones, derives the gallery, and flattens more_details
 * into detailItems. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order, after the base class.
 */
package com.zentaro.datamodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.utils.DataProcess;
import com.zentaro.utils.ParcelUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceProvider extends Item implements Parcelable, Cloneable {

	public static final String TAG = "ServiceProvider";
	
	/**
	 * Lets Android rebuild instances from a Parcel through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ServiceProvider> CREATOR = new Parcelable.Creator<ServiceProvider>() {
		
		@Override
		public ServiceProvider createFromParcel(Parcel source) {
			return new ServiceProvider(source);
		}
		
		@Override
		public ServiceProvider[] newArray(int size) {
			return new ServiceProvider[size];
		}
		
	};

	private String city;
	private String country;
	private String postal_code;
	private String currency;
	private String username;
	private String idOwner;
	private String serviceName;
	private String web;
	private String logo;
	private double minPrice;
	private double maxPrice;
	private int numOpportunities;
	private String currentCapacity;
	private String maxCapacity;
	private boolean isVirtual = false;
	/**
	 * Stays null until a map with an opportunities key is applied, but the Parcel constructor
	 * always sets a list.
	 */
	private List<Opportunity> opportunities;
	/**
	 * Holds the raw more_details sections as received, and detailItems holds the same data
	 * flattened for display.
	 */
	private ArrayList<Map<String, Object>> moreDetails;
	private ArrayList<DetailItem> detailItems;
	private String externalLink_url;
	private String externalLink_text;
	private String onlineSync;

	/**
	 * Starts with an empty Gallery, so update can clear and refill it when the map has no gallery.
	 */
	public ServiceProvider() {
		setGallery(new Gallery());
	}
	
	/**
	 * Each element must be a Map. The flag is passed on as isSavedItem, so it also becomes the
	 * virtual flag of each result, and the output keeps the input order.
	 */
	public static List<ServiceProvider> parse(List<Object> serviceProviders,  boolean isServiceProviders) {
		List<ServiceProvider> servicProviderList = new ArrayList<ServiceProvider>();
		for (int i = 0; i < serviceProviders.size(); i++) {
			servicProviderList.add(parseServiceProvider(
					new EntityMap((Map<String, Object>) serviceProviders.get(i),
							NoSQLDatabase.DB_TYPE_SERVICE_PROV), isServiceProviders));
		}
		return servicProviderList;
	}
	/**
	 * Reads the list under serviceProviders, which must be present because parse calls size on it.
	 */
	public static List<ServiceProvider> parseLegacyWS(Map<String, Object> response, boolean isServiceProvider) {
		List<Object> serviceProviders = (List<Object>) response
				.get("serviceProviders");
		return parse(serviceProviders, isServiceProvider);
	}
	/**
	 * setVirtual runs after update, so the flag ends up equal to isSavedItem.
	 */
	public static ServiceProvider parseServiceProvider(EntityMap map ,boolean isSavedItem) {
		ServiceProvider sv = new ServiceProvider();
		sv.update(map ,isSavedItem);
		sv.setVirtual(isSavedItem);
		return sv;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		// No fields are copied here beyond what super.clone does.
		ServiceProvider s = (ServiceProvider) super.clone();
		return s;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCity() {
		return city;
	}
	public String getCountry() {
		return country;
	}
	public String getCurrency() {
		return currency;
	}
	public String getCurrentCapacity() {
		return currentCapacity;
	}

	public ArrayList<DetailItem> getDetailItems() {
		return detailItems;
	}

	public String getExternalLink_text() {
		return externalLink_text;
	}

	public String getExternalLink_url() {
		return externalLink_url;
	}

	@Override
	public String getItemType() {
		return "service_provider";
	}
	public String getMaxCapacity() {
		return maxCapacity;
	}
	public double getMaxPrice() {
		return maxPrice;
	}
	public double  getMinPrice() {
		return minPrice;
	}
	/**
	 * Formats with two decimals in the default locale and then appends the currency, so minPrice
	 * 12.5 with currency "EUR" gives "12.50 EUR". A zero price yields a single space, not an empty
	 * string.
	 */
	public String  getMinPriceTextLabel() {
		return getMinPrice() != 0 ? String.format("%.2f", getMinPrice())+" "+getCurrency() : " ";
	}
	/**
	 * This is the only more-details accessor that allows a null list; the others need moreDetails
	 * set and indices in range.
	 */
	public  int getMoreDetailCount() {
		return moreDetails != null ? moreDetails.size() : 0;
	}
	public  String getMoreDetailSection(int sectionIndex) {
		return (String) moreDetails.get(sectionIndex).get("section");
	}
	/**
	 * Counts the entries in the value list of that section.
	 */
	public  int getMoreDetailSectionValuesCount(int sectionIndex) {
		return ((ArrayList<Map<String, Object>>) moreDetails.get(sectionIndex).get("value")).size();
	}
	public  String getMoreDetailSectionValuesSubtitle(int sectionIndex,
			int valueIndex) {
		return (String) ((ArrayList<Map<String, Object>>) moreDetails
				.get(sectionIndex).get("value")).get(valueIndex).get("subtitle");
	}
	public  String getMoreDetailSectionValuesTitle(int sectionIndex,
			int valueIndex) {
		return (String) ((ArrayList<Map<String, Object>>) moreDetails
				.get(sectionIndex).get("value")).get(valueIndex).get("title");
	}
	public int getNumOpportunities() {
		return numOpportunities;
	}
	public String getOnlineSync() {
		return onlineSync;
	}
	public List<Opportunity> getOpportunities() {
		return opportunities;
	}
	public String getPostal_code() {
		return postal_code;
	}
	public String getServiceName() {
		return serviceName;
	}
	public String getUsername() {
		return username;
	}
	public boolean isVirtual() {
		return isVirtual;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setCurrentCapacity(String currentCapacity) {
		this.currentCapacity = currentCapacity;
	}
	public void setDetailItems(ArrayList<DetailItem> detailItems) {
		this.detailItems = detailItems;
	}
	public void setMaxCapacity(String maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	public void setNumOpportunities(int numOpportunities) {
		this.numOpportunities = numOpportunities;
	}

	public void setOnlineSync(String onlineSync) {
		this.onlineSync = onlineSync;
	}

	public void setOpportunities(List<Opportunity> opportunities) {
		this.opportunities = opportunities;
	}
	public void setPostal_code(String postal_code) {
		this.postal_code = postal_code;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setVirtual(boolean isVirtualData) {
		this.isVirtual = isVirtualData;
	}

	@Override
	public String toString() {
		// Prints id, service name, username and the virtual flag, with null strings shown as
		// empty: id 7, name "Spa", no username and not virtual gives "{7,Spa,,false}".
		return "{" + getId() + "," 
				+ (serviceName != null ? serviceName : "") + ","
				+ (username != null ? username : "") + "," + isVirtual
				+ "}";
	}
	@Override
	public void update(EntityMap map ,boolean isVirtual) {
		// Base fields are filled first, so the service name below can override the name Item set.
		super.update(map, isVirtual);
		// the service sends the literal text "null" for missing values
		city = map.optString( "city");
		if ("null".equals(city))
			this.city = "";
		country = map.optString( "country");
		if ("null".equals(country))
			this.country = "";
		postal_code = map.optString( "postal_code");
		if ("null".equals(postal_code))
			this.postal_code = "";
		username = map.optString( "username");
		if ("null".equals(username))
			this.username = "";
		idOwner = map.optString( "id_owner");
		serviceName = map.optString( "service_name");
		
		// Only a non-empty service name replaces the name that the base update set.
		if (serviceName != null && serviceName.length() > 0)
			setName(serviceName);
		// Web, video and audio are read with getString and passed through getJsonDecodedURL before
		// they are stored.
		web = DataProcess.getJsonDecodedURL(map.getString("service_web"));
		
		setVideo(DataProcess.getJsonDecodedURL(map.getString("service_video")));
		setAudio(DataProcess.getJsonDecodedURL(map.getString("service_audio")));
		logo = map.optString( "logo");
		if ("null".equals(logo))
			this.logo = "";
		minPrice = map.optDouble( "minPrice");
		maxPrice = map.optDouble( "maxPrice");
		
		currency = map.optString( "currency");
		String tmp = map.optString( "service_description");
		this.setDescription( "null".equals(tmp) ? "" : tmp);
		numOpportunities = map.optInt( "numOpportunities");
		// Without an opportunities key the earlier list is kept, so a repeated update does not
		// clear it.
		if (map.has("opportunities")) 
			opportunities = Opportunity.parse(map.getArray("opportunities"), isVirtual);
		// The gallery is parsed only when the key holds a value other than null or the text
		// "null".
		if (map.has("gallery") && (map.get("gallery") != null && !"null".equals(map.get("gallery")))){
			
			setGallery(Gallery.parse((List<Object>)map.get("gallery")));
		}
		else {
			// without a gallery, the banner image becomes the only gallery item
			getGallery().clear();
			if (getImage() != null && !"null".equals(getImage())) {
				// An encoding failure in GalleryItem.parse is logged and leaves the gallery empty.
				try {
					getGallery().addItem(GalleryItem.parse(getImage()));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Banner Image whithout gallery", e);
				}
			}
		}
		setLinkTo(map.optString("link_to"));
			
		onlineSync = map.getString("online_sync");
		currentCapacity = map.getString("current_capacity");
		maxCapacity = map.getString("max_capacity");
		// detailItems is rebuilt only when more_details is present; otherwise the earlier list
		// stays.
		if (map.has("more_details")) {
			moreDetails = (ArrayList<Map<String, Object>>) map.get("more_details");
			// flatten sections into a header item followed by its value items
			detailItems = new ArrayList<DetailItem>();
			// For example, a section "Hours" with two values yields three items: a type 0 header
			// titled "Hours", then two type 1 items that carry a title and a subtitle.
			for(int k = 0; k < moreDetails.size(); k++) {
				Map<String, Object> section = moreDetails.get(k);
				DetailItem item = new DetailItem();
				item.type = 0;
				item.title = (String) section.get("section");
				detailItems.add(item);
				ArrayList<Map<String, Object>> values = (ArrayList<Map<String, Object>>) section.get("value");
				// Every section must carry a value list, since size is called on it.
				for (int i = 0; i < values.size(); i++) {
					DetailItem detailItem = new DetailItem();
					detailItem.type = 1;
					detailItem.title = (String) values.get(i).get("title");
					detailItem.subtitle = (String) values.get(i).get("subtitle");
					detailItems.add(detailItem);
				}
			}
		}
		// Only a Map value is read, and any other type leaves both link fields unchanged.
		if (map.get("external_link") != null && (map.get("external_link") instanceof Map)) {
			Map<String, Object> external_link = (Map<String, Object>) map.get("external_link");
			if (external_link != null) {
				externalLink_url = (String) external_link.get("url");
				externalLink_text = (String) external_link.get("text");
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first because the Parcel constructor calls super(source) before it reads
		// these.
		super.writeToParcel(dest, flags);
		// The boolean is written as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(isVirtual ? 1 : 0);
		dest.writeString(username);
		dest.writeString(city);
		dest.writeString(postal_code);
		dest.writeString(country);
		dest.writeString(idOwner);
		dest.writeInt(numOpportunities);
		dest.writeString(serviceName);
		dest.writeString(web);
		dest.writeString(logo);
		dest.writeDouble(minPrice);
		dest.writeDouble(maxPrice);
		dest.writeString(currency);
		// The Opportunity and DetailItem lists are written as typed lists and read back with their
		// CREATORs, while moreDetails, a list of maps, goes through ParcelUtils.
		dest.writeTypedList(opportunities);
		dest.writeString(onlineSync);
		dest.writeString(currentCapacity);
		dest.writeString(maxCapacity);
		ParcelUtils.writeObjectToParcel(moreDetails, dest, flags);
		dest.writeTypedList(detailItems);
		dest.writeString(externalLink_url);
		dest.writeString(externalLink_text);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side without
	 * the other misaligns every later value.
	 */
	private ServiceProvider(Parcel source) {
		super(source);
		isVirtual = (source.readInt() == 1);
		username = source.readString();
		city = source.readString();
		postal_code = source.readString();
		country = source.readString();
		idOwner = source.readString();
		numOpportunities = source.readInt();
		serviceName = source.readString();
		web = source.readString();
		logo = source.readString();
		minPrice = source.readDouble();
		maxPrice = source.readDouble();
		currency = source.readString();
		// New lists are created because readTypedList fills a list that already exists.
		opportunities = new ArrayList<Opportunity>();
		source.readTypedList(opportunities, Opportunity.CREATOR);
		onlineSync = source.readString();
		currentCapacity = source.readString();
		maxCapacity = source.readString();
		moreDetails = (ArrayList<Map<String, Object>>) ParcelUtils.readObjectFromParcel(source);
		detailItems = new ArrayList<DetailItem>();
		source.readTypedList(detailItems, DetailItem.CREATOR);
		externalLink_url = source.readString();
		externalLink_text = source.readString();
	}

}
