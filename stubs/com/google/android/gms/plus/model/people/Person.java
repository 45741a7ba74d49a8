// Stand-in for Google+ sign-in's Person (play-services-plus, not served): a signed-in user's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();
    String getDisplayName();
    String getBirthday();
    /** 0 male, 1 female, 2 other. */
    int getGender();
}
