/*
 * Robolectric tests of the launcher activity. They check how it builds the device UUID from the
 * Android ID, the build fields and the MAC address. They check that it hosts the game in a
 * fragment with a database connector and a visible banner, that failing ad reloads make the game
 * refuse online play, and that one permission answer rebuilds the id. tearDown resets the system
 * property and the static failure counter, because both outlive the activity from one test to the
 * next.
 */
package de.daltanor.apps.skillderby;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @After
    public void tearDown() {
        System.clearProperty("ads.fail");
        AndroidLauncher.adFailures = 0;
    }

    @Test
    public void startsWithDeviceIdGameFragmentAndBanner() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setDevice("devicex");
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The short id is "35", then each build field's length modulo 10 as one digit, with a
        // fixed 7 after the CPU ABI digit; a 12-character board name, for instance, adds the digit
        // 2.
        String shortId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + 7 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
        // The expected UUID follows the same arithmetic as the launcher: the MAC hash and the
        // Android ID hash form the high 64 bits, and the short-id hash and the serial hash form
        // the low 64 bits.
        long most = ((long) AndroidLauncher.macaddress.hashCode()) << 32 | "a1b2c3".hashCode();
        long least = ((long) shortId.hashCode()) << 32 | Build.SERIAL.hashCode();
        assertEquals(new UUID(most, least).toString(), AndroidLauncher.uniqueID);

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frmgame);
        assertTrue(fragment instanceof AndroidLauncher.GameFragment);
        ViewGroup frame = activity.findViewById(R.id.frmgame);
        assertSame(fragment.getView(), frame.getChildAt(0));
        SkillDerby game = (SkillDerby) ((AndroidLauncher.GameFragment) fragment).getApplicationListener();
        assertEquals(AndroidLauncher.uniqueID, game.uniqueID);
        Field db = SkillDerby.class.getDeclaredField("dbConnector");
        db.setAccessible(true);
        // The connector is read by reflection because dbConnector is private in SkillDerby.
        assertTrue(db.get(game) instanceof androiddbconn);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(game.checkAdStatus());
    }

    @Test
    public void onlinePlayIsRefusedOnceAdsFailedFiveTimes() {
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SkillDerby game = (SkillDerby) ((AndroidLauncher.GameFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frmgame)).getApplicationListener();

        // The banner loaded; from now on its reloads, every 30 s, fail.
        System.setProperty("ads.fail", "true");
        // After the first load succeeds, reloads come every 30 s, so 125 s hold four failed
        // reloads and online play is still allowed; the next 30 s bring the fifth failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(game.checkAdStatus());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(game.checkAdStatus());
        // Refusing online play also drops the connection state to offline.
        assertEquals(MyOnlineGame.connstate.offline, MyOnlineGame.connectionState);
    }

    @Test
    public void aPermissionAnswerWithRequestCodeOneRecomputesTheDeviceId() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "1");
        ShadowBuild.setModel("m");
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        String before = AndroidLauncher.uniqueID;
        // The model changes only after start-up, so a different id can come only from a
        // recomputation.
        ShadowBuild.setModel("model");

        // A request code other than 1 leaves the id as it was.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(before, AndroidLauncher.uniqueID);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNotEquals(before, AndroidLauncher.uniqueID);
    }
}
