/*
 * Describes one node of a category tree: how it is drawn (colors, insets, message text and
 * alignment), how it behaves as a folder or widget, and which child categories sit under it.
 * parseChild builds a node from an EntityMap record and recurses into its sons entry to build the
 * whole subtree, URL-decoding icon and image paths and turning color strings into integers through
 * ResourceHelper. The Parcelable side pairs writeToParcel with the private Parcel constructor,
 * which must write and read every field in exactly the same order, while CREATOR lets children be
 * rebuilt recursively. A few getters turn raw strings into decisions: folderPresented into tab
 * indices, widgetFromAndroid versus widgetFrom, and parentID versus id into root status.
 */
package com.zentaro.datamodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.NoSQLDatabase;
import com.zentaro.main.ResourceHelper;
import com.zentaro.utils.ParcelUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Category implements Parcelable {

    /**
     * Log tag used when parseChild cannot URL-decode the icon or image.
     */
    public static final String TAG = "Category";

    /**
     * The horizontal and vertical center codes are the same string CENTER, so a stored alignment
     * value on its own does not show which axis it belongs to.
     */
    public static final String MESSAGE_H_ALIGN_CENTER = "CENTER";
    public static final String MESSAGE_H_ALIGN_LEFT = "LEFT";
    public static final String MESSAGE_H_ALIGN_RIGHT = "RIGHT";
    public static final String MESSAGE_V_ALIGN_CENTER = "CENTER";
    public static final String MESSAGE_V_ALIGN_BOTTOM = "BOTTOM";
    public static final String MESSAGE_V_ALIGN_TOP = "TOP";
    /**
     * Widget kind codes, matched as exact strings; several contain spaces (trail map, snow
     * conditions, parking andorra), and serviceprovider and service_provider are two distinct
     * values.
     */
    public static final String WIDGET_WHICH_CATEGORY = "category";
    public static final String WIDGET_LAUNCHER = "launcher";
    public static final String WIDGET_WEBVIEW = "webview";
    public static final String WIDGET_WHICH_GPS = "gps";
    public static final String WIDGET_WHICH_CALL = "call";
    public static final String WIDGET_WHICH_RSS = "rss";
    public static final String WIDGET_WHICH_TRAIL_MAP = "trail map";
    public static final String WIDGET_WHICH_WEATHER = "weather";
    public static final String WIDGET_WHICH_SNOW_COND = "snow conditions";
    public static final String WIDGET_WHICH_OPPORTUNITY = "opportunity";
    public static final String WIDGET_WHICH_SERVICEPROVIDER_SIMPLE = "serviceprovider";
    public static final String WIDGET_WHICH_SERVICEPROVIDER = "service_provider";
    public static final String WIDGET_WHICH_EMERGENCY = "emergency";
    public static final String WIDGET_WHICH_VIDEO = "video";
    public static final String WIDGET_WHICH_RADIO = "radio";
    public static final String WIDGET_WHICH_PROFILE = "profile";
    public static final String WIDGET_WHICH_APP_INVITES = "app_invites";
    public static final String WIDGET_WHICH_INNTOPIA = "inntopia";
    public static final String WIDGET_WHICH_PARKING_ANDORRA = "parking andorra";
    public static final String WIDGET_WHICH_WEBCAMS = "webcams";


    /**
     * Keys looked up in gps_messages; I18N_GPS_WARNING_DATA_NOSAVED is the one getNoPointsMessage
     * reads, and the others can be passed to getI18Text.
     */
    public static final String I18N_GPS_TIME_TRACKED = "widget_gps_text_timeTrackedKey";
    public static final String I18N_GPS_TOP_SPEED = "widget_gps_text_topSpeedKey";
    public static final String I18N_GPS_AVG_SPEED = "widget_gps_text_avgSpeedKey";
    public static final String I18N_GPS_CURRENT_ALTITUDE = "widget_gps_text_currentAltitudeKey";
    public static final String I18N_GPS_VERTICAL_METERS = "widget_gps_text_verticalMetersKey";
    public static final String I18N_GPS_KM_SLOPE = "widget_gps_text_kmSlopeKey";
    public static final String I18N_GPS_LEVEL = "widget_gps_text_gpsLevelKey";
    public static final String I18N_GPS_TOTAL_DISTANCE = "widget_gps_text_TotalDistanceKey";
    public static final String I18N_GPS_WARNING_DATA_NOSAVED = "widget_gps_warning_data_nosaved";
    public static final String I18N_GPS_MESSAGE_SAVED_TRACK = "widget_gps_app_message_savetrack";
    public static final String I18N_GPS_MESSAGE_NAME_TRACK = "widget_gps_app_message_nametrack";
    public static final String I18N_GPS_MESSAGE_WARNING = "warning";
    /**
     * FOLDER_VIEW_LIKES and FOLDER_VIEW_OPTION_MAP_SEARCH are both the string 1, so they can only
     * be told apart by which field they are compared with (folderViewType or folder_view_option).
     */
    public static final String FOLDER_VIEW_LIKES = "1";
    public static final String FOLDER_VIEW_DISTANCE = "2";
    public static final String FOLDER_VIEW_OPTION_MAP_SEARCH = "1";

    private String id;
    private String parentID;
    private String name;
    private String image;
    private String icon;
    private int numOpportunities;
    /**
     * Localised texts taken as a raw map from the gps_messages entry; lookups cast each value to
     * String, so a non-string value under a requested key raises ClassCastException.
     */
    private Map<String, Object> gps_messages;
    /**
     * Child count as given by the source record, set separately from childs; it also decides
     * whether the parcel carries a child list at all.
     */
    private int numSons;
    /**
     * Stays null when the record has no sons entry; hasChilds treats null and empty the same way.
     */
    private ArrayList<Category> childs;
    private String tags;
    private boolean widget;
    private boolean folder;
    private String communicate;
    private String widgetWhich;
    private String widgetFrom;
    private String widgetFromAndroid;
    private String folderPresented;
    private String folderOrder;
    private String folderTime;
    private boolean messageVisible;
    private boolean nameVisible;
    private boolean badgeVisible;
    private String message;
    /**
     * Color values produced by ResourceHelper.parseColor in parseChild and carried through the
     * parcel as plain ints.
     */
    private Integer nameTextColor;
    private Integer nameBgColor;
    private Integer messageTextColor;
    private Integer messageBgColor;
    private Integer iconBgColor;
    private Integer insetsColor;
    private String messageHorizontalAlignment;
    private String messageVerticalAlignment;
    private Integer messageFontSize;
    /**
     * parseChild defaults both to 1 when the record lacks width or height.
     */
    private int width, height;
    /**
     * Filled from the comma-separated inset entry; all four stay 0 unless that entry has at least
     * four parts.
     */
    private int insetTop = 0, interItemSpacing = 0, lineSpacing = 0, insetBottom = 0;
    /**
     * Neither gallery nor bannerTimer is written to or read from the parcel, so a Category rebuilt
     * from a parcel has both as null.
     */
    private Gallery gallery;
    private Integer bannerTimer;
    private boolean isPrivate;
    private boolean needParams;
    /**
     * The default 1 equals FOLDER_VIEW_LIKES; both parseChild and the parcel constructor overwrite
     * it.
     */
    private String folderViewType = "1";
    private boolean isDisabled = false;
    private boolean isImmersive = false;
    private String folder_view_option = "";
    private boolean isDownloadAction = false;
    private boolean isNavigationBar = false;
    private boolean isExternalOpen = false;


    /**
     * Leaves every field at its declared default; parseChild then fills the fields one by one.
     */
    public Category() {

        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; Parcel has no field names, so
     * inserting, removing or reordering a read on one side without the same change on the other
     * shifts every later value onto the wrong field.
     */
    private Category(Parcel source) {

        id = source.readString();
        parentID = source.readString();
        name = source.readString();
        image = source.readString();
        icon = source.readString();
        numOpportunities = source.readInt();
        numSons = source.readInt();
        // The child list is present only when the written numSons was above zero, which mirrors
        // the condition in writeToParcel; otherwise childs stays null.
        if (numSons > 0) {
            childs = new ArrayList<Category>();
            // CREATOR builds each child through this same constructor, so the subtree is restored
            // recursively.
            source.readTypedList(childs, CREATOR);
        }
        tags = source.readString();
        // Booleans travel as ints, 1 for true and 0 for false; any value other than 1 reads back
        // as false.
        widget = source.readInt() == 1;
        folder = source.readInt() == 1;
        communicate = source.readString();
        widgetWhich = source.readString();
        widgetFrom = source.readString();
        widgetFromAndroid = source.readString();
        folderPresented = source.readString();
        folderOrder = source.readString();
        folderTime = source.readString();
        messageVisible = source.readInt() == 1;
        nameVisible = source.readInt() == 1;
        badgeVisible = source.readInt() == 1;
        message = source.readString();
        // Colors come back as primitive ints boxed into the Integer fields, in the same slots
        // writeToParcel used.
        nameTextColor = source.readInt();
        nameBgColor = source.readInt();
        messageTextColor = source.readInt();
        messageBgColor = source.readInt();
        messageVerticalAlignment = source.readString();
        messageHorizontalAlignment = source.readString();
        iconBgColor = source.readInt();
        width = source.readInt();
        height = source.readInt();
        messageFontSize = source.readInt();
        insetsColor = source.readInt();
        insetTop = source.readInt();
        interItemSpacing = source.readInt();
        lineSpacing = source.readInt();
        insetBottom = source.readInt();
        // The map is read with ParcelUtils at the same position where writeToParcel stored it,
        // then cast unchecked to a String-keyed map.
        gps_messages = (Map<String, Object>) ParcelUtils.readObjectFromParcel(source);
        isPrivate = source.readInt() == 1;
        needParams = source.readInt() == 1;
        // The fields from here on sit after the map in the stream, so the map read above has to
        // consume exactly what was written for it.
        folderViewType = source.readString();
        isDisabled = source.readInt() == 1;
        isImmersive = source.readInt() == 1;
        folder_view_option = source.readString();
        isDownloadAction = source.readInt() == 1;
        isNavigationBar = source.readInt() == 1;
        isExternalOpen = source.readInt() == 1;
    }

    public Integer getBannerTimer() {

        return bannerTimer;
    }

    public ArrayList<Category> getChilds() {

        return childs;
    }

    public String getCommunicate() {

        return communicate;
    }

    public void setCommunicate(String communicate) {

        this.communicate = communicate;
    }

    /**
     * Get the active tab from folder_presented field
     *
     * @return 0 if folder_presented starts with opportunities, 1 otherwise
     */

    public int getFolderActiveTab() {

        // Only the prefix counts: opportunities service providers gives 0, while service providers
        // opportunities and null both give 1.
        if (folderPresented != null && folderPresented.startsWith("opportunities")) {
            return 0;
        }
        return 1;
    }

    /**
     * Get the enabled tabs from folder_presented field
     *
     * @return 0 if unset or both opportunities and service providers, 1 only opportunities, 2 otherwise
     */

    public int getFolderEnabledTabs() {

        // The literal text null is handled like a missing value; for example service providers
        // alone falls through both checks and returns 2.
        if (folderPresented == null || "null".equals(folderPresented) || "opportunities service providers".equals(folderPresented)
                || "service providers opportunities".equals(folderPresented)) {
            return 0;
        }
        if ("opportunities".equals(folderPresented))
            return 1;
        return 2;
    }

    public String getFolderOrder() {

        return folderOrder;
    }

    public void setFolderOrder(String folderOrder) {

        this.folderOrder = folderOrder;
    }

    public String getFolderPresented() {

        return folderPresented;
    }

    public void setFolderPresented(String folderPresented) {

        this.folderPresented = folderPresented;
    }

    public String getFolderTime() {

        return folderTime;
    }

    public void setFolderTime(String folderTime) {

        this.folderTime = folderTime;
    }

    public String getFolderViewOption() {

        return folder_view_option;
    }

    public String getFolderViewType() {

        return folderViewType;
    }

    public void setFolderViewType(String folderViewType) {

        this.folderViewType = folderViewType;
    }

    public Gallery getGallery() {

        return gallery;
    }

    public int getHeight() {

        return height;
    }

    public void setHeight(int height) {

        this.height = height;
    }

    public String getI18Text(String key) {

        // Returns null both when no map was loaded and when the key is absent, so callers cannot
        // tell those two cases apart.
        return (gps_messages != null) ? (String) gps_messages.get(key) : null;
    }

    public String getIcon() {

        return icon;
    }

    public void setIcon(String icon) {

        this.icon = icon;
    }

    public Integer getIconBgColor() {

        return iconBgColor;
    }

    public void setIconBgColor(Integer iconBgColor) {

        this.iconBgColor = iconBgColor;
    }

    public String getId() {

        return id;
    }

    public void setId(String category_id) {

        this.id = category_id;
    }

    public String getImage() {

        return image;
    }

    public void setImage(String image) {

        this.image = image;
    }

    public int getInsetBottom() {

        return insetBottom;
    }

    public int getInsetTop() {

        return insetTop;
    }

    public Integer getInsetsColor() {

        return insetsColor;
    }

    public void setInsetsColor(Integer insetsColor) {

        this.insetsColor = insetsColor;
    }

    public int getInterItemSpacing() {

        return interItemSpacing;
    }

    public int getLineSpacing() {

        return lineSpacing;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public Integer getMessageBgColor() {

        return messageBgColor;
    }

    public void setMessageBgColor(Integer messageBgColor) {

        this.messageBgColor = messageBgColor;
    }

    public int getMessageFontSize() {

        return messageFontSize;
    }

    public void setMessageFontSize(int messageFontSize) {

        this.messageFontSize = messageFontSize;
    }

    public String getMessageHorizontalAlignment() {

        return messageHorizontalAlignment;
    }

    public Integer getMessageTextColor() {

        return messageTextColor;
    }

    public void setMessageTextColor(Integer messageTextColor) {

        this.messageTextColor = messageTextColor;
    }

    public String getMessageVerticalAlignment() {

        return messageVerticalAlignment;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public Integer getNameBgColor() {

        return nameBgColor;
    }

    public void setNameBgColor(Integer nameBgColor) {

        this.nameBgColor = nameBgColor;
    }

    public Integer getNameTextColor() {

        return nameTextColor;
    }

    public void setNameTextColor(Integer nameTextColor) {

        this.nameTextColor = nameTextColor;
    }

    /**
     * Get the no points message
     *
     * @return the message (if set) null otherwise
     */
    public String getNoPointsMessage() {

        return (gps_messages != null) ? (String) gps_messages.get(I18N_GPS_WARNING_DATA_NOSAVED) : null;
    }

    public int getNumOpportunities() {

        return numOpportunities;
    }

    public void setNumOpportunities(int numOpportunities) {

        this.numOpportunities = numOpportunities;
    }

    public int getNumSons() {

        return numSons;
    }

    public void setNumSons(int numSons) {

        this.numSons = numSons;
    }

    public String getParentID() {

        return parentID;
    }

    public void setParentID(String parent_id) {

        this.parentID = parent_id;
    }

    public String getTags() {

        return tags;
    }

    public void setTags(String tags) {

        this.tags = tags;
    }

    public String getWidgetFrom() {

        return widgetFrom;
    }

    public void setWidgetFrom(String widgetFrom) {

        this.widgetFrom = widgetFrom;
    }

    public String getWidgetFromAndroid() {

        return widgetFromAndroid;
    }

    public String getWidgetFromResolve() {

        String widgetFrom = getWidgetFromAndroid();
        // The Android-specific source wins whenever it is set; with widgetFromAndroid null and
        // widgetFrom set to some value, that widgetFrom value is returned.
        return (widgetFrom == null) ? getWidgetFrom() : widgetFrom;
    }

    public String getWidgetWhich() {

        return widgetWhich;
    }

    public void setWidgetWhich(String widgetWhich) {

        this.widgetWhich = widgetWhich;
    }

    public int getWidth() {

        return width;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public boolean hasChilds() {

        // Looks only at the loaded list and ignores numSons, so a node can report numSons 3 here
        // and still return false when sons was absent.
        boolean result = (childs != null && childs.size() > 0);
        return result;
    }

    public boolean isBadgeVisible() {

        return badgeVisible;
    }

    public boolean isDisabled() {

        return isDisabled;
    }

    public boolean isDownloadAction() {

        return isDownloadAction;
    }

    public boolean isExternalOpen() {

        return isExternalOpen;
    }

    public boolean isFolder() {

        return folder;
    }

    public void setFolder(boolean folder) {

        this.folder = folder;
    }

    public boolean isImmersive() {

        return isImmersive;
    }

    public boolean isMessageVisible() {

        return messageVisible;
    }

    public void setMessageVisible(boolean messageVisible) {

        this.messageVisible = messageVisible;
    }

    public boolean isNameVisible() {

        return nameVisible;
    }

    public void setNameVisible(boolean nameVisible) {

        this.nameVisible = nameVisible;
    }

    public boolean isNavigationBar() {

        return isNavigationBar;
    }

    public boolean isNeedParams() {

        return needParams;
    }

    public boolean isPrivate() {

        return isPrivate;
    }

    public boolean isRootCategory() {

        // A node whose parentID equals its own id also counts as root; for example parentID 7 with
        // id 7 gives true. parseChild stores a missing parent_id as an empty string, not null, so
        // such a record is root only if its id is empty too.
        return this.getParentID() == null || this.getParentID().equals(this.getId());
    }

    /**
     * Return if this category is a widget
     *
     * @return true if it is a widget
     */
    public boolean isWidget() {

        return widget;
    }

    public void setBadgeVisible(boolean badgeVisible) {

        this.badgeVisible = badgeVisible;
    }

    public void setWidget(boolean widget) {

        this.widget = widget;
    }

    @Override
    public String toString() {

        // Produces for example {id:12,name:Ski,numSons:2,}; a null name prints as empty, while a
        // null id prints as null.
        return "{id:" + id + ",name:" + ((name != null) ? name : "") + ",numSons:" + numSons + ",}";
    }

    @Override
    public int describeContents() {

        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here is the contract the Parcel constructor reads back; any new field
        // needs a matching write and read at the same position on both sides.
        dest.writeString(id);
        dest.writeString(parentID);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(icon);
        dest.writeInt(numOpportunities);
        dest.writeInt(numSons);
        // The reader tests the same numSons value to decide whether to read a list, so the list is
        // written under exactly the same condition.
        if (numSons > 0) dest.writeTypedList(childs);
        dest.writeString(tags);
        dest.writeInt(widget ? 1 : 0);
        dest.writeInt(folder ? 1 : 0);
        dest.writeString(communicate);
        dest.writeString(widgetWhich);
        dest.writeString(widgetFrom);
        dest.writeString(widgetFromAndroid);
        dest.writeString(folderPresented);
        dest.writeString(folderOrder);
        dest.writeString(folderTime);
        dest.writeInt(messageVisible ? 1 : 0);
        dest.writeInt(nameVisible ? 1 : 0);
        dest.writeInt(badgeVisible ? 1 : 0);
        dest.writeString(message);
        dest.writeInt(nameTextColor);
        dest.writeInt(nameBgColor);
        dest.writeInt(messageTextColor);
        dest.writeInt(messageBgColor);
        dest.writeString(messageVerticalAlignment);
        dest.writeString(messageHorizontalAlignment);
        dest.writeInt(iconBgColor);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(messageFontSize);
        dest.writeInt(insetsColor);
        dest.writeInt(insetTop);
        dest.writeInt(interItemSpacing);
        dest.writeInt(lineSpacing);
        dest.writeInt(insetBottom);
        // The map sits between the spacing ints and the trailing flags, and ParcelUtils must write
        // it in a form that its read method consumes exactly.
        ParcelUtils.writeObjectToParcel(gps_messages, dest, flags);
        dest.writeInt(isPrivate ? 1 : 0);
        dest.writeInt(needParams ? 1 : 0);
        dest.writeString(folderViewType);
        dest.writeInt(isDisabled ? 1 : 0);
        dest.writeInt(isImmersive ? 1 : 0);
        dest.writeString(folder_view_option);
        dest.writeInt(isDownloadAction ? 1 : 0);
        dest.writeInt(isNavigationBar ? 1 : 0);
        dest.writeInt(isExternalOpen ? 1 : 0);
    }

    /**
     * Builds a Category and its whole subtree from one record, using the fallback values given
     * here for optional keys.
     */
    public static Category parseChild(EntityMap json) {

        Category category = new Category();
        {
            // The ids and the name fall back to empty strings, so these three fields are not null
            // after parsing when the keys are absent.
            category.id = json.optString("category_id", "");
            category.parentID = json.optString("parent_id", "");
            category.name = json.optString("name", "");
            // Icon and image use getString with no fallback, which is why the decoding step below
            // checks them for null.
            category.image = json.getString("image");
            category.icon = json.getString("icon");
            category.numOpportunities = json.optInt("numOpportunities", 0);
            // Stored as the raw map object under gps_messages, with no copy or type check beyond
            // the cast.
            category.gps_messages = (Map<String, Object>) json.get("gps_messages");
            // Each element of sons must itself be a map; it is wrapped as a category-type
            // EntityMap and parsed by this same method, so nesting depth follows the data.
            if (!json.isNull("sons")) {
                List<Object> tsons = json.getArray("sons");
                if (tsons != null) {
                    category.childs = new ArrayList<Category>(tsons.size());
                    for (int i = 0; i < tsons.size(); i++) {
                        category.childs.add(Category.parseChild(new EntityMap((Map<String, Object>) tsons.get(i), NoSQLDatabase.DB_TYPE_CATEGORY)));
                    }
                }
            } else
                category.childs = null;
            // numSons comes from its own key and not from the size of sons; a null or absent value
            // gives 0.
            if (!json.isNull("numSons"))
                category.numSons = json.optInt("numSons");
            else
                category.numSons = 0;

            category.tags = json.getString("tags");
            category.widget = json.optBoolean("widget");
            category.folder = json.optBoolean("folder");
            // URL-decodes the paths, for example a%20b.png becomes a b.png; a plus sign also
            // becomes a space.
            try {
                if (category.icon != null)
                    category.icon = URLDecoder.decode(category.icon, "utf-8");
                if (category.image != null)
                    category.image = URLDecoder.decode(category.image, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // On failure, whatever was already decoded is kept and the rest keeps its raw
                // text; parsing continues.
                System.out.println("Can't decode url");
                Log.e(TAG, "Can't decode url: '" + category + "'");
                e.printStackTrace();
            }
            // Name and badge default to visible, but the rules differ: nameVisible is false only
            // for exactly 0, while badgeVisible is true only for exactly 1 (so 2 hides the badge
            // but shows the name). The message defaults to hidden and shows only for 1.
            category.nameVisible = !json.optString("nameVisible", "1").equals("0");
            category.badgeVisible = json.optString("badgeVisible", "1").equals("1");
            category.nameTextColor = ResourceHelper.parseColor(json.getString("nameTextColor"));
            category.nameBgColor = ResourceHelper.parseColor(json.getString("nameBgColor"));
            category.message = json.optString("message");
            category.messageVisible = json.optString("messageVisible", "0").equals("1");
            category.messageTextColor = ResourceHelper.parseColor(json.getString("messageTextColor"));
            category.messageBgColor = ResourceHelper.parseColor(json.getString("messageBgColor"));
            // Font size, width and height all default to 1 when their keys are absent.
            category.messageFontSize = json.optInt("messageFontSize", 1);
            category.messageVerticalAlignment = json.optString("messageVerticalAlignment");
            category.messageHorizontalAlignment = json.optString("messageHorizontalAlignment");
            category.iconBgColor = ResourceHelper.parseColor(json.getString("iconBgColor"));
            category.width = json.optInt("width", 1);
            category.height = json.optInt("height", 1);
            // These optional keys are read only when present, so missing ones leave the fields
            // null; getWidgetFromResolve relies on that null to fall back to widgetFrom.
            if (json.has("widget which"))
                category.widgetWhich = json.getString("widget which");
            if (json.has("widget from"))
                category.widgetFrom = json.getString("widget from");
            if (json.has("widget from android"))
                category.widgetFromAndroid = json.getString("widget from android");
            if (json.has("folder presented"))
                category.folderPresented = json.getString("folder presented");
            if (json.has("folder order"))
                category.folderOrder = json.getString("folder order");
            if (json.has("folder time"))
                category.folderTime = json.getString("folder time");
            if (json.has("communicate"))
                category.communicate = json.getString("communicate");
            // The record key is insetColor (singular), but it fills insetsColor.
            category.insetsColor = ResourceHelper.parseColor(json.getString("insetColor"));
            // The inset entry is split on commas into top, bottom, lineSpacing, interItemSpacing,
            // which is not the order of the field declarations; 4,8,2,6 gives top 4, bottom 8,
            // lineSpacing 2, interItemSpacing 6.
            if (json.has("inset")) {
                category.communicate = json.getString("communicate");
                String[] inset = json.getString("inset").split(",");
                // With fewer than four parts all four keep their defaults of 0, and extra parts
                // are ignored. Integer.parseInt rejects spaces and non-digits with
                // NumberFormatException, so 4, 8,2,6 would fail.
                if (inset.length >= 4) {
                    category.insetTop = Integer.parseInt(inset[0]);
                    category.insetBottom = Integer.parseInt(inset[1]);
                    category.lineSpacing = Integer.parseInt(inset[2]);
                    category.interItemSpacing = Integer.parseInt(inset[3]);
                }
            }
            // The gallery is built only when the key exists; otherwise it stays null.
            if (json.has("gallery")) {
                List<Object> galleryList = json.getArray("gallery");
                category.gallery = Gallery.parse(galleryList);
            }
            category.bannerTimer = json.getInteger("bannerTimer");

            // These record keys differ from the field names (folder_view_options, immersive_mode,
            // is_downloadable, is_navigationBarActive, external_open), so renaming either side
            // breaks the mapping.
            category.folderViewType = json.optString("folder_view_type");
            category.isPrivate = json.optBoolean("is_private");
            category.needParams = json.optBoolean("need_params");
            category.isDisabled = json.optBoolean("is_disabled");
            category.isImmersive = json.optBoolean("immersive_mode");
            category.folder_view_option = json.optString("folder_view_options");

            category.isDownloadAction = json.optBoolean("is_downloadable");
            category.isNavigationBar = json.optBoolean("is_navigationBarActive");
            category.isExternalOpen = json.optBoolean("external_open");

        }
        return category;
    }

    /**
     * Used by Android to rebuild Category instances and by the Parcel constructor itself when it
     * reads the typed child list.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

        public Category createFromParcel(Parcel source) {

            return new Category(source);
        }

        public Category[] newArray(int size) {

            return new Category[size];
        }

    };
}
