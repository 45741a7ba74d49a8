/*
 * Holds one offer item on top of Item: its type string, status flags, dates, owner contact data,
 * counters, price and discount, external link options and a list of provider maps. The static
 * parse methods turn a map keyed "0", "1", … or a list of maps into objects through
 * parseOpportunity, which creates an instance, runs update and sets the virtual flag. update
 * copies server keys into fields. Some fields are reset on every call and others change only when
 * their key is present. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order after Item's own data, and the label getters turn price, discount or free text
 * into display strings.
 */
package com.zentaro.datamodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.DateUtils;
import com.zentaro.utils.ParcelUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Opportunity data model
 */
public class Opportunity extends Item implements Parcelable, Cloneable{
	
	/**
	 * Log tag, used when decoding the owner image fails.
	 */
	private static final String TAG = "Opportunity";

    private static final String DATABASE_NAME = "zentaro.db";
    private static final int DATABASE_VERSION = 1;

    public static final String PAYMENT_PREPAID = "prepaid";

    public static final String TYPE_EVENT = "event";
	public static final String TYPE_DEAL = "deal";
	public static final String TYPE_INFO = "info";
    public static final String TYPE_RESERVATION = "reservation";

    /**
     * Server response codes handled by updateFromResponseStatus: 4 and 5 drive the add status, and
     * 10 and 11 drive the deal status.
     */
    public static final int RESPONSE_STATUS_NOT_ADDED = 4;
    public static final int RESPONSE_STATUS_ADDED = 5;

    public static final int RESPONSE_STATUS_CONSUMING = 10;
    public static final int RESPONSE_STATUS_CONSUMED = 11;

    /**
     * The status groups reuse the values 0, 1 and 2. For example, STATUS_NOT_ADDED,
     * STATUS_DISLIKED, STATUS_NOT_SHARED and STATUS_CONSUMING are all 0, so compare a field only
     * with the constants of its own group.
     */
    public static final int STATUS_NOT_ADDED = 0;
    public static final int STATUS_ADDED = 1;
    public static final int STATUS_NOT_DECIDED = 2;
    public static final int STATUS_UNKNOWN = STATUS_NOT_DECIDED;
    public static final int STATUS_DISLIKED = 0;
    public static final int STATUS_LIKED = 1;
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_NOT_SHARED = 0;
    public static final int STATUS_SHARED = 1;
    public static final int STATUS_WATCHED = STATUS_NOT_DECIDED;
    public static final int STATUS_TODO_UNKNOWN = 2;
    public static final int STATUS_CONSUMING = 0;
    public static final int STATUS_CONSUMED = 1;

	public static final int STATUS_RESERVED = 1;
	public static final int STATUS_NOT_RESERVED = 0;
	public static final int STATUS_RESERVATION_UNKNOWN = 2;

    public static final int STATUS_WATCH_UNKNOWN = 2;
    public static final int STATUS_SHARE_UNKNOWN = 2;


    //Validation types

    public static final int VALIDATION_TYPE_NO_VALIDATION = 0;
    public static final int VALIDATION_TYPE_QR = 1;

	
	/**
	 * Required by Parcelable so Android can rebuild instances; it delegates to the private Parcel
	 * constructor.
	 */
	public static final Creator<Opportunity > CREATOR = new Creator<Opportunity >() {
        public Opportunity  createFromParcel(Parcel source) {
            return new Opportunity (source);
        }

        public Opportunity [] newArray(int size) {
            return new Opportunity [size];
        }
    };
	
	private boolean visible;
    private int points;
    private int score;
	private double longitude;
	private double latitude;
	private int numSeen;
	private int numComments;
    private int numWalkin;
    private int numLike;
    private int numConsume;
    private int numOpportunities;
    private double price;
    private double initial_price;
    private String currency;
    private int discount;



    /**
     * Both start null and are replaced only when the server sends the key. A non-null other takes
     * priority over the price in getTextLabel.
     */
    private String other = null;
    private String payment = null;

    /**
     * Parsed from the "startDate" and "endDate" strings by DateUtils.
     */
    private Date startDate;
	private Date endDate;
	
	private String type;

	// 0 disliked,  2 todo, 1 done
	private int statusLike;
	/**
	 * 0 while consuming and 1 once consumed. It is set from "status_deal" or by response codes 10
	 * and 11.
	 */
	private int statusDeal;

    //status not done or done
    private int statusShared;

    //status not done or done
    private int statusWatched;

	// 0 no, 1 yes
	private int statusBooked;
	
	private int category;

    private String modifyDate;

    private int ownerID;
    private String ownerUsername;
    private String ownerRealName;
    private String ownerAddress;
    private String ownerPhone;
    private String ownerImage;
    private String ownerEmail;

    private String confirmation_code;

    /**
     * update never fills this; it is set through setDistanceFromUser and still travels through the
     * Parcel.
     */
    private String distanceFromUser;

    private String qrCode;
    private String confirmation_message;
    private String validation_message;

    //external link options
    private boolean isImmersive = false;
    private boolean isDownloadAction = false;
    private boolean isNavigationBar = false;

    private String externalLink;

    private String prompt_message;
    private String button_message;
    /**
     * Raw provider maps from the "providers" key, read by index through the getProvider methods.
     * It stays null until that key arrives.
     */
    private ArrayList<Map<String, Object>> providers;

    //Validation type

    private int validationType;

	
	/**
	 * Reads values in exactly the order writeToParcel writes them, because a Parcel is positional
	 * and one mismatched read shifts every later field. A null date was written as 0, so it comes
	 * back as Date(0), not null.
	 */
	private Opportunity (Parcel source) {
		super(source);
		isVirtual = (source.readInt() == 1);
		type = source.readString();
		statusWatched = source.readInt();
        statusLike = source.readInt();
        statusShared = source.readInt();
		statusBooked = source.readInt();
		statusDeal = source.readInt();
		confirmation_code = source.readString();
		category = source.readInt();
		startDate = new Date(source.readLong());
		endDate = new Date(source.readLong());
		modifyDate = source.readString();
        ownerID = source.readInt();
        ownerUsername = source.readString();
        ownerRealName = source.readString();
        ownerAddress = source.readString();
        ownerPhone = source.readString();
        ownerImage = source.readString();
        ownerEmail = source.readString();
        visible = (source.readInt() == 1);
		points = source.readInt();
        score = source.readInt();
		longitude = source.readDouble();
		latitude = source.readDouble();
		numSeen = source.readInt();
		numComments = source.readInt();
        numWalkin = source.readInt();
		numConsume = source.readInt();
        numOpportunities = source.readInt();
        numLike = source.readInt();
		price = source.readDouble();
        currency = source.readString();
        discount = source.readInt();
        payment = source.readString();
        other = source.readString();
        validationType = source.readInt();
        distanceFromUser = source.readString();
		// Unchecked cast: the Parcel must hold the list of maps that writeToParcel stored with
		// ParcelUtils.
		providers = (ArrayList<Map<String, Object>>)ParcelUtils.readObjectFromParcel(source);
        qrCode = source.readString();
        confirmation_message = source.readString();
        validation_message = source.readString();
        isImmersive = (source.readInt() == 1);
        isDownloadAction = (source.readInt() == 1);
        isNavigationBar = (source.readInt() == 1);
        initial_price = source.readDouble();
        externalLink = source.readString();
        prompt_message = source.readString();
        button_message = source.readString();
	}
	
	/**
	 * Used by parseOpportunity; it starts every new item with a fresh empty Gallery.
	 */
	public Opportunity () {
		super();

        setGallery(new Gallery());
	}

    public static void save(Opportunity[] opps) {

    }
	
	/**
	 * Reads entries under the string keys "0", "1", "2"… in order and stops at the first missing
	 * key. With keys "0", "1" and "3", only two items are returned and "3" is never reached. Each
	 * entry is wrapped as an opportunity EntityMap and marked virtual according to load_info.
	 */
	public static List<Opportunity > parse(EntityMap data, boolean load_info) {
		List<Opportunity > info = new ArrayList<Opportunity >();
		boolean done = false;
		int i = 0;
		while (!done) {
			Object result = data.get(String.valueOf(i));
			if (result != null) {
				EntityMap driInfo = new EntityMap((Map)result, NoSQLDatabase.DB_TYPE_OPPORTUNITY);
				Opportunity  aggDriInfo = parseOpportunity(driInfo, load_info);
				aggDriInfo.setVirtual(load_info);
				info.add(aggDriInfo);
				i++;
			} else {
				done = true;
			}
		}
		return info;
	}
	
	/**
	 * Same as the two-argument form with load_stats false, so no item is marked virtual.
	 */
	public static List<Opportunity > parse(List<Object> opportunities) {
		return parse(opportunities, false);
	}
	
	/**
	 * Each element must be a Map, or the cast throws ClassCastException. The result is a Vector
	 * presized to the list length, in the list's order.
	 */
	public static List<Opportunity > parse(List<Object> opportunities, boolean load_stats) {
		int len = opportunities.size();
        Vector<Opportunity > v = new Vector<Opportunity > (len);

		for(int i=0; i < len; i++) {	
			v.add(parseOpportunity( new EntityMap((Map)opportunities.get(i), NoSQLDatabase.DB_TYPE_OPPORTUNITY), load_stats));
		}
		return v;
	}
	
	
	/**
	 * Creates a new object, fills it with update(EntityMap) and marks it virtual when load_stats
	 * is true.
	 */
	public static Opportunity  parseOpportunity(EntityMap item, boolean load_stats) {
		Opportunity oppo = new Opportunity();

        oppo.update(item);
		oppo.setVirtual(load_stats);


        return oppo;
	}

     @Override
    public void update(EntityMap data, boolean forcePrimaryKeyUsage) {
         super.update(data, forcePrimaryKeyUsage);
    }

	//if the Opportunity entity is a full loaded one in itself
	public void update(EntityMap data) {
		// Item's part is updated with forcePrimaryKeyUsage false before this class copies its own
		// keys. The description is then replaced with "opp_description".
		super.update(data, false);
        setDescription(data.optString("opp_description"));

		// These assignments run on every call, so a key missing from data resets the field to
		// whatever optString or optInt return for an absent key, instead of keeping the old value.
		this.type = data.optString("type");
		this.statusWatched = data.optInt( "status_watchs");
        this.statusLike = data.optInt( "status_like");
        this.statusShared = data.optInt( "status_shared");
		this.statusBooked = data.optInt( "status_booked");
        this.statusDeal = data.optInt( "status_deal");
        this.category = data.optInt("category");

		startDate = DateUtils.parseDate(data.optString( "startDate"));
		endDate = DateUtils.parseDate(data.optString( "endDate"));
	    modifyDate = data.optString("modifyDate");

		// Owner fields change only when an "owner" map is present; otherwise the previous owner
		// data stays.
		if (data.has("owner")) {
			EntityMap owner =  new EntityMap((Map)data.get("owner"));
			ownerID = owner.optInt("id", 0);
			ownerUsername = owner.optString("user_name");
            ownerRealName = owner.optString("real_name");
            ownerAddress = owner.optString("address");
            ownerPhone = owner.optString("phone");
            ownerEmail = owner.optString("email");

            // Copies the owner's phone and email into Item's own contact fields.
            this.setPhone(ownerPhone);
            this.setEmail(ownerEmail);

            // The owner image arrives URL-encoded. If decoding throws, ownerImage keeps its
            // previous value.
            try {
                ownerImage = URLDecoder.decode(owner.optString("image"), "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Update().owner.image");
                e.printStackTrace();
            }
		}
		
        // Like the statuses above, these counters and coordinates are overwritten on every call,
        // even when their key is absent.
        this.visible = data.optBoolean( "visible");
        this.points = data.optInt("points");
        this.score = data.optInt("score");
        this.longitude = data.optDouble("longitude");
        this.latitude = data.optDouble("latitude");
        this.numSeen = data.optInt( "num_watchs");
        this.numComments = data.optInt( "num_comments");
        this.numLike = data.optInt("num_like");
        this.numConsume = data.optInt("num_consumed");
        this.numOpportunities = data.optInt("numOpportunities");
        this.price = data.optDouble("price");
        this.initial_price = data.optDouble("initial_price");

        // currency, payment and confirmation_code are replaced only when their key is present, so
        // a partial update keeps the earlier values.
        if (data.has("currency")) {
            currency = data.optString("currency");
        }

        // A missing discount becomes 0, which getTextLabel then shows as a 0% discount when there
        // is no other text and no price.
        discount = data.optInt("discount", 0);

        if (data.has("payment")) {
            payment = data.optString("payment");
        }

        if (data.has("confirmation_code")) {
            confirmation_code = data.optString("confirmation_code");
        }

        // other is accepted only when it is non-null and not blank. A value of "  " therefore
        // keeps the previous one.
        if (!data.isNull("other") && data.optString("other").trim().length() > 0) {
            other = data.optString("other");
        }
		
		setLinkTo(data.optString("link_to"));

        validationType = data.optInt("validation_type");

        // Unchecked cast: the value must be a list of maps, or the provider getters fail later.
        if (data.has("providers")) {
            providers = (ArrayList<Map<String, Object>>)data.get("providers");
        }

        confirmation_message = data.optString("confirmation_message");
        validation_message = data.optString("validation_message");

        //info used for the external link

        prompt_message = data.optString("prompt_message");
        button_message = data.optString("button_message");
        externalLink = data.getString("external_link");

        // The three link flags come from a nested options map. When that map is absent, they keep
        // their earlier values.
        Map linkOption = ((Map)data.get("external_link_options"));


        if (linkOption != null) {
            this.isImmersive = data.optBooleanValue(linkOption.get("immersive_mode"));
            this.isDownloadAction = data.optBooleanValue(linkOption.get("is_downloadable"));
            this.isNavigationBar = data.optBooleanValue(linkOption.get("is_navigationBarActive"));
        }

	}

	/**
	 * Maps a server response code to local status: 4 and 5 set the add status to 0 or 1, and 10
	 * and 11 set the deal status to 0 (consuming) or 1 (consumed). Any other code changes nothing.
	 */
	public void updateFromResponseStatus(int status) {
		switch (status) {
			case RESPONSE_STATUS_NOT_ADDED:
				setStatusAddTo(0);
				break;
			case RESPONSE_STATUS_ADDED:
				setStatusAddTo(1);
				break;
            case RESPONSE_STATUS_CONSUMING:
                setStatusDeal(0);
                break;
            case RESPONSE_STATUS_CONSUMED:
                setStatusDeal(1);
                break;
		}
	}

	/**
	 * Set by the parse methods from their load flag, and written to the Parcel first, right after
	 * Item's data.
	 */
	private boolean isVirtual = false;
	
	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}
	
	public boolean isVirtual() {
		return isVirtual;
	}


    public boolean isVisible() { return visible; }

    @Override
    public String getDistanceFromUser() {
        return distanceFromUser;
    }

    @Override
    public void setDistanceFromUser(String distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }


    public boolean isImmersive() {
        return isImmersive;
    }

    public boolean isDownloadAction() {
        return isDownloadAction;
    }
    public boolean isNavigationBar() {
        return isNavigationBar;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public String getPrompt_message() {
        return prompt_message;
    }

    public String getButton_message() {
        return button_message;
    }

    /**
     * Returns 0 when providers is null, so loops bounded by this count never touch a null list.
     */
    public int getProvidersCount() {
       return providers != null ? providers.size() : 0;
    }

    /**
     * The provider getters below need providers to be non-null and index to be between 0 and
     * getProvidersCount() - 1, or they throw. Each one casts the raw map value, so a value of
     * another type throws ClassCastException.
     */
    public String getProviderAddress(int index) {
        return (String) providers.get(index).get("address");
    }

    public String getProviderRealName(int index) {
        return (String)providers.get(index).get("real_name");
    }

    public String getProviderEmail(int index) {
        return (String)providers.get(index).get("email");
    }

    public String getProviderImage(int index) {
        try {
            // Provider images are stored URL-encoded. "" is returned only when UTF-8 decoding is
            // reported unsupported.
            return URLDecoder.decode((String) providers.get(index).get("image"),"utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getProviderQrCode(int index) {
        return (String)providers.get(index).get("qrcode");
    }

    public String getProviderPhone(int index) {
        return (String)providers.get(index).get("phone");
    }

    public Double getProviderLongitude(int index) {
        return (Double)providers.get(index).get("longitude");
    }

    public Double getProviderLatitude(int index) {
        return (Double)providers.get(index).get("latitude");
    }

    public Integer getProviderId(int index) {
        return (Integer)providers.get(index).get("id");
    }

    /**
     * Returns true when any provider's "qrcode" string contains barcode as a substring. For
     * example, a stored "ABC123" matches "123" as well as "ABC123". With no providers it returns
     * false. An empty barcode matches the first provider, because indexOf("") is 0.
     */
    public boolean isValidBarcode(String barcode) {
        for (int i = 0; i < getProvidersCount(); i++) {
            String storeCHecksum = getProviderQrCode(i);
            if (storeCHecksum.indexOf(barcode) > -1) {
                return true;
            }

        }
        return false;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setStatusLike(int statusLike) {
        this.statusLike = statusLike;
    }

    public void setStatusDeal(int statusDeal) {
        this.statusDeal = statusDeal;
    }

    /**
     * 0 means the Parcel holds no file descriptors or other special objects.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Item's data goes first, then this class's fields in the exact order the Parcel constructor
	 * reads them. A new field must be added at the same position in both. Null dates are written
	 * as 0, and providers go through ParcelUtils.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt((isVirtual ? 1 : 0));
		dest.writeString(type);
		dest.writeInt(statusWatched);
        dest.writeInt(statusLike);
        dest.writeInt(statusShared);
		dest.writeInt(statusBooked);
		dest.writeInt(statusDeal);
		dest.writeString(confirmation_code);
		dest.writeInt(category);
		dest.writeLong(startDate != null ? startDate.getTime() : 0);
		dest.writeLong(endDate != null ? endDate.getTime() : 0);
		dest.writeString(modifyDate);
        dest.writeInt(ownerID);
		dest.writeString(ownerUsername);
        dest.writeString(ownerRealName);
        dest.writeString(ownerAddress);
        dest.writeString(ownerPhone);
        dest.writeString(ownerImage);
        dest.writeString(ownerEmail);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(points);
        dest.writeInt(score);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeInt(numSeen);
        dest.writeInt(numComments);
        dest.writeInt(numWalkin);
        dest.writeInt(numConsume);
        dest.writeInt(numOpportunities);
        dest.writeInt(numLike);
		dest.writeDouble(price);
        dest.writeString(currency);
		dest.writeInt(discount);
        dest.writeString(payment);
        dest.writeString(other);
        dest.writeInt(validationType);
        dest.writeString(distanceFromUser);
		ParcelUtils.writeObjectToParcel(providers, dest, flags);
        dest.writeString(qrCode);
        dest.writeString(confirmation_message);
        dest.writeString(validation_message);
        dest.writeInt(isImmersive ? 1 : 0);
        dest.writeInt(isDownloadAction ? 1 : 0);
        dest.writeInt(isNavigationBar ? 1 : 0);
        dest.writeDouble(initial_price);
        dest.writeString(externalLink);
        dest.writeString(prompt_message);
        dest.writeString(button_message);

	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Fixed item kind key that distinguishes this class from other Item subclasses.
     */
    @Override
	public String getItemType() {
		return "opportunity";
	}

	public String getType() {
		return type;
	}

    //0 - disliked, 1 - liked, 2 - no action
	public int getStatusLike() {
		return statusLike;
	}

    //1 - shared, 0 - not shared
    public int getStatusShared() {
        return statusShared;
    }

    //1 - Consumed , 0 - consuming situation
    public int getStatusDeal() {
        return statusDeal;
    }

    public int getStatusWatched() {
        return statusWatched;
    }

	// 0 no, 1 yes
    public int getStatusBooked() {
        return statusBooked;
    }
	
	public int getCategory() {
		return category;
	}

	public Date getStartDate() {
		
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
    public String getModifyDate() {
        return modifyDate;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getOwnerRealName() {
        return ownerRealName;
    }

    /**
     * Uses the real name unless it is null or blank after trimming; otherwise it falls back to the
     * username.
     */
    public String getOwnerName() {
        return getOwnerRealName() != null && !"".equals(getOwnerRealName().trim()) ? getOwnerRealName() : getOwnerUsername();
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getOwnerImage() {
        return ownerImage;
    }
    public String getPayment() {
        return payment;
    }

	public int getPoints() {
		return points;
	}

    public int getScore() {
        return score;
    }

    @Override
	public double getLatitude() {
		return this.latitude;
	}

    @Override
    public double getLongitude() {
        return this.longitude;
    }

	public int getNumSeen() {
		return numSeen;
	}
	
	public int getNumComments() {
		return numComments;
	}

    public int getNumWalkin() {
        return numWalkin;
    }

    public int getNumConsume() {
        return numConsume;
    }

    public int getNumOpportunities() {
        return numOpportunities;
    }

    public int getNumLike() {
        return numLike;
    }

	public double getPrice() {
		return this.price;
	}

    public String getCurrency() {
        return this.currency;
    }

    public int getDiscount() {
        return this.discount;
    }

	/**
	 * Picks one label in priority order: the non-null other text, then a formatted price with
	 * currency, then the localized discount text.
	 */
	public String getTextLabel() {

        String textToShow;

        if (getOther() != null) {
            textToShow = getOther();
        }
        else if (getPrice() != 0) {

            double myPrice = getPrice();

            String toDisplay = "%.2f";

            //check to have no cents
            long priceCents = (long)myPrice;

            if (myPrice - priceCents == 0) {
                toDisplay = "%.0f";
            }


            textToShow = String.format(toDisplay, getPrice()) + " " + getCurrency();
        }
        else {
            // Only reached when other is null and price is exactly 0. With discount 15, the result
            // is the "discountKey" string followed by " 15%".
            textToShow = ResourceHelper.singleton().getI18nString("discountKey") + " " + getDiscount() + "%";
        }

        return textToShow;
	}


    /**
     * Formats the initial price with the same whole-number check as getTextLabel, but has no
     * fallback: a 0 price gives "0" followed by the currency.
     */
    public String getInitialPriceTextLabel() {

        double myPrice = getInitialPrice();

        String toDisplay = "%.2f";

        //check to have no cents
        long priceCents = (long)myPrice;



        if (myPrice - priceCents == 0) {
            toDisplay = "%.0f";
        }



        return String.format(toDisplay, getInitialPrice()) + " " + getCurrency();
    }


    /**
     * Always builds the discount text, whatever the price or other text.
     */
    public String getDiscountTextLabel() {
        return ResourceHelper.singleton().getI18nString("discountKey") + " " + getDiscount() + "%";
    }
    public String getOther() {
        return other;
    }

    public String getConfirmation_message() {
        return confirmation_message;
    }

    public String getConfirmation_code() {
         return confirmation_code;
    }
    public void setConfirmation_code(String confirmation_code) {
        this.confirmation_code = confirmation_code;
    }

    public String getValidation_message() {
        return validation_message;
    }

    /**
     * Read from "validation_type" and meant to be compared with the VALIDATION_TYPE_ constants.
     */
    public int getValidationType() {
        return validationType;
    }

    public double getInitialPrice() {
        return initial_price;
    }
}
