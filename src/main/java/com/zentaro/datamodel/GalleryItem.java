/*
 * One gallery entry: a decoded image URI plus caption, link and folder metadata. It is built from
 * a bare encoded string, or from a map whose "image" value is decoded first before the other
 * fields are filled. It travels through a Parcel with a fixed field order and compares equal by
 * image URI alone. downloadAssets passes its URI to ImageLoader.loadImageCache.
 */
package com.zentaro.datamodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.SynchroNode;
import com.zentaro.ui.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GalleryItem implements Parcelable, Cloneable {

    public static final String TAG = "GalleryItem";

    String imageUri;
    String caption;
    String urlType;
    String urlId;
    String fullUrl;
    /**
     * numSons and the flags below are filled only by the map form of parse; the string form leaves
     * them at 0 and false.
     */
    int numSons;
    boolean isFile;
    String folderHow;
    String folderOrder;

    public String getFolder_how() {
        return folderHow;
    }

    public String getFolder_order() {
        return folderOrder;
    }

    public String getFolder_time() {
        return folderTime;
    }

    String folderTime;
    boolean isFolder;
    /**
     * Not part of the parcel, so it comes back null after a round trip.
     */
    String name;
    String widgetUse;

    boolean externalOpen;

    public GalleryItem() {

    }

    /**
     * Must read in the same order writeToParcel writes; booleans arrive as ints where 1 means
     * true.
     */
    private GalleryItem(Parcel in) {
        imageUri = in.readString();
        caption = in.readString();
        urlType = in.readString();
        urlId = in.readString();
        fullUrl = in.readString();
        numSons = in.readInt();
        isFile = in.readInt() == 1;
        isFolder = in.readInt() == 1;
        widgetUse = in.readString();
        folderHow = in.readString();
        folderOrder = in.readString();
        folderTime = in.readString();
        externalOpen = in.readInt() == 1;
    }

    /**
     * The "image" value is decoded by the string form first, which can throw
     * UnsupportedEncodingException or, for a bad percent escape, IllegalArgumentException;
     * Gallery.parse catches both. Every other field is then read with optString, optInt or
     * optBoolean.
     */
    public static GalleryItem parse(EntityMap aUrl) throws UnsupportedEncodingException {
        GalleryItem item = GalleryItem.parse(aUrl.optString("image"));
        item.name = aUrl.optString("name");
        item.caption = aUrl.optString("caption");
        item.urlType = aUrl.optString("url_type");
        item.urlId = aUrl.optString("url_id");
        item.fullUrl = aUrl.optString("full_url");
        item.numSons = aUrl.optInt("numSons");
        item.isFile = aUrl.optBoolean("isfile");
        item.isFolder = aUrl.optBoolean("isfolder");
        item.widgetUse = aUrl.optString("widget_use");
        item.folderHow = aUrl.optString("folder_how");
        item.folderOrder = aUrl.optString("folder_order");
        item.folderTime = aUrl.optString("folder_time");
        item.externalOpen = aUrl.optBoolean("external_open");
        return item;
    }

    /**
     * URLDecoder turns "%20" and "+" into spaces, so "a%20b+c.jpg" becomes "a b c.jpg".
     */
    public static GalleryItem parse(String image) throws UnsupportedEncodingException {
        GalleryItem item = new GalleryItem();
        item.setImageUri(URLDecoder.decode(image, "utf-8"));
        return item;
    }

    /**
     * Field values are copied as they are; every field is a string or a primitive.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy.
        return super.clone();
    }

    /**
     * Returns null and logs if cloning fails.
     */
    public Object cloneTrusted() {
        Object obj = null;
        try {
            obj = clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Clone Fail", e);
        }
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Hands the URI to the image cache with the node's callback. ModelSync.downloadAssets has
     * already counted this image on synchroNode.
     */
    public void downloadAssets(Context aContext, SynchroNode synchroNode) {
        ImageLoader.loadImageCache(imageUri, aContext, synchroNode.imageCallback);
        Log.d(TAG, "Loading sync gallery: " +imageUri);
    }

    /**
     * Compares only imageUri, so two items with the same image but different captions are equal; a
     * null imageUri on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if ( o != null && (o instanceof GalleryItem)) {
            GalleryItem sComp = (GalleryItem) o;
            isEquals = (imageUri.equals(sComp.imageUri));
        }
        return isEquals;
    }

    public String getCaption() {
        return caption;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getName() {
        return name;
    }

    public int getNumSons() {
        return numSons;
    }

    public String getUrlId() {
        return urlId;
    }

    public String getUrlType() {
        return urlType;
    }

    public String getWidget_use() {
        return widgetUse;
    }

    public boolean isExternalOpen() {
        return externalOpen;
    }

    public boolean isIsfile() {
        return isFile;
    }

    public boolean isIsfolder() {
        return isFolder;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setImageUri(String aImageUri) {
        imageUri = aImageUri;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Example: "x.jpg" with caption "Beach" gives "x.jpg-Beach"; a null caption adds nothing.
        String message = imageUri != null ? imageUri:"";
        message += caption != null?"-" +caption:"";
        return message;
    }

    /**
     * Order is fixed and mirrored by the Parcel constructor; name is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUri);
        dest.writeString(caption);
        dest.writeString(urlType);
        dest.writeString(urlId);
        dest.writeString(fullUrl);
        dest.writeInt(numSons);
        dest.writeInt(isFile?1:0);
        dest.writeInt(isFolder?1:0);
        dest.writeString(widgetUse);
        dest.writeString(folderHow);
        dest.writeString(folderOrder);
        dest.writeString(folderTime);
        dest.writeInt(externalOpen?1:0);
    }

    public static final Parcelable.Creator<GalleryItem> CREATOR = new Parcelable.Creator<GalleryItem>() {
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

}
