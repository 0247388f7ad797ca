// Stand-in for the AdMob SDK: the banner view that the layout inflates. With no ad network it shows
// a plain bar; a load reports to its listener on the main thread (see MobileAds). As the SDK does, the
// banner loads itself again every refresh period, whether the last load worked or failed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /** The banner's refresh period. */
    static final long REFRESH_MS = 30000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = () -> loadAd(null);
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The listener is read when the answer arrives, so one set after loadAd still hears it.
        MobileAds.load("banner", loaded -> {
            main.removeCallbacks(refresh);
            main.postDelayed(refresh, REFRESH_MS);
            if (listener == null) return;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR));
        });
    }
}
