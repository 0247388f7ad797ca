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
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;

import de.daltanor.apps.skillderby.MyOnlineGame.connstate;

public class GameFinished implements Screen {

	final SkillDerby game;
	Texture backgroundTexture;
	static AtlasRegion imgGameScale;
	static AtlasRegion imgScaleTxt1;
	static AtlasRegion imgScaleTxt2;
	static AtlasRegion imgArrowMin;
	static AtlasRegion imgArrowMax;
	static AtlasRegion imgArrow;
	AtlasRegion textureBonusStar;
	AtlasRegion textureBuyStep;
	AtlasRegion textureBonusStep;
	Texture sprtWait;
	Animation<TextureRegion> animWait;
	Sound cashsnd1;
	Sound horsesnd1;
	Sound derbiendsnd1;

	float timeout; // 3 Sekunden warten nach 1.5 Sekunden Zeit zwischen den
					// Schritten
	float timeSinceOver; // seit das Spiel vorbei ist und die Spieler Schritte
							// bekommen haben
	float stateTime; // fuer die Animation "Warte...."
	int countdown; // Countdown während die Spieler verrückt werden
	final long nextCountTime = 1500000000L; // 1,5 Sekunden zwischen den
											// Schritten
	long lastCountTime;

	int[] playerSteps = new int[SkillDerby.PLAYERCOUNT]; // Anzahl der Schritte mit denen die Spieler
									// verrückt werden
	boolean[] playerBonus = new boolean[SkillDerby.PLAYERCOUNT];

	OrthographicCamera camera; // Will be used to convert from window
								// coordinates to viewport coordinates
	Vector3 touchPos = new Vector3(); // Position an der getoucht wurde
	private float yPosDestination; // Y-Position in der Skala für anzuzeigende
									// Punktzahl
	private float yPosArrow; // Y-Position in der Skala für den Pfeil
	private final int yPosMin = 137; // Minimale Y-Position in der Skala für
										// anzuzeigende Punktzahl
	private final int yPosMax = 581; // Maximale Y-Position in der Skala für
										// anzuzeigende Punktzahl

	boolean isHighscoreDone; // gesetzt sobald Bonusschritte und neue
								// Highscores berücksichtigt wurden

	private boolean stepBought; // gesetzt wenn der Zusatzschritt
								// gekauft wurde

	public GameFinished(final SkillDerby game) {
		this.game = game;

		// The own player is marked finished as soon as this screen is created, so its points are
		// shown instead of the waiting animation.
		game.playerFinished[game.ownPlayerNumber] = true;

		backgroundTexture = new Texture("gamefinish.jpg");

		imgGameScale = game.atlas.findRegion("gamescale");
		imgScaleTxt1 = game.atlas.findRegion("scaletxt1");
		imgScaleTxt2 = game.atlas.findRegion("scaletxt2");
		imgArrowMin = game.atlas.findRegion("arrowmin");
		imgArrowMax = game.atlas.findRegion("arrowmax");
		imgArrow = game.atlas.findRegion("arrow2");
		textureBonusStar = game.atlas.findRegion("hiscrstar");
		textureBuyStep = game.atlas.findRegion("buystep");
		textureBonusStep = game.atlas.findRegion("bonus1");

		sprtWait = new Texture(Gdx.files.internal("wait1.png"));
		// The wait sheet is cut into a 4x4 grid; the loop copies the rows in order into 16 frames
		// played at 0.1 s each.
		TextureRegion[][] tmp = TextureRegion.split(sprtWait, sprtWait.getWidth() / 4, sprtWait.getHeight() / 4);
		TextureRegion[] walkFrames = new TextureRegion[4 * 4];
		int index = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				walkFrames[index++] = tmp[i][j];
			}
		}
		animWait = new Animation<TextureRegion>(0.1f, walkFrames);
		animWait.setPlayMode(PlayMode.LOOP);

		cashsnd1 = Gdx.audio.newSound(Gdx.files.internal("cash.wav"));
		horsesnd1 = Gdx.audio.newSound(Gdx.files.internal("gallopping1.mp3"));
		derbiendsnd1 = Gdx.audio.newSound(Gdx.files.internal("bell1.mp3"));

		// create the camera
		camera = new OrthographicCamera();
		camera.setToOrtho(false, game.xScale, game.yScale);

		for (int i = 0; i < SkillDerby.PLAYERCOUNT; i++)
			playerBonus[i] = false;

		isHighscoreDone = false;
		timeSinceOver = 0f;
		stateTime = 0f;
		// Countdown starts at 4, the phase that waits for all players to finish.
		countdown = 4;
		yPosArrow = yPosMin;
		// Points at or beyond the limits are clamped to the ends of the scale, which also avoids
		// dividing by a zero point range.
		if (game.playerPoints[game.ownPlayerNumber] <= game.minPoints)
			yPosDestination = yPosMin;
		else if (game.playerPoints[game.ownPlayerNumber] >= game.maxPoints)
			yPosDestination = yPosMax;
		else {
			int pointdiff = game.maxPoints - game.minPoints;
			// Linear mapping of own points to the scale: e.g. min 0, max 100, 50 points gives 137
			// + 0.5 * 444 = 359.
			yPosDestination = yPosMin
					+ (float) (game.playerPoints[game.ownPlayerNumber] - game.minPoints) / pointdiff
							* (yPosMax - yPosMin);
		}

		touchPos.set(0, 0, 0);
		stepBought = false;

		lastCountTime = TimeUtils.nanoTime();
	}

	@Override
	public void render(float delta) {
		// clear the screen with a dark blue color. The
		// arguments to glClearColor are the red, green
		// blue and alpha component in the range [0,1]
		// of the color to be used to clear the screen.
		Gdx.gl.glClearColor(0, 0, 0.3f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		stateTime += Gdx.graphics.getDeltaTime(); // For animation

		// tell the camera to update its matrices.
		camera.update();

		// tell the SpriteBatch to render in the
		// coordinate system specified by the camera.
		game.batch.setProjectionMatrix(camera.combined);

		// begin a new batch
		game.batch.begin();
		game.batch.draw(backgroundTexture, 0, 0);

		if (!game.isSingleGame) {
			for (int i = 0; i < SkillDerby.PLAYERCOUNT; i++) {
				// draw player
				game.fontwestern60.draw(game.batch, game.playerName[i], 20, 800 - i * 80 - 200);

				if (game.playerFinished[i])
					// draw points
					game.fontdigit60.draw(game.batch, "" + game.playerPoints[i], 560,
							800 - i * 80 - 200);
				else {
					// draw waiting animation
					TextureRegion frame = animWait.getKeyFrame(stateTime, true);
					game.batch.draw(frame, 560, 800 - i * 80 - 260);
				}

				// draw steps
				if (playerSteps[i] > 0)
					game.fontdigit60.draw(game.batch, "+" + playerSteps[i], 650, 800 - i * 80 - 200);
				if (playerBonus[i])
					game.batch.draw(textureBonusStar, 400, 800 - i * 80 - 270);
				if (game.bonusSteps[i] > 0) {
					game.batch.draw(textureBonusStep, 335, 800 - i * 80 - 270);
					game.fontchalk60.setColor(Color.GREEN);
					game.fontchalk60.draw(game.batch, "+" + game.bonusSteps[i], 360, 800 - i * 80 - 210);
				}
			}

			// zeige Anzahl Pokale
			if (!game.isTraining) {
				// Buying needs 2 cups; with fewer, only the hint is shown, and after the step
				// phase the offer is hidden.
				if (game.ownPlayerPocals < 2) {
					// anzeigen dass man zu wenig Pokale hat
					game.fontchalk.setColor(Color.YELLOW);
					game.fontchalk.draw(game.batch, "Du hast " + game.ownPlayerPocals + " Pokale. Du brauchst 2 Pokale",
							0, 110, game.xScale, Align.center, false);
					game.fontchalk.draw(game.batch, "um 3 Zusatzschritte zu kaufen.", 0, 70, game.xScale,
							Align.center, false);
					game.fontchalk.draw(game.batch, "Verdiene Pokale mit neuen Highscores.", 0, 30, game.xScale,
							Align.center, false);
				} else {
					if (countdown > 0) {
						// anzeigen wieviele Pokale man noch hat
						final int textWidth = 520;
						game.fontchalk.setColor(Color.GREEN);
						game.fontchalk.draw(game.batch, "Du hast " + game.ownPlayerPocals + " Pokale.", 0, 110, textWidth,
								Align.center, false);
						game.fontchalk.draw(game.batch, "F\u00fcr 2 Pokale kannst", 0, 70, textWidth, Align.center, false);
						game.fontchalk.draw(game.batch, "du 3 Zusatzschritte kaufen.", 0, 30, textWidth, Align.center,
								false);
						game.batch.draw(textureBuyStep, 530, 50);
					}
				}
			}
		} else { // Einzelspiel
			game.batch.draw(imgGameScale, 337, 147);
			game.batch.draw(imgArrowMin, 337 + 84, yPosMin);
			game.batch.draw(imgArrowMax, 337 + 84, yPosMax);
			game.batch.draw(imgScaleTxt1, 15, 254);
			game.batch.draw(imgScaleTxt2, 617, 217);

			game.fontchalk60.setColor(Color.YELLOW);
			game.fontchalk60.draw(game.batch, "" + game.minPoints, 334 + 200, 175);
			game.fontchalk60.draw(game.batch, "" + game.maxPoints, 334 + 200, 619);
			// The arrow and score on the scale appear only after the first 1.5 s tick following
			// countdown 4.
			if (countdown < 3) {
				game.batch.draw(imgArrow, 50 + 140, yPosDestination);
				game.fontchalk60.setColor(Color.GREEN);
				game.fontchalk60.draw(game.batch, "" + game.playerPoints[game.ownPlayerNumber], 48, yPosDestination + 38);
			}

		}
		// renderthederby draws inside the open batch and must stay before batch.end().
		boolean oneIsMoving = game.renderthederby(delta);
		game.batch.end();

		// process user input
		if (!game.isSingleGame) {
			if (Gdx.input.isTouched()) {
				// The touch position is only recorded while buying is allowed, so a release
				// outside this state cannot trigger a purchase.
				if (game.ownPlayerPocals >= 2 && countdown > 0 && !stepBought) {
					touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
					camera.unproject(touchPos);
				}// countdown>0
			} else { // nicht gedrückt
				// A purchase fires on release inside the buy button area (its texture is drawn at
				// 530,50); resetting touchPos and stepBought stops it from being sent twice.
				if (touchPos.x > 520 && touchPos.x < 720 && touchPos.y > 50 && touchPos.y < 140) {
					game.sendBuyBonusStep();
					touchPos.set(0, 0, 0);
					stepBought = true;
				}
			}
		}

		// Bestimme Zeit bis zum Screenwechsel
		if (!oneIsMoving && countdown == 0)
			timeout += delta;
		else
			timeout = 0f;
		if (!oneIsMoving)
			horsesnd1.stop();
		// jetzt werden die Spieler verrückt
		if (TimeUtils.nanoTime() - lastCountTime > nextCountTime) {
			lastCountTime = TimeUtils.nanoTime();
			if (countdown < 4 && countdown > 0) {
				boolean stepped = false; // Spieler ist weitergegangen und wird
											// gesound
				if (!game.isSingleGame) {
					for (int player = 0; player < SkillDerby.PLAYERCOUNT; player++) {
						// A player who already got steps in an earlier tick is skipped, so each
						// player steps at most once per countdown phase.
						if (playerSteps[player] <= 0) { // falls der Spieler noch
													// nicht weitergegangen ist
							// pruefe ob der Spieler weitergehen darf
							boolean canstep = game.playerPoints[player] > 0; // der
																			// Spieler
																			// hat
																			// gepunktet
																			// und
																			// darf
																			// deshalb
																			// weitergehen
							// finde heraus, ob die weitergehen dürfen
							for (int otherPlayer = 0; otherPlayer < SkillDerby.PLAYERCOUNT; otherPlayer++) {
								// der potentielle andere Spieler muss
								// weitermarschieren
								if (playerSteps[otherPlayer] <= countdown) {
									// der andere Spieler hat mehr Punkte
									if (game.playerPoints[player] < game.playerPoints[otherPlayer]) {
										canstep = false;
										break;
									}
								}
							}
							// stepForward sets playerGetsSteps, so a player who already got steps
							// this round is not stepped again.
							if (canstep && !game.playerGetsSteps[player]) {
								// Ja, der Spieler darf weiterschreiten
								playerSteps[player] = countdown;
								game.stepForward(player, playerSteps[player]);
								stepped = true;
							}
						}
					}
					if (stepped && game.settingGameSounds) {
						cashsnd1.play();
						// The gallop sound only starts with the first stepping tick and is stopped
						// once renderthederby reports false.
						if (countdown == 3)
							horsesnd1.play();
					}
				}
				countdown--;
			} else if (countdown == 4 && game.allPlayersFinished()) {
				// zeige die Schriftzüge nach 1,5 Sekunden
				countdown--;
				SkillDerby.fadeout(game.gameMusic);
			} else if (countdown == 0) {
				// isHighscoreDone makes bonus steps and highscore stars apply exactly once,
				// although this branch runs on every tick while countdown stays 0.
				if (!isHighscoreDone && !game.isSingleGame) {
					// berücksichtige dass die Spieler
					// Bonusschritte oder neue Highscores erreicht haben
					isHighscoreDone = true;
					boolean naechsterSchritt = false;
					for (int player = 0; player < SkillDerby.PLAYERCOUNT; player++) {
						if (game.bonusSteps[player] > 0) {
							playerSteps[player] += game.bonusSteps[player];
							game.stepForward(player, game.bonusSteps[player]);
							naechsterSchritt = true;
						}
						// Beating the stored highscore gives one extra step and a star, but only
						// outside training.
						if (game.playerPoints[player] > game.highscore && !game.isTraining) {
							playerBonus[player] = true;
							playerSteps[player]++;
							game.stepForward(player, 1);
							naechsterSchritt = true;
						}
					}
					if (naechsterSchritt && game.settingGameSounds) {
						cashsnd1.play();
					}
				}

				// nach 3 Sekunden den Screen wechseln
				if (timeout > 3f) {
					if (game.isSingleGame) { // Einzelspiel
						game.resetAllHorses();
						game.setScreen(game.mainmenu);
						dispose();
					} else {
						int winner = game.winnerOfDerby(); // Spielernummer des
															// Siegers, sonst
															// negativ
						if (winner >= 0) {
							if (game.settingGameSounds)
								derbiendsnd1.play();
							// Einer hat die Pferde ins Ziel gebracht.
							if (!game.isTraining) {
								// Bei festen Spielen Ergebnis abschicken [Ende]
								if (game.sendDerbyIsOver(game.stepHorse[0], game.stepHorse[1], game.stepHorse[2],
										game.stepHorse[3])) {
									game.setScreen(new DerbyFinished(game));
								}
							} else {
								game.setScreen(new DerbyFinished(game));
							}
							// A result not yet sent keeps this screen, to send it again on the next tick.
							if (game.getScreen() != this)
								dispose();
						} else if (game.isTraining) {
							game.setScreen(new GameCountdown(game));
							dispose();
						} else if (MyOnlineGame.connectionState == connstate.playing) {
							// festes Spiel: bereit fuer das naechste Spiel
							// melden oder direkt zum Countdown wechseln
							if (game.whichgame == SkillDerby.GAME_NONE) {
								game.sendReadyForNextGame(game.stepHorse[0], game.stepHorse[1], game.stepHorse[2],
										game.stepHorse[3]);
							} else {
								game.setScreen(new GameCountdown(game));
								dispose();
							}
						}
					}
				} else { // 3 Sekunden warten bevor der Screen gewechselt wird
					// Resetting whichgame to GAME_NONE during the wait means a value set before the final
					// 3 s cannot trigger the switch to the countdown screen.
					game.whichgame = SkillDerby.GAME_NONE;
				}
			}

			// Verbindung verloren: zurueck ins Menu
			if ((MyOnlineGame.connectionState == connstate.offline || MyOnlineGame.connectionState == connstate.init
					|| MyOnlineGame.connectionState == connstate.connected) && !game.isTraining
					&& timeout <= 3f) {
				SkillDerby.fadeout(game.gameMusic);
				game.setScreen(game.mainmenu);
				dispose();
			}
		}
	}

	@Override
	public void show() {
		// Hardware back button abfangen
		Gdx.input.setCatchKey(Keys.BACK, true);
		// The back key is consumed so the player cannot leave the screen while results are shown.
		Gdx.input.setInputProcessor(new InputAdapter() {
			@Override
			public boolean keyUp(int keycode) {
				if (keycode == Keys.BACK) {
					return true; // swallow the event
				}
				return false;
			}
		});
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
		// Stores the time the app went to the background; resume clears it again.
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
		// Atlas regions belong to game.atlas and are not disposed here; only textures and sounds
		// loaded by this screen are.
		backgroundTexture.dispose();
		cashsnd1.dispose();
		horsesnd1.dispose();
		derbiendsnd1.dispose();
		sprtWait.dispose();
	}

}
