/*
 * Builds the menu screen where the player picks a game variant and starts it. The constructor
 * loads the skin, background and preview atlas, then places a title, a scrollable grid of game
 * buttons and a cancel button on a scene2d stage. A variant gets an image button when the atlas
 * has a preview for it, and a text button otherwise. A game click records the chosen id and
 * switches to a GameCountdown, while cancel or the back key returns to the main menu. Each of
 * these exits calls dispose() on this screen.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public class GameSelector implements Screen {

    final SkillDerby game;
    float stateTime;
    OrthographicCamera camera;
    TextureAtlas atlas;

    /**
     * Indexed by game id minus one. A slot stays null when the atlas has no region of that name,
     * since findRegion returns null rather than throwing.
     */
    TextureAtlas.AtlasRegion[] imgMiniPreview = new TextureAtlas.AtlasRegion[SkillDerby.MAXGAMES];

    static Texture backgroundTexture;
    private Stage stage;
    private Skin skin;

    // Konstruktor
    public GameSelector(final SkillDerby gam) {
        game = gam;

        FileHandle skinFile = Gdx.files.internal("ui/uiskin.json");
        skin = new Skin(skinFile);

        // Cam erzeugen
        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.xScale, game.yScale);

        backgroundTexture = new Texture("emptyback.jpg");

        stateTime = 0f;

        // Texture und Textur Region initialisieren
        FileHandle atlasFile = Gdx.files.internal("miniprv.atlas");
        atlas = new TextureAtlas(atlasFile);
        // Slot i gets region "miniprv" + (i + 1), so index 0 looks up "miniprv1". Null slots are
        // later turned into text buttons.
        for (int i = 0; i < SkillDerby.MAXGAMES; i++) {
            try {
                imgMiniPreview[i] = atlas.findRegion("miniprv" + (i + 1));
            } catch (Exception e) {
                // Nix machen -> Screen leer belassen
            }
        }

        StretchViewport viewport = new StretchViewport(game.xScale,
                game.yScale);
        stage = new Stage(viewport);

        // sichert, dass Back Button nicht das Gerät verlassen sondern das Spiel
        // Beenden soll
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // The stage is added first, so widgets see each event before the back-key adapter does.
        // The adapter returns false, so it does not consume the key.
        InputMultiplexer multiplexer = new InputMultiplexer();

        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean keyUp(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    game.setScreen(game.mainmenu);
                    GameSelector.this.dispose();
                }
                return false;
            }
        });

        Gdx.input.setInputProcessor(multiplexer);

        // All widgets below use the field's skin, which dispose() frees.
        final Label label = new Label("W\u00e4hle ein Spiel", skin, "wide");

        // Textposition einstellen
        label.setAlignment(Align.center); // mittig
        label.setPosition(50, 920);
        label.setWrap(true);

        final TextButton cancelButton = new TextButton("  Abbrechen  ", skin);

        cancelButton.setSize(620, 100);
        cancelButton.setPosition(50, 10);

        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(game.mainmenu);
                GameSelector.this.dispose();
            }
        });

        Table gameTable = new Table(skin);

        // The loop reads aVariantOrder from index 1 through MAXGAMES, giving the display order of
        // 1-based game ids. Id 1 maps to preview slot 0.
        for (int i = 1; i <= SkillDerby.MAXGAMES; i++) {

            final int gameId = SkillDerby.aVariantOrder[i];
            if (imgMiniPreview[gameId - 1] != null) {
                TextureAtlas.AtlasRegion imgBtn = imgMiniPreview[gameId - 1];
                TextureRegionDrawable drawable = new TextureRegionDrawable(
                        imgBtn);
                ImageButton b = new ImageButton(drawable);
                b.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        // The id is stored on the game before the countdown screen is created.
                        game.setNewGame(gameId);
                        game.setScreen(new GameCountdown(game));

                        GameSelector.this.dispose();
                    }
                });

                gameTable.add(b);
                // Rows break on the loop counter, not on the number of images placed. With all
                // previews present, rows end after i = 3, 6 and so on. A text button in between
                // always sits on its own row, so the next image row can hold fewer than three.
                if (i % 3 == 0) {
                    gameTable.row();
                }
            } else {
                TextButton button = new TextButton("  Spiel " + gameId + "  ", skin, "select");

                button.setSize(400, 100);
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        game.setNewGame(gameId);
                        game.setScreen(new GameCountdown(game));
                        GameSelector.this.dispose();
                    }
                });
                gameTable.add(button);
                gameTable.row();
            }
        }
        // The container spans y 120 to 920. That keeps it between the cancel button (y 10 to 110)
        // and the title at y 920.
        ScrollPane scroller = new ScrollPane(gameTable, skin, "select");
        Table gameTableContainer = new Table();
        gameTableContainer.setFillParent(false);
        gameTableContainer.setSize(620, 800);
        gameTableContainer.setPosition(50, 120);
        gameTableContainer.add(scroller).fill().expand();

        stage.addActor(label);
        stage.addActor(gameTableContainer);
        stage.addActor(cancelButton);

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stateTime += Gdx.graphics.getDeltaTime();
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        game.batch.begin();
        game.batch.draw(backgroundTexture, 0, 0);
        game.batch.end();

        stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        stage.draw();
    }

    @Override
    public void dispose() {
        stage.dispose();
        skin.dispose();
        backgroundTexture.dispose();
        atlas.dispose();
    }

    @Override
    public void resize(int width, int height) {
        // The stretch viewport rescales the fixed game.xScale by game.yScale world to the window.
        // Passing true re-centres its camera.
        stage.getViewport().update(width, height, true);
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
