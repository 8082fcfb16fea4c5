/*
 * Stand-in for the ad service's InterstitialAd, which no package registry here serves. It holds
 * only what SetAlarmActivity calls and serves no ad: isLoaded stays false, so show is never
 * reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing, unlike the real one.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
