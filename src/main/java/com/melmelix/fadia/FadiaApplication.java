package com.melmelix.fadia;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Keeps the running application reachable from the services, which ask it whether the device has
 * a network before they go online.
 */
public class FadiaApplication extends Application {
    private static FadiaApplication instance;

    public static FadiaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A member's page on the site. Spaces in the name become '+' and other reserved or non-ASCII
     * characters are percent-encoded. For example, "Ann Lee" is .../Ann+Lee.
     */
    public String getMemberUri(String name) {
        return getString(R.string.date_in_asia_uri) + Uri.encode(name, " ").replace(' ', '+');
    }
}
