/*
 * Shows the waiting room while an online search for players runs, drawing four lane cards ("Bahn
 * 1" to "Bahn 4"), each with an avatar, a player name and a medal count read from the shared game
 * object every frame. Empty lanes show a looping wait animation, and avatar regions are looked up
 * lazily once a lane has a name and a valid avatar index. The cancel button and the Android back
 * key both cancel the search and return to the main menu. Each frame also polls the static
 * connection state. Once it leaves searching, the screen moves to the countdown or to the main
 * menu and then disposes its own resources.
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
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public class WaitForPlayersScreen implements Screen {
    Texture backgroundTexture;
    Texture notepadTexture;
    Texture headerTexture;
    /**
     * Default avatar region named "0" in the shared atlas, drawn at its native size in any lane
     * whose own avatar is not resolved yet.
     */
    TextureAtlas.AtlasRegion texturePlayer0;
    /**
     * One cached atlas region per lane, null until render resolves it; render uses null to choose
     * the default avatar and reads indices 0 to 3.
     */
    TextureAtlas.AtlasRegion[] texturePlayerAvatar=new TextureAtlas.AtlasRegion[SkillDerby.PLAYERCOUNT];
    Texture sprtWait;
    Animation<TextureRegion> animWait;
    final SkillDerby game;
    OrthographicCamera camera;
    /**
     * Seconds accumulated since construction; it selects the current frame of the wait animation.
     */
    float stateTime;
    private Stage stage;
    private Skin skin;
    public WaitForPlayersScreen(final SkillDerby game) {
        this.game = game;
        backgroundTexture = new Texture("emptyback.jpg");
        notepadTexture = new Texture("notepad1.png");
        headerTexture = new Texture("waithdr1.png");
        texturePlayerAvatar[0]=null;
        texturePlayerAvatar[1]=null;
        texturePlayerAvatar[2]=null;
        texturePlayerAvatar[3]=null;
        texturePlayer0=game.avataratlas.findRegion("0");
        sprtWait= new Texture(Gdx.files.internal("wait1.png"));
        // Cuts the sheet into a 4x4 grid of equal cells; a 512x512 sheet, for example, gives
        // 128x128 cells.
        TextureRegion[][] tmp = TextureRegion.split(sprtWait, sprtWait.getWidth()/4, sprtWait.getHeight()/4);
        TextureRegion[] waitFrames = new TextureRegion[16];
        int i=0;
        // Flattens the grid row by row, so cell [ii][ik] becomes frame ii*4+ik, giving 16 frames
        // in reading order.
        for (int ii = 0; ii < 4; ii++) {
            for (int ik = 0; ik < 4; ik++) {
                waitFrames[i] = tmp[ii][ik];
                i++;
            }
        }
        // At 0.1 s per frame the 16 frames make a 1.6 s cycle that repeats.
        animWait= new Animation<TextureRegion>(0.1f, waitFrames);
        animWait.setPlayMode(Animation.PlayMode.LOOP);
        //create stage with cancel button
        skin = new Skin(Gdx.files.internal("ui/uiskin.json"));
        // The stage uses the same virtual size as the camera, so the button's position and size
        // are in the same units as the batch drawings.
        StretchViewport viewport = new StretchViewport(game.xScale, game.yScale);
        stage = new Stage(viewport);
        TextButton button = new TextButton("ABBRECHEN", skin);
        button.setSize(360,100);
        button.setPosition(180,420);
        stage.addActor(button);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Cancels the search, switches to the main menu and only then releases this
                // screen's resources.
                game.cancelPlayerSearch();
                game.setScreen(game.mainmenu);
                dispose();
            }
        });
        //disable default exit at back-button
        Gdx.input.setCatchKey(Input.Keys.BACK,true);
        // The stage comes first so the button gets touches; key events it does not consume fall
        // through to the back-key adapter.
        InputMultiplexer inputmux=new InputMultiplexer();
        inputmux.addProcessor(stage);
        inputmux.addProcessor(new InputAdapter() {
            @Override
            public boolean keyUp(int keycode) {
                if (keycode==Input.Keys.BACK) {
                    game.cancelPlayerSearch();
                    game.setScreen(game.mainmenu);
                    dispose();
                }
                // Returns false even for the back key, so the event is never marked as handled.
                return false;
            }
        });
        // Replaces the global input processor, so input goes only to this screen from here on.
        Gdx.input.setInputProcessor(inputmux);

        stateTime=0f;
        camera = new OrthographicCamera();
        // Y points up and the view spans the game's virtual size; resize changes only the stage
        // viewport, not this camera.
        camera.setToOrtho(false, game.xScale, game.yScale);
    }



    @Override
    public void show() {
        // Starts the menu music at the configured volume, or stops it when menu music is turned
        // off; resume repeats the same check.
        if(game.settingMenuMusic) {
            game.menuMusic.setVolume(game.settingMusicVolume);
            game.menuMusic.play();
        } else {
            game.menuMusic.stop();
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stateTime+=Gdx.graphics.getDeltaTime();
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        game.batch.draw(backgroundTexture,0,0);
        game.batch.draw(headerTexture,82,920);
        game.batch.draw(notepadTexture,48,510);
        game.batch.draw(notepadTexture,378,510);
        game.batch.draw(notepadTexture,48,20);
        game.batch.draw(notepadTexture,378,20);
        // The half-grey tint applies only to the avatar draws below and is reset to white
        // afterwards, so the text and the wait frames draw untinted.
        game.batch.setColor(0.5f,0.5f,0.5f,1);
        //avatars
        if (texturePlayerAvatar[0]==null) {
            game.batch.draw(texturePlayer0,68,535);
        } else {
            game.batch.draw(texturePlayerAvatar[0], 68, 535, 240, 343);
        }
        if (texturePlayerAvatar[1]==null) {
            game.batch.draw(texturePlayer0,398,535);
        } else {
            game.batch.draw(texturePlayerAvatar[1], 398, 535, 240, 343);
        }
        if (texturePlayerAvatar[2]==null) {
            game.batch.draw(texturePlayer0,68,45);
        } else {
            game.batch.draw(texturePlayerAvatar[2], 68, 45, 240, 343);
        }
        if (texturePlayerAvatar[3]==null) {
            game.batch.draw(texturePlayer0,398,45);
        } else {
            game.batch.draw(texturePlayerAvatar[3], 398, 45, 240, 343);
        }
        game.batch.setColor(1,1,1,1);
        game.fontchalk60.draw(game.batch,"Bahn 1",73,850);
        game.fontchalk60.draw(game.batch,"Bahn 2",403,850);
        game.fontchalk60.draw(game.batch,"Bahn 3",73,360);
        game.fontchalk60.draw(game.batch,"Bahn 4",403,360);
        game.fontchalk.setColor(Color.GREEN);
        game.fontchalk.draw(game.batch,"Spielername",73,756);
        game.fontchalk.draw(game.batch,"Spielername",403,756);
        game.fontchalk.draw(game.batch,"Spielername",73,266);
        game.fontchalk.draw(game.batch,"Spielername",403,266);
        game.fontchalk.draw(game.batch,"Medaillen",73,670);
        game.fontchalk.draw(game.batch,"Medaillen",403,670);
        game.fontchalk.draw(game.batch,"Medaillen",73,180);
        game.fontchalk.draw(game.batch,"Medaillen",403,180);
        // The local player's lane is yellow and the others are white; the font keeps the last
        // lane's colour, and each frame sets green again first.
        game.fontchalk.setColor(game.ownPlayerNumber==0?Color.YELLOW:Color.WHITE);
        // Centres the text in a 253-unit-wide box starting at x, without wrapping; the medal count
        // becomes text through string concatenation.
        game.fontchalk.draw(game.batch, game.playerName[0], 63, 720, 253, Align.center, false);
        game.fontchalk.draw(game.batch, "" + game.playerMedals[0], 63, 634, 253, Align.center, false);
        game.fontchalk.setColor(game.ownPlayerNumber==1?Color.YELLOW:Color.WHITE);
        game.fontchalk.draw(game.batch, game.playerName[1], 393, 720, 253, Align.center, false);
        game.fontchalk.draw(game.batch, ""+game.playerMedals[1], 393, 634, 253, Align.center, false);
        game.fontchalk.setColor(game.ownPlayerNumber==2?Color.YELLOW:Color.WHITE);
        game.fontchalk.draw(game.batch, game.playerName[2], 63, 230,253, Align.center, false );
        game.fontchalk.draw(game.batch, ""+game.playerMedals[2], 63, 144, 253, Align.center, false);
        game.fontchalk.setColor(game.ownPlayerNumber==3?Color.YELLOW:Color.WHITE);
        game.fontchalk.draw(game.batch, game.playerName[3], 393, 230,253, Align.center, false);
        game.fontchalk.draw(game.batch, ""+game.playerMedals[3], 393, 144, 253, Align.center, false);
        // Looping key frame: at stateTime 2.35 s, 2.35/0.1 gives 23, and 23 mod 16 gives frame 7,
        // which is cell [1][3].
        TextureRegion frame=animWait.getKeyFrame(stateTime, true);
        // The wait animation appears only on lanes whose name is empty, so every playerName entry
        // must be non-null.
        if(game.playerName[0].length()==0)
            game.batch.draw(frame, 143, 680);
        if(game.playerName[1].length()==0)
            game.batch.draw(frame,473,680);
        if(game.playerName[2].length()==0)
            game.batch.draw(frame,143,190);
        if(game.playerName[3].length()==0)
            game.batch.draw(frame,473,190);
        game.batch.end();
        // Runs after the batch ends, so a newly found region is first drawn next frame. Avatar 0,
        // or an index above MAXDEFAULTAVATARE, keeps the default. A lookup that finds no region
        // leaves null and is tried again next frame.
        for (int i=0;i<SkillDerby.PLAYERCOUNT;i++)
            if(texturePlayerAvatar[i]==null && game.playerName[i].length()>0 && game.playerAvatar[i]>0 && game.playerAvatar[i]<=SkillDerby.MAXDEFAULTAVATARE) {
                texturePlayerAvatar[i] = game.avataratlas.findRegion("" + game.playerAvatar[i]);
            }
        // Caps the stage step at 1/30 s, so a long frame does not make button actions jump.
        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stage.draw();
        // Any state other than searching ends this screen: playing leads to the countdown, and
        // every other state leads to the main menu.
        if (MyOnlineGame.connectionState != MyOnlineGame.connstate.searching)  {//search has ended
            if(MyOnlineGame.connectionState== MyOnlineGame.connstate.playing) {
                //fade out
                SkillDerby.fadeout(game.menuMusic);
                try {
                    // Blocks the render thread for one second after the music fade call before
                    // switching screens; an interruption just ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                // Horse images are prepared before the countdown screen is built.
                game.setHorseImages();
                game.setScreen(new GameCountdown(game));
            } else {
                game.setScreen(game.mainmenu);
            }
            // Releases this screen's textures, stage and skin. Only the shared atlas regions remain in
            // use after this.
            dispose();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Updates only the stage viewport and recentres its camera; the batch camera keeps its
        // fixed virtual size.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        if(game.settingMenuMusic) {
            game.menuMusic.setVolume(game.settingMusicVolume);
            game.menuMusic.play();
        } else {
            game.menuMusic.stop();
        }
    }


    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        backgroundTexture.dispose();
        notepadTexture.dispose();
        headerTexture.dispose();
        sprtWait.dispose();
        stage.dispose();
        skin.dispose();
    }
}
