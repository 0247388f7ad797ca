package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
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
 * One screen for the tilt-maze games. Every per-variant array below is indexed by gameVariant and
 * holds 11 entries, so a new variant needs an entry in every array, and gameVariant must be 0 to
 * 10.
 */
public class GameMarbleLab implements Screen {
	
// Variablen der einzelnen Spiele
// Datenname Kugel
// es wird der jeweilige Name des TextureAtlas-Eintrags für die Kugel eingetragen
	private final String[] aMarbleNames = 	
		{
			"ball",
			"ball",
			"ball",
			"ball",
			"ball",
			"ball",
			"ball",
			"ball2",
			"ball2",
			"ball3",
			"ball3"
		};

// Name der benutzten Map
	private final String[] aMapNames = 	
		{
			"lab1.tmx",
			"lab2.tmx",
			"lab3.tmx",
			"lab4.tmx",
			"lab5.tmx",
			"laba1.tmx",
			"labt.tmx",
			"labb1.tmx",
			"labb2.tmx",
			"laba2.tmx",
			"laba3.tmx"
		};

	// Startpunkte für Punktzahl
	private final int[] aStartPoints =	
		{
			250,
			250,
			250,
			250,
			250,
			250,
			25000,
			250,
			250,
			250,
			250
		};	
	
	// Startposition X
	private final float[] aStartXPos = 	
		{
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			60.0f,
			60.0f
		};	
	
	// Startposition Y
	private final float[] aStartYPos = 	
		{
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			75.0f,
			60.0f,
			60.0f
		};	
		
		// Beschleunigung => wie stark man kippen muss, um beschleunigen zu können
		private final float[] aMaxAcc = 	
				{
					3.0f,
					3.0f,
					3.0f,
					3.0f,
					3.0f,
					3.0f,
					3.0f,
					2.0f,
					2.0f,
					2.0f,
					2.0f
				};	
			
		// maximale Geschwindigkeit in multiple of 20 pixels per second
		private final float[] aMaxSpeed = 	
			{
				30.0f,
				30.0f,
				30.0f,
				30.0f,
				30.0f,
				30.0f,
				30.0f,
				33.0f,
				33.0f,
				30.0f,
				30.0f
			};	
			
		// speed factor
		private final float[] aSpeedFactor = 	
				{
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f,
					20.0f
				};	
				
		// brake factor
		private final float[] aBrake = 	
				{
					0.99f,
					0.99f,
					0.99f,
					0.99f,
					0.99f,
					0.98f,
					0.99f,
					0.97f,
					0.97f,
					0.98f,
					0.98f
				};	
		
		// flummi factor
		private final float[] aFlummi = 	
				{
					0.4f,
					0.4f,
					0.4f,
					0.4f,
					0.4f,
					0.4f,
					0.4f,
					0.3f,
					0.3f,
					0.2f,
					0.2f
				};	
				
		// ist die Kugel rund?
		private final boolean[] aIsRound =			// rund oder eckig
				{					
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true
				};
			
		// Varianten mit Löchern
		private final boolean[] aWithHoles =			// unterschiedliche Kollisionsebenen
			{					
				false,
				false,
				false,
				false,
				false,
				false,
				false,
				true,
				true,
				false,
				false
			};			
				
	final SkillDerby game;	
	final int gameVariant;
	OrthographicCamera camera;	
	AtlasRegion imgMarble;
	private float xoffs, yoffs;
	
	private TiledMap map; // Spielfeld, load in constructor
	private OrthogonalTiledMapRenderer renderer;
	private TiledMapTileLayer layerCollision, targetCollision, holeCollision; // 'Wand', 'Ziel', 'Loch'
	private float tileW, tileH;
	
	// Soundeffekte
	Sound failSound, winSound;
	
	// Gewisse Zeit warten bis zur Menuerueckkehr, diese Variable zaehlt die Zeit
	private float timeSinceOver;	
	
	private long nextCountTime, lastCountTime;
	private int pointsRemaining;	

	private boolean targetReached, holeHitted;
	
   private float xpos, ypos, oldX, oldY;
   
   private boolean bMarbleIsRound;
      
   private float accelX, accelY;
   // automotic calculated:
   private float movSpeed, movVector, vectorX, vectorY;
  
	/**
	 * The device tilt at construction is taken as the neutral position. Later tilt is measured
	 * against it, so the game starts from however the device is held.
	 */
	public GameMarbleLab (SkillDerby gam, int nGameVariant) {
		
		game = gam;
		gameVariant = nGameVariant; // das jeweilige Spiel
		camera = new OrthographicCamera();
		camera.setToOrtho(false, game.xScale, game.yScale);
		
		// get the textures
		imgMarble = game.atlas.findRegion(aMarbleNames[gameVariant]);		
		
		// get the marble's symmetry point
		xoffs = imgMarble.getRegionWidth() / 2f; // marbles should be symmetric
		// The half sizes are the offsets from the marble's centre to its drawing corner. xoffs
		// also serves as the collision radius.
		yoffs = imgMarble.getRegionHeight() / 2f;
		
		// define the playground
		map = new TmxMapLoader().load(aMapNames[gameVariant]);
		renderer = new OrthogonalTiledMapRenderer(map, 1.0f);		
		
		// mögliche Animationsebenen anlegen und Kollisionsabfragen vorbereiten
		layerCollision = (TiledMapTileLayer) map.getLayers().get("Wand");
		targetCollision = (TiledMapTileLayer) map.getLayers().get("Ziel");
				
		// 'Loch' only for the variants with holes
		
		if (aWithHoles[gameVariant]) holeCollision = (TiledMapTileLayer) map.getLayers().get("Loch");
		else holeCollision = null;
		
		// Tile sizes come from the wall layer. The target and hole layers are assumed to use the
		// same grid.
		tileW = layerCollision.getTileWidth();
		tileH = layerCollision.getTileHeight();
		
		failSound = Gdx.audio.newSound(Gdx.files.internal("moep.wav"));
		winSound = Gdx.audio.newSound(Gdx.files.internal("ringring.wav"));
		
		timeSinceOver = 0; // noch keine Zeit verstrichen =)
		
		// The interval is in nanoseconds: 100000000 ns is 0.1 s per point, so 250 start points run
		// out after 25 s. lastCountTime starts at 0, so the first point is taken on the first
		// frame.
		nextCountTime = 100000000;
		pointsRemaining = aStartPoints[gameVariant];
		
		targetReached = false; // Ziel noch nicht erreicht
		holeHitted = false; // Loch noch nicht getroffen
		
		// position is startxpos, startypos
		xpos = aStartXPos[gameVariant];
		ypos = aStartYPos[gameVariant];
		
		bMarbleIsRound = aIsRound[gameVariant];
		
	  // die aktuelle Neigung abfragen => Geräteneigung
      accelX = Gdx.input.getAccelerometerX();
      // The neutral tilt is clamped to ±2 on X and ±3 on Y, so a steeply held device still leaves
      // room to tilt further.
      if (accelX > 2.0) accelX = 2.0f;
	  if (accelX < -2.0) accelX = -2.0f;
      accelY = Gdx.input.getAccelerometerY();
      if (accelY > 3.0f) accelY = 3.0f;
	  if (accelY < -3.0) accelY = -3.0f;
	  
	  // set speed, step and angle to zero
	  movSpeed = 0.0f;
	  movVector = 0.0f;
	  vectorX = 0.0f;
	  vectorY = 0.0f;
		
	  
		// catch the back button => back to the main menu
		// Eingabereagierer einbinden
		game.catchBackButtonInGame(new gameReactor(){

			@Override
			public void backKey() {
				// The screen is switched before dispose, so this screen's map is no longer
				// rendered once it is released.
				game.setScreen(game.mainmenu);
				GameMarbleLab.this.dispose();
			}
			
		});
		
	}
	
	@Override
	public void render(float delta) {		
		// clear the screen with a dark blue color
		Gdx.gl.glClearColor(0, 0, .3f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// tell the camera to update its matrices
		camera.update();

		// tell the SpriteBatch to render in the coordinate system specified by the camera
		game.batch.setProjectionMatrix(camera.combined);
				
		renderer.setView(camera);
		renderer.render();	
		
		
		game.batch.begin();
		game.batch.draw(imgMarble, xpos - xoffs, ypos - yoffs);
		
		game.renderthederby(delta);
		
		// Punktehintergrund anzeigen
		game.batch.draw(game.imgPointBox1, 44, 770);

		// Ueberschrift Punktestand
		game.fontwestern.draw(game.batch, "POINTS", 68, game.yScale - 446);
		
		// container fuer den Punktstand
		game.fontdigit.draw(game.batch, " " + pointsRemaining, 68, game.yScale - 476);	
		
		game.batch.end();

// ********************************************************
// *********** Kinematik der Kugel mit Rollfaktor *********
// ********************************************************
		
		// hole das Kippen (in Neigerichtung)
		float dx = accelX - Gdx.input.getAccelerometerX();
		if (dx < -5.0) dx = -5.0f;
		if (dx > 5.0) dx = 5.0f;
		float dy = accelY - Gdx.input.getAccelerometerY();
		if (dy < -5.0) dy = -5.0f;
		if (dy > 5.0) dy = 5.0f;
	  
		// neuen Vektor berechnen
	  vectorX += dx / aMaxAcc[gameVariant];
	  vectorY += dy / aMaxAcc[gameVariant];
	  
	  // calculate angle and speed
	  movSpeed = (float)Math.sqrt(vectorX * vectorX + vectorY * vectorY);
	  movVector = (float)Math.asin(vectorY / movSpeed);
	  
	  // Scaling both components by the same ratio keeps the direction and caps the length. For
	  // example, (40, 30) has speed 50, and with a cap of 30 it becomes (24, 18).
	  if (movSpeed > aMaxSpeed[gameVariant]) {
	  
		  // limit the speed
	  	vectorX = vectorX * aMaxSpeed[gameVariant] / movSpeed;
	  	vectorY = vectorY * aMaxSpeed[gameVariant] / movSpeed;	  	
	  	movSpeed = aMaxSpeed[gameVariant];
	  }
	  
	  // save last good position
	  oldX = xpos;
	  oldY = ypos;
	  
	  // Bewegung der Kugel mit Richtung und Entfernung (den Vektoren)
	  // und Rollfaktor
	  xpos += vectorX  * delta * aSpeedFactor[gameVariant];
	  ypos += vectorY  * delta * aSpeedFactor[gameVariant];
	  
	  // each step the speed decreases by a given percent (e.g. 10%)
	  vectorX *= aBrake[gameVariant];
	  vectorY *= aBrake[gameVariant];
	  
// calculate the new position in tile coordinates
		int nTileX = (int)(xpos / tileW), nTileY = (int) (ypos / tileW);
	  int nOldTileX = (int)(oldX / tileW), nOldTileY = (int) (oldY / tileW);	  
	  
	  // wall collisions only for round marbles
	  if (bMarbleIsRound)
	  {
	  // The axis with the larger velocity component is resolved first, then the other axis. A
	  // diagonal tile is tried only when the straight neighbour on that axis is free.
	  if (Math.abs(vectorX) > Math.abs(vectorY)) {
	  if (vectorX > 0) {
		  	// On a hit, the marble is placed back against the tile edge, and its velocity on that
		  	// axis is reversed and scaled by aFlummi. For example, 10 becomes -4 with 0.4.
		  	if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY)) { xpos = ((nTileX + 1) * (int) tileW - yoffs); vectorX = -vectorX * aFlummi[gameVariant]; }		  	
		  	if (vectorY > 0) {
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY + 1)) { ypos = ((nTileY + 1) * (int) tileH - xoffs); vectorY = -vectorY * aFlummi[gameVariant]; }
		  		else if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY + 1)) { ypos = ((nTileY + 1) * (int) tileH - xoffs); vectorY = -vectorY * aFlummi[gameVariant]; }
		  	}
		  	else {
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY - 1)) { ypos = nTileY * (int) tileH + yoffs; vectorY = -vectorY * aFlummi[gameVariant]; }
				  else if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY - 1)) { ypos = nTileY * (int) tileH + yoffs; vectorY = -vectorY * aFlummi[gameVariant]; }		  		
		  	}		  	
		  }
	  else {
		  	if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY)) { xpos = (nTileX * (int) tileW + yoffs); vectorX = -vectorX * aFlummi[gameVariant]; }		  	
		  	if (vectorY > 0) {
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY + 1)) { ypos = ((nTileY + 1) * (int) tileH - xoffs); vectorY = -vectorY * aFlummi[gameVariant]; }
		  		else if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY + 1)) { ypos = ((nTileY + 1) * (int) tileH - xoffs); vectorY = -vectorY * aFlummi[gameVariant]; }
		  	}
		  	else
		  	{
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY - 1)) { ypos = nTileY * (int) tileH + yoffs; vectorY = -vectorY * aFlummi[gameVariant]; }
		  		else if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY - 1)) { ypos = nTileY * (int) tileH + yoffs; vectorY = -vectorY * aFlummi[gameVariant]; } 		  		
		  	}		  	
		  }
	  }
	  else {		  
		  	// Vertical movement dominates here, so the Y wall is handled before the X walls.
		  	if (vectorY > 0) { 
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY + 1)) { ypos = ((nTileY + 1) * (int) tileH - yoffs); vectorY = -vectorY * aFlummi[gameVariant]; }
		  		if (vectorX > 0)
		  		{
		  			if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY)) { xpos = ((nTileX + 1) * (int) tileW - xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  			else if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY + 1)) { xpos = ((nTileX + 1) * (int) tileW - xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  		}
		  		else
		  		{
		  			if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY)) { xpos = (nTileX * (int) tileW + xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  			else if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY + 1)) { xpos = (nTileX * (int) tileW + xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }		  			
		  		}
		  	} 
		  	else
		  	{
		  		if (checkWallCollision(layerCollision, nOldTileX, nOldTileY - 1)) { ypos = nTileY * (int) tileH + yoffs; vectorY = -vectorY * aFlummi[gameVariant]; }
		  		if (vectorX > 0)
		  		{
		  			if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY)) { xpos = ((nTileX + 1) * (int) tileW - xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  			else if (checkWallCollision(layerCollision, nOldTileX + 1, nOldTileY - 1)) { xpos = ((nTileX + 1) * (int) tileW - xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  		}
		  		else
		  		{
		  			if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY)) { xpos = (nTileX * (int) tileW + xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }
		  			else if (checkWallCollision(layerCollision, nOldTileX - 1, nOldTileY - 1)) { xpos = (nTileX * (int) tileW + xoffs); vectorX = -vectorX * aFlummi[gameVariant]; }  		
		  		}
		  	} 		  			  	
		  }
	  }	  		
		
	  // Kollision mit anderen Ebenen?
	  if (aWithHoles[gameVariant])
		  if (checkWallCollision(holeCollision, nOldTileX, nOldTileY)) { holeHitted = true; xpos = aStartXPos[gameVariant]; ypos = aStartYPos[gameVariant]; if (game.settingGameSounds) failSound.play(); if (game.settingGameVibration) Gdx.input.vibrate(100); }
	  // targetReached makes the win sound and vibration fire only once. It also stops the point
	  // countdown below.
	  if (checkWallCollision(targetCollision, nOldTileX, nOldTileY) && !targetReached) { if (game.settingGameSounds) winSound.play(); if (game.settingGameVibration) Gdx.input.vibrate(new long[] {0,200,300,200}, -1); targetReached = true; }	  
	  
	// The countdown runs only while points are left and the target is not reached. Reaching the
	// target keeps the remaining points as the score.
	if (pointsRemaining > 0 && !targetReached) {
		// ein Punktstand
		if (TimeUtils.nanoTime() - lastCountTime > nextCountTime)
		{
			lastCountTime = TimeUtils.nanoTime();
		
			pointsRemaining--;
			// The current points are passed to game.storeActualPoints on every decrement.
			game.storeActualPoints(pointsRemaining);
						
			if (pointsRemaining == 0) {
				if (game.settingGameVibration) Gdx.input.vibrate(new long[] {0,200,300,200}, -1);
				if (game.settingGameSounds) failSound.play();				
			}
		}
	  }	  
	  else {	  
	  // Once the game is over, the result screen follows after 2 s. It is entered only once,
	  // because dispose is called and the screen is replaced.
	  timeSinceOver += delta; // Zeit zaehlen bis zur Menureuckkehr
	  if (timeSinceOver > 2.0f) {
		  game.enterPoints(game.ownPlayerNumber, pointsRemaining);
		  game.setScreen(new GameFinished(game)); // zurück zum Finale
		  dispose();		  
	  }
  }
	}
	
	// check all collisions
	private boolean checkWallCollision(TiledMapTileLayer checkLayer, int tx, int ty) {
				
		// negative tile rows are clamped to row 0
		if (ty < 0) ty = 0;
			
		// A missing cell makes getCell return null, and the call on it throws. The catch turns
		// this, and coordinates outside the layer, into "no tile". A tile with id 0 also counts as
		// empty.
		TiledMapTile tile;
		Rectangle rect = new Rectangle();
		rect.width = tileW; // assumes we want to check the collision for a particular point, 
		rect.height = tileH; // so the width to tileW and height to tileH
		
		Circle marble = new Circle();
		// The circle centre is truncated to whole pixels.
		marble.x = (int)xpos; // center of the marble
		marble.y = (int)ypos; // center of the marble
		marble.radius = xoffs; // marbles should be symmetric
		
// first we check if the actual tile cell has a tile, if not it means is empty and so no collision
		try {
		// get the tile at the given tile coordinates
		tile = checkLayer.getCell(tx, ty).getTile();		
		}		
		catch (Exception e) { tile = null; } // it threw an exception => no tile here		
		
		if (tile != null && tile.getId() != 0) {
		
		rect.x = tx * tileW; // position of the tile we are checking
		rect.y = ty * tileH; // position of the tile we are checking		
		
		if (Intersector.overlaps(marble, rect)) {
			// intersection!
			return true;
		}
		}		
		return false;		
	}
		
	@Override
	public void pause() {		
		// The time of leaving the app is stored in SkillDerby.timePoweredOff. resume sets it back
		// to 0.
		SkillDerby.timePoweredOff = System.currentTimeMillis();		
	}

	@Override
	public void resume() {		
		SkillDerby.timePoweredOff = 0;
	}

	@Override
	public void dispose() {
		// dispose all resources that were not in the atlas
		map.dispose();
		renderer.dispose();
		failSound.dispose();
		winSound.dispose();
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

}
