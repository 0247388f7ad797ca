/*
 * Hosts the libGDX game inside an Android FragmentActivity and gives it a device identifier and ad
 * hooks. onCreate first stores the activity in the static local. It then gathers a MAC address
 * string and ANDROID_ID and hashes them into uniqueID. Only after that does it add GameFragment,
 * whose view hands uniqueID and an adReactor to SkillDerby. checkTheAd sets up a banner and an
 * interstitial unless the paid flag is set, and the adReactor later reaches the activity through
 * local to show the interstitial or open the store page.
 */
package de.daltanor.apps.skillderby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;


public class AndroidLauncher extends FragmentActivity
	implements AndroidFragmentApplication.Callbacks {

    private final static String TAG = "AndroidLauncher";

    /**
     * Both flags start from BuildConfig.DEBUG, so a debug build skips all ad setup in checkTheAd.
     * isTestDevice can also be switched on later by the isdebughandy resource.
     */
    static boolean isTestDevice = BuildConfig.DEBUG;
    static boolean bThisIsThePaidVersion = BuildConfig.DEBUG;

    static final boolean bAlwaysShowAdDebug = false;

    /**
     * These values feed getUniqueID and must be set before it runs, since it calls hashCode on
     * both.
     */
    static String macaddress;
    static String androidId;

    static String uniqueID;

    static FirebaseAuth mAuth;
    static FirebaseUser currentUser;

    /**
     * Counts banner load failures; adHasLoaded reports ads as available while this stays below 5.
     * onAdLoaded resets it only when the banner was GONE.
     */
    static int adFailures = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so GameFragment's adReactor can reach nowShowInterstitial through this static
        // reference.
        local = this;

        mAuth = FirebaseAuth.getInstance();

        macaddress = getMacAddr();
        // getMacAddr yields an empty string when no swlan0 interface is found, so this falls back
        // to wlan0, whose default is 02:00:00:00:00:00.
        if (macaddress.length() == 0) macaddress = getMacAddr2();
        // Prefixing "" turns a null result into the text "null", so androidId is never null when
        // getUniqueID hashes it.
        androidId = "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Must follow both assignments above, since getUniqueID hashes macaddress and androidId.
        uniqueID = getUniqueID();

        setContentView(R.layout.activity_main);

        GameFragment gameFragment = new GameFragment();
        // Added after uniqueID is computed, because the fragment reads AndroidLauncher.uniqueID
        // when it builds its view.
        getSupportFragmentManager().beginTransaction().add(R.id.frmgame, gameFragment).commit();

        checkTheAd();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null).
        currentUser = mAuth.getCurrentUser();
    }

    private void checkTheAd() {
        // Devices with these IDs receive test ads once this configuration is applied below.
        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB",
                "C5B02B919D17A7DB4B884E6A1A47E7F0", "E0B5D1BF967492D5996336DE419EAC74");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();

        // With the paid flag set, no ad SDK setup happens, so mInterstitialAd and adRequest stay
        // null.
        if (bThisIsThePaidVersion) {
            switchToFullVersion();
        } else {
            MobileAds.setRequestConfiguration(configuration);
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // Gets the ad view defined in the layout.
            final AdView mAdView = findViewById(R.id.adView);

            // Create an ad request.
            adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);


            // The listener shows the banner after a successful load, but only if it was GONE. It
            // counts failures reported through the int-code callback.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (mAdView.getVisibility() == View.GONE) {
                        mAdView.setVisibility(View.VISIBLE);
                        adFailures = 0;
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // adHasLoaded in GameFragment reads this counter; five failures make it report
                    // false.
                    adFailures++;
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });

            // The interstitial is preloaded here so nowShowInterstitial can show it at once when
            // the game asks.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.fulladid));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            try {
                // A missing isdebughandy resource throws NotFoundException, which is swallowed,
                // leaving isTestDevice at its BuildConfig value.
                if (this.getResources().getBoolean(R.bool.isdebughandy)) {
                    isTestDevice = true;
                }
            } catch (Resources.NotFoundException e) {
            }
        }
    }



    private static AdRequest adRequest;
    private static InterstitialAd mInterstitialAd;

    private static AndroidLauncher local;

    private void nowShowInterstitial() {
        // Posts to the UI thread, since ad views must be touched there and the game's callbacks
        // may arrive from its own render thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // If the interstitial has not finished loading, the request is dropped rather than
                // queued.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    private void switchToFullVersion() {
            return;
    }

    @Override
    public void exit() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 recomputes uniqueID from the same static inputs; any other code is
            // ignored.
            case 1: {
                uniqueID = getUniqueID();
            }
        }
    }

    /**
     * Returns the hardware address of the interface named swlan0 as uppercase hex pairs joined by
     * colons. A missing interface, a null address or any exception yields an empty string.
     */
    public static String getMacAddr() {
        String address = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("swlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a byte as its unsigned value; for example, bytes 10 and -1 give
                    // "0A:FF:" before the trailing colon is removed.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
        }
        return address;
    }

    /**
     * Uses the same formatting as getMacAddr but for wlan0. It returns 02:00:00:00:00:00 when the
     * interface is missing, has no address or the lookup throws.
     */
    public static String getMacAddr2() {
        String address = "02:00:00:00:00:00";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "02:00:00:00:00:00";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
        }
        return address;
    }

    /**
     * Builds a UUID string from four hashes: macaddress and androidId go into the most-significant
     * long, the short device string and the serial into the least-significant one. Precondition:
     * macaddress and androidId are non-null.
     */
    static String getUniqueID() {

        // Gives "35" followed by seven digits, each the last digit of one Build field's length;
        // for example, a BOARD of length 12 contributes 2.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = "12345678";
        try {
            // The serial is read by reflection; if that throws, the placeholder value stays.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) {
        }

        // The int hash is widened to long before the shift, which moves it into the upper 32 bits;
        // the OR then merges the second hash into the lower bits.
        long most = ((long) macaddress.hashCode()) << 32 | androidId.hashCode();
        long least = ((long) m_szDevIDShort.hashCode()) << 32;
        least = least | ((long) serial.hashCode());

        return new UUID(most, least).toString();
    }

    public static class GameFragment extends AndroidFragmentApplication {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            androiddbconn androiddbconnection = new androiddbconn();
            // The adReactor is the game's only way back to the activity: which 0 shows the
            // interstitial, which 1 opens the Play Store listing, and other values do nothing.
            return initializeForView(new SkillDerby(AndroidLauncher.uniqueID, androiddbconnection, new adReactor() {
                @Override
                public void showFullScreenAd(int which) {
                    switch (which) {
                        case 0: {
                            local.nowShowInterstitial();
                            break;
                        }
                        case 1: {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.daltanor.apps.skillderby"));
                            browserIntent.setPackage("com.android.vending");
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException ignored) {
                                // no store app on this device
                            }
                            break;
                        }
                    }
                }

                @Override
                public boolean adHasLoaded() {
                    // Ads count as available until five banner failures have built up.
                    return adFailures < 5;
                }
            }));
        }
    }
}
