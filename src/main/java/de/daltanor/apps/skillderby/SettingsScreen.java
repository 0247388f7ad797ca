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
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class SettingsScreen implements Screen
{
    static Texture backgroundTexture;
    private Stage stage;
    final SkillDerby game;
    private Skin skin;
    static Texture menuboxTexture;
    static TextureAtlas.AtlasRegion ownAvatar;
    static TextureAtlas.AtlasRegion ownHorse;
    /**
     * Minimum medal count per horse, indexed by ownHorseNr. It must keep 11 entries because the
     * horse buttons cycle ownHorseNr through 0..10.
     */
    private final long[] aMinHorseMedals = {0,30,60,30,80,100,200,100,150,150,100};

    int ownAvatarNr;
    int ownHorseNr;
    CheckBox checkbox1;
    Slider slider1;
    CheckBox checkbox2;
    CheckBox checkbox3;
    CheckBox checkbox4;
    TextField textfield1;
    TextField textfield2;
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

        // Stage and camera share the same 720x1280 virtual space, so every coordinate below is in
        // those units whatever the screen size.
        Viewport viewport = new StretchViewport(720, 1280);
        stage = new Stage(viewport);

        ownAvatarNr = game.settingOwnPlayerAvatar;
        ownHorseNr = game.settingOwnPlayerHorse;
        // Avatar regions are named by their bare number, horse regions by "hrs" plus the number.
        ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
        ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);

        // Erzeuge OK-Button
        TextButton button4 = new TextButton("OK", skin);
        button4.setSize(360, 100);
        button4.setPosition(180, 50);
        stage.addActor(button4);
        button4.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                boolean bChanged = false;

                // The entered code is compared with the current own code, and any difference
                // counts as a change request.
                if (!game.settingOwnPlayerCode.equals(textfield2.getText()))
                {
                    bChanged = true;
                    game.settingWantedPlayerCode = textfield2.getText();

                    // Pads the code with spaces to exactly 12 characters, the same as the field's
                    // max length. For example "abc" becomes "abc" followed by 9 spaces.
                    while (game.settingWantedPlayerCode.length() < 12)
                        game.settingWantedPlayerCode = game.settingWantedPlayerCode + " ";
                }

                if (!game.settingOwnPlayerName.equals(textfield1.getText()))
                {
                    bChanged = true;
                    game.settingWantedPlayerName = textfield1.getText();
                }
                if (game.settingOwnPlayerAvatar != ownAvatarNr)
                {
                    bChanged = true;
                    game.settingOwnPlayerAvatar = ownAvatarNr;
                }
                // A locked horse is never stored. If the medals are below the horse's minimum, the
                // selection is dropped without a message and the old horse stays.
                if ((game.settingOwnPlayerHorse != ownHorseNr))
                {
                    if (game.ownPlayerMedals >= aMinHorseMedals[ownHorseNr])
                    {
                        bChanged = true;
                        game.settingOwnPlayerHorse = ownHorseNr;
                    }
                }
                // One notification covers code, name, avatar and horse changes. It is sent only if
                // at least one of them differs.
                if (bChanged)
                    game.sendPlayerNameChanged();

                // These keys are how the settings are found again, so renaming one makes its
                // stored value unreachable. Only the own name is written here, not the wanted name
                // or code.
                game.prefs.putBoolean("memumusic", game.settingMenuMusic);
                game.prefs.putFloat("musicvol", game.settingMusicVolume);
                game.prefs.putBoolean("gamesounds", game.settingGameSounds);
                game.prefs.putBoolean("gamevibs", game.settingGameVibration);
                game.prefs.putBoolean("offline", game.settingOnlyOffline);
                game.prefs.putString("playername", game.settingOwnPlayerName);
                game.prefs.putInteger("avatar", game.settingOwnPlayerAvatar);
                game.prefs.putInteger("horse", game.settingOwnPlayerHorse);
                // Flush writes the preferences to storage before the screen is left.
                game.prefs.flush();

                // Switch screens before disposing, so this screen's stage and skin are not used
                // after they are freed.
                game.setScreen(game.mainmenu);
                dispose();
            }
        });

        // "Menü-Musik"
        Label label1 = new Label("Menü-Musik", skin);
        label1.setPosition(150, 950);
        stage.addActor(label1);
        checkbox1 = new CheckBox("", skin);
        checkbox1.setPosition(500, 945);
        checkbox1.setChecked(game.settingMenuMusic);
        checkbox1.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {   game.settingMenuMusic = checkbox1.isChecked(); }
        });
        stage.addActor(checkbox1);

        // "Musik-Lautstärke"
        Label label2 = new Label("Musik-Lautstärke", skin);
        label2.setPosition(150, 900);
        stage.addActor(label2);
        // Volume runs from 0 to 1 in steps of 0.05, which gives 21 positions.
        slider1 = new Slider(0f, 1f, 0.05f, false, skin);
        slider1.setPosition(440, 895);
        slider1.setValue(game.settingMusicVolume);
        slider1.setSize(140,40);
        slider1.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor)
            {   game.settingMusicVolume = slider1.getValue(); };
        });
        stage.addActor(slider1);

        // "Sound-Effekte"
        Label label3 = new Label("Sound-Effekte", skin);
        label3.setPosition(150, 850);
        stage.addActor(label3);
        checkbox2 = new CheckBox("", skin);
        checkbox2.setPosition(500, 845);
        checkbox2.setChecked(game.settingGameSounds);
        checkbox2.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) {   game.settingGameSounds = checkbox2.isChecked(); }
        });
        stage.addActor(checkbox2);

        // "Vibration"
        Label label4 = new Label("Vibration", skin);
        label4.setPosition(150, 800);
        stage.addActor(label4);
        checkbox3 = new CheckBox("", skin);
        checkbox3.setPosition(500, 795);
        checkbox3.setChecked(game.settingGameVibration);
        checkbox3.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) {   game.settingGameVibration = checkbox3.isChecked(); };
        });
        stage.addActor(checkbox3);

        // "Nur Offline spielen"
        Label label5 = new Label("Nur Offline spielen", skin);
        label5.setPosition(150, 750);
        stage.addActor(label5);
        checkbox4 = new CheckBox("", skin);
        checkbox4.setPosition(500, 745);
        checkbox4.setChecked(game.settingOnlyOffline);
        checkbox4.addListener(new ChangeListener()
        {
            @Override
            public void changed(ChangeEvent event, Actor actor) { game.settingOnlyOffline = checkbox4.isChecked(); };
        });
        stage.addActor(checkbox4);

        // "Spielername"
        Label label6 = new Label("Spielername", skin);
        label6.setPosition(150, 700);
        stage.addActor(label6);
        // The name field starts with the wanted name, not the confirmed own name.
        String strDefPlayername = game.settingWantedPlayerName;
        textfield1 = new TextField(strDefPlayername, skin);
        textfield1.setPosition(200, 640);
        textfield1.setAlignment(1);
        textfield1.setSize(380,56);
        // Names are limited to 16 characters. The filter also restricts input to letters, digits,
        // space and the listed punctuation.
        textfield1.setMaxLength(16);
        textfield1.setTextFieldFilter(new TextField.TextFieldFilter()
        {
            @Override
            public boolean acceptChar (TextField textField, char c) {
                if (c >= 'a' && c <= 'z') return true; // Zeichen sind klein oder groß
                else if (c >= 'A' && c <= 'Z') return true;
                else if (c >= '0' && c <= '9') return true; // Zahlen OK
                else if (" _:;!?+-#()[]/*<>=#,.".indexOf(c) >= 0) return true; // etwas Sonderzeichen
                else return false; }
        });
        stage.addActor(textfield1);

        // "Spielercode"
        Label label7 = new Label("Spielercode", skin);
        label7.setPosition(150, 590);
        stage.addActor(label7);
        String strDefPlayercode = game.settingOwnPlayerCode;
        textfield2 = new TextField(strDefPlayercode, skin);
        textfield2.setPosition(200, 530);
        textfield2.setAlignment(1);
        textfield2.setSize(380,56);
        // Codes are limited to 12 letters, with no digits or symbols. The OK handler pads shorter
        // codes to this length.
        textfield2.setMaxLength(12);
        textfield2.setTextFieldFilter(new TextField.TextFieldFilter()
        {
            @Override
            public boolean acceptChar (TextField textField, char c) {
                if (c >= 'a' && c <= 'z') return true; // Zeichen sind klein oder groß
                else if (c >= 'A' && c <= 'Z') return true;
                else return false; }
        });
        // Once the code has been changed, the field stays locked and shows the code so it can be
        // noted. Otherwise the field is cleared, and leaving it empty asks for a new player.
        if (game.settingCodeWasChanged)
        {
            textfield2.setDisabled(true);
            label7 = new Label("Code merken für Wiederherstellung", skin);
        }
        else
        {
            textfield2.setText("");
            label7 = new Label("leer lassen für neuen Spieler", skin);
        }
        label7.setPosition(120, 490);
        stage.addActor(label7);
        stage.addActor(textfield2);

        // Avatar-Auswahl
        // Pfeil LINKS
        TextButton button5 = new TextButton("<", skin);
        button5.setSize(100, 100);
        button5.setPosition(84, 358);
        stage.addActor(button5);
        button5.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownAvatarNr--;
                // Avatars run from 1 to 61 and wrap around in both directions.
                if (ownAvatarNr < 1) ownAvatarNr = 61;
                ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
            }
        });
        // Pfeil RECHTS
        TextButton button6 = new TextButton(">", skin);
        button6.setSize(100, 100);
        button6.setPosition(530, 358);
        stage.addActor(button6);
        button6.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownAvatarNr++;
                if (ownAvatarNr > 61) ownAvatarNr = 1;
                ownAvatar = game.avataratlas.findRegion("" + ownAvatarNr);
            }
        });

        // Pferd-Auswahl
        // Pfeil LINKS
        TextButton button7 = new TextButton("<", skin);
        button7.setSize(100, 100);
        button7.setPosition(84, 164);
        stage.addActor(button7);
        button7.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownHorseNr--;
                // Horses run from 0 to 10 and wrap around. Locked horses can still be browsed but
                // are not accepted on OK.
                if (ownHorseNr < 0) ownHorseNr = 10;
                ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);
            }
        });
        // Pfeil RECHTS
        TextButton button8 = new TextButton(">", skin);
        button8.setSize(100, 100);
        button8.setPosition(530, 164);
        stage.addActor(button8);
        button8.addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                ownHorseNr++;
                if (ownHorseNr > 10) ownHorseNr = 0;
                ownHorse = game.atlas.findRegion("hrs" + ownHorseNr);
            }
        });

        // Zurück-Taste abfangen
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // The stage comes first so widgets get events before the BACK handler. The handler returns
        // false, which leaves the event unconsumed.
        InputMultiplexer inputMult = new InputMultiplexer();
        inputMult.addProcessor(stage);
        inputMult.addProcessor(new InputAdapter()
        {
            @Override
            public boolean keyUp(int keycode)
            {
                // BACK leaves without saving anything from this screen. Any changes made to
                // settings through the widgets are stored in the game object, but they are not
                // flushed here.
                if(keycode == Input.Keys.BACK)
                {
                    game.setScreen(game.mainmenu);
                    dispose();
                }
                return false;
            }
        });
        Gdx.input.setInputProcessor(inputMult);

        // Pfeil-Animation laden
        sprtArrow = new Texture(Gdx.files.internal("arrow1.png"));
        // The sheet is cut into a 4x4 grid and read row by row into 16 frames. At 0.1 s each, one
        // loop lasts 1.6 s.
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
        camera.setToOrtho(false, 720, 1280);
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

        // The animation is advanced by the frame delta; the delta parameter of render is not used.
        stateTime += Gdx.graphics.getDeltaTime();
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        // Draw order matters: background, then menu box, then avatar and horse. The stage is drawn
        // after the batch ends, so widgets appear on top.
        game.batch.draw(backgroundTexture, 0, 0);
        game.batch.draw(menuboxTexture, 84, 490);

        game.batch.draw(ownAvatar,300,322,120,172);
        game.batch.draw(ownHorse, 270, 170, 160, 118);
        // The medal requirement is shown as long as the selected horse is still locked.
        if (game.ownPlayerMedals < aMinHorseMedals[ownHorseNr])
        {
            game.fontchalk.setColor(Color.YELLOW);
            game.fontchalk.draw(game.batch, "ab "+aMinHorseMedals[ownHorseNr]+" Medaillen", 230, 200);
        }

        TextureRegion currentFrame = animArrow.getKeyFrame(stateTime, true);
        // The arrow points at the name field as long as the name has never been changed.
        if (game.settingNameWasChanged == false) // Pfeil auf Spielername, solange dieser nicht geändert wurde
            game.batch.draw(currentFrame, 100, 640);
        game.batch.end();

        // The step is clamped to 1/30 s so that a long frame, for example after resuming, does not
        // make widget actions jump.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stage.draw();
    }

    @Override
    public void resize(int width, int height)
    {   stage.getViewport().update(width, height, true); }

    /**
     * Records when the app went to the background. Resume resets the value to 0.
     */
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
