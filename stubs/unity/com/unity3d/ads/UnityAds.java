/*
 * Stand-in for the Unity Ads SDK, which no registry here serves. It holds only what the app
 * calls: no ad is ever ready, so show is never reached by the app and initialize only keeps the
 * listener.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    private static IUnityAdsListener listener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
        if (listener != null) listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad in the stand-in");
    }
}
