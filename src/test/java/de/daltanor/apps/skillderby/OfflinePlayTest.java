/*
 * Drives the whole app offline through simulated taps, keys, BACK and background changes. It
 * checks screens, drawn texts, stored settings, released textures and the derby's step and medal
 * rules. Each test starts its own device, either in offline-only mode or with a server that does
 * not answer, and reads private positions and tables through Play.field. Play.record collects into
 * seen the texts and texture names the game draws, and the tests assert on those entries.
 */
package de.daltanor.apps.skillderby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline app: menu, training derby, single game, settings, BACK and the background. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {
    private Device device;
    private SkillDerby game;
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        if (device != null) Play.stop(device);
    }

    private void start(boolean onlyOffline) {
        device = Play.start(onlyOffline);
        game = Play.game(device);
    }

    @Test
    public void mainMenuShowsTheOfflineTableWhenNoServerAnswers() {
        start(false);
        // With no server answering, the client gives up and turns offline, and the menu then shows
        // placeholder entries in its table.
        assertTrue(device.until(() -> MyOnlineGame.connectionState == MyOnlineGame.connstate.offline, 5000));
        Play.record(game, seen);
        device.run(100);
        assertSame(game.mainmenu, game.getScreen());
        assertTrue(seen.containsAll(List.of("menuback.jpg", "?", "???", "?. :", "---", "brdoffline.png")));
        // no name set yet: the welcome note on its paper
        assertTrue(seen.contains("paperback@200"));
    }

    @Test
    public void trainingRoundStepsTheBestThreeAndTheDerbyEndsWithMedalsAndAnAd() {
        start(true);
        int[] xstep = Play.field(game, "xstep");
        for (int i = 0; i < 4; i++) {
            game.stepHorse[i] = 7;
            // All horses stand at step 7 with the matching x position from xstep, so the derby
            // ends after this one round.
            game.xposHorse[i] = xstep[7];
        }
        // seed 18: the round is GameWaterDrops (helicopter), the own seat 2, the bots 78, 99 and 83 points
        MathUtils.random.setSeed(18);
        device.tap(329, 1194);
        assertTrue(game.getScreen() instanceof GameCountdown);
        assertTrue(device.until(() -> game.getScreen() instanceof GameWaterDrops, 7000));
        assertEquals(8, game.whichgame);
        assertTrue(device.until(() -> game.getScreen() instanceof GameFinished, 15000));
        GameFinished finished = (GameFinished) game.getScreen();
        assertTrue(device.until(() -> finished.countdown == 0, 8000));
        assertEquals(2, game.ownPlayerNumber);
        // Points below 78 make the own player the lowest of the four.
        assertTrue(game.playerPoints[2] < 78);
        assertEquals(List.of(78, 99, 83), List.of(game.playerPoints[0], game.playerPoints[1], game.playerPoints[3]));
        // Steps follow the ranking: 99 (player 1) gets 3, 83 (player 3) gets 2, 78 (player 0) gets
        // 1, and the own player in last place gets 0.
        assertArrayEquals(new int[]{1, 3, 0, 2}, finished.playerSteps);
        // Added to the start at step 7, these give 8, 10, 7 and 9.
        assertArrayEquals(new int[]{8, 10, 7, 9}, game.stepHorse);

        assertTrue(device.until(() -> game.getScreen() instanceof DerbyFinished, 15000));
        DerbyFinished derby = (DerbyFinished) game.getScreen();
        Play.record(game, seen);
        assertTrue(device.until(() -> derby.timeout > 3 && seen.contains("TAP TO RETURN TO MENU"), 12000));
        // Medals follow the final steps: step 10 gets 2, step 9 gets 1, step 8 gets 0, and the
        // horse still at 7 gets -1.
        assertArrayEquals(new int[]{0, 2, -1, 1}, derby.playerMedals);
        device.tap(360, 640);
        assertTrue(device.until(() -> game.getScreen() == game.mainmenu, 3000));
        // An interstitial ad was shown on the way back to the menu, as logged under the Ads tag.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.contains("interstitial") && l.msg.contains("shown")));
    }

    @Test
    public void aFixedDerbysEndStaysUntilItsResultIsSentThenShowsTheDerbyEnd() {
        start(false);
        assertTrue(device.until(() -> MyOnlineGame.connectionState == MyOnlineGame.connstate.offline, 5000));
        device.run(100);        // the online thread sleeps 3 s after a failed connect
        int[] xstep = Play.field(game, "xstep");
        // Four named players with 0 points, one horse at step 10 and a derby that is neither
        // training nor a single game, in the playing state, make this round the derby's last.
        for (int i = 0; i < 4; i++) {
            game.playerName[i] = "Player " + (i + 1);
            game.enterPoints(i, 0);
        }
        game.stepHorse[1] = 10;
        game.xposHorse[1] = xstep[10];
        game.isTraining = false;
        game.isSingleGame = false;
        MyOnlineGame.connectionState = MyOnlineGame.connstate.playing;
        Object online = Play.field(game, "onlineGame");
        ReflectionHelpers.setField(online, "timeSent", Long.MAX_VALUE / 2);   // sent just now: not yet again
        GameFinished finished = new GameFinished(game);
        game.setScreen(finished);
        // For more than 5 s the results screen stays, because the result has not gone out, and its
        // background texture is still loaded.
        assertTrue(device.until(() -> finished.timeout > 5, 15000));
        assertSame(finished, game.getScreen());
        assertNotEquals(0, finished.backgroundTexture.getTextureObjectHandle());
        // Clearing timeSent lets the result be sent. The screen then moves to the derby end and
        // disposes its texture, so the handle reads 0.
        ReflectionHelpers.setField(online, "timeSent", 0L);
        assertTrue(device.until(() -> game.getScreen() instanceof DerbyFinished, 3000));
        assertEquals(0, finished.backgroundTexture.getTextureObjectHandle());
    }

    @Test
    public void leavingAScreenReleasesItsTexturesAndBatches() {
        start(true);
        device.run(100);
        // Managed texture and shader counts before visiting the screens; every screen that is left
        // must give back what it took.
        int textures = Texture.getNumManagedTextures(), shaders = ShaderProgram.getNumManagedShaderPrograms();
        game.setScreen(new FriendsScreen(game));        // as the table opens it online, left by Zurück
        device.tap(360, 1180);
        Arrays.fill(game.playerName, "");               // as a search starts
        game.setScreen(new WaitForPlayersScreen(game)); // as Online opens it, left when no search runs
        device.run(100);
        device.tap(626, 298);   // settings, left by OK
        device.tap(360, 1180);
        device.tap(586, 1194);  // the game selector, left by BACK
        device.back();
        // Each of the four mini-games runs past its countdown, plays briefly and is left with
        // BACK.
        for (int id : new int[]{SkillDerby.GAME_WATERDROPS, SkillDerby.GAME_HOLELAB1, SkillDerby.GAME_MEM_NUMBERS, SkillDerby.GAME_FALL1}) {
            game.isTraining = true;
            game.isSingleGame = true;
            game.setNewGame(id);
            game.setScreen(new GameCountdown(game));
            assertTrue(device.until(() -> !(game.getScreen() instanceof GameCountdown), 7000));
            device.run(100);
            device.back();
        }
        assertSame(game.mainmenu, game.getScreen());
        assertEquals(textures, Texture.getNumManagedTextures());
        assertEquals(shaders, ShaderProgram.getNumManagedShaderPrograms());
    }

    @Test
    public void singleGameFromTheSelectorEndsOnTheScaleAndReturnsToTheMenu() {
        start(true);
        device.tap(586, 1194);
        assertTrue(game.getScreen() instanceof GameSelector);
        device.run(100);        // the list is laid out on its first frame
        device.tap(180, 810);   // the seventh preview: GameMole
        assertTrue(game.getScreen() instanceof GameCountdown);
        assertTrue(device.until(() -> game.getScreen() instanceof GameMole, 7000));
        GameMole mole = (GameMole) game.getScreen();
        // Mole positions, heights and kinds come from private arrays; each tap goes to the mole's
        // position plus 48 and 56, with y flipped for the 1280-high screen.
        int[] x = Play.field(mole, "moleX"), y = Play.field(mole, "moleY");
        float[] up = Play.field(mole, "yposMole");
        boolean[] bad = Play.field(mole, "isBadMole");
        // hit a good mole, then only the bad ones: three lives lost end the game
        assertTrue(device.until(() -> {
            for (int i = 0; i < x.length; i++)
                if (up[i] > 0 && (bad[i] || mole.dropsGathered == 0)) device.tap(x[i] + 48, 1280 - y[i] - 56);
            return mole.dropsMissed == 3;
        }, 30000));
        assertEquals(1, mole.dropsGathered);
        // The one good mole caught is the single point entered for the own player.
        assertEquals(1, game.playerPoints[game.ownPlayerNumber]);

        assertTrue(device.until(() -> game.getScreen() instanceof GameFinished, 4000));
        Play.record(game, seen);
        GameFinished finished = (GameFinished) game.getScreen();
        // The scale is checked once the countdown has fallen below 3 and further frames have been
        // drawn.
        assertTrue(device.until(() -> finished.countdown < 3, 4000));
        device.run(100);
        // 1 point lies below the scale's 30..72: the arrow points at its minimum
        assertTrue(seen.containsAll(List.of("gamescale@147", "arrowmin@137", "arrowmax@581", "30", "72", "arrow2@137", "1")));
        // With no tap at all, the results screen goes back to the menu on its own.
        assertTrue(device.until(() -> game.getScreen() == game.mainmenu, 15000));
    }

    @Test
    public void settingsAreSavedOnOk() {
        start(false);
        device.tap(626, 300);
        assertTrue(game.getScreen() instanceof SettingsScreen);
        // Each of these switch taps turns off a setting that starts on, as the prefs read false
        // below; only offline-only turns on.
        device.tap(515, 320);   // menu music
        device.tap(541, 365);   // volume: three quarters of the slider
        device.tap(515, 420);   // sounds
        device.tap(515, 470);   // vibration
        device.tap(515, 520);   // offline only
        device.tap(575, 612);   // name: at its end
        // Three DEL keys remove the last three characters of the stored name, then the keys f, u,
        // @, r and y are typed.
        for (int i = 0; i < 3; i++) device.key(KeyEvent.KEYCODE_DEL);
        for (int k : new int[]{KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_AT, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_Y})
            device.key(k);
        device.tap(360, 1180);  // OK
        assertSame(game.mainmenu, game.getScreen());
        assertTrue(game.settingOnlyOffline);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("skillderbyprefs", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("memumusic", true));
        assertEquals(0.75f, prefs.getFloat("musicvol", 0), 0.001f);
        assertFalse(prefs.getBoolean("gamesounds", true));
        assertFalse(prefs.getBoolean("gamevibs", true));
        assertTrue(prefs.getBoolean("offline", false));
        assertEquals("fury", prefs.getString("playerwname", ""));   // '@' is no name character
    }

    @Test
    public void backLeavesTheSelectorAndASingleGameButOnlyVibratesInTrainingAndTheGameOutlivesTheBackground() {
        start(true);
        device.tap(586, 1194);
        assertTrue(game.getScreen() instanceof GameSelector);
        device.back();
        assertSame(game.mainmenu, game.getScreen());

        // With true as the last argument, BACK leaves the round for the menu at once.
        Play.round(game, SkillDerby.GAME_LAB1, true);
        device.run(100);
        device.back();
        assertSame(game.mainmenu, game.getScreen());

        // With false, BACK keeps the marble lab running and only vibrates for 200 ms.
        Play.round(game, SkillDerby.GAME_LAB1, false);
        GameMarbleLab lab = (GameMarbleLab) game.getScreen();
        device.run(300);
        device.back();
        assertSame(lab, game.getScreen());
        Vibrator vibrator = (Vibrator) device.activity().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        device.background();
        device.foreground();
        int points = game.playerPoints[game.ownPlayerNumber];
        device.run(500);
        assertSame(lab, game.getScreen());
        // After going to the background and back, the round goes on and its points keep falling,
        // and the stored power-off time is reset to 0.
        assertTrue(game.playerPoints[game.ownPlayerNumber] < points);
        assertEquals(0, SkillDerby.timePoweredOff);
    }
}
