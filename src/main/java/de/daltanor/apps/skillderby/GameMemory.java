/*
 * Runs one round of a 4x4 memory game as a libGDX screen. The constructor deals the eight card
 * values twice each into the grid, lays out fixed card rectangles for the chosen variant, and
 * loads the card atlas and the sounds. Each render call draws the grid and turns at most one card
 * per new touch, pairing it with the card turned before it. On a 0.2 second tick it counts the
 * points down, ends the opening preview and hides a mismatched pair. Once every card is face up or
 * the points reach zero, the screen waits two seconds, records the remaining points, switches to
 * GameFinished and disposes itself.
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
 * Memory-(Concentration-)Game for skill derby app
 * Create 4x4 matrix with random content
 * If two cards with same content are turned after each other
 * they stay visible
 * otherwise they stay visible only a short time
 */
public class GameMemory implements Screen {
    final SkillDerby game;
    /**
     * Indexes every per-variant array below (background, atlas, start points and layout), so it
     * must be 0, 1 or 2.
     */
    final int gameVariant;

    OrthographicCamera camera;

    Texture backgroundTexture;
    TextureAtlas cardAtlas;
    /**
     * Region 0 is the card back; regions 1 to 8 show the faces for card contents 0 to 7, which is
     * why drawing adds 1 to the content.
     */
    TextureAtlas.AtlasRegion[]     aCardImage = new TextureAtlas.AtlasRegion[9];
    Sound failSound, winSound;

    private final byte cardCols = 4, cardRows =4;
    /**
     * whichIsTurned and whichIsTurned2 hold a grid cell packed as j * 4 + i, or -1 when unused;
     * whichIsTurnedContent holds the value of the first open card of a pair, or -1.
     */
    private byte whichIsTurned, whichIsTurned2, whichIsTurnedContent;
    private boolean targetReached = false;
    private boolean isTouched;
    private boolean[][] aCardIsVisible = new boolean[cardCols][cardRows];
    private final byte[][] aCardContent = new byte[cardCols][cardRows];
    private Rectangle[][] aCardFrame = new Rectangle[cardCols][cardRows];
    /**
     * Counts how often each of the eight values has been dealt; the dealing loop keeps every count
     * at two or less.
     */
    private byte[] aContentPlaced = new byte[8];

    /** Count ticks to show the wrong combined cards */
    private int timeToReturnCards;
    /**
     * Seconds summed from render deltas after the round ends; the screen switches once this passes
     * 2.
     */
    float timeSinceOver;
    /**
     * lastCountTime is the nanoTime of the last tick and nextCountTime the tick length in
     * nanoseconds.
     */
    long lastCountTime;
    long nextCountTime;
    /**
     * Number of ticks during which all faces are shown at the start.
     */
    private int timeToShowAllCards;
    private int pointsRemaining;

    /** Different game variant */
    private final String[] aBackground = {"bgmem1.jpg", "bgmem1.jpg", "bgmem1.jpg"};
    private final String[] aCardImgs = {"mem1.atlas", "forms.atlas", "mem3.atlas"};

    /** Start-Points for each level */
    private final int[] aStartPoints = {250, 250, 250};

    /** First Card-Positions */
    private final int[] aXBegin = { 130, 100,  90};
    private final int[] aYBegin = { 100, 100,  100};

    /** Offset between Cards */
    private final int[] aXOffset = { 120,  130,  140};
    private final int[] aYOffset = { 120,  120,  140};

    /** size of one card */
    private final int[] aWidth = {100, 100, 120};
    private final int[] aHeight = {100, 100, 120};

    /* Variables for Accelerator-View */
    private boolean holeHitted;
    private float accelX, accelY;

    public GameMemory(final SkillDerby game, int gameVariant) {
        this.game = game;
        this.gameVariant = gameVariant;
        camera = new OrthographicCamera();
        camera.setToOrtho(false, game.xScale, game.yScale);

        /* use a different texture */
        backgroundTexture = new Texture(aBackground[gameVariant]);
        /* Card resources */
        cardAtlas = new TextureAtlas(Gdx.files.internal("lvl/" + aCardImgs[gameVariant]));
        // try to find 9 cardImage's within atlas
        for (int i = 0; i <= 8; i++) {
            aCardImage[i] = cardAtlas.findRegion("" + i);
        }

        failSound = Gdx.audio.newSound(Gdx.files.internal("moep.wav"));
        winSound = Gdx.audio.newSound(Gdx.files.internal("ringring.wav"));

        for (byte i = 0; i < 8; i++) {
            aContentPlaced[i] = 0;
        }
        byte actContent;
        /** Init static array-values */
        for (int i = 0; i < cardCols; i++) {
            for (int j = 0; j < cardRows; j++) {
                aCardContent[i][j] = -1;
            }
        }
        /** Calc dynamic start content and init visibility */
        for (int i = 0; i < cardCols; i++) {
            for (int j = 0; j < cardRows; j++) {
                aCardIsVisible[i][j] = false;
                // Draws random values until one that has been dealt fewer than two times appears.
                // With 16 cells and 8 values capped at two each, a free value always remains, and
                // every value ends up on exactly two cards.
                do {
                    actContent = (byte)MathUtils.random(0,7);
                } while (aContentPlaced[actContent] > 1);
                aContentPlaced[actContent]++;
                aCardContent[i][j] = actContent;
                // Example for variant 0, cell i=2, j=3: x = 130 + 120*2 = 370, y = 100 + 120*3 =
                // 460, size 100x100.
                aCardFrame[i][j] = new Rectangle(aXBegin[gameVariant] + aXOffset[gameVariant] * i, aYBegin[gameVariant] + aYOffset[gameVariant] * j,
                        aWidth[gameVariant] , aHeight[gameVariant]);
            }
        }
        isTouched       = false;
        whichIsTurned   = -1;
        whichIsTurnedContent = -1;
        timeToReturnCards   = 0;
        timeSinceOver       = 0;
        lastCountTime       = 0;
        // 200,000,000 ns is 0.2 s per tick, so the 12-tick preview lasts about 2.4 s and 250 start
        // points run out after about 50 s.
        nextCountTime       = 200000000;
        timeToShowAllCards  = 12;
        pointsRemaining      = aStartPoints[gameVariant];
        targetReached       = false;

        /* Accelerometer additional start-values */
        holeHitted          = false;
        // Tilt readings are clamped to -2..2 on x and -3..3 on y.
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
                // Leaves to the main menu and releases this screen's textures and sounds.
                game.setScreen(game.mainmenu);
                dispose();
            }
        });
    }

    /**
     * render: needed screen method
     * Draws the cards and the point box, handles turning the cards
     * and counts the points down until all cards are turned or no points remain
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0.3f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        game.batch.draw(backgroundTexture,0,0);
        
        for (int i = 0; i < cardCols; i++) {
            for (int j = 0; j < cardRows; j++) {
                // While the preview runs, every face is drawn whatever its visibility flag says.
                if (aCardIsVisible[i][j] || timeToShowAllCards > 0) {
                    game.batch.draw(aCardImage[aCardContent[i][j]+1], aCardFrame[i][j].x, aCardFrame[i][j].y);
                } else {
                    game.batch.draw(aCardImage[0], aCardFrame[i][j].x, aCardFrame[i][j].y);
                }
            }
        }

        game.renderthederby(delta);

        game.batch.draw(game.imgPointBox1, 44, 770);
        game.fontwestern.draw(game.batch, "POINTS"  , 68, 834);
        game.fontdigit.draw(game.batch," "+pointsRemaining, 68, 804);

        game.batch.end();
        if (Gdx.input.isTouched()) {
            // isTouched makes a held finger turn only one card, and no card turns while a
            // mismatched pair is still on show.
            if (!isTouched && timeToReturnCards == 0) {
                Vector3 touchPos = new Vector3();
                touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
                // Converts screen coordinates, whose origin is at the top left, into the camera
                // space used by aCardFrame.
                camera.unproject(touchPos);

                for (byte i = 0; i < cardCols; i++) {
                    for (byte j = 0; j < cardRows; j++) {
                        if (aCardFrame[i][j].contains(touchPos.x, touchPos.y)) {
                            isTouched = true;
                            if (!aCardIsVisible[i][j]) {
                                /** Turn this card */
                                aCardIsVisible[i][j] = true;
                                // A non-negative whichIsTurned means this card is the second of a
                                // pair.
                                if (whichIsTurned >= 0) {
                                    /** check if a card with the same content is turned, then all ok */
                                    if (aCardContent[i][j] == whichIsTurnedContent) {
                                        // On a match both cards stay visible and the pair state
                                        // resets.
                                        whichIsTurned = -1;
                                        whichIsTurnedContent = -1;
                                        if (game.settingGameSounds) winSound.play();
                                    } else {
                                        // On a mismatch the second cell is stored, and both cards
                                        // stay visible for 5 ticks (about 1 s) before they are
                                        // hidden.
                                        whichIsTurned2 = (byte)(j * cardRows + i);
                                        whichIsTurnedContent = -1;
                                        timeToReturnCards = 5;
                                        if (game.settingGameSounds) failSound.play();
                                        if (game.settingGameVibration) Gdx.input.vibrate(100);
                                    }
                                } else {
                                    // First card of a pair: for example i=1, j=2 is stored as
                                    // 2*4+1 = 9, together with its value.
                                    whichIsTurned = (byte)(j * cardRows + i);
                                    whichIsTurnedContent = aCardContent[i][j];
                                }
                            }
                        }
                    }
                }
            }
        } else {
            isTouched = false;
        }

        /** check if all cards are turned */
        targetReached = true;
        for (byte i = 0; i < cardCols; i++) {
            for (byte j = 0; j < cardRows; j++) {
                if (!aCardIsVisible[i][j]) {
                    targetReached = false;
                    break;
                }
            }
        }

        // Ticks run only while points remain and hidden cards are left.
        if (pointsRemaining > 0 && !targetReached) {
            if (TimeUtils.nanoTime() - lastCountTime > nextCountTime) {
                lastCountTime = TimeUtils.nanoTime();
                if (timeToShowAllCards > 0) timeToShowAllCards--;
                if (timeToReturnCards > 0) {
                    timeToReturnCards--;
                    if (timeToReturnCards == 0) {
                        // Unpacks the stored cells: 9 % 4 = 1 and 9 / 4 = 2 give back i=1, j=2,
                        // which works because the grid has as many columns as rows.
                        aCardIsVisible[whichIsTurned % cardCols][whichIsTurned / cardCols] = false;
                        aCardIsVisible[whichIsTurned2 % cardCols][whichIsTurned2 / cardCols] = false;
                        whichIsTurned = -1;
                        whichIsTurned2 = -1;
                    }
                }
                // Each tick costs one point, and the new score is passed to the game at once.
                game.storeActualPoints(-- pointsRemaining);
                if (pointsRemaining == 0 ) {
                    if (game.settingGameVibration) Gdx.input.vibrate(new long[]{0, 200, 300, 200}, -1);
                    if (game.settingGameSounds) failSound.play();
                }
            }
        } else {
            /* Enter points in table and start the finished screen */
            timeSinceOver = timeSinceOver + delta;
            if (timeSinceOver > 2) {
                game.enterPoints(game.ownPlayerNumber, pointsRemaining);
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

    /**
     * dispose method to release all used resources by the game
     */
    @Override
    public void dispose() {
        // Disposing the atlas also makes the aCardImage regions unusable.
        cardAtlas.dispose();
        failSound.dispose();
        winSound.dispose();
        backgroundTexture.dispose();
    }
}
