/*
 * Reports whether the device has a connected active network, asking the system connectivity
 * service through the static MainActivity.context, which must already be set.
 */
package com.example.AmpMeFree.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.AmpMeFree.mainActivity.MainActivity;

public class Connectivity {

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network, so it counts as offline.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // Network is available
            return true;
        } else {
            // Network is not available
            return false;
        }
    }
}
