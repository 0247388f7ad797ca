/*
 * Central libGDX game object that owns the state every screen shares: settings read from
 * preferences, loaded fonts and atlases, the four players' points, horse steps and horse pixel
 * positions, and the game-selection history. create loads all of it once, precomputes the horse
 * pixel targets and opens the main menu. A round is picked with selectNewGame or setNewGame and
 * started with startNewRound, which maps the game id to per-game tables at index id-1 and opens
 * the matching screen. Screens report points through enterPoints or storeActualPoints, advance
 * horses with stepForward and draw the race with renderthederby. Network and ad actions are
 * forwarded to MyOnlineGame and the ad reactor.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

public class SkillDerby extends Game {

    static final int APPVERSION = 13;

    SpriteBatch batch;
    Music gameMusic, menuMusic;

    TextureAtlas atlas, avataratlas;

    /**
     * Virtual screen size used for layout: horse targets and the sky wrap use the 720 width, and
     * the sky and balloon board sit relative to the 1280 height.
     */
    final int xScale = 720;
    final int yScale = 1280;
    /**
     * Base height of the race panel; name rows, lanes and horses are drawn at fixed offsets above
     * it.
     */
    final int yGameArea = 800;

    BitmapFont fontwestern, fontwestern60, fontdigit, fontdigit60, fonthand, fontchalk, fontchalk60;

    /**
     * Static background images used only by renderthederby; the sky sprite scrolls, while the
     * foreground and race picture stay fixed.
     */
    private static Texture bgTexSkyfg, bgTexSky, bgRace;
    private static Sprite bgSprSky, bgSprSkyfg;
    private static TextureAtlas.AtlasRegion bgTexBalloons;

    TextureAtlas.AtlasRegion imgHorse1, imgHorse2, imgHorse3, imgHorse4, imgHorseLane, imgPointBox1;

    /**
     * Game ids 1 to 20 index every variant table below at id-1. GAME_NONE means no game, and
     * GAME_TEST lies outside the tables and is handled on its own in startNewRound.
     */
    static final int GAME_NONE = 0, GAME_WATERDROPS = 1, GAME_LAB1 = 2, GAME_LAB2 = 3,
            GAME_LAB3 = 4, GAME_LAB4 = 5, GAME_LAB5 = 6, GAME_DARKLAB1 = 7, GAME_HELI = 8, GAME_HOLELAB1 = 9,
            GAME_HOLELAB2 = 10, GAME_MEM_NUMBERS = 11, GAME_MEM_FORMS = 12, GAME_MOLECATCH = 13,
            GAME_MINILAB1 = 14, GAME_MINILAB2 = 15, GAME_COCONUT = 16, GAME_MEM_ANIMALS = 17,
            GAME_FALL1 = 18, GAME_FALL2 = 19, GAME_WATER1 = 20, GAME_TEST = 999;

    /**
     * Holds each game id once, led by GAME_NONE, in an order that differs from the numeric order.
     */
    static final int[] aVariantOrder = {
            GAME_NONE, GAME_WATERDROPS, GAME_HELI, GAME_COCONUT, GAME_MEM_NUMBERS, GAME_MEM_FORMS, GAME_MEM_ANIMALS,
            GAME_MOLECATCH, GAME_MINILAB1, GAME_MINILAB2, GAME_DARKLAB1, GAME_HOLELAB1, GAME_HOLELAB2,
            GAME_LAB1, GAME_LAB2, GAME_LAB3, GAME_LAB4, GAME_LAB5,
            GAME_FALL1, GAME_FALL2, GAME_WATER1};

    /**
     * Must match the length of the variant tables, because selectNewGame rolls an id from 1 to
     * MAXGAMES inclusive and then reads index id-1.
     */
    static final int MAXGAMES = 20;     // for random selection of variants

    /**
     * Pixel x target for each horse step from 0 to MAXSTEP, so it has MAXSTEP + 1 entries; create
     * fills it.
     */
    private static int[] xstep = new int[SkillDerby.MAXSTEP + 1];

    static final int MAXDEFAULTHORSES = 10;
    static final int MAXDEFAULTAVATARE = 61;

    static long timePoweredOff = 0;

    /**
     * Parallel tables indexed by game id minus one. For GAME_MOLECATCH (13), index 12 gives an AI
     * range of 30 to 72 points, game variant 0, screen class 3 (GameMole) and music "bgmusic3" at
     * volume 0.25. The min and max values also bound the random points given to opponents in
     * training.
     */
    static final int[] variantAIminPoints = {30, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 30, 10, 10, 30, 0, 50, 50, 50};
    static final int[] variantAImaxPoints = {100, 190, 190, 190, 190, 190, 190, 100, 190, 190, 100, 100, 72, 110, 110, 100, 100, 250, 250, 280};
    static final int[] variantGameVariant = {0, 0, 1, 2, 3, 4, 5, 1, 7, 8, 0, 1, 0, 9, 10, 2, 2, 0, 1, 2};
    /**
     * Screen class chooses the screen in startNewRound: 0 GameWaterDrops, 1 GameMarbleLab, 2
     * GameMemory, 3 GameMole, 4 GameFall. Classes 0, 1 and 4 also set isAccNeeded.
     */
    static final int[] variantScreenClass = {0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 2, 2, 3, 1, 1, 0, 2, 4, 4, 4};
    /**
     * File base names; startNewRound appends ".mp3", and an empty name would mean no game music.
     */
    static final String[] variantMusic = {"rain", "bgmusic1", "bgmusic1", "bgmusic1", "bgmusic1",
            "bgmusic1", "bgmusic1", "heli", "bgmusic1", "bgmusic1",
            "bgmusic2", "bgmusic2", "bgmusic3", "bgmusic1", "bgmusic1",
            "water", "bgmusic2", "bgmusic1", "bgmusic1", "bgmusic1"};
    static final float[] variantMusicVol = {0.25f, 0.5f, 0.5f, 0.5f, 0.5f,
            0.5f, 0.5f, 0.4f, 0.5f, 0.5f,
            0.6f, 0.6f, 0.25f, 0.5f, 0.5f,
            0.3f, 0.6f, 0.6f, 0.6f, 0.6f};

    static final int PLAYERCOUNT = 4;       // max 4 players in a derby
    /**
     * Per-seat arrays indexed 0 to PLAYERCOUNT-1; the local player's seat is ownPlayerNumber.
     * xposHorse is the drawn pixel position, which trails stepHorse until renderthederby catches
     * it up.
     */
    int[] xposHorse = new int[PLAYERCOUNT];
    int[] stepHorse = new int[PLAYERCOUNT];
    int[] playerPoints = new int[PLAYERCOUNT];
    int[] bonusSteps = new int[PLAYERCOUNT];
    boolean[] playerFinished = new boolean[PLAYERCOUNT];
    boolean[] playerGetsSteps = new boolean[PLAYERCOUNT];
    String[] playerName = new String[PLAYERCOUNT];
    long[] playerMedals = new long[PLAYERCOUNT];
    long[] playerAvatar = new long[PLAYERCOUNT];
    int[] playerHorse = new int[PLAYERCOUNT];

    private float skyPosX = 0;

    /**
     * Nanoseconds between horse movement ticks: 25,000,000 ns is 25 ms, so a horse moves at most
     * one pixel per tick, about 40 pixels per second.
     */
    final long nextCountTime = 25000000L;
    long lastCountTime;

    int ownPlayerNumber = 0;
    long ownPlayerMedals = 0;
    int ownPlayerPocals = 0;

    long ownTablePlace = 0;
    long topMedalCount1 = 0, topMedalCount2 = 0, topMedalCount3 = 0;
    String topPlayername1 = "", topPlayername2 = "", topPlayername3 = "";
    String previousPlayername = "", nextPlayername = "";
    long previousMedalCount = 0, nextMedalCount = 0;
// own player results
    long timeLastDerby = 0;
    int resultLastDerby = 0;
    byte dayLastDerby = 0, monthLastDerby = 0, yearLastDerby = 0;
    // list of friends
    static final int MAXFRIENDS = 20;      // number of friend slots
    static final int MAXSHOWNFRIENDS = 7;   // number of friends shown
    long ownFriendTablePlace = 0;
    long[] friendMedalCount = new long[MAXFRIENDS];
    String[] friendPlayername = new String[MAXFRIENDS];
    Boolean[] friendIsOnline = new Boolean[MAXFRIENDS];
    /**
     * Set by renderthederby on each tick; true only while some horse still moves forward toward
     * its target.
     */
    boolean oneIsMoving = false;

    /**
     * whichgame is the current game; whichgame1 to whichgame4 record the last four chosen games,
     * newest first.
     */
    int whichgame = GAME_NONE, whichgame1 = GAME_NONE, whichgame2 = GAME_NONE, whichgame3 = GAME_NONE, whichgame4 = GAME_NONE;
    private static final int FORCEGAME = GAME_NONE;
    /**
     * whichvariant1 holds the screen class of the game being rolled, and whichvariant2 and
     * whichvariant3 hold those of the previous two picks.
     */
    int whichvariant1, whichvariant2, whichvariant3;
    /**
     * minPoints and maxPoints are copied from the variant tables in startNewRound.
     */
    int highscore = 0, minPoints = 0, maxPoints = 0;
    boolean isAccNeeded = false;
    int hiscorePeriod = 7;
    String highplayer = "";

    Preferences prefs;
    boolean settingMenuMusic;       // activated menu music?
    float settingMusicVolume;       // music volume between 0.0 - 1.0
    boolean settingGameSounds;      // activated game sounds?
    boolean settingGameVibration;   // activated game vibration?
    boolean settingOnlyOffline;     // play only offline
    boolean settingNameWasChanged;  // flag to store information that player has changed his name
    boolean settingCodeWasChanged;  // flag to store information that player has changed his unique code
    String settingOwnPlayerName;    // settings for player
    int settingOwnPlayerAvatar;     // Graphic of avatar
    int settingOwnPlayerHorse;      // Graphic of horse
    String settingOwnPlayerCode;
    String settingActualFriendCode;
    String settingWantedPlayerName;    // What player would like to have for edit option
    String settingWantedPlayerCode;

    boolean isSingleGame;           // Multiplayer over internet or single player?
    boolean isTraining;             // Off line basic training?

    String uniqueID;                // Unique id of player for saving to data base

    private MyOnlineGame onlineGame;

    private dbconn dbConnector;     // db procedure calling interface
    private adReactor mAdReactor;   // ad reactor for ad-handling

    MainMenuScreen mainmenu;

    /**
     * Only stores the given objects; everything that needs the libGDX runtime waits for create.
     */
    public SkillDerby(String uID, dbconn dbc, adReactor ar) {
        this.uniqueID = uID;
        this.dbConnector = dbc;
        this.mAdReactor = ar;
    } // SkillDerby

    @Override
    public void create() {
        batch = new SpriteBatch();

        // get preferences
        prefs = Gdx.app.getPreferences("skillderbyprefs");

        // The key strings must stay exactly as written, because stored values are read back under
        // these names.
        settingMenuMusic = prefs.getBoolean("memumusic", true);
        settingMusicVolume = prefs.getFloat("musicvol", 0.2f);
        settingGameSounds = prefs.getBoolean("gamesounds", true);
        settingGameVibration = prefs.getBoolean("gamevibs", true);
        settingOnlyOffline = prefs.getBoolean("offline", false);
        settingNameWasChanged = prefs.getBoolean("namechanged", false);
        settingCodeWasChanged = prefs.getBoolean("codechanged", false);

        settingOwnPlayerName = prefs.getString("playername", "YOU");    // default setting for feedback
        // which avatar player has transmitted
        settingOwnPlayerAvatar = prefs.getInteger("avatar", 1);
        // which horse player has transmitted
        settingOwnPlayerHorse = prefs.getInteger("horse", 0);
        // Caps a stored name at 20 characters, the same limit sendPlayerNameChanged applies to the
        // wanted name.
        if(settingOwnPlayerName.length() > 20)
            settingOwnPlayerName = settingOwnPlayerName.substring(0, 20);
        // name the player wants to have
        settingWantedPlayerName = prefs.getString("playerwname", "YOU");
        // unique user code
        settingOwnPlayerCode = prefs.getString("playercode", "            ");
        // last code which was entered for friends bulletin board
        settingActualFriendCode = prefs.getString("friendcode", "            ");
        // code shown in text field for friend bulletin board
        settingWantedPlayerCode = settingOwnPlayerCode;

        menuMusic = Gdx.audio.newMusic(Gdx.files.internal("fastplay.mp3"));
        menuMusic.setLooping(true);
        menuMusic.setVolume(Math.min(settingMusicVolume * 2.0f, 1.0f));

        fontdigit = new BitmapFont(Gdx.files.internal("font/digit.fnt"), Gdx.files.internal("font/digit.png"), false);
        fontdigit.setColor(Color.YELLOW);
        fontdigit60 = new BitmapFont(Gdx.files.internal("font/digit60.fnt"), Gdx.files.internal("font/digit60.png"), false);
        fontdigit60.setColor(Color.YELLOW);

        fontwestern = new BitmapFont(Gdx.files.internal("font/western30.fnt"), Gdx.files.internal("font/western30.png"), false);
        fontwestern.setColor(Color.YELLOW);
        fontwestern60 = new BitmapFont(Gdx.files.internal("font/western60.fnt"), Gdx.files.internal("font/western60.png"), false);
        fontwestern60.setColor(Color.YELLOW);

        fonthand = new BitmapFont(Gdx.files.internal("font/domestic.fnt"), Gdx.files.internal("font/domestic.png"), false);
        fonthand.setColor(Color.BLACK);

        fontchalk = new BitmapFont(Gdx.files.internal("font/chalk.fnt"), Gdx.files.internal("font/chalk.png"), false);
        fontchalk.setColor(Color.YELLOW);
        fontchalk60 = new BitmapFont(Gdx.files.internal("font/chalk60.fnt"), Gdx.files.internal("font/chalk60.png"), false);
        fontchalk60.setColor(Color.GREEN);

        // load the atlases
        atlas = new TextureAtlas(Gdx.files.internal("main.atlas"));
        avataratlas = new TextureAtlas(Gdx.files.internal("avt/avt.atlas"));

        bgTexSkyfg = new Texture("skyfg.png");
        bgSprSkyfg = new Sprite(bgTexSkyfg);
        bgTexSky = new Texture("sky.jpg");
        bgSprSky = new Sprite(bgTexSky);
        bgRace = new Texture("racebg.jpg");

        bgTexBalloons = atlas.findRegion("brett");

        imgHorse1 = atlas.findRegion("hrs1");
        imgHorse2 = atlas.findRegion("hrs2");
        imgHorse3 = atlas.findRegion("hrs3");
        imgHorse4 = atlas.findRegion("hrs4");

        imgHorseLane = atlas.findRegion("hrslane");

        imgPointBox1 = atlas.findRegion("box1");

        // For derby on a single screen
        int maxHorsePos = xScale - imgHorse1.getRegionWidth();
        for (int i = 0; i <= MAXSTEP; i++)
            xstep[i] = i * maxHorsePos / MAXSTEP;

        // Clears horses and round data, then starts the movement clock so that the first tick in
        // renderthederby waits a full interval.
        resetDerby();
        resetRound();
        lastCountTime = TimeUtils.nanoTime();

        mainmenu = new MainMenuScreen(this);
        // MyOnlineGame receives this object together with the db connector, and all send methods
        // below delegate to it, so it must exist before the first screen can trigger one.
        onlineGame = new MyOnlineGame(this, dbConnector);
        this.setScreen(mainmenu);
    } // create

    /**
     * Stores the local player's points without setting playerFinished, unlike enterPoints, and
     * then runs the ad check.
     */
    void storeActualPoints(int pointsReached) {
        playerPoints[ownPlayerNumber] = pointsReached;

        checkAdStatus();
    } // storeActualPoints

    /**
     * When an ad reactor exists but reports no loaded ad, the shared connection state is forced to
     * offline and false is returned. Without a reactor the result is always true.
     */
    boolean checkAdStatus() {
        if (mAdReactor != null && !mAdReactor.adHasLoaded()) {     // no ads are being displayed
            MyOnlineGame.connectionState = MyOnlineGame.connstate.offline;
            return false;
        }
        return true;
    } // checkAdStatus

    void sendReadyForNextGame(int step0, int step1, int step2, int step3) {
        onlineGame.sendReadyForNextGame(step0, step1, step2, step3);
    } // sendReadyForNextGame

    /**
     * Empties the local friend list and its stored code before asking the server to leave.
     */
    boolean sendLeaveFriendsClub() {
        clearFriendsList();

        return onlineGame.sendLeaveFriendsClub();
    } // sendLeaveFriendsClub

    boolean sendBuyBonusStep() {
        return onlineGame.sendBuyBonusStep();
    } // sendBuyBonusStep

    boolean sendEnterFriendsClub(String text) {
        clearFriendsList();

        return onlineGame.sendEnterFriendsClub(text);
    } // sendEnterFriendsClub

    /**
     * Wipes the stored friend code at once with a flush, then clears names and medal counts in
     * every slot; friendIsOnline is left as it is.
     */
    private void clearFriendsList() {
        settingActualFriendCode = "";   // no more code
        prefs.putString("friendcode", "");
        prefs.flush();

        for (int i = 0; i < MAXFRIENDS; i++) {
            friendPlayername[i] = null;
            friendMedalCount[i] = 0;
        }
    } // clearFriendsList

    /**
     * Like entering or leaving a club, it starts from an empty friend list.
     */
    boolean sendCreateFriendsClub() {
        clearFriendsList();
        return onlineGame.sendCreateFriendsClub();
    } // sendCreateFriendsClub

    /**
     * Only the wanted name is saved here, under "playerwname"; the shown name under "playername"
     * is left unchanged.
     */
    void sendPlayerNameChanged() {
        // limit length of name
        if(settingWantedPlayerName.length() > 20)
            settingWantedPlayerName = settingWantedPlayerName.substring(0, 20);

        onlineGame.sendPlayerNameChanged();
        prefs.putString("playerwname", settingWantedPlayerName);    // To save user name at least for next start
        prefs.flush();
    } // sendPlayerNameChanged

    boolean sendDerbyIsOver(int step0, int step1, int step2, int step3) {
        return onlineGame.sendDerbyIsOver(step0, step1, step2, step3);
    } // sendDerbyIsOver

    /**
     * Both ad methods call the same reactor method, 0 for a full-screen ad and 1 for the store;
     * without a reactor nothing happens.
     */
    void showFullscreenAd() {
        if (mAdReactor != null)
            mAdReactor.showFullScreenAd(0);
    } // showFullscreenAd

    void showPlaystore() {
        if (mAdReactor != null)
            mAdReactor.showFullScreenAd(1);
    } // showPlaystore

    /**
     * Names, medals and horses of all seats are cleared before the search, so values from a former
     * derby are not shown while the seats fill.
     */
    boolean searchForOnlineOpponents() {
        // reset player names
        for (int i = 0; i < PLAYERCOUNT; i++) {
            playerName[i] = "";
            playerMedals[i] = 0L;
            playerHorse[i] = 0;
        }

        return onlineGame.searchForOnlineOpponents();
    } // searchForOnlineOpponents

    /**
     * Only the names are cleared here; medals and horse ids stay.
     */
    void cancelPlayerSearch() {
        // make names empty to show that player system has cancelled
        for (int i = 0; i < PLAYERCOUNT; i++) {
            playerName[i] = "";
        }
        onlineGame.cancelPlayerSearch();
    } // player system has decided to cancel

    String getShownPlayername() {
        return settingOwnPlayerName;
    } // getShownPlayername

    /**
     * A horse id from 1 to 9 selects region "hrs" plus that id; any other value falls back to the
     * seat's default, hrs1 to hrs4. For example, with playerHorse {0, 7, 0, 0}, seat 0 draws hrs1
     * and seat 1 draws hrs7. Afterwards the local seat is overridden by settingOwnPlayerHorse
     * whenever that value is above zero, with no upper check.
     */
    void setHorseImages() {
        // Find the right value if given correctly
        imgHorse1 = (playerHorse[0] > 0 && playerHorse[0] < 10) ? atlas.findRegion("hrs" + playerHorse[0]) : atlas.findRegion("hrs1");
        imgHorse2 = (playerHorse[1] > 0 && playerHorse[1] < 10) ? atlas.findRegion("hrs" + playerHorse[1]) : atlas.findRegion("hrs2");
        imgHorse3 = (playerHorse[2] > 0 && playerHorse[2] < 10) ? atlas.findRegion("hrs" + playerHorse[2]) : atlas.findRegion("hrs3");
        imgHorse4 = (playerHorse[3] > 0 && playerHorse[3] < 10) ? atlas.findRegion("hrs" + playerHorse[3]) : atlas.findRegion("hrs4");
        if (settingOwnPlayerHorse > 0) {
            if (ownPlayerNumber == 0) imgHorse1 = atlas.findRegion("hrs" + settingOwnPlayerHorse);
            if (ownPlayerNumber == 1) imgHorse2 = atlas.findRegion("hrs" + settingOwnPlayerHorse);
            if (ownPlayerNumber == 2) imgHorse3 = atlas.findRegion("hrs" + settingOwnPlayerHorse);
            if (ownPlayerNumber == 3) imgHorse4 = atlas.findRegion("hrs" + settingOwnPlayerHorse);
        }
    } // setHorseImages


    @Override
    public void render() {
        // The following method calls the render method of the actual screen
        super.render();
    } // render

    /**
     * Steps needed to win; stepForward clamps to it, so it stays within the xstep table of
     * MAXSTEP + 1 entries.
     */
    private static final int MAXSTEP = 10;
    static final int AMOUNTMORESTEPS = 3;       // You can buy this much additional steps
    static final int PRICEMORESTEPS = 2;        // But need to invest this point

    /**
     * Clears only the per-round values; horse steps and positions persist across rounds until
     * resetDerby or resetAllHorses.
     */
    void resetRound() {
        for (int i = 0; i < PLAYERCOUNT; i++) {
            playerPoints[i] = 0;
            bonusSteps[i] = 0;
            playerFinished[i] = false;
            playerGetsSteps[i] = false;
        }
    } // resetRound

    /**
     * The loop always rolls at least once, because whichgame still equals whichgame1 from the last
     * pick and, after the shift below, whichvariant1 equals whichvariant2. On the first call
     * everything is GAME_NONE and class 0, which also forces a roll.
     */
    void selectNewGame() {
        resetRound();

        // roll until the game differs from the last four games and its screen class from the last two
        while (whichgame == whichgame1 || whichgame == whichgame2 || whichgame == whichgame3 ||
                whichgame == whichgame4 || whichvariant1 == whichvariant2 || whichvariant1 == whichvariant3) {
            whichgame = MathUtils.random(1, MAXGAMES);
            whichvariant1 = variantScreenClass[whichgame - 1];     // store screen class of new game
        }

        // The histories shift only after a valid roll, so the next call compares against the game
        // just picked.
        whichgame4 = whichgame3;
        whichgame3 = whichgame2;
        whichgame2 = whichgame1;
        whichgame1 = whichgame;

        whichvariant3 = whichvariant2;
        whichvariant2 = whichvariant1;

        // True for screen classes 0, 1 and 4; for example GAME_MEM_NUMBERS (11) has class 2 and
        // gives false.
        isAccNeeded = (variantScreenClass[whichgame-1] == 0 || variantScreenClass[whichgame-1] == 1 ||
                    variantScreenClass[whichgame-1] == 4);
    } // selectNewGame

    /**
     * Sets a game directly, bypassing and leaving unchanged the history; newGame must be 1 to
     * MAXGAMES, because it indexes the tables at newGame-1.
     */
    void setNewGame(int newGame) {
        resetRound();
        whichgame = newGame;
        isAccNeeded = (variantScreenClass[whichgame-1] == 0 || variantScreenClass[whichgame-1] == 1 ||
                variantScreenClass[whichgame-1] == 4);
    } // setNewGame

    /**
     * Replaces the current input processor, so the game screen must call this after any processor
     * of its own.
     */
    void catchBackButtonInGame(final gameReactor mGameReactor) {
        // catch back button in game screen, important for handling transmission in online or player system
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        Gdx.input.setInputProcessor(new InputAdapter() {
                                        @Override
                                        public boolean keyUp(int keyCode) {
                                            // Online, BACK only vibrates for 200 ms. In a single
                                            // game the reactor's backKey runs first and then the
                                            // game music fades out. Returning false reports the
                                            // key as unhandled.
                                            if (keyCode == Input.Keys.BACK) {
                                                // Back-Button is blocked in online games
                                                if(!isSingleGame)
                                                    Gdx.input.vibrate(200);
                                                else {
                                                    mGameReactor.backKey();
                                                    fadeout(gameMusic);
                                                }
                                            }

                                            return false;
                                        }
                                    }
        );
    } // catchBackButtonInGame

    /**
     * Must follow selectNewGame or setNewGame, which set whichgame; every round begins with
     * cleared round data and a reset wait state in the online game.
     */
    void startNewRound() {
        resetRound();

        onlineGame.resetWaitstate();

        // The test screen always uses GameMarbleLab variant 6, and in training the opponents get 0
        // to 190 points.
        if (whichgame == GAME_TEST) {     // run test screen
            if(isTraining)
                fillOtherPlayers(0, 190);
            this.setScreen(new GameMarbleLab(this, 6));
        } else {
            // A new game starts
            if(whichgame == GAME_NONE || whichgame > variantAIminPoints.length)     // no valid game
                this.setScreen(mainmenu);
            else {      // run real game
                // The local range is set from the tables before the request is sent for the same
                // game in a single game.
                minPoints = variantAIminPoints[whichgame - 1];
                maxPoints = variantAImaxPoints[whichgame - 1];
                if(isSingleGame)
                    onlineGame.sendTCPframeGetMinMaxPoints(whichgame);
                if(isTraining)
                    fillOtherPlayers(variantAIminPoints[whichgame - 1], variantAImaxPoints[whichgame - 1]);

                // A new Music object is created for every round and stored in gameMusic, which the
                // back-key handler later fades; the last round's one, faded by then, is released.
                if(variantMusic[whichgame-1].length() > 0) {
                    if (gameMusic != null) gameMusic.dispose();
                    gameMusic = Gdx.audio.newMusic(Gdx.files.internal(variantMusic[whichgame - 1] + ".mp3"));
                    gameMusic.setLooping(true);
                    gameMusic.setVolume(variantMusicVol[whichgame - 1]);
                    gameMusic.play();
                }

                // The table values are all 0 to 4, so one of these cases always opens a screen.
                // For example, GAME_FALL2 (19) has class 4 and variant 1, giving GameFall with
                // variant 1.
                switch (variantScreenClass[whichgame - 1]) {
                    case 0:
                        this.setScreen(new GameWaterDrops(this, variantGameVariant[whichgame - 1]));
                        break;
                    case 1:
                        this.setScreen(new GameMarbleLab(this, variantGameVariant[whichgame - 1]));
                        break;
                    case 2:
                        this.setScreen(new GameMemory(this, variantGameVariant[whichgame - 1]));
                        break;
                    case 3:
                        this.setScreen(new GameMole(this, variantGameVariant[whichgame - 1]));
                        break;
                    case 4:
                        this.setScreen(new GameFall(this, variantGameVariant[whichgame - 1]));
                        break;
                }
            }
        }
    } // startNewRound

    /**
     * Gives every seat but the local one a random score in the inclusive range and marks it
     * finished. For GAME_WATERDROPS that range is 30 to 100.
     */
    void fillOtherPlayers(int minPoints, int maxPoints) {
        for (int i = 0; i < PLAYERCOUNT; i++)
            if (i != ownPlayerNumber)
                enterPoints(i, MathUtils.random(minPoints, maxPoints));
    } // fillOtherPlayers

    /**
     * Puts every horse back at the start at once, both its step and its drawn position, with no
     * animation.
     */
    void resetDerby() {
        for (int i = 0; i < PLAYERCOUNT; i++) {
            xposHorse[i] = 0;
            stepHorse[i] = 0;
        }
    } // resetDerby

    /**
     * Draws only on the shared batch, so the caller must already have begun the batch. Returns
     * whether a horse moved forward on the last tick, which lets a screen wait until the horses
     * have arrived.
     */
    boolean renderthederby(float delta) {
        // The sky drifts 4 pixels per second and wraps at 720. Two copies are drawn 719 pixels
        // apart, so with skyPosX at 300 the copies start at 300 and -419 and leave no gap.
        skyPosX += delta * 4;
        if (skyPosX > xScale) skyPosX -= xScale;
        batch.draw(bgSprSky, (int) skyPosX, yScale - 168);
        batch.draw(bgSprSky, (int) skyPosX - xScale + 1, yScale - 168);

        batch.draw(bgSprSkyfg, 0, yScale - 200);

        batch.draw(bgRace, 0, yGameArea + 55);

        // Name rows and lanes are spaced 60 pixels apart, seat 0 at the top; each horse sits 2
        // pixels below its lane.
        fontwestern.draw(batch, playerName[0], 10, yGameArea + 270);
        fontwestern.draw(batch, playerName[1], 10, yGameArea + 210);
        fontwestern.draw(batch, playerName[2], 10, yGameArea + 150);
        fontwestern.draw(batch, playerName[3], 10, yGameArea + 90);

        batch.draw(imgHorseLane, 0, yGameArea + 228);
        batch.draw(imgHorse1, xposHorse[0], yGameArea + 226);
        batch.draw(imgHorseLane, 0, yGameArea + 168);
        batch.draw(imgHorse2, xposHorse[1], yGameArea + 166);
        batch.draw(imgHorseLane, 0, yGameArea + 108);
        batch.draw(imgHorse3, xposHorse[2], yGameArea + 106);
        batch.draw(imgHorseLane, 0, yGameArea + 48);
        batch.draw(imgHorse4, xposHorse[3], yGameArea + 46);

        batch.draw(bgTexBalloons, 0, yScale - 525);

        // Movement is timed by the clock rather than by delta, so each tick moves at most one
        // pixel per horse however often render runs.
        if (TimeUtils.nanoTime() - lastCountTime > nextCountTime) {
            lastCountTime = TimeUtils.nanoTime();
            oneIsMoving = false;

            for (int i = 0; i < PLAYERCOUNT; i++) {
                // Moves each horse one pixel toward xstep of its step. Only forward movement sets
                // oneIsMoving, so horses rolling back after resetAllHorses do not hold a screen
                // up.
                if (xposHorse[i] < xstep[stepHorse[i]]) {
                    oneIsMoving = true;
                    xposHorse[i]++;
                } else if (xposHorse[i] > xstep[stepHorse[i]])
                    xposHorse[i]--;
            }
        } // a new moving step is done

        return oneIsMoving;
    } // renderthederby

    /**
     * Clamped at MAXSTEP, so a horse on step 8 that gains 3 ends on step 10 and the xstep index
     * stays in range.
     */
    void stepForward(int playerNumber, int plusPoints) {
        stepHorse[playerNumber] += plusPoints;
        if (stepHorse[playerNumber] > MAXSTEP) stepHorse[playerNumber] = MAXSTEP;

        playerGetsSteps[playerNumber] = true;
    } // stepForward

    /**
     * Marks the seat finished; allPlayersFinished depends on this flag.
     */
    void enterPoints(int playerNumber, int points) {
        playerPoints[playerNumber] = points;
        playerFinished[playerNumber] = true;
    } // enterPoints

    boolean allPlayersFinished() {
        for (int i = 0; i < PLAYERCOUNT; i++) {
            if (!playerFinished[i]) return false;
        }

        return true;
    } // allPlayersFinished

    /**
     * Scans seats in order, so if several horses reach MAXSTEP together the lowest seat number
     * wins; -1 means no horse has finished yet.
     */
    int winnerOfDerby() {
        for (int i = 0; i < PLAYERCOUNT; i++) {
            if (stepHorse[i] >= MAXSTEP) return (i);
        }

        return -1;
    } // winnerOfDerby

    /**
     * The copy is taken before zeroing, so the caller gets the steps as they were. xposHorse is
     * left unchanged, so renderthederby slides the horses back one pixel per tick.
     */
    int[] resetAllHorses() {
        // returns the steps before the reset
        int[] stepBefore = stepHorse.clone();

        for (int i = 0; i < PLAYERCOUNT; i++)
            stepHorse[i] = 0;

        return stepBefore;
    } // resetAllHorses

    @Override
    public void dispose() {
        // important for running dbconn procedure
        dbConnector.logOut();

        menuMusic.dispose();
        if (gameMusic != null) gameMusic.dispose();

        fontwestern.dispose();
        fontdigit.dispose();
        fontwestern60.dispose();
        fontdigit60.dispose();
        fontchalk.dispose();
        fontchalk60.dispose();
        fonthand.dispose();

        bgTexSkyfg.dispose();
        bgTexSky.dispose();
        bgRace.dispose();
        atlas.dispose();
        avataratlas.dispose();

        batch.dispose();
        onlineGame.dispose();
    } // dispose

    void popupUpdateNeeded() {
        mainmenu.popupUpdateNeeded();
    } // popupUpdateNeeded

    void popupTipOfTheDay(String head, String text) {
        mainmenu.popupTipOfTheDay(head, text);
    } // popupTipOfTheDay

    /**
     * An invitation that arrives while another screen is shown is dropped, not kept for later.
     */
    void popupInvitationArrived(String invitation) {
        // if not in main menu, popup will not be displayed
        if (getScreen() != mainmenu)
            return;

        mainmenu.popupInvitationArrived(invitation);
    } // popupInvitationArrived

    /**
     * Passes malus unchanged to the main menu.
     */
    void popupMogelAbzug(int malus) {
        mainmenu.popupMogelAbzug(malus);
    } // popupMogelAbzug

    /**
     * Reverts the wanted name to the name in use, writes both name keys with a flush, vibrates for
     * 150 ms and then shows the rejected name in the popup.
     */
    void popupCantChangeName(String name) {
        settingWantedPlayerName = settingOwnPlayerName;
        prefs.putString("playername", settingOwnPlayerName);
        prefs.putString("playerwname", settingWantedPlayerName);
        prefs.flush();
        Gdx.input.vibrate(150);

        mainmenu.popupCantChangeName(name);
    } // popupCantChangeName

    // Method for setting the music to fade out.
    static void fadeout(final Music music) {
        // Create a new Timer to handle the fading mechanic
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (music == null) {     // to prevent crash after sudden reset
                    cancel();
                    return;
                }
                // Below 0.01 the music is stopped and the task cancels itself, so it cannot keep
                // running on a stopped track.
                if (music.getVolume() >= 0.01f) {
                    // Fading
                    music.setVolume(music.getVolume() - 0.01f);
                } else {
                    // Stop the music when done and end the timed task.
                    music.stop();
                    cancel();
                }
            }
        }, 0, 0.02f);
    } // fadeout
} // class SkillDerby
