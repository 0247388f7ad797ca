/*
 * Shows the race results after a derby: each player's step count, then medals handed out one rank
 * per 1.5-second tick, then losses, and finally a return to the main menu. The constructor loads
 * the sounds and background and takes the step counts from game.resetAllHorses(). Each frame,
 * render draws the table and the running derby and advances the countdown 4 → 3 → 2 → 1 → 0.
 * timeout grows only while countdown is 0. A tap or the BACK key (wired in show) pushes it past
 * 60, so the next tick switches screens, first showing a fullscreen ad when the own player won no
 * medal.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.TimeUtils;

public class DerbyFinished implements Screen {
    final SkillDerby game;

    OrthographicCamera camera;

    Texture backgroundTexture;
    Music winsnd1;
    Sound normalsnd1;
    Sound loosesnd1;

    int countdown;
    float stateTime;
    long lastCountTime;
    /**
     * 1.5 seconds in nanoseconds, the interval between countdown steps.
     */
    final long nextCountTime = 1500000000;

    /**
     * After ranking, the values are 2 for first place, 1 for second, and -1 for losers.
     */
    int[] playerMedals = new int[SkillDerby.PLAYERCOUNT];      // -1 means loose, default is 0

    boolean iamthewinner = false;
    /**
     * Seconds spent at countdown 0, starting from the default 0. Above 3 the tap prompt shows and
     * taps count; above 60 the screen is left.
     */
    float timeout;
    float timeSinceOver;
    int[] playerSteps;

    public DerbyFinished(final SkillDerby gam) {
        this.game = gam;
        backgroundTexture = new Texture("derbyendgb.jpg");

        winsnd1 = Gdx.audio.newMusic(Gdx.files.internal("winner.mp3"));
        winsnd1.setLooping(false);
        // Music volume is capped at 1, the top of libGDX's 0 to 1 range.
        winsnd1.setVolume(Math.min(game.settingMusicVolume,1.0f));
        normalsnd1 = Gdx.audio.newSound(Gdx.files.internal("applause.mp3"));
        loosesnd1 = Gdx.audio.newSound(Gdx.files.internal("failed.mp3"));

        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.xScale, game.yScale);

        // The array returned by resetAllHorses is kept and read for the whole life of this screen.
        playerSteps = game.resetAllHorses();

        for (int i = 0; i < SkillDerby.PLAYERCOUNT; i++) {
            playerMedals[i] = 0;
        }

        timeSinceOver = 0f;

        stateTime = 0f;         // RESET STATE ONLY HERE!
        countdown = 4;
        lastCountTime = TimeUtils.nanoTime();


    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0.3f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stateTime += Gdx.graphics.getDeltaTime();

        // tell the camera to update its matrices.
        camera.update();

        // tell the SpriteBatch to render in the
        // coordinate system specified by the camera.
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        game.batch.draw(backgroundTexture,0, 0);

        {
            for (int p = 0; p < SkillDerby.PLAYERCOUNT; p++) {
                // Rows sit 80 units apart, starting at y 530 (800-270) for player 0, then 450 for
                // player 1, and so on. Name, steps and medal are drawn at x 50, 560 and 650.
                game.fontwestern60.draw(game.batch, game.playerName[p], 50, 800 - 80 * p - 270);
                game.fontdigit60.draw(game.batch, "" + playerSteps[p], 560, 800 - 80 * p - 270);
                if (playerMedals[p] > 0) {
                    game.fontdigit60.draw(game.batch, "+" + playerMedals[p], 650, 800 - 80 * p - 270);
                }
                if (playerMedals[p] < 0) {
                    // A negative medal carries its own minus sign, so no prefix is added.
                    game.fontdigit60.draw(game.batch, "" + playerMedals[p], 650, 800 - 80 * p - 270);
                }
            }
            if (timeout > 3)
                game.fontwestern60.draw(game.batch, "TAP TO RETURN TO MENU", 20, 100);

            game.renderthederby(delta);
        }

        if (countdown == 0)
            timeout += delta;
        else
            timeout = 0f;

        game.batch.end();

        // Setting 61 makes the exit condition true at the next tick; a tap is accepted only once
        // the prompt is shown.
        if (timeout > 3 && Gdx.input.isTouched()) {
            timeout = 61f;
        }

        // State changes happen at most once per 1.5 s, so a tap or BACK may take up to that long
        // to leave the screen.
        if (TimeUtils.nanoTime() - lastCountTime > nextCountTime) {
            lastCountTime = TimeUtils.nanoTime();

            // Ticks at countdown 3, 2 and 1 each award one rank as medal countdown-1, giving 2,
            // then 1, then 0. The last equals the default and so is not shown.
            if (countdown < 4 && countdown > 0) {

                boolean medalAwarded = false;

                for (int p = 0; p < SkillDerby.PLAYERCOUNT; p++) {
                    if (playerMedals[p] > 0) {
                        // nothing
                    } else {
                        // A player with zero steps can never lead.
                        boolean isTheLeader = playerSteps[p] > 0;
                        // did the last one finish first?
                        {
                            for (int k = 0; k < SkillDerby.PLAYERCOUNT; k++) {
                                // Only players whose medal is below the current countdown count as
                                // rivals, which excludes those ranked in earlier ticks. For
                                // example, with steps 10, 7, 7, 0: tick 3 gives player 0 +2. Tick
                                // 2 ignores player 0, so players 1 and 2 tie at 7 and both get +1.
                                // Player 3 never leads.
                                if (playerMedals[k] < countdown) {
                                    if (playerSteps[p] < playerSteps[k]) {
                                        isTheLeader = false;
                                        break;
                                    }
                                }
                            }
                        }

                        if (isTheLeader) {
                            playerMedals[p] = countdown-1;
                            medalAwarded = true;

                            // Only the local player's result triggers sound: fanfare and
                            // iamthewinner for first place, applause for any later rank, including
                            // the 0 medal at countdown 1.
                            if (p == game.ownPlayerNumber) {
                                if (countdown == 3 ) {
                                    if (game.settingGameSounds) {
                                        winsnd1.play();
                                    }
                                    iamthewinner = true;
                                } else {
                                    if (game.settingGameSounds){
                                    normalsnd1.play();
                                    }
                                }
                            }
                        }
                    }
                }

                    countdown--;
            } else {
                if (countdown == 4) {
                    // The first tick after creation only moves the countdown to 3, leaving a pause
                    // before the first medal.
                    countdown -= 1;
                }else if (countdown == 0) {
                    // This runs every tick while countdown is 0. An unranked player with no steps,
                    // or with fewer steps than every other player, becomes -1; the others keep 0.
                    for (int p = 0; p < SkillDerby.PLAYERCOUNT; p++) {
                        if (playerMedals[p] == 0) {

                            if (playerSteps[p] == 0) {
                                playerMedals[p] = -1;
                            } else {
                                boolean isTheLeader = false;
                                for (int k = 0; k < SkillDerby.PLAYERCOUNT; k++) {
                                    if (p != k) {
                                        if (playerSteps[p] >= playerSteps[k]) {
                                            isTheLeader = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isTheLeader) {
                                    playerMedals[p] = -1;
                                }
                            }

                            // The losing sound plays once, because a player already at -1 fails
                            // the medal == 0 check on later ticks.
                            if (playerMedals[p] < 0) {
                                if (p == game.ownPlayerNumber) {
                                    if (game.settingGameSounds) {
                                        loosesnd1.play();
                                    }
                                }
                            }
                        }
                    }

                    if (timeout > 60f) {
                        // The ad is requested when the own player ended with 0 or -1, before
                        // switching to the main menu and releasing this screen's assets.
                        if (playerMedals[game.ownPlayerNumber] < 1) game.showFullscreenAd();
                        game.setScreen(game.mainmenu);
                        dispose();
                    }
                }
            }
        }
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
        // BACK is caught so it sets timeout instead of leaving the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyUp(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    timeout = 61f;
                    return true;
                }
                return false;
            }

        });

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {
        // Stores the pause time in the shared static field, which resume clears to 0.
        SkillDerby.timePoweredOff = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        SkillDerby.timePoweredOff = 0L;       // as we are now back
    }

    @Override
    public void dispose() {
        backgroundTexture.dispose();
        winsnd1.dispose();
        normalsnd1.dispose();
        loosesnd1.dispose();
    }

}
