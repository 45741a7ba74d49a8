// Stand-in for Google+ sign-in's Account API (play-services-plus, not served).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    String getAccountName(GoogleApiClient client);
}
