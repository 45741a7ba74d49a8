/*
 * Parcelable row holding a type, title and subtitle, where the type starts as TYPE_HEADER until
 * set; the private Parcel constructor reads the fields back in the order writeToParcel writes
 * them.
 */
package com.zentaro.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailItem implements Parcelable {

    /**
     * Only these two type values are defined here; setType accepts any int without checking.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    
    int type = TYPE_HEADER;
    String title;
    String subtitle;
    
    public DetailItem() {
        
    }
    
    /**
     * Read order must stay type, title, subtitle to match writeToParcel, or the fields come back
     * in the wrong slots.
     */
    private DetailItem(Parcel in) {
        type = in.readInt();
        title = in.readString();
        subtitle = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    public String getTitle() {
        return title;
    }
    
    public int getType() {
        return type;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(subtitle);
    }
    
    public static final Parcelable.Creator<DetailItem> CREATOR = new Parcelable.Creator<DetailItem>() {
        public DetailItem createFromParcel(Parcel par) {
            return new DetailItem(par);
        }

        public DetailItem[] newArray(int size) {
            return new DetailItem[size];
        }
    };
    
}
