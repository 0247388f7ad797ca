/*
 * Runs a whack-a-mole round as a libGDX screen over eight fixed holes, keeping each mole's height,
 * direction and bad flag in parallel arrays indexed by hole. Every render call draws holes and
 * moles, scores touches on raised moles, and moves raised moles up to the hill height and back
 * down. At an interval that shrinks with each hit, it raises a new mole in a free hole. Hitting a
 * bad mole or letting a good one sink costs one of three lives; after the third, the screen waits
 * three seconds, records the points and switches to GameFinished.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Mole Game: touch the moles coming out of their holes to earn points.
 * Touching a bad mole or missing a good one costs a life, after 3 everything is over
 */
public class GameMole implements Screen {
    final SkillDerby game;
    /**
     * Here it only picks the background, and aBackground has two entries, so it must be 0 or 1.
     */
    final int gameVariant;

    OrthographicCamera camera;

    Texture backgroundTexture;
    TextureAtlas.AtlasRegion imgErdhuegel, imgMole, imgBadMole, bucketImage, dropImageBlue, dropImageRed;
    Sound failSound, winSound;

    private final String[] aBackground = {"bgmol1.jpg", "bgmol1.jpg"};
    /**
     * Bottom-left corner of each hole's hill; the array length sets the number of holes for all
     * the parallel arrays.
     */
    private final int[] moleX = {15, 60, 28, 215, 308, 515, 455, 490};
    private final int[] moleY = {283, 160, 15, 84, 219, 265, 150, 16};
    private int heightHuegel;
    private boolean[] isBadMole;
    /**
     * yposMole is a mole's rise above its hill, where any value above 0 means raised and 0 or less
     * means hidden; ydirMole is its current signed speed.
     */
    private float[] yposMole, ydirMole;
    private Rectangle[] rectMole;

    /**
     * dropsMissed counts lost lives from 0 to 3; dropsGathered counts the points.
     */
    int dropsMissed;
    int dropsGathered;
    float timeSinceOver;
    long lastCountTime;
    long nextCountTime;
    long nextMoveTime;
    long lastMoveTime;
    /**
     * Interval between new moles in nanoseconds, starting at 2 s.
     */
    long nextDropTime;
    long lastDropTime;
    /**
     * Speed given to a newly raised or turning mole; it grows with each hit.
     */
    private float newSpeed;
    /**
     * Hole currently under the finger, or -1; no new mole rises there.
     */
    int actualTouched;
    private float accelX;
    private float accelY;

    public GameMole(final SkillDerby game, int gameVariant) {
        /* Global screen and variant actual valid for whole class */
        this.game = game;
        this.gameVariant = gameVariant;
        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.xScale, game.yScale);

        failSound = Gdx.audio.newSound(Gdx.files.internal("doing.wav"));
        winSound = Gdx.audio.newSound(Gdx.files.internal("drop.wav"));

        /* use a different texture */
        backgroundTexture = new Texture(aBackground[gameVariant]);
        
        /* Reference to game-global texture-atlas */
        imgErdhuegel    = game.atlas.findRegion("mole1");
        imgMole         = game.atlas.findRegion("mole2");
        imgBadMole      = game.atlas.findRegion("mole3");
        dropImageBlue   = game.atlas.findRegion("molegood");
        dropImageRed    = game.atlas.findRegion("molebad");

        heightHuegel     = imgErdhuegel.getRegionHeight();

        /* Init arrays and rectangles (without movements) */
        isBadMole = new boolean[moleX.length]; 
        yposMole = new float[moleX.length];
        ydirMole = new float[moleX.length];
        rectMole = new Rectangle[moleX.length];
        for ( int i = 0; i < moleX.length; i++) {
            yposMole[i] = 0;
            ydirMole[i] = 0;
            isBadMole[i] = false;
            // The hit area is the hill's width and twice its height, so it also covers a mole
            // raised above the hill.
            rectMole[i] = new Rectangle(moleX[i], moleY[i], imgErdhuegel.getRegionWidth(), heightHuegel * 2);
        }
        
        dropsMissed         = 0;
        dropsGathered       = 0;
        timeSinceOver       = 0;

        nextCountTime       = 100000000;
        lastCountTime       = 0;
        nextMoveTime        = 25000000;
        lastMoveTime        = 0;
        nextDropTime        = 2000000000;
        lastDropTime        = 0;

        newSpeed            = 1f; 

        /* index of actual touched mole */
        actualTouched       = -1;

        /* Accelerometer additional start-values */
        accelX  = Gdx.input.getAccelerometerX();
        if (accelX > 2)  accelX = 2;
        if (accelX < -2)  accelX = -2;
        accelY  = Gdx.input.getAccelerometerY();
        if (accelY > 3)  accelY = 3;
        if (accelY < -3)  accelY = -3;

        /** Catch Back-Button-Press for special back within game */
        game.catchBackButtonInGame(new gameReactor() {
            /**
             * In case of pressing the back-key exit from the actual game
             */
            @Override
            public void backKey() {
                // Leaves to the main menu and releases this screen's texture and sounds.
                game.setScreen(game.mainmenu);
                dispose();
            }
        });

    }

    /**
     * render: needed screen method
     * Draws the moles, the point box and the lives, handles touching the moles,
     * moves the visible moles and lets a new mole come up from time to time.
     * After 3 lost lives the game is over
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0.3f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        game.batch.draw(backgroundTexture,0,0);

        for (int i = 0; i < moleX.length; i++) {
            // The mole is drawn before its hill so the hill covers its lower part.
            if (yposMole[i] > 0 ) {
                if (isBadMole[i]) {
                    game.batch.draw(imgBadMole, moleX[i], moleY[i] + yposMole[i]);
                } else {
                    game.batch.draw(imgMole, moleX[i], moleY[i] + yposMole[i]);
                }
            }
            game.batch.draw(imgErdhuegel, moleX[i], moleY[i]);
        }

        game.renderthederby(delta);

        game.batch.draw(game.imgPointBox1, 44, 770);
        game.batch.draw(game.imgPointBox1, 524, 770);
        game.fontwestern.draw(game.batch, "POINTS"  , 68, 834);
        game.fontdigit.draw(game.batch," "+dropsGathered, 68, 804);
        /* Draw the "lives" */
        for (int i = 0; i < 3; i++) {
            if(dropsMissed > i){
                game.batch.draw(dropImageRed, 533 - 4 + i * 46 , 777);
            } else {
                game.batch.draw(dropImageBlue, 533 - 4 + i * 46 , 777);
            }
        }

        game.batch.end();
        // Touches no longer score once three lives are lost.
        if (Gdx.input.isTouched() && dropsMissed < 3) {
            Vector3 touchPos = new Vector3();
            touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
            camera.unproject(touchPos);
            for (int i = 0; i < moleX.length; i++) {
                if (rectMole[i].contains(touchPos.x, touchPos.y)) {
                    if (actualTouched != i) {
                        actualTouched = i;
                    }
                    // A touch sinks a raised mole at once, so a held finger scores that mole only
                    // once.
                    if(yposMole[i] > 0) {
                        yposMole[i] = 0;
                        if (! isBadMole[i]) {
                            dropsGathered ++;
                            game.storeActualPoints(dropsGathered);
                            if (game.settingGameSounds) winSound.play();
                            // Example: after one hit newSpeed is 1.075 and the interval drops from
                            // 2 s to 1.96 s; it stops shrinking once at or below 0.2 s.
                            newSpeed = (float) (newSpeed + 0.075);
                            if (nextDropTime > 200000000) nextDropTime = (long)(nextDropTime * 0.98);
                        } else {
                            // A bad mole costs a life, and the third lost life triggers the longer
                            // vibration pattern.
                            if (dropsMissed < 3) {
                                dropsMissed++;
                                if (game.settingGameSounds) failSound.play();
                                if (game.settingGameVibration) {
                                    if  (dropsMissed >= 3) {
                                        Gdx.input.vibrate(new long[]{0, 200, 300, 200}, -1);
                                    } else {
                                        Gdx.input.vibrate(100);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (actualTouched >= 0) actualTouched = -1;
        }

        /* move the visible moles up and down */
        long actTimeNs = TimeUtils.nanoTime();
        for (int i = 0; i < moleX.length; i++) {
            if (yposMole[i] > 0) {
                // For example, at speed 1 and 60 fps a mole moves by about 0.33 per frame.
                yposMole[i] = yposMole[i] + ydirMole[i] * delta * 20;
                // Two units below the hill height the mole turns downward, using the speed current
                // at that moment.
                if (yposMole[i] >= heightHuegel - 2) {
                    ydirMole[i] = -newSpeed;
                } else {
                    // A good mole that sinks back untouched costs a life, while a bad one simply
                    // disappears; either way it stays hidden with ypos at or below 0.
                    if (yposMole[i] <= 0) {
                        if (dropsMissed < 3 && ! isBadMole[i]) {
                            dropsMissed++;
                            if (game.settingGameSounds) failSound.play();
                            if (game.settingGameVibration) {
                                if  (dropsMissed >= 3) {
                                    Gdx.input.vibrate(new long[]{0, 200, 300, 200}, -1);
                                } else {
                                    Gdx.input.vibrate(100);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (dropsMissed < 3) {
            /* if time since last mole is greater than the selected interval, a new mole comes up */
            if (actTimeNs - lastDropTime > nextDropTime) {
                lastDropTime = actTimeNs;
                // Starts at a random hole and scans circularly through all holes for the first
                // hidden one not under the finger. Setting nextround past the length ends the
                // loop, and if no hole is free, no mole rises this time.
                int actIdx = MathUtils.random(0, moleX.length -1);
                int nextround = 0;
                while (nextround < moleX.length ) {
                    if (yposMole[actIdx] <= 0 && actIdx != actualTouched) {
                        // A height of 1 makes the mole count as raised, so the move loop starts
                        // driving it upward.
                        yposMole[actIdx] = 1;
                        ydirMole[actIdx] = newSpeed;
                        // random(8) returns 0 to 8 inclusive, so only 7 and 8 give a bad mole, a 2
                        // in 9 chance.
                        isBadMole[actIdx] = MathUtils.random(8) > 6;
                        nextround = moleX.length + 1;
                    } else {
                        actIdx ++;
                        if (actIdx >= moleX.length) actIdx = 0;
                        nextround++;
                    }
                }
            }
        } else {
            /* Enter points in table and start the finished screen */
            timeSinceOver = timeSinceOver + delta;
            // The final screen state stays visible for three seconds before the points are
            // entered.
            if (timeSinceOver > 3) {
                game.enterPoints(game.ownPlayerNumber, dropsGathered);
                game.setScreen(new GameFinished(game));
                dispose();
            }
        }
    }

    @Override
    public void resize(int width, int height) { }

    @Override
    public void show() { }

    @Override
    public void hide() { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void dispose() {
        // The mole and life images come from game.atlas, which this screen does not dispose.
        backgroundTexture.dispose();
        winSound.dispose();
        failSound.dispose();
    }
}
