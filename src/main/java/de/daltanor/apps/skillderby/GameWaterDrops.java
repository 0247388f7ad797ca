/*
 * Runs one of three catch-the-falling-object minigame variants, chosen by an index into parallel
 * asset and tuning arrays. The constructor loads the variant's textures and sounds and two looping
 * 8-frame animations, records a tilt baseline and spawns the first object. Each frame, render
 * draws the scene, steers the catcher by device tilt, spawns objects on a shrinking interval and
 * scores catches and misses. A good object falling past the bottom and a bad object hitting the
 * catcher both count as misses. At three misses play stops, and three seconds later the score is
 * submitted and GameFinished takes over.
 */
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
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;

public class GameWaterDrops implements Screen {
	final SkillDerby game;

	/**
	 * Index from 0 to 2 into every a-prefixed array below; each array holds one entry per variant,
	 * so a new variant needs an entry in all of them.
	 */
	final int gameVariant;
	private final String[] aBackground= {"bgdrop1.jpg","bgdrop2.jpg","bgdrop3.jpg"};
	private final String[] aDropGood= {"drop","mangood","cocogood"};
	private final String[] aDropBad= {"dropr","manbad","cocobad"};	
	private final String[] aDropAnimGood= {"dropanim1.png","para1.png","cocoanim.png"};
	private final String[] aDropAnimBad= {"dropanim2.png","para2.png","bananim.png"};
	private final String[] aImgCatch= {"bucket","boat","bucket"};	
	/**
	 * Catcher image height per variant; the hit box is made 10 pixels shorter than this.
	 */
	private final int[] aImgHeight= {64,20,64};
	private final String[] aSndCatch= {"drop.wav","land.wav","land.wav"};
	private final String[] aSndFail= {"fail.wav","moep.wav","moep.wav"};
	private final String[] aSndMiss= {"fail.wav","plunsch2.wav","plunsch.wav"};
	/**
	 * A start X of 0 makes drops spawn at a random X and fall straight down; a nonzero value is a
	 * fixed launch point from which drops travel toward their own random target X.
	 */
	private final int[] aStartX={0,84,180};
	private final int[] aStartY={736,681,700};
	private final boolean[] aParabel= {false,true,true};
	Texture backgroundTexture;
	TextureAtlas.AtlasRegion dropImageBlue;
	TextureAtlas.AtlasRegion dropImageRed;
	TextureAtlas.AtlasRegion bucketImage;
	Texture sheetDrop1;
	Animation<TextureRegion> animDrop1;
	Texture sheetDrop2;
	Animation<TextureRegion> animDrop2;
	Sound dropSound;
	Sound failSound;
	Sound missSound;
	OrthographicCamera camera;
	Rectangle bucket;
	Array<Drop> raindropsb;
	Array<Drop> raindropsr;
	float stateTime;
	long lastDropTime;
	int dropsGathered;
	int dropsMissed;
	float timeSinceOver;
	long nextDropTime;
	float accel;

	public GameWaterDrops (final SkillDerby gam, int actGameVariant) {
		game = gam;
		gameVariant=actGameVariant; 

		backgroundTexture = new Texture(aBackground[gameVariant]);
		
		dropImageBlue=game.atlas.findRegion(aDropGood[gameVariant]);
		dropImageRed=game.atlas.findRegion(aDropBad[gameVariant]);
		bucketImage=game.atlas.findRegion(aImgCatch[gameVariant]);

		sheetDrop1 = new Texture(Gdx.files.internal(aDropAnimGood[gameVariant]));
		
		// The sheet is cut into a 4 by 2 grid and read row by row, so frames 0 to 3 come from the
		// top row and 4 to 7 from the bottom; at 0.1 s per frame, one loop lasts 0.8 s.
		TextureRegion[][] tmp = TextureRegion.split(sheetDrop1, sheetDrop1.getWidth()/4, sheetDrop1.getHeight()/2);
		TextureRegion[] frames1 = new TextureRegion[8];
		int index = 0;
		for (int i = 0; i < 2; i++) {
		  for (int j = 0; j<4; j++) {
			frames1[index++] = tmp[i][j];
		  }
		}
		animDrop1 = new Animation<TextureRegion>(0.1f,frames1);
		animDrop1.setPlayMode(Animation.PlayMode.NORMAL);

		sheetDrop2 = new Texture(Gdx.files.internal(aDropAnimBad[gameVariant]));
		
		tmp = TextureRegion.split(sheetDrop2, sheetDrop2.getWidth()/4, sheetDrop2.getHeight()/2);
		TextureRegion[] frames2 = new TextureRegion[8];
		index = 0;
		for (int i = 0; i < 2; i++) {
		  for (int j = 0; j<4; j++) {
			frames2[index++] = tmp[i][j];
		  }
		}
		animDrop2 = new Animation<TextureRegion>(0.1f,frames2);
		animDrop2.setPlayMode(Animation.PlayMode.NORMAL);

	    // load the catch, fail and miss sound effects
	    dropSound = Gdx.audio.newSound(Gdx.files.internal(aSndCatch[gameVariant]));
	    failSound = Gdx.audio.newSound(Gdx.files.internal(aSndFail[gameVariant]));
	    missSound = Gdx.audio.newSound(Gdx.files.internal(aSndMiss[gameVariant]));

	    // create the camera
	    camera = new OrthographicCamera();
	    camera.setToOrtho(false, game.xScale, game.yScale);
	    
	    // create a Rectangle to logically represent the bucket
	    bucket = new Rectangle();
	    bucket.x = game.xScale / 2 - 64 / 2; // center the bucket horizontally
	    bucket.y = 10; // bottom left corner of the bucket is 10 pixels above the bottom screen edge
	    bucket.width = 64;
	    // For the boat (height 20) this leaves a hit box only 10 pixels tall.
	    bucket.height = aImgHeight[gameVariant]-10;
	    
	    // create the raindrops array and spawn the first raindrop
	    raindropsb = new Array<Drop>();
	    raindropsr = new Array<Drop>();
	    stateTime=0;
		dropsGathered = 0;
		dropsMissed = 0;
		timeSinceOver=0;
	    // Spawn interval in nanoseconds, starting at one second; spawnRaindrop also uses it to set
	    // the odds of a bad drop.
	    nextDropTime=1000*1000*1000;
	    // The tilt at start becomes the neutral steering pose; clamping it to -2..2 limits how far
	    // a tilted starting grip can shift that zero point.
	    accel=Gdx.input.getAccelerometerX();
	    if (accel>2) accel=2;
	    if (accel<-2) accel=-2;
	    
	    game.catchBackButtonInGame(new gameReactor() {
			@Override
			public void backKey() {
				game.setScreen(game.mainmenu);
				// Leaving through the back key releases this screen's sounds and textures.
				GameWaterDrops.this.dispose();				
			}		    	
	    });	    
	    spawnRaindrop();
	}

	private void spawnRaindrop() {
		Rectangle raindrop = new Rectangle();
		// Drawn for every drop so it can serve as the target X of launched drops, even when the
		// spawn X is not random.
		float startX=MathUtils.random(0, game.xScale-44);
		if (aStartX[gameVariant]==0)  raindrop.x = startX;
		else raindrop.x =aStartX[gameVariant];
		raindrop.y = aStartY[gameVariant];		
		raindrop.width = 44;
		raindrop.height = 64;
		// The interval in tenths of a second sets the bad-drop odds, since random(10) yields 0 to
		// 10: at the starting 1 s (value 10) no drop is bad, at 500 ms (5) a roll of 6 to 10 makes
		// 5 in 11 bad, and below 100 ms (0) 10 in 11 are bad.
		if (MathUtils.random(10)>nextDropTime/(100*1000*1000))
			raindropsr.add(new Drop(raindrop,startX));
		else
			raindropsb.add(new Drop(raindrop,startX));
		lastDropTime = TimeUtils.nanoTime();
	}

	@Override
	public void render (float delta) {
		// clear the screen with a dark blue color. The arguments to glClearColor are the red, green
		// blue and alpha component in the range [0,1] of the color to be used to clear the screen.
		Gdx.gl.glClearColor(0, 0, 0.3f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// tell the camera to update its matrices.
		stateTime += Gdx.graphics.getDeltaTime(); 
		camera.update();

		// tell the SpriteBatch to render in the coordinate system specified by the camera.
		game.batch.setProjectionMatrix(camera.combined);

		// begin a new batch and draw the bucket and all drops
		game.batch.begin();
		game.batch.draw(backgroundTexture, 0, 0);
		// Drawn at y 5, while the hit box starts at y 10.
		game.batch.draw(bucketImage, bucket.x, 5);
		// All drops in one list are drawn with the same frame, so they animate in step.
		TextureRegion currentFrame = animDrop1.getKeyFrame(stateTime, true);
		for (Drop raindrop: raindropsb) {
			game.batch.draw(currentFrame, raindrop.rect.x, raindrop.rect.y);
		}
		currentFrame = animDrop2.getKeyFrame(stateTime, true);
		for (Drop raindrop: raindropsr) {
			game.batch.draw(currentFrame, raindrop.rect.x, raindrop.rect.y);
		}

		game.renderthederby(delta);
		game.batch.draw(game.imgPointBox1,44,770);
		game.batch.draw(game.imgPointBox1,524,770);
		game.fontwestern.draw(game.batch,"POINTS",68,834);
		game.fontdigit.draw(game.batch," "+dropsGathered,68,804);
		// Three status icons, one switched to the bad image for each miss so far.
		for (int s=0;s<3;s++) {
			if (dropsMissed>s)	game.batch.draw(dropImageRed,529+s*46,777);
			else game.batch.draw(dropImageBlue,529+s*46,777);
		}
		game.batch.end();
		
		if (dropsMissed < 3) {
		
		// process user input
		    float rotation = accel-Gdx.input.getAccelerometerX();
		    if (rotation<-5) rotation=-5;
		    if (rotation>5) rotation=5;
			bucket.x += rotation * game.xScale/100;
			if (bucket.x < 0) bucket.x = 0;
			if (bucket.x > game.xScale - 64) bucket.x = game.xScale - 64;

		// check if we need to create a new raindrop
			if(TimeUtils.nanoTime() - lastDropTime > nextDropTime) spawnRaindrop();
		
		// move the raindrops, remove any that are beneath the bottom edge of
		// the screen or that hit the bucket. In the later case we increase the 
		// value our drops counter and add a sound effect.
			Iterator<Drop> iter = raindropsb.iterator();
			while(iter.hasNext()) {
				Drop raindrop = iter.next();
				// Fall speed grows as the drop descends, 160 + (800 - y)/16 pixels per second: for
				// example 164 at y 736 and 210 at y 0.
				raindrop.rect.y -= (160+(800-raindrop.rect.y)/16) * Gdx.graphics.getDeltaTime();
				if (aStartX[gameVariant]>0) {
					// For launched drops, progress t = (startY - y)/startY runs from 0 at spawn to
					// 1 at y 0, and X moves from the launch point toward targetX by sqrt(t) or by
					// t; with start (84, 681), target 500 and y 340.5, t is 0.5 and X is about 378
					// on the parabola, 292 on the line.
					if (aParabel[gameVariant]) raindrop.rect.x = (float)Math.sqrt((aStartY[gameVariant]-raindrop.rect.y)/aStartY[gameVariant])*(raindrop.targetX-aStartX[gameVariant])+aStartX[gameVariant];
					else raindrop.rect.x = (aStartY[gameVariant]-raindrop.rect.y)/aStartY[gameVariant]*(raindrop.targetX-aStartX[gameVariant])+aStartX[gameVariant];
				}
				// A good drop counts as missed only once it is wholly below the screen, at y below
				// -62.
				if(raindrop.rect.y + 64 < 2) {
					dropsMissed++;
					if (game.settingGameSounds) missSound.play();
					if (game.settingGameVibration) {
						if (dropsMissed>=3)
							Gdx.input.vibrate(new long[]{0, 200, 300, 200}, -1);
						else Gdx.input.vibrate(100);
					}
					iter.remove();
				}
				else if(raindrop.rect.overlaps(bucket)) {
					dropsGathered++;
					game.storeActualPoints(dropsGathered);					
					if (game.settingGameSounds) dropSound.play();
					iter.remove();
					// Each catch shortens the spawn interval by 7.5 ms while it is above 40 ms;
					// from 1 s it reaches exactly 40 ms after 128 catches.
					if (nextDropTime>40*1000*1000) nextDropTime-=7500*1000;
				}
			}

			iter = raindropsr.iterator();
			while(iter.hasNext()) {
				Drop raindrop = iter.next();
				raindrop.rect.y -=  (160+(800-raindrop.rect.y)/16) * Gdx.graphics.getDeltaTime();
				if (aStartX[gameVariant]>0) {
					if (aParabel[gameVariant]) raindrop.rect.x = (float)Math.sqrt((aStartY[gameVariant]-raindrop.rect.y)/aStartY[gameVariant])*(raindrop.targetX-aStartX[gameVariant])+aStartX[gameVariant];
					else raindrop.rect.x = (aStartY[gameVariant]-raindrop.rect.y)/aStartY[gameVariant]*(raindrop.targetX-aStartX[gameVariant])+aStartX[gameVariant];
				}
				// Bad drops that fall away cost nothing; one touching the catcher counts as a miss
				// only while its bottom edge is at y 5 or higher.
				if(raindrop.rect.y + 64 < 0) iter.remove();
				else if (raindrop.rect.overlaps(bucket)&&(raindrop.rect.y>=5)) {
					dropsMissed++;
					if (game.settingGameSounds) failSound.play();
					if (game.settingGameVibration) {
						if (dropsMissed>=3)
							Gdx.input.vibrate(new long[]{0, 500, 300, 500}, -1);
						else Gdx.input.vibrate(150);
					}
					iter.remove();
				}
			}
		}
		else {
			// After the third miss the scene is still drawn but nothing moves; once three seconds
			// have passed the score is entered, the finish screen is set and this screen's assets
			// are released.
			timeSinceOver+=delta;
			if (timeSinceOver>3) {
	    		game.enterPoints(game.ownPlayerNumber,dropsGathered);
				game.setScreen(new GameFinished(game));
				dispose();
			}
		}
	}

	
    @Override
    public void pause () {
    	// Stores the moment of pausing in the shared static field; resume resets it to 0.
    	SkillDerby.timePoweredOff = System.currentTimeMillis();    	
    }

    @Override
    public void resume () {
    	SkillDerby.timePoweredOff=0;    	
    }

	@Override
    public void dispose () {
		dropSound.dispose();
		missSound.dispose();
		failSound.dispose();
		backgroundTexture.dispose();
		sheetDrop1.dispose();
		sheetDrop2.dispose();
	}

    @Override public void show () {}
    @Override public void hide () {}

	@Override
	public void resize(int width, int height) {
	}

	/**
	 * One falling object: its hit rectangle plus the random X it heads toward when launched from a
	 * fixed point; for the straight-falling variant, targetX equals the spawn X.
	 */
	private static class Drop {
		Rectangle rect;
		float targetX;
		Drop(Rectangle rect, float targetX) {
			this.rect = rect;
			this.targetX = targetX;
		}
	}

}
