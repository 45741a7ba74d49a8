/*
 * Ordered collection of gallery items that can be built from a server list, sent through a Parcel,
 * cloned and compared. parse accepts each entry as either an encoded image string or a map, and
 * skips entries it cannot read so the rest still load. The parcel carries only the item list, and
 * clone copies the list along with each item. downloadAssets passes every item the same sync node.
 */
package com.zentaro.datamodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zentaro.db.EntityMap;
import com.zentaro.db.SynchroNode;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class Gallery implements Parcelable, Cloneable {

    private static final String TAG = "Gallery";

    Vector<GalleryItem> items = new Vector<GalleryItem>();
    /**
     * Not written to the parcel and not compared in equals, so it is lost after a parcel round
     * trip.
     */
    String placeHolderUri;

    public Gallery() {

    }

    /**
     * Reads the list written by writeToParcel, using GalleryItem.CREATOR for each entry.
     */
    public Gallery(Parcel in) {
        in.readTypedList(items, GalleryItem.CREATOR);
    }

    /**
     * Example: ["a%20b.jpg", null, 42] gives one item with URI "a b.jpg"; the null is skipped and
     * 42 is logged. A decoding error on one entry is logged and the loop moves on.
     */
    public static Gallery parse(List<Object> images) {
        int size = images.size();
        Gallery gallery = new Gallery();
        for (int i = 0; i < size; i ++) {
            try {
                Object image = images.get(i);
                if (image != null) {
                    GalleryItem item = null;
                    if (image instanceof String) {
                        item = GalleryItem.parse((String) image);
                    } else if (image instanceof Map) {
                        item = GalleryItem.parse(new EntityMap((Map<String, Object>) image));
                    } else {
                        Log.e(TAG, "Wrong Gallery Value: " +image);
                    }
                    if (item != null) {
                        gallery.addItem(item);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Gallery image format", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Gallery image format", e);
            }
        }
        return gallery;
    }

    public void addItem(GalleryItem anItem) {
        items.add(anItem);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Items are cloned one by one with GalleryItem.clone, which copies field values only, so both
     * galleries share the same strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy.
        Gallery iter = (Gallery)super.clone();
        if (items != null) {
            // Own vector, so the copy does not share its items with the original.
            iter.items = new Vector<GalleryItem>(items);
            for (int i  = 0; i < items.size(); i ++) {
                iter.items.set(i, (GalleryItem) items.elementAt(i).clone());
            }
        }
        return iter;
    }

    /**
     * Returns null and logs when cloning fails, so callers must check the result.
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

    public void downloadAssets(Context context , SynchroNode synchroNode) {
        for (GalleryItem iter : items) {
            iter.downloadAssets(context, synchroNode);
        }

    }

    /**
     * True when both lists have the same size and the items are equal pairwise in order, which for
     * items means the same image URI. If either list is null, the result is true only when both
     * are the same reference.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if ( o != null && (o instanceof Gallery)) {
            Gallery sComp = (Gallery) o;
            if ((items != null) && (sComp.items != null) && (items.size() == ((Gallery) o).items.size()) ) {
                int i = 0;
                isEquals = true;
                while ((i < items.size()) && isEquals) {
                    isEquals &= items.get(i).equals(sComp.items.get(i));
                    i ++;
                }
            } else {
                isEquals = (items == sComp.items);
            }

        }
        return isEquals;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0 to getItemCount()-1.
     */
    public GalleryItem getItem(int index) {
        return items.elementAt(index);
    }

    public int getItemCount() {
        return items.size();
    }

    public String getPlaceHolderUri() {
        return placeHolderUri;
    }

    /**
     * Removes the first item equal to the given one, meaning the first with the same image URI.
     */
    public void removeItem(GalleryItem item) {
        items.remove(item);
    }

    public void setPlaceHolderUri(String placeHolderUri) {
        this.placeHolderUri = placeHolderUri;
    }

    @Override
    public String toString() {
        String message = "placeHolder: " + placeHolderUri;
        message += " items: " +items.toString();
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

}
