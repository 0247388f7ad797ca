/*
 * Runs a timed minigame screen with a per-variant start score that falls by one point per tick.
 * The constructor picks the background and start score by gameVariant, sets the tick intervals in
 * nanoseconds and registers a back-key handler that returns to the main menu. Each frame, render
 * draws the score, the gathered count and three miss markers. It then runs timed steps and, once a
 * round is over, reports a score through enterPoints and switches to GameFinished.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;

public class GameSkeleton implements Screen {

    private boolean targetReached = false;

    /**
     * Both per-variant arrays hold one entry, so only gameVariant 0 is in range. Any other value
     * throws ArrayIndexOutOfBoundsException in the constructor.
     */
    private final int aStartPoints[] = new int[] { 250 }; // Startpunkte je Variante
    private final String aBackground[] = new String[] { // Hintergrund je Variante
            "bgmol1.jpg" };

    private int pointsRemaining;
    private boolean holeHitted;

    final SkillDerby game;
    final int gameVariant;
    OrthographicCamera camera;

    Sound winSound, failSound;

    Texture backgroundTexture;
    TextureAtlas textureAtlas;

    TextureAtlas.AtlasRegion dropImageBlue, dropImageRed, bucketImage;

    int dropsMissed, dropsGathered;
    float timeSinceOver;

    /**
     * Each pair holds an interval and the time of its last firing, both in TimeUtils.nanoTime
     * units.
     */
    long nextCountTime, lastCountTime;

    long nextMoveTime, lastMoveTime;

    long nextDropTime, lastDropTime;
    private float accelX, accelY;

    public GameSkeleton(final SkillDerby gam, int gameVar) {
        game = gam;
        gameVariant = gameVar;

        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.xScale, game.yScale);

        failSound = Gdx.audio.newSound(Gdx.files.internal("fail.wav"));
        winSound = Gdx.audio.newSound(Gdx.files.internal("fail.wav"));

        // Hintergrundbild laden
        backgroundTexture = new Texture(aBackground[gameVariant]);
        textureAtlas = new TextureAtlas(
                Gdx.files.internal("mole.atlas"));

        dropImageBlue = textureAtlas.findRegion("mole2");
        dropImageRed = textureAtlas.findRegion("mole2");

        dropsMissed = 0;
        dropsGathered = 0;
        timeSinceOver = 0;

        // 100000000 ns is 0.1 s per point, so 250 points take about 25 s to reach zero. 50000000
        // ns is 0.05 s and 1000000000 ns is 1 s.
        nextCountTime = 100000000;
        lastCountTime = 0;
        nextMoveTime = 50000000;
        lastMoveTime = 0;
        nextDropTime = 1000000000;
        lastDropTime = 0;
       
        //Startpunkte der aktiven Spielvariante ermitteln
        pointsRemaining = aStartPoints[gameVariant];

        targetReached = false;
        holeHitted = false;

        // Readings are clamped to ±2 on X and ±3 on Y, so a reading of 5.1 becomes 2. They are
        // read only once, here.
        accelX = Gdx.input.getAccelerometerX();
        if (accelX > 2) {
            accelX = 2;
        }
        if (accelX < -2) {
            accelX = -2;
        }
        accelY = Gdx.input.getAccelerometerY();
        if (accelY > 3) {
            accelY = 3;
        }
        if (accelY < -3) {
            accelY = -3;
        }

        // sichert, dass Back Button nicht das Gerät verlassen sondern das Spiel
        // Beenden soll
        game.catchBackButtonInGame(new gameReactor() {
            @Override
            public void backKey() {
                game.setScreen(game.mainmenu);
                GameSkeleton.this.dispose();
            }
        });

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, .3f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();

        // Text is placed relative to game.yScale, so the score row stays at a fixed distance from
        // the top of the world.
        game.fontwestern.draw(game.batch, "POINTS", 68, game.yScale-508);
        game.fontdigit60.draw(game.batch, " " + pointsRemaining, 168,
                game.yScale-508);

        game.fontwestern.draw(game.batch, "POINTS", 68, game.yScale-508);
        game.fontdigit.draw(game.batch, " " + dropsGathered, 68,
                game.yScale-538);
        // 3 Symbole: Rot (verpasst) oder Blau (noch nicht verpasst)
        for (int i = 0; i < 3; i++) {
            // Marker i is red once more than i drops are missed. With dropsMissed = 2, markers at
            // x 529 and 579 are red and the one at 629 is blue.
            if (dropsMissed > i) {
                game.batch.draw(dropImageRed, 529 + i * 50,
                        game.yScale - 566);
            } else {
                game.batch.draw(dropImageBlue, 529 + i * 50,
                        game.yScale - 566);
            }
        }

        // This is called while the batch is still open, before end().
        game.renderthederby(delta);
        game.batch.end();

        // Touchposition in Weltkoordinaten umrechnen
        if (Gdx.input.isTouched()) {
            Vector3 touchPoint = new Vector3();
            touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0);

            camera.unproject(touchPoint);
        }

        // Wann bewegen ?
        long timeNow = TimeUtils.nanoTime();
        if (timeNow - lastMoveTime > nextMoveTime) {
            lastMoveTime = timeNow;
            // TODO: mole bewegen evtl
        }
        // Sollen mole abgeworfen werden
        if (dropsMissed < 3) {
            if (timeNow - lastDropTime > nextDropTime) {
                lastDropTime = timeNow;
                // TODO noch keine mole
            }
        } else {
            // After three misses, delta accumulates, and once more than 3 s have passed the
            // gathered count is reported.
            timeSinceOver += delta;
            //hier wird am Ende der bestehende Punktestand gemeldet
            if (timeSinceOver > 3) {
                game
                        .enterPoints(game.ownPlayerNumber, dropsGathered);
                game.setScreen(new GameFinished(game));
                dispose();
            }
        }

        if (pointsRemaining > 0 && !targetReached) {
            // Punkte bis 0 herunterzählen
            if (timeNow - lastCountTime > nextCountTime) {
                lastCountTime = timeNow;
                pointsRemaining--;
                game.storeActualPoints(pointsRemaining);
                if (pointsRemaining == 0) {
                    if (game.settingGameVibration) {
                        // The pattern means wait 0 ms, vibrate 200 ms, pause 300 ms, vibrate 200
                        // ms. Index -1 means it plays once.
                        Gdx.input.vibrate(new long[] { 0, 200, 300, 200 }, -1); // Muster, keine Wiederholung
                    }
                    if (game.settingGameSounds) {
                        failSound.play();
                    }
                }
            }
        } else {
            // Once points hit zero or targetReached is set, this branch runs every frame until the
            // 2 s delay ends the round.
            timeSinceOver += delta;
            // nach 2 Sekunden Punkte melden und Spiel beenden
            if (timeSinceOver > 2) {
                game.enterPoints(game.ownPlayerNumber, pointsRemaining);
                game.setScreen(new GameFinished(game));
                dispose();
            }
        }
    }

    @Override
    public void dispose() {
        backgroundTexture.dispose();
        textureAtlas.dispose();
        winSound.dispose();
        failSound.dispose();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
