// Stand-in for the AdMob SDK: there is no ad network here. Loads succeed unless the system property
// "ads.fail" is "true", which makes every load fail as it would with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.function.Consumer;

public class MobileAds {
    static final String TAG = "Ads";
    /** With no ad network there are no test devices to tell it of. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i(TAG, "ads initialized (stand-in)");
        onMain(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    /** Answers a load on the main thread, as the SDK does: true when the ad loaded. */
    static void load(final String what, final Consumer<Boolean> answer) {
        onMain(() -> {
            boolean loaded = !Boolean.getBoolean("ads.fail");
            Log.i(TAG, what + (loaded ? " loaded" : " failed to load") + " (stand-in)");
            answer.accept(loaded);
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
