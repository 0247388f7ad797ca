/*
 * Runs the main menu. The constructor loads textures, animations and the skin, and clears the
 * game's earlier game selection. Each render frame draws the background, an animated medal, and
 * either the medal ranking or the friends club list, alternating every 8 seconds while connected.
 * It then draws the stage for any popup and hit-tests the last touch against fixed button
 * rectangles once the finger is lifted. The popup methods set touchDisabled and route input to the
 * stage until the dialog closes. The camera and the stage both use a 720 by 1280 virtual space.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * The popup methods have package access and are not called anywhere in this class.
 */
public class MainMenuScreen implements Screen {
    final SkillDerby game;

    // Overview Textures & Co
    static Texture backgroundTexture;
    /**
     * Both textures are static, so each new menu screen replaces the shared references, and
     * dispose releases the pair loaded last.
     */
    static Texture offlineTexture;
    TextureAtlas.AtlasRegion imgPaperBack;

    OrthographicCamera camera;
    /**
     * Holds the last touch in camera coordinates and keeps it after the finger lifts, because
     * render acts on that stored position one frame after release.
     */
    Vector3 touchPos = new Vector3();
    private Stage stage;
    Texture sprtMedal;
    Animation<TextureRegion> animMedal;
    Texture sprtArrow;
    Animation<TextureRegion> animArrow;

    /**
     * Seconds since this screen started or since the last resetMainMenu; it drives both animations
     * and the medal/friends table alternation.
     */
    float stateTime;
    private boolean touchDisabled = false; //= do not interact with main view (when a popup is displayed)
    private Skin skin;

    public MainMenuScreen(final SkillDerby gam) {
        this.game = gam;
        this.game.isTraining = false;
        // Used only by the popup dialogs, which build their styles and buttons from it.
        skin = new Skin(Gdx.files.internal("ui/uiskin.json"));

        backgroundTexture = new Texture("menuback.jpg");
        offlineTexture = new Texture("brdoffline.png");
        imgPaperBack = game.atlas.findRegion("paperback");

        // The camera and the stage viewport share this size, so all hard-coded draw positions and
        // button rectangles below are in these units.
        int VIRTUAL_WIDTH = 720;
        int VIRTUAL_HEIGHT = 1280;

        StretchViewport viewport = new StretchViewport(VIRTUAL_WIDTH, VIRTUAL_HEIGHT);
        stage = new Stage(viewport);

        // animated medal and arrow:
        sprtMedal = new Texture(Gdx.files.internal("medal1.png"));
        // Cuts the medal sheet into 4 columns by 2 rows, and the loop copies the cells row by row
        // into frames 0 to 7.
        TextureRegion[][] tmp = TextureRegion.split(sprtMedal, sprtMedal.getWidth() / 4, sprtMedal.getHeight() / 2);
        TextureRegion[] SprtRegMedal = new TextureRegion[8];
        int iteration = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                SprtRegMedal[iteration] = tmp[i][j];
                iteration++;
            }
        }
        // Eight frames at 0.25 s each give a medal loop of 2 s.
        animMedal = new Animation<TextureRegion>(0.25f, SprtRegMedal);
        animMedal.setPlayMode(Animation.PlayMode.LOOP);

        sprtArrow = new Texture(Gdx.files.internal("arrow1.png"));
        // The arrow sheet is a 4 by 4 grid, flattened the same way into 16 frames; at 0.1 s per
        // frame the loop lasts 1.6 s.
        tmp = TextureRegion.split(sprtArrow, sprtArrow.getWidth() / 4, sprtArrow.getHeight() / 4);
        TextureRegion[] SprtRegArrow = new TextureRegion[16];
        iteration = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                SprtRegArrow[iteration] = tmp[i][j];
                iteration++;
            }
        }
        animArrow = new Animation<TextureRegion>(0.1f, SprtRegArrow);
        animArrow.setPlayMode(Animation.PlayMode.LOOP);

        // Clears any game and variant picks left from an earlier round, so the modes started from
        // this menu begin with no selection.
        game.whichgame = SkillDerby.GAME_NONE;
        game.whichgame1 = SkillDerby.GAME_NONE;
        game.whichgame2 = SkillDerby.GAME_NONE;
        game.whichgame3 = SkillDerby.GAME_NONE;
        game.whichgame4 = SkillDerby.GAME_NONE;
        game.whichvariant1 = -1;
        game.whichvariant2 = -1;
        game.whichvariant3 = -1;

        camera = new OrthographicCamera();
        // With y pointing up, the origin is the bottom-left corner, which is why the bottom
        // buttons have small y values.
        camera.setToOrtho(false, VIRTUAL_WIDTH, VIRTUAL_HEIGHT);

        stateTime = 0f;
        touchPos.set(0, 0, 0);
        game.isSingleGame = false;
    }

    @Override
    public void show() {
        // Hintergrund-Musik ein-/ausschalten
        if (game.settingMenuMusic) {
            // Applies the music setting each time the screen is shown; resume repeats the same
            // check.
            game.menuMusic.setVolume(game.settingMusicVolume);
            game.menuMusic.play();
        } else {
            game.menuMusic.stop();
        }

        // ZURÜCK-Taste als Anwendungs-Ende benutzen:
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyUp(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    game.dispose();
                    System.exit(0);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Adds the frame time from Gdx.graphics rather than the delta parameter.
        stateTime += Gdx.graphics.getDeltaTime();
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        // Drawn at the origin at its own pixel size, so the image is expected to cover the 720 by
        // 1280 space.
        game.batch.draw(backgroundTexture, 0, 0);

        TextureRegion regFrame = animMedal.getKeyFrame(stateTime, true);
        game.batch.draw(regFrame, 302, 882);

        // Bit 3 of the whole seconds picks the view. For example, stateTime 9.5 gives 9 & 8 = 8,
        // so the friends table shows, while 0 to 7.9 s and 16 to 23.9 s show the medal table. When
        // offline the medal table always shows.
        if ((((int) stateTime) & 8) != 0 && MyOnlineGame.connectionState == MyOnlineGame.connstate.connected) {
            //  F R I E N D   T A B L E:
            game.fontchalk.setColor(Color.GREEN);
            game.fontchalk.draw(game.batch, "FRIENDS CLUB", 76, 930);
            // An empty first slot is read as not being in any club, and a prompt to create or join
            // one is shown instead.
            if (game.friendPlayername[0] != null) {
                for (int iFriend = 0; iFriend < SkillDerby.MAXSHOWNFRIENDS; iFriend++) {
                    if (game.friendPlayername[iFriend] != null && game.friendIsOnline[iFriend] != null) {
                        // ownFriendTablePlace is 1-based, so slot iFriend matches place iFriend +
                        // 1. The own row is yellow and gets no online marker; other online friends
                        // are white, and offline ones are grey.
                        if (game.ownFriendTablePlace == iFriend + 1) {
                            game.fontchalk.setColor(Color.YELLOW);
                        } else {
                            if (game.friendIsOnline[iFriend]) {
                                game.fontchalk.setColor(Color.WHITE);
                                game.fontchalk.draw(game.batch, "online", 250, 860 - (iFriend * 70), 150, 0, false);
                            } else {
                                game.fontchalk.setColor(new Color(0xc0c0c0ff));
                            }
                        }
                        game.fontchalk.draw(game.batch, (iFriend + 1) + ". :", 49, 860 - (iFriend * 70));
                        game.fontchalk.draw(game.batch, game.friendMedalCount[iFriend] + " Medaillen", 98, 860 - (iFriend * 70));
                        game.fontchalk.draw(game.batch, game.friendPlayername[iFriend], 66, 826 - (iFriend * 70), 330, 0, false);
                    }
                }
            } else {
                game.fontchalk.setColor(Color.YELLOW);
                // Alignment 1 centres each line within the 330-unit width.
                game.fontchalk.draw(game.batch, "Du bist in keinem", 49, 860, 330, 1, false);
                game.fontchalk.draw(game.batch, "Freundesclub.", 49, 790, 330, 1, false);
                game.fontchalk.draw(game.batch, "Tippe hier, um einen", 49, 720, 330, 1, false);
                game.fontchalk.draw(game.batch, "Club zu erstellen", 49, 650, 330, 1, false);
                game.fontchalk.draw(game.batch, "oder einem beizutreten", 49, 580, 330, 1, false);
            }
        } else {
            //  M E D A L   T A B L E:
            if (game.ownTablePlace == 1) {
                game.fontchalk.setColor(Color.YELLOW);
                game.fontdigit60.draw(game.batch, "1.", 330, 950);
            } else game.fontchalk.setColor(Color.WHITE);
            game.fontchalk.draw(game.batch, "1. :", 49, 860);
            if (game.ownTablePlace == 2) {
                game.fontchalk.setColor(Color.YELLOW);
                game.fontdigit60.draw(game.batch, "2.", 330, 950);
            } else game.fontchalk.setColor(Color.WHITE);
            game.fontchalk.draw(game.batch, "2. :", 49, 790);
            if (game.ownTablePlace == 3) {
                game.fontchalk.setColor(Color.YELLOW);
                game.fontdigit60.draw(game.batch, "3.", 330, 950);
            } else game.fontchalk.setColor(Color.WHITE);
            game.fontchalk.draw(game.batch, "3. :", 49, 720);
            game.fontchalk.setColor(Color.WHITE);
            // previous rank above the own one:
            if (game.ownTablePlace > 4) {
                game.fontchalk.draw(game.batch, "...", 49, 660);
                game.fontchalk.draw(game.batch, (game.ownTablePlace - 1) + ". : " + game.previousMedalCount + " Medaillen", 49, 614);
                game.fontchalk.draw(game.batch, game.previousPlayername, 66, 580, 330, 0, false);
            } else {
                game.fontchalk.draw(game.batch, "...", 49, 645);
                game.fontchalk.draw(game.batch, "...", 49, 613);
            }
            // own name and next rank below the own one:
            if (game.ownTablePlace > 3) {
                game.fontchalk.setColor(Color.YELLOW);
                game.fontchalk.draw(game.batch, game.getShownPlayername(), 65, 510, 330, 0, false);
                game.fontchalk.setColor(Color.WHITE);
                game.fontchalk.draw(game.batch, (game.ownTablePlace + 1) + ". : " + game.nextMedalCount + " Medaillen", 49, 474);
                game.fontchalk.draw(game.batch, game.nextPlayername, 66, 440, 330, 0, false);
            } else {
                if (game.ownTablePlace == 3) {
                    game.fontchalk.setColor(Color.WHITE);
                    game.fontchalk.draw(game.batch, "4. : " + game.nextMedalCount + " Medaillen", 49, 544);
                    game.fontchalk.draw(game.batch, game.nextPlayername, 66, 510, 330, 0, false);
                }
            }
            // The own rank line and the top-3 names and counts come from online data, so they are
            // drawn only when connected.
            if (MyOnlineGame.connectionState == MyOnlineGame.connstate.connected) {
                if (game.ownTablePlace > 3) {
                    game.fontchalk.setColor(Color.YELLOW);
                    game.fontchalk.draw(game.batch, game.ownTablePlace + ". : " + game.ownPlayerMedals + " Medaillen", 49, 544);
                }
                //           M E D A L S   O F   T H E   T O P 3 :
                game.fontchalk.setColor(game.ownTablePlace == 1 ? Color.YELLOW : Color.WHITE);
                game.fontchalk.draw(game.batch, game.topMedalCount1 + " Medaillen", 98, 860);
                game.fontchalk.draw(game.batch, game.topPlayername1, 66, 826, 330, 0, false);
                game.fontchalk.setColor(game.ownTablePlace == 2 ? Color.YELLOW : Color.WHITE);
                game.fontchalk.draw(game.batch, game.topMedalCount2 + " Medaillen", 98, 790);
                game.fontchalk.draw(game.batch, game.topPlayername2, 66, 756, 330, 0, false);
                game.fontchalk.setColor(game.ownTablePlace == 3 ? Color.YELLOW : Color.WHITE);
                game.fontchalk.draw(game.batch, game.topMedalCount3 + " Medaillen", 98, 720);
                game.fontchalk.draw(game.batch, game.topPlayername3, 66, 686, 330, 0, false);
            } else {
                // Medal Table: Online-Anzeige wenn keine Internet-Verbindung:
                game.fontchalk.setColor(Color.WHITE);
                game.fontchalk.draw(game.batch, "?", 98, 860);
                game.fontchalk.draw(game.batch, "???", 66, 826);
                game.fontchalk.draw(game.batch, "?", 98, 790);
                game.fontchalk.draw(game.batch, "???", 66, 756);
                game.fontchalk.draw(game.batch, "?", 98, 720);
                game.fontchalk.draw(game.batch, "???", 66, 686);
                game.fontchalk.draw(game.batch, "...", 49, 655);
                game.fontchalk.draw(game.batch, "...", 49, 623);
                game.fontchalk.setColor(Color.YELLOW);
                game.fontchalk.draw(game.batch, "?. :", 49, 544);
                game.fontchalk.draw(game.batch, "---", 98, 544);
                game.batch.draw(offlineTexture, 55, 500);
            }

        }

        // Until a player name has been set, a welcome note is drawn over the tables, together with
        // the animated arrow near the settings gear area.
        if (!game.settingNameWasChanged) {
            //   A N M E L D U N G S - S C R E E N :
            game.batch.draw(imgPaperBack, 10, 200);
            game.fontchalk60.setColor(Color.WHITE);
            game.fontchalk60.draw(game.batch, "Herzlich willkommen bei Skill-Derby. " +
                    "Bevor du spielen kannst, denke dir bitte einen Namen für dein Rennpferd aus, und trage ihn im Einstellungs-Menü ein. " +
                    "Drücke dafür auf das Zahnrad, um das Menü zu öffnen", 20, 695, 680, 1, true);
            TextureRegion regFrame2 = animArrow.getKeyFrame(stateTime, true);
            game.batch.draw(regFrame2, 495, 960);
        }

        // The panel on the right (own name, last derby result, medals and trophies) is drawn only
        // when connected.
        if (MyOnlineGame.connectionState == MyOnlineGame.connstate.connected) {
            //  L E T Z T E R   D E R B Y   R E S U L T  +  Z Ä H L E R :
            game.fonthand.setColor(new Color(0x202080ff));
            game.fonthand.draw(game.batch, game.settingOwnPlayerName, 460, 749, 220, -1, true);
            if (game.resultLastDerby > 0) {
                // Day and month have no padding, and the year has two digits. For example, day 5,
                // month 3, year 7 and result 2 print "5.3.07: 2.".
                game.fonthand.draw(game.batch, String.format("%d.%d.%02d: %d.", game.dayLastDerby, game.monthLastDerby, game.yearLastDerby, game.resultLastDerby), 465, 684);
            } else {
                game.fonthand.draw(game.batch, "-", 510, 684);
            }
            game.fonthand.draw(game.batch, game.ownPlayerMedals + "", 510, 614);
            game.fonthand.draw(game.batch, game.ownPlayerPocals + "", 510, 540);
        }

        // end main rendering
        game.batch.end();

        // process user input
        //--------------------
        // This is the heart of the user interface: detecting a click on a button (=logical area on the screen):
        //-------------------------------------------------------------------------------------------------------
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stage.draw();

        // touchDisabled = do not interact with main view (when a popup is displayed)
        if (!touchDisabled) {

            // While the finger is down, only the position is recorded. A button fires on the first
            // frame after release, when isTouched is false and touchPos still holds the last
            // point.
            if (Gdx.input.isTouched()) {
                //  Safe touch-position into:  touchPos
                touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
                // Converts screen pixels, which have y pointing down, into the 720 by 1280 camera
                // space used by the rectangles below.
                camera.unproject(touchPos);      // correct touch-position-scaling
            } else if (touchPos.x > 206 && touchPos.x < 452 && touchPos.y > 20 && touchPos.y < 152) {
                //          T R A I N I N G   B U T T O N   ->
                resetMainMenu();
                game.isTraining = true;
                game.isSingleGame = false;
                game.selectNewGame();
                for (int i = 0; i < SkillDerby.PLAYERCOUNT; i++) {
                    game.playerName[i] = "Player " + (i + 1);  // default for all
                    game.playerHorse[i] = 0;   // default for all
                }
                // MathUtils.random(3) returns 0 to 3 inclusive, so the own player takes one of the
                // first four seats, and the other seats keep their default names.
                game.ownPlayerNumber = MathUtils.random(3);   // select random
                game.playerName[game.ownPlayerNumber] = game.settingOwnPlayerName;  // for own player from settings
                SkillDerby.fadeout(game.menuMusic);
                game.setHorseImages();
                // Training calls selectNewGame and goes straight to the countdown. The single-game
                // branch instead calls setNewGame(1) and opens the game selector.
                game.setScreen(new GameCountdown(game));
            } else if (touchPos.x > 463 && touchPos.x < 709 && touchPos.y > 20 && touchPos.y < 152) {
                //          S I N G L E   G A M E  B U T T O N  ->
                resetMainMenu();
                game.isTraining = true;
                game.isSingleGame = true;
                for (int i = 0; i < SkillDerby.PLAYERCOUNT; i++) {
                    game.playerName[i] = "Player " + (i + 1);  // default for all
                    game.playerHorse[i] = 0;   // default for all
                }
                game.ownPlayerNumber = MathUtils.random(3);   // select random
                game.playerName[game.ownPlayerNumber] = game.settingOwnPlayerName;  // for own player from settings
                SkillDerby.fadeout(game.menuMusic);
                game.setHorseImages();
                game.setNewGame(1);
                game.setScreen(new GameSelector(game));
            } else if (touchPos.x > 206 && touchPos.x < 709 && touchPos.y > 181 && touchPos.y < 276) {
                //           O N L I N E   B U T T O N  ->
                startOnlineDerby();
            } else if (touchPos.x > 556 && touchPos.x < 697 && touchPos.y > 911 && touchPos.y < 1052) {
                //           S E T T I N G S   M E N U   --> (Zahnrad)
                resetMainMenu();
                // This is the gear area, the same place the welcome note's arrow is drawn next to.
                game.setScreen(new SettingsScreen(game));
            } else if (touchPos.x > 23 && touchPos.x < 137 && touchPos.y > 170 && touchPos.y < 287) {
                //          Q U I T   ->
                resetMainMenu();
                // Releases the game's resources before the JVM exits; the BACK key handler in show
                // does the same.
                game.dispose();
                System.exit(0);
            } else if (touchPos.x > 23 && touchPos.x < 137 && touchPos.y > 20 && touchPos.y < 152) {
                //          I N F O   ->
                resetMainMenu();
                // Opens the info page in the platform browser, and the menu stays active.
                Gdx.net.openURI("https://apps.studio.example/skill-derby/");
            } else if (touchPos.x > 38 && touchPos.x < 410 && touchPos.y > 465 && touchPos.y < 895) {
                //          T A B L E T   ->
                // only in online mode:
                if (MyOnlineGame.connectionState == MyOnlineGame.connstate.connected) {
                    game.setScreen(new FriendsScreen(game));
                }
                resetMainMenu();
                // Unprojecting the cleared point moves it to the top-left corner of camera space,
                // which lies outside every button rectangle.
                camera.unproject(touchPos);
            }
        }
    }

    /**
     * Shared by the online button and the JA answer of the invitation popup, and it clears the
     * touch first in both cases.
     */
    private void startOnlineDerby() {
        resetMainMenu();
        game.isTraining = false;
        game.isSingleGame = false;
        // A successful search moves to the waiting screen. On failure the menu stays and the
        // device vibrates instead.
        if (game.searchForOnlineOpponents()) {
            game.setScreen(new WaitForPlayersScreen(game));
        } else {
            // The pattern alternates off and on times in milliseconds: wait 0, buzz 50, pause 100,
            // buzz 50, pause 100, buzz 100. A repeat index of -1 plays it once.
            Gdx.input.vibrate(new long[]{0, 50, 100, 50, 100, 100}, -1);
            touchPos.set(0, 0, 0);
            camera.unproject(touchPos);
        }
    }

    /**
     * Zeroing stateTime also restarts the animations and shows the medal table again for the next
     * 8 seconds.
     */
    private void resetMainMenu() {
        stateTime = 0f;
        touchPos.set(0, 0, 0);
    }

    @Override
    public void resize(int width, int height) {
        // Only the stage's viewport follows the window size; the batch camera keeps its fixed
        // virtual projection.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
        // pause stores when the app went to the background, resume clears it to 0, and hide stores
        // it only when the game's current screen is not this one.
        SkillDerby.timePoweredOff = System.currentTimeMillis();
    }

    @Override
    public void resume() {
        SkillDerby.timePoweredOff = 0L;
        // Hintergrund-Musik ein-/ausschalten
        if (game.settingMenuMusic) {
            game.menuMusic.setVolume(game.settingMusicVolume);
            game.menuMusic.play();
        } else {
            game.menuMusic.stop();
        }
    }

    /**
     * Both the dialog result and the OK listener dispose the game, call showPlaystore and exit, so
     * once shown this popup cannot be closed any other way.
     */
    void popupUpdateNeeded() {
        touchDisabled = true;
        Dialog dialog1 = new Dialog("ACHTUNG", skin, "dialog") {
            public void result(Object obj) {
                touchDisabled = false;
                game.dispose();
                game.showPlaystore();
                System.exit(0);
            }
        };
        dialog1.setWidth(600.0f);
        dialog1.setHeight(400.0f);
        dialog1.align(Align.center);
        Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontchalk, Color.valueOf("FFFF40"));
        Label label1 = new Label("                                  \nDeine Skill-Derby\nApp muss\naktualisiert\nwerden.\n", labelStyle);
        label1.setAlignment(Align.center);
        dialog1.text(label1);
        TextButton textButton1 = new TextButton("OK", skin, "select");
        textButton1.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                touchDisabled = false;      // main menu again active
                game.dispose();
                game.showPlaystore();
                System.exit(0);
            }
        });
        // The OK button is added straight to the button table with its own listener, not through
        // button(), so that listener performs the exit.
        dialog1.getButtonTable().add(textButton1).pad(35);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Input goes to the stage so the dialog receives touches; this replaces the BACK handler
        // set in show, and the stage stays the input processor after the dialog closes.
        Gdx.input.setInputProcessor(stage);
        dialog1.show(stage);
    }

    /**
     * Shows who started a derby and lets the player join it. The dialog also closes on its own
     * after 12 seconds.
     */
    void popupInvitationArrived(final String name) {
        touchDisabled = true;
        final Dialog dialog1 = new Dialog("INFO", skin, "dialog") {
            public void result(Object obj) {
                // Each button carries a Boolean result, true for JA and false for NEIN, so only JA
                // starts the online derby.
                if ((Boolean) obj) {
                    //  --> this is a call from a 'JA' button
                    startOnlineDerby();
                }
                remove();
                touchDisabled = false;      // main menu again active
            }
        };
        dialog1.setWidth(600.0f);
        dialog1.setHeight(400.0f);
        dialog1.align(Align.center);
        Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontchalk, Color.valueOf("FFFF40"));
        Label label1 = new Label("                                  \n" + name + " hat\neinen Wettkampf\ngestartet.\nMöchtest du\nauch teilzunehmen ?", labelStyle);
        label1.setAlignment(Align.center);
        dialog1.text(label1);

        // Custom buttons are defined as TextButtonStyles when added to the button table
        TextButton.TextButtonStyle textButtonIcoStyle = new TextButton.TextButtonStyle();
        textButtonIcoStyle.font = skin.getFont("chalk");
        textButtonIcoStyle.up = skin.getDrawable("button1");
        textButtonIcoStyle.fontColor = skin.getColor("RGBA_255_244_0_255");

        // Both buttons use the style built above, with the chalk font, the button1 background and
        // the yellow colour from the skin.
        dialog1.button("JA", true, textButtonIcoStyle);
        dialog1.button("NEIN", false, textButtonIcoStyle);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(stage);
        dialog1.show(stage);
        Gdx.input.vibrate(300);
        // automatic dialog removal after 12 seconds
        Timer timer = new Timer();
        Timer.Task task = new Timer.Task() {
            @Override
            public void run() {
                dialog1.remove();
                touchDisabled = false;      // main menu again active
            }
        };
        // The delay is in seconds.
        timer.schedule(task, 12);
    }

    /**
     * Tells the player that malus medals were taken off for leaving running derbies; the number is
     * only shown, not applied here.
     */
    void popupMogelAbzug(int malus) {
        touchDisabled = true;
        Dialog dialog1 = new Dialog("ACHTUNG", skin, "dialog") {
            public void result(Object obj) {
                //  --> this is a call from an 'OK' button
                hide();
                touchDisabled = false;      // main menu again active
            }
        };
        dialog1.setWidth(600.0f);
        dialog1.setHeight(400.0f);
        dialog1.align(Align.center);
        Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontchalk, Color.valueOf("FFFF40"));
        Label label1 = new Label("                                  \nDu hast ein paar\nmal ein laufendes\nDerby verlassen !\nZur Strafe werden\ndir " + malus + " Medaillen\nabgezogen !\n", labelStyle);
        label1.setAlignment(Align.center);
        dialog1.text(label1);
        // Passing true as the object routes the click through result, which hides the dialog and
        // re-enables the menu.
        dialog1.button("OK", true);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(stage);
        dialog1.show(stage);
    }

    /**
     * The title and the text come from the caller, and the dialog is sized around a wrapped label.
     */
    void popupTipOfTheDay(String title, String tip) {
        touchDisabled = true;
        Dialog dialog1 = new Dialog(title, skin, "dialog") {
            public void result(Object obj) {
                //  --> this is a call from an 'OK' button
                hide();
                touchDisabled = false;      // main menu again active
            }
        };
        Label.LabelStyle textStyle = new Label.LabelStyle(game.fontchalk60, Color.valueOf("FFFF40"));
        Label text = new Label(tip, textStyle);
        text.setAlignment(Align.center);
        text.setWrap(true);
        // The preferred width of 500 lets the wrapping label compute its height, and layout sizes
        // the dialog from that.
        dialog1.getContentTable().add(text).prefWidth(500);   // enabled to set dialog size !
        dialog1.layout();  // this will update the dialogs width to match the label size

        TextButton textButton1 = new TextButton("OK", skin, "select");
        textButton1.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                dialog1.hide();
                touchDisabled = false;      // main menu again active
            }
        });
        dialog1.getButtonTable().add(textButton1).pad(30);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(stage);
        // show packs and positions the dialog, so the fixed size and position are set after it to
        // take effect.
        dialog1.show(stage);
        dialog1.setWidth(600.0f);
        dialog1.setHeight(500.0f);
        dialog1.align(Align.center);
        // These values centre a 600 by 500 dialog in 720 by 1280: (720 - 600) / 2 = 60 and (1280 -
        // 500) / 2 = 390.
        dialog1.setPosition(60.0f, 390.0f);
    }

    /**
     * Names the requested player name, which is already taken, and asks for another; OK only hides
     * the dialog.
     */
    void popupCantChangeName(String playername) {
        touchDisabled = true;
        Dialog dialog1 = new Dialog("", skin, "dialog") {
            public void result(Object obj) {
                //  --> this is a call from an 'OK' button
                hide();
                touchDisabled = false;      // main menu again active
            }
        };
        dialog1.setWidth(600.0f);
        dialog1.setHeight(400.0f);
        dialog1.align(Align.center);
        Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontchalk, Color.valueOf("FFFF40"));
        Label label1 = new Label("                                  \nDer Spielername\n" + playername + "\n wird schon verwendet.\nBitte wähle\neinen anderen.\n", labelStyle);
        label1.setAlignment(Align.center);
        dialog1.text(label1);
        dialog1.button("OK", true);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        Gdx.input.setInputProcessor(stage);
        dialog1.show(stage);
    }

    @Override
    public void hide() {
        if (game.getScreen() != this) {
            SkillDerby.timePoweredOff = System.currentTimeMillis();
        }
    }

    @Override
    public void dispose() {
        // The textures, stage and skin are owned by this screen and are released here; the atlas
        // region belongs to the game.
        backgroundTexture.dispose();
        offlineTexture.dispose();
        stage.dispose();
        skin.dispose();
        sprtArrow.dispose();
        sprtMedal.dispose();
    }
}
