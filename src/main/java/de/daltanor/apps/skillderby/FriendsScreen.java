/*
 * Runs the club screen, where the player sees their current club code, copies it to the clipboard,
 * or pastes or types a 12-character code to join another club, and can also leave or create a
 * club. The constructor builds and wires every scene2d widget. Each club action goes through a
 * game method and a confirmation dialog built by showPopupMessage. The back button, the Back key
 * and confirmed dialogs all switch to game.mainmenu and then call dispose, which flushes
 * preferences and frees the stage, textures and skin. render draws the background and menu box
 * with the shared batch, then the stage on top of them.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public class FriendsScreen implements Screen {
	
	final SkillDerby game;
	
	OrthographicCamera camera;
	private Stage stage;
    private Skin skin;
    
    Clipboard clipboard;
	
    float stateTime;
    
    TextField currentCodeField;
    TextField newCodeField;
    
    TextureAtlas.AtlasRegion imgIconCopy, imgIconPaste;
	
    /**
     * Static, so these are shared by every instance; each construction assigns freshly loaded
     * textures, and dispose frees whichever pair is currently assigned.
     */
    static Texture backgroundTexture;
    static Texture menuboxTexture;
	
	public FriendsScreen(final SkillDerby gam) {
		
		game = gam;
		
		// load the skin
        FileHandle skinFile = Gdx.files.internal("ui/uiskin.json");
        // Owned by this screen and freed in dispose; the dialogs below also build with it.
        skin = new Skin(skinFile);
		
        clipboard = Gdx.app.getClipboard();
        
        backgroundTexture = new Texture("emptyback.jpg");
        menuboxTexture = new Texture("menubox1.png");
        
		//
		// Initialise Scene2d for UI
		//
		
		StretchViewport viewport = new StretchViewport(game.xScale, game.yScale);
		// The viewport's world size is game.xScale by game.yScale, so all the hard-coded positions
		// below, such as (180, 950), are in those virtual units and get stretched to the window.
		stage = new Stage(viewport);
		
		imgIconCopy = gam.atlas.findRegion("iconcopy");
		imgIconPaste = gam.atlas.findRegion("iconpaste");
		
		TextButton backbutton = new TextButton("Zurück", skin);
		backbutton.setSize(360,100);
		backbutton.setPosition(180,50);
		stage.addActor(backbutton);
		backbutton.addListener(new ClickListener() {
    		public void clicked(InputEvent event, float x, float y) {
    			game.setScreen(game.mainmenu);
  				// The screen is switched first and disposed afterwards; once disposed, the stage
  				// and skin are gone, so this instance must not be shown again.
  				dispose();
    		}
    	});
		
		Label currentCodeLabel = new Label("aktueller Club-Code", skin);
		currentCodeLabel.setPosition(180, 950);
		stage.addActor(currentCodeLabel);

		// Prefilled with game.settingActualFriendCode and disabled, so it only displays the code;
		// the 12-character limit matches the length the paste check expects.
		currentCodeField = new TextField(game.settingActualFriendCode, skin);
		currentCodeField.setPosition(180, 890);
		currentCodeField.setAlignment(Align.center);
		currentCodeField.setSize(360, 56);
		currentCodeField.setMaxLength(12);
		currentCodeField.setDisabled(true);
		stage.addActor(currentCodeField);
		
		ImageButton copyButton = new ImageButton(new TextureRegionDrawable(imgIconCopy));
		copyButton.setPosition(550,885);
		copyButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				Gdx.input.vibrate(70);
				// Copies the game setting rather than the field's text.
				clipboard.setContents(game.settingActualFriendCode);
			}
		});
		stage.addActor(copyButton);

		ImageButton pasteButton = new ImageButton(new TextureRegionDrawable(imgIconPaste));
		pasteButton.setPosition(110,575);
		// The clipboard is read once, at construction. The paste button is added to the stage only
		// when that snapshot is exactly 12 characters long, so "ABC" (length 3) or a null
		// clipboard leaves it off screen.
		final String clipboardText = clipboard.getContents();
		if(clipboardText != null)
		{
			if(clipboardText.length() != 12)
			{
				pasteButton.setDisabled(true);
			}
			else
			{
				pasteButton.addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						if(clipboardText != null && clipboardText.length() == 12)
						{
							Gdx.input.vibrate(70);
							// Reads the clipboard again at click time, so the field receives
							// whatever the clipboard holds at that moment, not the snapshot
							// checked above.
							newCodeField.setText(clipboard.getContents());
						}
					}
				});
				stage.addActor(pasteButton);
			}
		}
		
		TextButton leaveClubButton = new TextButton("Club verlassen", skin, "small");
		leaveClubButton.setSize(360,80);
		leaveClubButton.setPosition(180,800);
		stage.addActor(leaveClubButton);
		leaveClubButton.addListener(new ClickListener() {
    		public void clicked(InputEvent event, float x, float y) {
    			// result gets the object passed to button(): true for "OK" and false for "Abbr.",
    			// so only OK sends the leave request.
    			Dialog popup = new Dialog("", skin, "dialog") {
                    public void result(Object obj) {
                    	if((boolean)obj)
                    	{
                    		if(game.sendLeaveFriendsClub())
                    		{
                    			// The field is cleared only when the request reports success, but
                    			// OK returns to the main menu either way.
                    			currentCodeField.setText("");
                    		}
                    		game.setScreen(game.mainmenu);
                    		// Dialog declares no dispose, so this calls the enclosing screen's
                    		// dispose.
                    		dispose();
                    	}
                        hide();
                    }
                };
                showPopupMessage(popup,"Club verlassen ?", 0, true);
    		}
    	});

		TextButton createClubButton = new TextButton("neuen Club erstellen", skin, "small");
		createClubButton.setSize(360, 80);
		createClubButton.setPosition(180, 700);
		stage.addActor(createClubButton);
		createClubButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				Dialog popup = new Dialog("", skin, "dialog") {
					public void result(Object obj) {
						if((boolean)obj)
						{
							// Same flow as leaving: on OK the create request is sent, the code
							// field is cleared on success, and the player returns to the menu.
							if(game.sendCreateFriendsClub())
                    		{
                    			currentCodeField.setText("");
                    		}
							game.setScreen(game.mainmenu);
							dispose();
						}
						hide();
					}
				};
				showPopupMessage(popup,"Club erstellen ?", 0, true);
			}
		});
		
		Label newCodeLabel = new Label("neuer Club-Code:", skin);
		newCodeLabel.setPosition(180, 640);
		stage.addActor(newCodeLabel);
		
		newCodeField = new TextField("", skin);
		newCodeField.setPosition(180,580);
		newCodeField.setAlignment(Align.center);
		newCodeField.setSize(360, 56);
		newCodeField.setMaxLength(12);
		newCodeField.setDisabled(false);
		stage.addActor(newCodeField);

		TextButton joinButton = new TextButton("Club beitreten", skin, "small");
		joinButton.setSize(360,80);
		joinButton.setPosition(180,510);
		stage.addActor(joinButton);
		joinButton.addListener(new ClickListener() {
    		public void clicked(InputEvent event, float x, float y) {
    			// The join request is sent as soon as the button is clicked, before any dialog
    			// appears; the dialog is only a notice.
    			game.sendEnterFriendsClub(newCodeField.getText());
    			Dialog popup = new Dialog("", skin, "dialog") {
                    public void result(Object obj) {
                    	if((boolean)obj)
                    	{
                    		game.setScreen(game.mainmenu);
                    		dispose();
                    	}
                        hide();
                    }
                };
                // hasAbort is false, so the dialog offers only OK (result true), which returns to
                // the menu.
                showPopupMessage(popup,"Anfrage wird\nverarbeitet", 0, false);
    		}
    	});

    	// Back key returns to the main menu
	  	Gdx.input.setCatchKey(Keys.BACK, true);
	  	// The stage gets each event first; the adapter after it handles Back, and its false return
	  	// does not mark the key as consumed.
	  	InputMultiplexer im = new InputMultiplexer();
	  	im.addProcessor(stage);
	  	im.addProcessor(new InputAdapter()
	  	{
	  		@Override
			public boolean keyUp(int keycode) {
	  	    	if (keycode == Keys.BACK){
	  		    	game.setScreen(game.mainmenu);
	  		    	dispose();
	  			}
	  	       return false;
	  		}
	  	});
	  	Gdx.input.setInputProcessor(im);
		
		camera = new OrthographicCamera();
		camera.setToOrtho(false, game.xScale, game.yScale);
		
		stateTime = 0;
		
	}
	
	/**
	 * Sizes the dialog to 600×400, adds a centred yellow chalk label, an "OK" button that yields
	 * true and, if hasAbort is set, an "Abbr." button that yields false, then shows it on this
	 * stage; the caller's result() override acts on the value.
	 */
	void showPopupMessage(Dialog popup, String aPopString, long l, Boolean hasAbort)
	{
		popup.setWidth(600);
		popup.setHeight(400);
		popup.align(Align.center);
		Label.LabelStyle style = new Label.LabelStyle(game.fontchalk, Color.valueOf("FFFF40"));
		Label label = new Label(aPopString, style);
		label.setAlignment(Align.center);
		popup.text(label);
		popup.button("OK", true);
		if(hasAbort)
			popup.button("Abbr.", false);
        popup.show(stage);
	}

	@Override
	public void show() {
	}

	@Override
	public void render(float delta) {
		
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    
		stateTime += Gdx.graphics.getDeltaTime();
		
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);
		game.batch.begin();
		// The background is drawn at the origin and the menu box at (84, 490) before the stage, so
		// the widgets appear on top of both.
		game.batch.draw(backgroundTexture, 0, 0);
		game.batch.draw(menuboxTexture, 84, 490);
		game.batch.end();
		
		// Each step is capped at 1/30 s, so a 0.5 s frame (for example after resuming) only
		// advances stage actions by about 0.033 s.
		stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Passing true re-centres the camera on the virtual area after each resize.
		stage.getViewport().update(width, height, true);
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
		game.prefs.flush(); // make sure all preferences are set permanently
		stage.dispose();
		backgroundTexture.dispose();
		menuboxTexture.dispose();
		skin.dispose();
	}
	
}
