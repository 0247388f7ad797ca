/*
 * Plays four mini-games to their end with simulated tilt and taps in an offline-only game. The
 * tests check the points each game awards and, where sounds are turned off, that no sound was
 * played. Each test sets up one round, then polls the device through until, steering on every poll
 * from the screen's private position and speed fields read with Play.field.
 */
package de.daltanor.apps.skillderby;

import android.media.SoundPool;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each mini-game played with its own input (tilt or touch) until its end, in a single game. */
@RunWith(RobolectricTestRunner.class)
public class MiniGamesTest {
    private Device device;
    private SkillDerby game;

    @Before
    public void setUp() {
        device = Play.start(true);
        game = Play.game(device);
    }

    @After
    public void tearDown() {
        Play.stop(device);
    }

    private int points() {
        return game.playerPoints[game.ownPlayerNumber];
    }

    /**
     * Waits up to 4 s for the results screen, then also requires that the own player is marked
     * finished with exactly the given points.
     */
    private boolean finishedWith(int points) {
        return device.until(() -> game.getScreen() instanceof GameFinished, 4000)
                && game.playerFinished[game.ownPlayerNumber] && points() == points;
    }

    /** The sounds played so far. */
    private static List<?> soundsPlayed() {
        // Reads the private SoundPool out of Gdx.audio and, through its Robolectric shadow, the
        // list of sounds it has played.
        return Play.field(shadowOf((SoundPool) Play.field(Gdx.audio, "soundPool")), "playedSounds");
    }

    /** Tilts so that the marble at (x, y) with speed (vx, vy) heads for (tx, ty); x > 0 on the device tilts left. */
    private void steer(Object screen, float tx, float ty) {
        float x = Play.field(screen, "xpos"), y = Play.field(screen, "ypos");
        float vx = Play.field(screen, "vectorX"), vy = Play.field(screen, "vectorY");
        // Tilt grows with the distance to the target and shrinks with the speed, clamped to ±5: a
        // marble at x 400 with vx 0 aimed at 420 gives 20 / 20 - 0 = 1, which is sent as tilt -1.
        device.tilt(-MathUtils.clamp((tx - x) / 20 - vx / 2, -5, 5), -MathUtils.clamp((ty - y) / 20 - vy / 2, -5, 5));
    }

    @Test
    public void waterDropsCatchesWithTheBucketUntilThreeDropsAreMissed() {
        Play.round(game, SkillDerby.GAME_WATERDROPS, true);
        GameWaterDrops drops = (GameWaterDrops) game.getScreen();
        // the bucket follows the lowest drop until it caught one
        assertTrue(device.until(() -> {
            float low = 2000, x = drops.bucket.x;
            for (Object drop : drops.raindropsb) {
                Rectangle r = Play.field(drop, "rect");
                // The drop with the smallest y is the lowest one; the bucket aims at that drop's x
                // moved by 22 - 32 = -10.
                if (r.y < low) { low = r.y; x = r.x + 22 - 32; }
            }
            // A gap of 36 gives 36 / 7.2 = 5, the largest tilt; smaller gaps tilt proportionally
            // less.
            device.tilt(-MathUtils.clamp((x - drops.bucket.x) / 7.2f, -5, 5), 0);
            return drops.dropsGathered > 0;
        }, 8000));
        assertEquals(drops.dropsGathered, points());
        device.tilt(5, 0);      // to the left edge, where drops get missed
        assertTrue(device.until(() -> drops.dropsMissed == 3, 15000));
        assertTrue(finishedWith(drops.dropsGathered));
    }

    @Test
    public void marbleLabSendsTheMarbleBackFromAHoleAndEndsAtTheTarget() {
        game.settingGameSounds = false;
        Play.round(game, SkillDerby.GAME_HOLELAB1, true);
        GameMarbleLab lab = (GameMarbleLab) game.getScreen();
        // The marble goes in three legs: into the hole at (420, 180), then right past x 640, then
        // down to the target at (660, 660).
        assertTrue(device.until(() -> { steer(lab, 420, 180); return Play.field(lab, "holeHitted"); }, 6000));
        // The points right after the hole hit are the countdown to beat; reaching the target later
        // must leave fewer.
        int countdown = points();
        assertTrue(device.until(() -> { steer(lab, 660, 75); return (float) Play.field(lab, "xpos") > 640; }, 6000));
        assertTrue(device.until(() -> { steer(lab, 660, 660); return Play.field(lab, "targetReached"); }, 6000));
        int left = Play.field(lab, "pointsRemaining");
        assertTrue(left < countdown);
        assertTrue(finishedWith(left));
        assertTrue("sounds are off", soundsPlayed().isEmpty());
    }

    @Test
    public void memoryEndsWhenAllPairsAreFound() {
        Play.round(game, SkillDerby.GAME_MEM_NUMBERS, true);
        GameMemory memory = (GameMemory) game.getScreen();
        byte[][] content = Play.field(memory, "aCardContent");
        Rectangle[][] frame = Play.field(memory, "aCardFrame");
        for (int c = 0; c < 8; c++)
            for (int i = 0; i < 16; i++)
                if (content[i % 4][i / 4] == c) {
                    Rectangle r = frame[i % 4][i / 4];
                    device.tap(r.x + r.width / 2, 1280 - r.y - r.height / 2);
                }
        assertTrue(Play.field(memory, "targetReached"));
        int left = Play.field(memory, "pointsRemaining");
        assertTrue(left > 0 && left < 250);
        assertTrue(finishedWith(left));
    }

    @Test
    public void fallScrollsTheMazeDownToTheTarget() {
        game.settingGameSounds = false;
        Play.round(game, SkillDerby.GAME_FALL1, true);
        GameFall fall = (GameFall) game.getScreen();
        assertTrue(device.until(() -> { steer(fall, 360, 0); return Play.field(fall, "targetReached"); }, 12000));
        // Once the target is reached, the maze has scrolled all the way down.
        assertEquals(0f, Play.field(fall, "yscroll"), 0);
        int left = Play.field(fall, "pointsRemaining");
        assertTrue(left > 0 && left < 400);
        assertTrue(finishedWith(left));
        assertTrue("sounds are off", soundsPlayed().isEmpty());
    }
}
