// Stand-in for the AdMob SDK: a full-screen ad. It loads like the banner and, shown, only logs
// that it showed, as there is no ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        MobileAds.load("interstitial " + adUnitId, ok -> loaded = ok);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(MobileAds.TAG, "interstitial " + adUnitId + " shown (stand-in)");
        System.out.println("ad: interstitial shown");
    }
}
