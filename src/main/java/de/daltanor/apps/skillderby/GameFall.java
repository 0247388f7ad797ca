package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Screen for one marble-rolling round. The variant index selects the entry from every per-variant
 * array, so each array needs an entry for every variant in use. Tilting the device moves the
 * marble down a scrolling maze. Points count down until the target tile is reached or the points
 * hit zero.
 */
public class GameFall implements Screen {
    final SkillDerby game;
    final int gameVariant;
    final private String[] aMarbleNames = {
            "ball",
            "ball",
            "ball"
    };
    final private String[] aMapNames = {
            "fall1.tmx",
            "fall2.tmx",
            "water1.tmx"};
    private final int[] aStartPoints = { 400, 400, 400};
    private final float[] aStartXPos = {360.0f, 360.0f, 360.0f};
    private final float[] aStartYPos = {3800.0f, 3800.0f, 3800.0f};
    private final float[] aStartScroll = {3200.0f, 3200.0f, 3200.0f};
    // Marble's maximum acceleration per game variant
    private final float[] aMaxAcc = {3.0f, 3.0f, 5.0f};
    // Marble's maximum speed per game variant
    private final float[] aMaxSpeed = {30, 32, 25};
    // Conversion factor from m/s to pixel
    private final float[] aSpeedFactor = {20.0f, 20.0f, 20.0f};
    // Braking factor for each loop
    private final float[] aBrake = {0.99f, 0.98f, 0.99f};
    // Loss of speed while collision
    private final float[] aFlummi = {0.3f, 0.2f, 0.2f};
    // Speed of marble's rotation animation
    private final float[] aAnimSpeed = {0.2f, 0.2f, 0.1f};
    // Roundness of Marble
    private final boolean[] aIsRound = {true, true, true};
    // Are there holes to fall into ?
    private final boolean[] aWithHoles = {false, false, false};
    // The animation that should be shown when good points gathered
    private final String[] aDropAnimGood = {"animball.png", "animball.png", "animring.png"};
    OrthographicCamera camera;

    /**
     * Marble movement and graphics
     */
    TextureAtlas.AtlasRegion imgMarble;
    private float xpos;                 // Marble's x-position in camera units (=pixel)
    private float ypos;                 // Marble's y-position in camera units (=pixel)
    private float oldX;                 // Marble's x-position in loop before
    private float oldY;                 // Marble's y-position in loop before
    private boolean bMarbleIsRound;     // Shape of marble (false=square)
    private float accelX;               // Smartphone's x-acceleration on initial position
    private float accelY;               // Smartphone's y-acceleration on initial position
    private float movSpeed;             // Marble's movement speed in m/s
    private float movVector;			// Marble's direction in rad
    private float vectorX;				// Marble's direction and speed in x-axis
    private float vectorY;				// Marble's direction and speed in y-axis
    private float xoffs;                // x-center-offset of Marble
    private float yoffs;                // y-center-offset of Marble
    float stateTime;                   // For displaying animation of Marble

    /**
     * Map handling
     */
    OrthographicCamera scrollcamera;    // For scrolling the maze
    private float yscroll;              // Here is the position of the maze that is actually scrolled to
    private TiledMap map;
    private TiledMapTileLayer layerCollision;
    private TiledMapTileLayer holeCollision;
    private TiledMapTileLayer targetCollision;
    private OrthogonalTiledMapRenderer renderer;
    private float tileW;                // Tilewidth of maze elements in pixels
    private float tileH;                // Tileheight of maze elements in pixels

    // Sound and animation control
    Sound failSound;
    Sound winSound;
    Animation<TextureRegion> animDrop1;
    Texture sheetDrop1;
    float timeSinceOver;

    // Points-gathering stuff
    long nextDropTime;
    long lastDropTime;
    long nextMoveTime;
    long lastMoveTime;
    long nextCountTime;             // Interval in nanoseconds between point reductions
    long lastCountTime;             // Time of the last point reduction
    int dropsGathered;
    int dropsMissed;
    private int pointsRemaining;    // Points that remain when ball finally reaches target
    private boolean targetReached = false;  // Set once the marble has reached the target
    private boolean holeHitted;


    public GameFall(final SkillDerby gam, int varNumber) {
        this.game = gam;
        gameVariant=varNumber;

        // Camera definition
        camera = new OrthographicCamera();
        // camera stays fixed and is used for the marble and the points box. scrollcamera is
        // translated to scroll only the map.
        camera.setToOrtho(false, game.xScale, game.yScale);
        yscroll=aStartScroll[gameVariant];
        scrollcamera = new OrthographicCamera();
        scrollcamera.setToOrtho(false, game.xScale, game.yScale);
        // The map view starts yscroll pixels up. Marble positions are kept in map coordinates, and
        // yscroll is subtracted when drawing.
        scrollcamera.translate(0, yscroll);

        // Load marble from atlas and compute center-offset
        imgMarble = game.atlas.findRegion(aMarbleNames[gameVariant]);
        xoffs = imgMarble.getRegionWidth()/2.0f;
        yoffs = imgMarble.getRegionHeight()/2.0f;

        // Loading the maze
        map = new TmxMapLoader().load(aMapNames[gameVariant]);

        // This builds the maze structure and sets variables for the control of the renderer

        renderer = new OrthogonalTiledMapRenderer(map, 1.0f);
        // The map must have tile layers named "Wand" and "Ziel", and "Loch" when the variant has
        // holes. Otherwise the casts yield null and the collision checks fail.
        layerCollision = (TiledMapTileLayer) map.getLayers().get("Wand");
        targetCollision = (TiledMapTileLayer) map.getLayers().get("Ziel");
        if (aWithHoles[gameVariant]) {
            holeCollision = (TiledMapTileLayer) map.getLayers().get("Loch");
        }
        // Tile size is taken from the wall layer. The collision math assumes every checked layer
        // uses the same grid.
        tileW= layerCollision.getTileWidth();
        tileH= layerCollision.getTileHeight();

        // Load sound and animation
        failSound = Gdx.audio.newSound(Gdx.files.internal("moep.wav"));
        winSound = Gdx.audio.newSound(Gdx.files.internal("ringring.wav"));
        sheetDrop1 = new Texture(Gdx.files.internal(aDropAnimGood[gameVariant]));
        // The sheet is cut into a 4x4 grid. Each frame is a quarter of the sheet's width and a
        // quarter of its height.
        TextureRegion[][] tmp = TextureRegion.split(sheetDrop1, sheetDrop1.getWidth() / 4, sheetDrop1.getHeight() / 4);
        TextureRegion[] animDrop1Frames = new TextureRegion[16];
        int index = 0;
        // Frames are taken row by row, left to right, giving 16 frames shown 0.1 s apart: 1.6 s
        // per loop.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                animDrop1Frames[index++] = tmp[i][j];
            }
        }
        animDrop1 = new Animation<TextureRegion>(0.1f, animDrop1Frames);
        animDrop1.setPlayMode(Animation.PlayMode.NORMAL);
        timeSinceOver = 0.0f;
        // One point is lost every 0.1 s. With 400 start points, the count reaches zero after about
        // 40 s.
        nextCountTime = 100000000; // 0,1 sec
        pointsRemaining = aStartPoints[gameVariant];
        targetReached = false;
        holeHitted = false;

        // Setting marble coordinates and form
        xpos = aStartXPos[gameVariant];
        ypos = aStartYPos[gameVariant];
        bMarbleIsRound = aIsRound[gameVariant];
        // The initial acceleration values are limited to a maximum
        accelX = Gdx.input.getAccelerometerX();
        if (accelX > 2.0f) {
            accelX = 2.0f;
        }
        if (accelX < -2.0f) {
            accelX = -2.0f;
        }
        accelY = Gdx.input.getAccelerometerY();
        if (accelY > 3.0f) {
            accelY = 3.0f;
        }
        if (accelY < -3.0f) {
            accelY = -3.0f;
        }
        movSpeed = 0.0f;
        movVector = 0.0f;
        vectorX = 0.0f;
        vectorY = 0.0f;
        // The animation plays in looping mode, and rotation can run backwards by subtracting time.
        // Starting high leaves room for that subtraction.
        stateTime = 1000f;

        // Back returns to the main menu and releases this screen's resources.
        game.catchBackButtonInGame(new gameReactor() { @Override public void backKey(){
            game.setScreen(game.mainmenu); GameFall.this.dispose(); }});
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0.3f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);


        // Render determined by first scrollcamera
        renderer.setView(scrollcamera);
        renderer.render();
        scrollcamera.update();

        // Render determined by second camera
        renderer.setView(camera);
        camera.update();

        // Render marble and menu (score/time) and demand its actual rotation
        game.batch.setProjectionMatrix(camera.combined);
        game.batch.begin();
        TextureRegion currentFrame = animDrop1.getKeyFrame(stateTime, true);
        // Subtracting yscroll turns the map y into screen y. Subtracting the offsets centres the
        // frame on the marble.
        game.batch.draw(currentFrame, xpos - xoffs, ypos - yoffs - yscroll);
        game.renderthederby(delta);
        game.batch.draw(game.imgPointBox1, 44, 770);
        game.fontwestern.draw(game.batch, "POINTS", 68, 834);
        game.fontdigit.draw(game.batch, " " + pointsRemaining, 68, 804);

        game.batch.end();

        // Calculating the speed with respect to acceleration
        float accPointX, accPointY;
        // Tilt is relative to the neutral position and clamped to ±5. Each frame adds up to 5 /
        // aMaxAcc to the velocity; for example, 5 / 3 gives about 1.67 per frame.
        accPointX = accelX - Gdx.input.getAccelerometerX();
        if (accPointX < -5.0f) {
            accPointX = -5.0f;
        }
        if (accPointX > 5.0f) {
            accPointX = 5.0f;
        }
        accPointY = accelY - Gdx.input.getAccelerometerY();
        if (accPointY < -5.0f) {
            accPointY = -5.0f;
        }
        if (accPointY > 5.0f) {
            accPointY = 5.0f;
        }
        vectorX = vectorX + accPointX / aMaxAcc[gameVariant];
        vectorY = vectorY + accPointY / aMaxAcc[gameVariant];
        movSpeed = (float)Math.sqrt((vectorX * vectorX) + (  vectorY * vectorY));
        // Only the angle of the velocity is kept here. The movement itself uses vectorX and
        // vectorY.
        movVector = (float) Math.asin(vectorY / movSpeed);
        // Limiting the speed to maximum speed
        if (movSpeed > aMaxSpeed[gameVariant]) {
            // Both components are scaled by the same ratio, so the direction is kept and only the
            // length is capped. For example, (40, 30) has length 50; with a cap of 30 it becomes
            // (24, 18).
            vectorX = vectorX * aMaxSpeed[gameVariant] / movSpeed ;
            vectorY = vectorY * aMaxSpeed[gameVariant] / movSpeed;
            movSpeed = aMaxSpeed[gameVariant];
        }

        // Demanding needed rotation. Instead of diff-chek uses actual speed too
        if (vectorX > 0) {
            if (vectorY < 0) {
                stateTime += (Gdx.graphics.getDeltaTime() * movSpeed * aAnimSpeed[gameVariant]);
            } else {
                stateTime -= (Gdx.graphics.getDeltaTime() * movSpeed * aAnimSpeed[gameVariant]);
            }
        } else {
            if (vectorY > 0) {
                stateTime += (Gdx.graphics.getDeltaTime() * movSpeed * aAnimSpeed[gameVariant]);
            } else {
                stateTime -= (Gdx.graphics.getDeltaTime() * movSpeed * aAnimSpeed[gameVariant]);
            }
        }


        // Collision is detected with Intersector overlaps in checkWallCollision
        // First get position of marble before changing it
        oldX = xpos;
        oldY = ypos;
        // Velocity is in m/s and is converted to pixels per second. At 30 m/s with factor 20, the
        // marble moves 600 px/s.
        xpos = xpos + delta * vectorX * aSpeedFactor[gameVariant];
        ypos = ypos + delta * vectorY * aSpeedFactor[gameVariant];
        // Braking is applied once per frame, not per second. At 0.99 and 60 fps, about 45% of the
        // speed remains after one second.
        vectorX = vectorX * aBrake[gameVariant];
        vectorY = vectorY * aBrake[gameVariant];

        // Preventing from scrolling into maze edges top/bottom
        // If top edges is reached, scrollcamera can't be moved
        if (ypos - yscroll < 400.0f) {
            // Check, if possible to scrool further
            if (yscroll > 400.0f - (ypos - yscroll)) {
                // If yes, scroll until mazetop = 400
                scrollcamera.translate(0, ypos - yscroll - 400.0f);
                yscroll -= (400.0f - (ypos - yscroll));
            } else {
                // if no, scroll at least
                scrollcamera.translate(0, -yscroll);
                // Near the bottom of the map, the view stops at yscroll 0, and the marble may then
                // go below screen y 400.
                yscroll=0f;
            }
        } else if(ypos - yscroll > 700.0f) {
            // Scrolling up never goes past the starting scroll position, which is the top of the
            // maze.
            if (yscroll < aStartScroll[gameVariant] - (ypos - yscroll - 700.0f)) {
                scrollcamera.translate(0, ypos - yscroll - 700.0f);
                yscroll += ypos - yscroll - 700.0f;
            }
        }
        // These are tile indices of the new and old positions. The checks below test the cells
        // around the old tile against the new position.
        int xMap=(int) (xpos /tileW);
        int yMap=(int) (ypos /tileW);
        int oldXMap=(int) (oldX /tileW);
        int oldYMap=(int) (oldY /tileW);

        // Collision handling
        if (bMarbleIsRound) {
            // x direction is more than y, so y vector is half changed
            if (Math.abs(vectorX) > Math.abs(vectorY)) {
                // Check for collision to the right
                if (vectorX > 0.0f) {
                    if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap)) {
                        // The marble is snapped back against the wall edge. The component is
                        // reversed and damped by aFlummi. For example, vectorX 10 with aFlummi 0.3
                        // becomes -3.
                        xpos = (xMap + 1) * (int) tileW - yoffs;
                        vectorX = -vectorX * aFlummi[gameVariant];
                    }
                    if (vectorY > 0.0f) {
                        if (checkWallCollision(layerCollision, oldXMap, oldYMap + 1)) {
                            ypos = (yMap + 1) * (int) tileH - xoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap + 1)) {
                            ypos = (yMap + 1) * (int) tileH - xoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        }
                    } else {
                        if (checkWallCollision(layerCollision, oldXMap, oldYMap - 1)) {
                            ypos = (yMap) * (int) tileH + yoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap - 1)) {
                            ypos = (yMap) * (int) tileH + yoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        }
                    }
                } else {
                    if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap)) {
                        xpos = (xMap) * (int) tileW + yoffs;
                        vectorX = -vectorX * aFlummi[gameVariant];
                    }
                    if (vectorY > 0.0f) {
                        if (checkWallCollision(layerCollision, oldXMap, oldYMap + 1)) {
                            ypos = (yMap + 1) * (int) tileH - xoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap + 1)) {
                            ypos = (yMap + 1) * (int) tileH - xoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        }
                    } else {
                        if (checkWallCollision(layerCollision, oldXMap, oldYMap - 1)) {
                            ypos = (yMap) * (int) tileH + yoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap - 1)) {
                            ypos = (yMap) * (int) tileH + yoffs;
                            vectorY = -vectorY * aFlummi[gameVariant];
                        }
                    }
                }
            } else {
                // y direction is more than x, so x vector is half changed
                if (vectorY > 0.0f) {
                    if (checkWallCollision(layerCollision, oldXMap, oldYMap + 1)) {
                        ypos = (yMap + 1) * (int) tileH - yoffs;
                        vectorY = -vectorY * aFlummi[gameVariant];
                    }
                    if (vectorX > 0.0f) {
                        if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap)) {
                            xpos = (xMap + 1) * (int) tileW - xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap + 1)) {
                            xpos = (xMap + 1) * (int) tileW - xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        }
                    } else {
                        if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap)) {
                            xpos = (xMap) * (int) tileW + xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap + 1)) {
                            xpos = (xMap) * (int) tileW + xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        }
                    }
                } else {
                    if (checkWallCollision(layerCollision, oldXMap, oldYMap - 1)) {
                        ypos = (yMap) * (int) tileH + yoffs;
                        vectorY = -vectorY * aFlummi[gameVariant];
                    }
                    if (vectorX > 0.0f) {
                        if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap)) {
                            xpos = (xMap + 1) * (int) tileW - xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap + 1, oldYMap - 1)) {
                            xpos = (xMap + 1) * (int) tileW - xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        }
                    } else {
                        if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap)) {
                            xpos = (xMap) * (int) tileW + xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        } else if (checkWallCollision(layerCollision, oldXMap - 1, oldYMap - 1)) {
                            xpos = (xMap) * (int) tileW + xoffs;
                            vectorX = -vectorX * aFlummi[gameVariant];
                        }
                    }
                }
            }
        }

        // Check for collision with holes and target, whether a sound has to be fired
        if (aWithHoles[gameVariant]) {
            // Falling into a hole puts the marble back at the start position. Its velocity is left
            // as it was.
            if (checkWallCollision(holeCollision, oldXMap, oldYMap)) {
                holeHitted = true;
                xpos = aStartXPos[gameVariant];
                ypos = aStartYPos[gameVariant];
                if (game.settingGameSounds) failSound.play();
                if (game.settingGameVibration) {
                    Gdx.input.vibrate(100);
                }
            }
        }
        // targetReached makes the win sound and vibration fire only once.
        if (checkWallCollision(targetCollision, oldXMap, oldYMap) && !targetReached) {
            if (game.settingGameSounds) winSound.play();
            if (game.settingGameVibration) {
                Gdx.input.vibrate(new long[]{0,200,300,200}, -1);
            }
            targetReached = true;
        }

        // Reducing the points
        if (pointsRemaining > 0 && !targetReached) {
            // lastCountTime starts at 0, so the first reduction happens on the first frame.
            if (TimeUtils.nanoTime() - lastCountTime > nextCountTime) {
                lastCountTime = TimeUtils.nanoTime();
                pointsRemaining--;
                game.storeActualPoints( pointsRemaining );
                if (pointsRemaining==0) {
                    if (game.settingGameVibration) {
                        Gdx.input.vibrate(new long[]{0,200,300,200}, -1);
                    }
                    if (game.settingGameSounds) {
                        failSound.play();
                    }
                }
            }
        } else {
            timeSinceOver += delta;
            if (timeSinceOver > 2.0f) {
                game.enterPoints( game.ownPlayerNumber, pointsRemaining );
				game.setScreen( new GameFinished(game) );
				dispose();
    		}
        }
    }

    /**
     * This reports whether the marble's circle, centred on the current position with radius xoffs,
     * overlaps a non-empty tile at cell (x, y) of the given layer. A negative y is clamped to row
     * 0. An empty cell, or a cell outside the layer where getCell gives null, ends up in the catch
     * and counts as no collision.
     */
    private boolean checkWallCollision(TiledMapTileLayer wallLayer, int x, int y) {
        Rectangle tile = new Rectangle();
        if (y<0) {
            y = 0;
        }

        tile.width = tileW;
        tile.height = tileH;
        Circle ball = new Circle();
        // The centre is truncated to whole pixels before the overlap test.
        ball.x = (int) xpos;
        ball.y = (int) ypos;
        ball.radius = xoffs;
        TiledMapTile tmpTile = null;
        try {
            TiledMapTileLayer.Cell walllayerTileCell = wallLayer.getCell(x, y);
            tmpTile = walllayerTileCell.getTile();
        } catch (Exception e) {
        }

        if ((tmpTile != null) && (tmpTile.getId() != 0)) {
            tile.x = x * tileW;
            tile.y = y * tileH;

            return Intersector.overlaps(ball, tile);
        } else {
            return false;
        }
    }

    @Override
    public void dispose() {
        winSound.dispose();
        failSound.dispose();
        map.dispose();
        renderer.dispose();
        sheetDrop1.dispose();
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
