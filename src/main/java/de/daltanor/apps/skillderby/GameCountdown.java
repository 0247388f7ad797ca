/*
 * Shows the countdown before each round. It draws a preview background for the selected game with
 * the highscore, or a training banner, and plays an animated 3, 2, 1, GO with sounds and
 * vibration. The constructor picks the background, loads the four animation sheets and sounds, and
 * plays the first tick. render advances the countdown once for each elapsed second of nanoTime.
 * 1.5 s after GO it disposes the screen and calls game.startNewRound. dispose frees every texture,
 * including the sheets, which are reachable only through their animation frames.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Animation.PlayMode;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;

public class GameCountdown implements Screen {

	final SkillDerby game;
		
	OrthographicCamera camera;
	
	Animation<TextureRegion> animCountdown3, animCountdown2, animCountdown1, animCountdown0;
	/**
	 * Every countdown sheet is a 4×4 grid, giving 16 frames per animation.
	 */
	private static final int   FRAME_COLS = 4;
	private static final int   FRAME_ROWS = 4;

    Texture backgroundTexture;
    Texture textureTrainingBanner;
    
    int xposHighscore, yposHighscore;
    
    // interval between two countdown steps in nanoseconds
    final long nextCountTime = 1000000000L;
    /**
     * nanoTime of the last countdown step; render compares it against nextCountTime.
     */
    long lastCountTime;
    
    Sound cntsnd1, cntsnd2;
        
    /**
     * Seconds since GO, summed from render's delta.
     */
    float timeSinceOver;
    float stateTime;
    /**
     * Values 3 to 1 show the digit animations and 0 shows GO. The starting value 4 draws no
     * number, because render only draws a frame when countdown is 3 or less.
     */
    int countdown;
    
    float accel;
    
    /**
     * The three arrays run in parallel and are indexed by game.whichgame-1, so they must keep the
     * same length, 20. For example, whichgame 8 gives index 7, "prev2", with the highscore at (42,
     * 681).
     */
    private final String[] aPreviewNames = {"prev1", "prevlaba", "prevlaba", "prevlaba", "prevlaba", "prevlaba", "prevlaba", "prev2", "prevlabb", "prevlabb", "prevmem", "prevmem", "prevmole", "prevlabs", "prevlabs", "prev3", "prevmem", "prevfall1", "prevfall1", "prevfall2" };
	private final int[] aHSxpos = {364, 86, 86, 86, 86, 86, 86, 42, 69, 69, 411, 411, 411, 377, 377, 364, 411, 377, 377, 377 };
	private final int[] aHSypos = {682, 600, 600, 600, 600, 600, 600, 681, 361, 361, 361, 361, 511, 661, 661, 682, 361, 661, 661, 661 };

	public GameCountdown(final SkillDerby gam)
	{
		game = gam;

		if(game.isTraining && !game.isSingleGame)
		{
			// A new game is picked before the preview is chosen, so in training the background
			// matches the game that is about to start.
			game.selectNewGame();
		}

		// select preview background
		if(game.whichgame>0 && game.whichgame<=aPreviewNames.length)
		{
			// Only whichgame values from 1 to 20 reach here; any other value, such as 0, falls
			// back to racelane.jpg with the highscore at (50, 60).
			backgroundTexture = new Texture("prev/"+aPreviewNames[game.whichgame-1]+".jpg");
			xposHighscore = aHSxpos[game.whichgame-1];
			yposHighscore = aHSypos[game.whichgame-1];
		}
		else
		{
			xposHighscore = 50;
			yposHighscore = 60;
			backgroundTexture = new Texture("racelane.jpg");
		}

		textureTrainingBanner = new Texture("brdtraining.png");
		
		animCountdown3 = extractAnimFromPNG("animsheetcnt3.png", FRAME_ROWS, FRAME_COLS, 0.08f, Animation.PlayMode.NORMAL);
		animCountdown2 = extractAnimFromPNG("animsheetcnt2.png", FRAME_ROWS, FRAME_COLS, 0.08f, Animation.PlayMode.NORMAL);
		animCountdown1 = extractAnimFromPNG("animsheetcnt1.png", FRAME_ROWS, FRAME_COLS, 0.08f, Animation.PlayMode.NORMAL);
		animCountdown0 = extractAnimFromPNG("animsheetcnt0.png", FRAME_ROWS, FRAME_COLS, 0.1f, Animation.PlayMode.NORMAL);

		cntsnd1 = Gdx.audio.newSound(Gdx.files.internal("cntdwn1.wav"));
		cntsnd2 = Gdx.audio.newSound(Gdx.files.internal("cntdwn2.wav"));
		
		camera = new OrthographicCamera();
		camera.setToOrtho(false, game.xScale, game.yScale);
		
		timeSinceOver = 0;
		stateTime = 0;
		countdown = 4; // Countdown starts with 3, 2, 1 and count 0 with GO!
		lastCountTime = TimeUtils.nanoTime();
		if (game.settingGameSounds) cntsnd1.play();
		accel = Gdx.input.getAccelerometerX(); // initial accelerometer reading
	}

    /**
     * Cuts the sheet into a grid of equal cells and lists them row by row. A 400×400 sheet with
     * 4×4 cells gives sixteen 100×100 frames, ordered across each row from top to bottom. The
     * sheet texture is not kept anywhere else, so dispose reaches it through the first frame.
     */
    Animation<TextureRegion> extractAnimFromPNG(String aTexture, int rows, int cols, float playspeed, PlayMode playmode) {
        Texture sheet = new Texture(Gdx.files
                .internal(aTexture));
    	TextureRegion[][] tmp = TextureRegion.split(sheet,
    			sheet.getWidth() / cols, sheet.getHeight() / rows);
    	TextureRegion[] anim = new TextureRegion[rows * cols];
    	int index = 0;
    	
    	for (int i = 0; i < rows; i++) {
    		for (int j = 0; j < cols; j++) {
    			anim[index++] = tmp[i][j];
    		}
    	}

        // playspeed is the time per frame: 16 frames at 0.08 s last 1.28 s, so with a one-second
        // step the animation is restarted after about 12 frames.
        Animation<TextureRegion> frameAnimation = new Animation<TextureRegion>(playspeed, anim);
        frameAnimation.setPlayMode(playmode);     
        
        return frameAnimation;
    }

	@Override
	public void show() {
		// Back is caught and the adapter reports it as handled without acting on it, so the
		// countdown cannot be left with Back.
		Gdx.input.setCatchKey(Keys.BACK, true);
		// swallow the back key during the countdown
		Gdx.input.setInputProcessor(new InputAdapter() {
			@Override
			public boolean keyUp(int keycode) {
				return keycode == Keys.BACK;
			}
		});

	}

	
	@Override
	public void render(float delta) {
		
		// Set Background to dark blue color
		Gdx.gl.glClearColor(0, 0, 0.3f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    
		stateTime += Gdx.graphics.getDeltaTime();
	
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);
		// Draw textures
		TextureRegion animFrame;
		// For countdown 4 the default branch picks the GO animation, but it is not drawn until
		// countdown reaches 0.
		switch (countdown) {
		  case 3: 
		    animFrame = animCountdown3.getKeyFrame(stateTime, true);
		    break;
		  case 2: 
		    animFrame = animCountdown2.getKeyFrame(stateTime, true);
		    break;
		  case 1: 
		    animFrame = animCountdown1.getKeyFrame(stateTime, true);
		    break;
		  default: 
			animFrame = animCountdown0.getKeyFrame(stateTime, true);
		}
		
		game.batch.begin();

		game.batch.draw(backgroundTexture, 0, 0);
	    // Shown while the round needs the tilt sensor; the constructor takes an initial X reading
	    // into accel.
	    if(game.isAccNeeded)
	    {
	    	game.fontchalk.draw(game.batch, "Bitte das Handy gerade halten, Neigungssensor wird kalibriert...", 10, 60, 700, Align.center, true);
	    }
	    if(!game.isTraining)
	    {
	    	game.fontchalk.setColor(Color.WHITE);
	    	// The highscore lines are placed relative to the per-preview position: the period
	    	// caption, then the score 30 units lower, then the player 110 units below the base.
	    	game.fontchalk.draw(game.batch, "der letzten " + game.hiscorePeriod + " Tage", xposHighscore+1, yposHighscore - 10);

	    	game.fontwestern60.setColor(Color.YELLOW);
	    	game.fontwestern60.draw(game.batch, ""+game.highscore, xposHighscore + 70, yposHighscore - 40);

	    	game.fontchalk.setColor(Color.YELLOW);
	    	game.fontchalk.draw(game.batch, game.highplayer, xposHighscore+5, yposHighscore - 110);
	    }
	    else
	    {
	    	game.batch.draw(textureTrainingBanner, xposHighscore+30, yposHighscore - 250);
	    }
	        
	    if(countdown <= 3)
	        game.batch.draw(animFrame,135, 175, 450, 450);
	        
	    // Called between begin and end, so whatever it draws goes into the same batch.
	    game.renderthederby(delta);
	  game.batch.end();

	  // Cause new Countdown
	  if(countdown>0)
	  {
		// 1,000,000,000 ns is one second. Starting at 4 with a tick, the value goes to 3, 2 and 1
		// at seconds 1, 2 and 3 with a tick each, then to 0 at second 4 with the GO sound.
		if(TimeUtils.nanoTime() - lastCountTime > nextCountTime)
		{
	      lastCountTime = TimeUtils.nanoTime();
	      countdown--;
	      stateTime=0; // new start for animation
	      if(countdown>0) // Count down
	      {
		    if (game.settingGameSounds) cntsnd1.play();
	        if(game.settingGameVibration)
	        {
	          Gdx.input.vibrate(20); 
	        }
	      }
	      else // GO!
	      {
	    	if (game.settingGameSounds) cntsnd2.play();
	        if(game.settingGameVibration)
	        {
	          Gdx.input.vibrate(50); // longer vibration
	        }
	      }
		 }
	  }
	  else
	  {
		  // From here on, time is counted with render's delta, not with nanoTime.
		  timeSinceOver += delta;
		  if(timeSinceOver>1.5f)
		  {
			  // Assets are freed before the next round starts, so this screen must not be rendered
			  // again.
			  dispose();
			  game.startNewRound();
		  }
	  }
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
      // Records when the app was paused in the shared static field; resume sets it back to 0.
      SkillDerby.timePoweredOff = System.currentTimeMillis();
	}

	@Override
	public void resume() {
	  SkillDerby.timePoweredOff = 0;
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
		backgroundTexture.dispose();
		textureTrainingBanner.dispose();
		// each animation's frames lie on the one sheet that extractAnimFromPNG loaded for it
		animCountdown3.getKeyFrames()[0].getTexture().dispose();
		animCountdown2.getKeyFrames()[0].getTexture().dispose();
		animCountdown1.getKeyFrames()[0].getTexture().dispose();
		animCountdown0.getKeyFrames()[0].getTexture().dispose();
		cntsnd1.dispose();
		cntsnd2.dispose();
	}

}
