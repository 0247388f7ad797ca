/*
 * A libGDX settings screen builds a scene2d stage with checkboxes, a volume slider, two filtered
 * text fields and arrow buttons that cycle avatar and horse images. Checkbox and slider listeners
 * write straight into the game's setting fields as soon as they change. Name, code, avatar and
 * horse choices are held locally and are applied only when OK is pressed, which may notify the
 * game, writes preferences, returns to the main menu and disposes this screen. Each frame render
 * draws the background, the chosen images, a medal hint and a looping arrow with the game batch,
 * then draws the stage on top.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class SettingsScreen implements Screen
{
    /**
     * Static textures are reassigned by every constructor call and released in dispose, so they
     * belong to whichever instance loaded them last.
     */
    static Texture backgroundTexture;
    private Stage stage;
    final SkillDerby game;
    private Skin skin;
    static Texture menuboxTexture;
    static TextureAtlas.AtlasRegion ownAvatar;
    static TextureAtlas.AtlasRegion ownHorse;
    /**
     * Medal count needed per horse number, indexed by ownHorseNr; for example horse 4 needs 80
     * medals. The horse buttons cycle ownHorseNr from 0 to SkillDerby.MAXDEFAULTHORSES, and both
     * render and OK index this array with it.
     */
    private final long[] aMinHorseMedals = {0,30,60,30,80,100,200,100,150,150,100};

    /**
     * Pending selections copied from the game settings in the constructor; the arrow buttons
     * change only these, and OK copies them back.
     */
    int ownAvatarNr;
    int ownHorseNr;
    CheckBox menuMusicCheckBox;
    Slider musicVolumeSlider;
    CheckBox gameSoundsCheckBox;
    CheckBox vibrationCheckBox;
    CheckBox onlyOfflineCheckBox;
    TextField playerNameField;
    TextField playerCodeField;
    Texture sprtArrow;
    Animation<TextureRegion> animArrow;

    OrthographicCamera camera;
    float stateTime;

    public SettingsScreen(final SkillDerby game)
    {
        this.game = game;
        skin = new Skin(Gdx.files.internal("ui/uiskin.json"));
        backgroundTexture = new Texture("emptyback.jpg");
        menuboxTexture = new Texture("menubox1.png");

        // Stage coordinates used for every widget below are in xScale by yScale game units,
        // stretched to the window.
        Viewport viewport = new StretchViewport(game.xScale, game.yScale);
        stage = new Stage(viewport);

        ownAvatarNr = game.settingOwnPlayerAvatar;
        ownHorseNr = game.settingOwnPlayerHorse;
        // Avatar regions are named by the bare number and horse regions by "hrs" plus the number,
        // e.g. horse 3 looks up "hrs3".
        ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
        ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);

        // Erzeuge OK-Button
        TextButton okButton = new TextButton("OK", skin);
        okButton.setSize(360, 100);
        okButton.setPosition(180, 50);
        stage.addActor(okButton);
        okButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // Set when any profile value differs, so that one notification covers any
                // combination of changes.
                boolean bChanged = false;

                // When settingCodeWasChanged is false the field starts empty, so a non-empty own
                // code always counts as changed here, even if the player typed nothing.
                if (!game.settingOwnPlayerCode.equals(playerCodeField.getText()))
                {
                    bChanged = true;
                    game.settingWantedPlayerCode = playerCodeField.getText();

                    // Right-pads with spaces to 12 characters, the field's maximum length; "ABCDE"
                    // becomes "ABCDE" plus seven spaces, and an empty field becomes twelve spaces.
                    while (game.settingWantedPlayerCode.length() < 12)
                        game.settingWantedPlayerCode = game.settingWantedPlayerCode + " ";
                }

                // The field starts from settingWantedPlayerName, so if that differs from the own
                // name, OK counts as a change even without edits.
                if (!game.settingOwnPlayerName.equals(playerNameField.getText()))
                {
                    bChanged = true;
                    game.settingWantedPlayerName = playerNameField.getText();
                }
                // Unlike name and code, which go into the wanted fields, the avatar is written
                // directly into the current setting.
                if (game.settingOwnPlayerAvatar != ownAvatarNr)
                {
                    bChanged = true;
                    game.settingOwnPlayerAvatar = ownAvatarNr;
                }
                if (game.settingOwnPlayerHorse != ownHorseNr)
                {
                    // A locked horse is dropped without notice and the previous horse stays; with
                    // 50 medals, choosing horse 2 (needs 60) changes nothing.
                    if (game.ownPlayerMedals >= aMinHorseMedals[ownHorseNr])
                    {
                        bChanged = true;
                        game.settingOwnPlayerHorse = ownHorseNr;
                    }
                }
                if (bChanged)
                    game.sendPlayerNameChanged();

                // Checkbox and slider values were already copied into the game fields by their
                // listeners, so these lines only persist them. The name stored is
                // settingOwnPlayerName, not the wanted name typed in the field.
                game.prefs.putBoolean("memumusic", game.settingMenuMusic);
                game.prefs.putFloat("musicvol", game.settingMusicVolume);
                game.prefs.putBoolean("gamesounds", game.settingGameSounds);
                game.prefs.putBoolean("gamevibs", game.settingGameVibration);
                game.prefs.putBoolean("offline", game.settingOnlyOffline);
                game.prefs.putString("playername", game.settingOwnPlayerName);
                game.prefs.putInteger("avatar", game.settingOwnPlayerAvatar);
                game.prefs.putInteger("horse", game.settingOwnPlayerHorse);
                game.prefs.flush();

                // The screen is switched before dispose, because dispose releases this stage and
                // its textures, after which this instance cannot be rendered again.
                game.setScreen(game.mainmenu);
                dispose();
            }
        });

        // "Menü-Musik"
        Label label1 = new Label("Menü-Musik", skin);
        label1.setPosition(150, 950);
        stage.addActor(label1);
        menuMusicCheckBox = new CheckBox("", skin);
        menuMusicCheckBox.setPosition(500, 945);
        menuMusicCheckBox.setChecked(game.settingMenuMusic);
        menuMusicCheckBox.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {   game.settingMenuMusic = menuMusicCheckBox.isChecked(); }
        });
        stage.addActor(menuMusicCheckBox);

        // "Musik-Lautstärke"
        Label label2 = new Label("Musik-Lautstärke", skin);
        label2.setPosition(150, 900);
        stage.addActor(label2);
        // Range 0 to 1 in steps of 0.05 gives 21 possible volume positions.
        musicVolumeSlider = new Slider(0f, 1f, 0.05f, false, skin);
        musicVolumeSlider.setPosition(440, 895);
        // Initial values are set before the listener is attached, so setup does not write anything
        // back to the game.
        musicVolumeSlider.setValue(game.settingMusicVolume);
        musicVolumeSlider.setSize(140,40);
        musicVolumeSlider.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {   game.settingMusicVolume = musicVolumeSlider.getValue(); }
        });
        stage.addActor(musicVolumeSlider);

        // "Sound-Effekte"
        Label label3 = new Label("Sound-Effekte", skin);
        label3.setPosition(150, 850);
        stage.addActor(label3);
        gameSoundsCheckBox = new CheckBox("", skin);
        gameSoundsCheckBox.setPosition(500, 845);
        gameSoundsCheckBox.setChecked(game.settingGameSounds);
        gameSoundsCheckBox.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) {   game.settingGameSounds = gameSoundsCheckBox.isChecked(); }
        });
        stage.addActor(gameSoundsCheckBox);

        // "Vibration"
        Label label4 = new Label("Vibration", skin);
        label4.setPosition(150, 800);
        stage.addActor(label4);
        vibrationCheckBox = new CheckBox("", skin);
        vibrationCheckBox.setPosition(500, 795);
        vibrationCheckBox.setChecked(game.settingGameVibration);
        vibrationCheckBox.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) {   game.settingGameVibration = vibrationCheckBox.isChecked(); }
        });
        stage.addActor(vibrationCheckBox);

        // "Nur Offline spielen"
        Label label5 = new Label("Nur Offline spielen", skin);
        label5.setPosition(150, 750);
        stage.addActor(label5);
        onlyOfflineCheckBox = new CheckBox("", skin);
        onlyOfflineCheckBox.setPosition(500, 745);
        onlyOfflineCheckBox.setChecked(game.settingOnlyOffline);
        onlyOfflineCheckBox.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) { game.settingOnlyOffline = onlyOfflineCheckBox.isChecked(); }
        });
        stage.addActor(onlyOfflineCheckBox);

        // "Spielername"
        Label label6 = new Label("Spielername", skin);
        label6.setPosition(150, 700);
        stage.addActor(label6);
        // The name field shows the wanted name and accepts at most 16 characters.
        playerNameField = new TextField(game.settingWantedPlayerName, skin);
        playerNameField.setPosition(200, 640);
        playerNameField.setAlignment(Align.center);
        playerNameField.setSize(380,56);
        playerNameField.setMaxLength(16);
        // Only ASCII letters, digits and the listed punctuation pass; an umlaut such as 'ä' is
        // rejected while typing.
        playerNameField.setTextFieldFilter(new TextField.TextFieldFilter()
        {
            @Override
            public boolean acceptChar (TextField textField, char c) {
                if (c >= 'a' && c <= 'z') return true; // Zeichen sind klein oder groß
                else if (c >= 'A' && c <= 'Z') return true;
                else if (c >= '0' && c <= '9') return true; // Zahlen OK
                else if (" _:;!?+-#()[]/*<>=#,.".indexOf(c) >= 0) return true; // etwas Sonderzeichen
                else return false; }
        });
        stage.addActor(playerNameField);

        // "Spielercode"
        Label label7 = new Label("Spielercode", skin);
        label7.setPosition(150, 590);
        stage.addActor(label7);
        playerCodeField = new TextField(game.settingOwnPlayerCode, skin);
        playerCodeField.setPosition(200, 530);
        playerCodeField.setAlignment(Align.center);
        playerCodeField.setSize(380,56);
        playerCodeField.setMaxLength(12);
        // The code field accepts only ASCII letters, so digits and spaces cannot be typed; the
        // padding spaces are added on OK.
        playerCodeField.setTextFieldFilter(new TextField.TextFieldFilter()
        {
            @Override
            public boolean acceptChar (TextField textField, char c) {
                if (c >= 'a' && c <= 'z') return true; // Zeichen sind klein oder groß
                else if (c >= 'A' && c <= 'Z') return true;
                else return false; }
        });
        // Once the code has been changed the field is read-only and shows the current code;
        // otherwise it is cleared so that leaving it empty means a new player.
        if (game.settingCodeWasChanged)
        {
            playerCodeField.setDisabled(true);
            // Reassigning label7 creates a second label; the earlier label is already on the
            // stage, so both are shown.
            label7 = new Label("Code merken für Wiederherstellung", skin);
        }
        else
        {
            playerCodeField.setText("");
            label7 = new Label("leer lassen für neuen Spieler", skin);
        }
        label7.setPosition(120, 490);
        stage.addActor(label7);
        stage.addActor(playerCodeField);

        // Avatar-Auswahl
        // Pfeil LINKS
        TextButton avatarLeftButton = new TextButton("<", skin);
        avatarLeftButton.setSize(100, 100);
        avatarLeftButton.setPosition(84, 358);
        stage.addActor(avatarLeftButton);
        avatarLeftButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownAvatarNr--;
                // Avatars wrap within 1..MAXDEFAULTAVATARE; pressing left at 1 jumps to the
                // highest number.
                if (ownAvatarNr < 1) ownAvatarNr = SkillDerby.MAXDEFAULTAVATARE;
                // Updating the region right away makes render show the new avatar on the next
                // frame.
                ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
            }
        });
        // Pfeil RECHTS
        TextButton avatarRightButton = new TextButton(">", skin);
        avatarRightButton.setSize(100, 100);
        avatarRightButton.setPosition(530, 358);
        stage.addActor(avatarRightButton);
        avatarRightButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownAvatarNr++;
                if (ownAvatarNr > SkillDerby.MAXDEFAULTAVATARE) ownAvatarNr = 1;
                ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
            }
        });

        // Pferd-Auswahl
        // Pfeil LINKS
        TextButton horseLeftButton = new TextButton("<", skin);
        horseLeftButton.setSize(100, 100);
        horseLeftButton.setPosition(84, 164);
        stage.addActor(horseLeftButton);
        horseLeftButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownHorseNr--;
                // Horses wrap within 0..MAXDEFAULTHORSES, unlike avatars, which start at 1.
                if (ownHorseNr < 0) ownHorseNr = SkillDerby.MAXDEFAULTHORSES;
                ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);
            }
        });
        // Pfeil RECHTS
        TextButton horseRightButton = new TextButton(">", skin);
        horseRightButton.setSize(100, 100);
        horseRightButton.setPosition(530, 164);
        stage.addActor(horseRightButton);
        horseRightButton.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownHorseNr++;
                if (ownHorseNr > SkillDerby.MAXDEFAULTHORSES) ownHorseNr = 0;
                ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);
            }
        });

        // Zurück-Taste abfangen
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // The stage is added first, so widgets get each event before the adapter does; the adapter
        // returns false and consumes nothing.
        InputMultiplexer inputMult = new InputMultiplexer();
        inputMult.addProcessor(stage);
        inputMult.addProcessor(new InputAdapter()
        {
            @Override
            public boolean keyUp(int keycode)
            {
                if(keycode == Input.Keys.BACK)
                {
                    // Leaving with BACK skips the OK logic: pending name, code, avatar and horse
                    // are discarded and nothing is sent. Checkbox and slider values already
                    // written to the game stay in memory.
                    game.setScreen(game.mainmenu);
                    dispose();
                }
                return false;
            }
        });
        Gdx.input.setInputProcessor(inputMult);

        // Pfeil-Animation laden
        sprtArrow = new Texture(Gdx.files.internal("arrow1.png"));
        // The arrow sheet is a 4x4 grid; frames are taken row by row, and 16 frames at 0.1 s give
        // a 1.6 s loop.
        TextureRegion[][] tmp = TextureRegion.split(sprtArrow, sprtArrow.getWidth() / 4, sprtArrow.getHeight() / 4);
        TextureRegion[] arrowAnimFrames = new TextureRegion[16];
        int index = 0;
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
                { arrowAnimFrames[index++] = tmp[i][j]; }
        }
        animArrow = new Animation<TextureRegion>(0.1f, arrowAnimFrames);
        animArrow.setPlayMode(Animation.PlayMode.LOOP);

        camera = new OrthographicCamera();
        // The batch camera uses the same extents as the stage viewport, so batch and stage
        // coordinates line up, with y pointing up.
        camera.setToOrtho(false, game.xScale, game.yScale);
        stateTime = 0f;
    }

    @Override
    public void show()
    {

    }

    @Override
    public void render(float delta)
    {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Accumulated time drives the looping arrow frame.
        stateTime += Gdx.graphics.getDeltaTime();
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        // Drawing order matters: background, then menu box, images and hint, then the arrow; the
        // stage is drawn last on top of all of them.
        game.batch.draw(backgroundTexture, 0, 0);
        game.batch.draw(menuboxTexture, 84, 490);

        game.batch.draw(ownAvatar,300,322,120,172);
        game.batch.draw(ownHorse, 270, 170, 160, 118);
        // Uses the same table as the OK check, so a horse showing this hint will not be applied;
        // with 40 medals and horse 4 it reads "ab 80 Medaillen".
        if (game.ownPlayerMedals < aMinHorseMedals[ownHorseNr])
        {
            // The color is set on the shared game font and is not reset afterwards.
            game.fontchalk.setColor(Color.YELLOW);
            game.fontchalk.draw(game.batch, "ab "+aMinHorseMedals[ownHorseNr]+" Medaillen", 230, 200);
        }

        TextureRegion currentFrame = animArrow.getKeyFrame(stateTime, true);
        // The arrow is drawn at the name field only while settingNameWasChanged is false.
        if (!game.settingNameWasChanged) // Pfeil auf Spielername, solange dieser nicht geändert wurde
            game.batch.draw(currentFrame, 100, 640);
        game.batch.end();

        // The act delta is capped at 1/30 s, so a long frame advances the UI by about 33 ms at
        // most.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stage.draw();
    }

    @Override
    public void resize(int width, int height)
    {   stage.getViewport().update(width, height, true); }

    @Override
    public void pause()
    {   SkillDerby.timePoweredOff = System.currentTimeMillis(); }

    @Override
    public void resume()
    {   SkillDerby.timePoweredOff = 0; }

    @Override
    public void hide()
    {

    }

    @Override
    public void dispose()
    {   game.prefs.flush(); stage.dispose(); skin.dispose(); backgroundTexture.dispose(); menuboxTexture.dispose(); sprtArrow.dispose(); }
}
