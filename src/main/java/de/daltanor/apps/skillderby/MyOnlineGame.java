/*
 * Keeps a game client in touch with a TCP game server: it opens the socket, sends framed,
 * XOR-chained and CRC-checked text commands, and parses the server's replies into fields of the
 * shared game object. Two background threads share the connection. A maintenance thread started by
 * the constructor reconnects or drops the link every three seconds. A receive thread per socket
 * sends the periodic status frames and decodes incoming frames. The static connection state is the
 * switch both threads and the UI calls read and write: it selects which replies are handled, and
 * the offline or terminated values stop the loops.
 */
package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.net.Socket;
import com.badlogic.gdx.net.SocketHints;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class MyOnlineGame {

    /**
     * States of the server link; the receive thread only decodes frames in init, connecting,
     * connected, searching, playing and gamefinished, and it stops in offline and appterminated.
     */
    enum connstate {init, offline, connecting, connected, searching, playing, gamefinished, appterminated};
    /**
     * Static, so the maintenance thread, every receive thread and the UI-facing send methods all
     * read and overwrite the same value; a write from any of them can end a receive loop or
     * trigger a reconnect.
     */
    static connstate connectionState = connstate.init;
    /**
     * Connect timeout in milliseconds, passed to SocketHints when a send has to open a new socket.
     */
    private static final int GLOBALTCPTIMEOUT = 2500;
    /**
     * The server address can be replaced with the system property skillderby.server without
     * changing code.
     */
    private static final String serverIP = System.getProperty("skillderby.server", "203.0.113.10");
    /**
     * Current socket; the receive thread compares it with the socket it was started for and quits
     * as soon as they differ.
     */
    private Socket socket = null;
    /**
     * Obtained from the socket only after a successful connect inside sendTCPDataToServer and
     * cleared whenever the socket is dropped.
     */
    private OutputStream outputStream;

    /**
     * Largest frame the receive side accepts: the decode buffer holds MAXDATALEN+1 bytes, and a
     * single read may take up to six times this amount.
     */
    private static final int MAXDATALEN = 120;
    /**
     * Search window in milliseconds, counted from timeStartSearching, which is reset whenever a
     * player-info frame arrives.
     */
    private static final long MAXSEARCHTIME = 30000;
    /**
     * Time of the last write attempt; periodic frames wait three or five seconds after it, and
     * sendDerbyIsOver waits 300 ms.
     */
    private long timeSent;
    /**
     * Start of the current opponent search; its elapsed seconds go into each "s" poll, and it
     * marks the start of the search timeout.
     */
    long timeStartSearching;
    /**
     * Zero-based index of the last opponent slot reported by an "s" frame.
     */
    private int foundOpponents;
    final SkillDerby game;
    /**
     * Database connector used to create or sign in a user, register a change listener and submit a
     * score after a hello reply.
     */
    private dbconn dbConnector;
    /**
     * Ensures the database change listener is registered only once, even when hello replies
     * repeat.
     */
    private boolean dbListenerCreated = false;
    /**
     * True between sendReadyForNextGame and resetWaitstate; while set, the playing loop sends the
     * all-zero "b" frame instead of its points.
     */
    private boolean isWaiting = false;

    /**
     * Only stores the collaborators and starts the maintenance thread; no connection is opened
     * here, because the first connect comes from that thread's first pass.
     */
    public MyOnlineGame(final SkillDerby game, dbconn dbConnector) {
        this.game = game;
        this.dbConnector = dbConnector;
        // Maintenance thread: it runs every three seconds until the state becomes appterminated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (connectionState != connstate.appterminated) {
                    // after 15 s of being powered off, we need to disconnect from the server
                    if (SkillDerby.timePoweredOff != 0 && System.currentTimeMillis() > SkillDerby.timePoweredOff + 15000) {
                        // Sending the left-game frame before going offline lets the server drop
                        // this player; the receive loop then ends because the state is offline.
                        if (connectionState != connstate.offline) {
                            if (socket != null)
                                sendTCPframeLeftGame();
                            // Staying offline also blocks the reconnect branch below until
                            // timePoweredOff returns to zero.
                            connectionState = connstate.offline;
                        }
                    }
                    // if setting is only-offline, then we disconnect right away
                    if (game.settingOnlyOffline) {
                        // Offline-only mode disconnects on every pass; sendTCPDataToServer also
                        // refuses to send in this mode, so no reconnect can happen.
                        connectionState = connstate.offline;
                        // The dispose call sits in a try so that a socket that is already gone
                        // does not stop the loop.
                        try {
                            socket.dispose();
                        } catch (Exception ignored) {
                        }
                        socket = null;
                        outputStream = null;
                    } else {
                        // connect to server if app is running in foreground and connectionstate says offline
                        if ((SkillDerby.timePoweredOff == 0) &&
                                (connectionState == connstate.offline || connectionState == connstate.init)) {
                            // A hello with retryConnect true opens a new socket when there is
                            // none, and that also starts a receive thread; the following "k"
                            // keepalive must succeed, or the state goes back to offline and the
                            // next pass tries again.
                            if (sendTCPframeHello(true)) {
                                if (!sendTCPDataToServer("k", GLOBALTCPTIMEOUT, false))
                                    connectionState = connstate.offline;
                            }
                        }
                    }
                    try {
                        // The three-second pause sets the reconnect rate while the server is
                        // unreachable.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Counts characters up to the first control character (below space), so callers can cut
     * padding or terminators off server strings; for example "Anna\0\0" gives 4 and a string
     * without control characters gives its full length.
     */
    int printableLength(String t) {
        int i = 0;
        while (i < t.length() && t.toCharArray()[i] >= ' ') {
            i++;
        }
        return i;
    }

    /**
     * Replaces any existing socket with a new connection to port 4455 and, when
     * game.checkAdStatus() returns true, starts a receive thread bound to that socket; it returns
     * whether a socket object now exists, and the state is left as connecting on success or set to
     * offline on failure.
     */
    @SuppressWarnings("SameParameterValue")
    boolean connectToTCPServer(int timeout) {
        // Disposing the old socket first makes its receive thread see socket != ownSocket and
        // exit.
        if (socket != null) {
            socket.dispose();
            socket = null;
        }
        SocketHints sh = new SocketHints();
        sh.connectTimeout = timeout;
        // Connecting is one of the states in which hello replies are handled, so the server's
        // answer can move the state to connected.
        connectionState = connstate.connecting;

        try {
            // A refused connection or a timeout raises an exception; socket then stays null and
            // the next check marks the link offline.
            socket = Gdx.net.newClientSocket(Net.Protocol.TCP, serverIP, 4455, sh);
        } catch (Exception e) {
            connectionState = connstate.offline;
        }
        if (socket == null) {
            connectionState = connstate.offline;
        } else {
            // Each receive thread reads and releases only the socket it was started for.
            final Socket ownSocket = socket;
            // The receive thread is started only when game.checkAdStatus() returns true; otherwise
            // the socket stays open without a reader.
            if (game.checkAdStatus())
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Collects raw bytes until a whole frame is present, because one read may
                    // deliver part of a frame or several frames.
                    CircularByteBuffer pendingData = new CircularByteBuffer();
                    // Decode buffer: one command byte plus at most MAXDATALEN-4 payload bytes plus
                    // four CRC bytes.
                    byte[] localData = new byte[MAXDATALEN+1];
                    // Large enough for one read of up to six times MAXDATALEN bytes, which is the
                    // largest amount the available() check lets through.
                    byte[] readBuffer = new byte[MAXDATALEN * 6 + 2];
                    byte xor = 0;
                    // Reset on each valid frame; if no valid frame arrives for 100 s, the link is
                    // declared dead.
                    long timeConnected = System.currentTimeMillis();
                    // Setting timeSent to now delays the first periodic send by the three- or
                    // five-second gap.
                    timeSent = timeConnected;
                    long timeLastHello = timeConnected;
                    // Backdated by 27 s, so the 30 s friends interval is reached about three
                    // seconds after connecting, once the five-second gap after the last send has
                    // also passed.
                    long timeLastFriendsCall = timeConnected - 27000;
                    // Backdated by 19 s, so the keepalive interval has already run out shortly
                    // after connect; the five-second gap after the last send still applies.
                    long timeLastKeepalive = timeConnected - 19000;
                    // The loop also ends when another connect replaces the shared socket, so a
                    // stale thread never reads from or disposes the new socket.
                    while (connectionState != connstate.offline && connectionState != connstate.appterminated && socket == ownSocket) {
                        long actualtime = System.currentTimeMillis();
                        // Declaring the link offline here ends this loop and lets the maintenance
                        // thread reconnect on its next pass.
                        if (actualtime > timeConnected + 100000)
                            connectionState = connstate.offline; // no valid frame received for 100 s

                        // searching for opponents
                        else if (connectionState == connstate.searching) {
                            // waiting for opponents and we are online, we check for new
                            if (actualtime > timeSent + 3000) {
                                // Whole seconds since the search began, sent as decimal text, for
                                // example "s12" after 12.4 s.
                                int dazwischen = (int) ((actualtime - timeStartSearching) / 1000);
                                // retryConnect is false, so a missing socket does not reopen a
                                // connection in the middle of a search.
                                if (!sendTCPDataToServer("s" + dazwischen, GLOBALTCPTIMEOUT, false)) {
                                    connectionState = connstate.offline;
                                }
                            }
                        } else {
                            // playing a derby at the moment
                            if (connectionState == connstate.playing) {
                                // The three-second gap after the last send throttles status
                                // frames, whichever of the two is sent.
                                if (actualtime > timeSent + 3000) {
                                    // Sent as one hex digit, 1 or 0, after six hex digits of
                                    // points; for example 300 points, not finished, becomes
                                    // "i00012c0".
                                    boolean hasFinished = (game.playerFinished[game.ownPlayerNumber]);
                                    if (!isWaiting) {
                                        if (!sendTCPDataToServer(String.format("i%06x%1x", game.playerPoints[game.ownPlayerNumber], hasFinished ? 1 : 0), GLOBALTCPTIMEOUT, true)) {
                                            connectionState = connstate.offline;
                                        }
                                    } else {
                                        // Sent while the player waits for the next game, in place
                                        // of the points frame, so the server still hears from this
                                        // client.
                                        if (!sendTCPDataToServer("b0000000000000", GLOBALTCPTIMEOUT, true)) {
                                            connectionState = connstate.offline;
                                        }
                                    }
                                }
                            } else {
                                // we don't play actually and have to send "hello" and "call friends" repeatedly
                                if (actualtime > timeLastHello + 30000) {
                                    // Hello has top priority once 30 s have passed since the last
                                    // one; the five-second gap after any send stops frames from
                                    // bunching up.
                                    if (actualtime > timeSent + 5000) {
                                        if (!sendTCPframeHello(true)) {
                                            connectionState = connstate.offline;
                                        }
                                        // The hello reply also resets timeLastHello, so either the
                                        // send or the answer restarts the 30 s period.
                                        game.checkAdStatus();
                                        timeLastHello = actualtime;
                                    }
                                } else {
                                    // The friends list is requested only in passes where no hello
                                    // is due.
                                    if (actualtime > timeLastFriendsCall + 30000) {
                                        if (actualtime > timeSent + 5000) {
                                            if (!sendTCPframeCallFriends(true)) {
                                                connectionState = connstate.offline;
                                            }
                                            timeLastFriendsCall = actualtime;
                                        }
                                    } else {
                                        // keep alive: about 20 seconds in between two such calls
                                        if ((actualtime > timeLastKeepalive + 20000) && (actualtime > timeSent + 5000)) {
                                            // A keepalive is sent only when neither hello nor
                                            // friends call is due, at most every 20 s and at least
                                            // five seconds after the last send.
                                            if (!sendTCPDataToServer("k", GLOBALTCPTIMEOUT, false)) {
                                                connectionState = connstate.offline;
                                            }
                                            timeLastKeepalive = actualtime;
                                        }
                                    }
                                }
                            }
                        }

                        // The stream is fetched again on every pass from this thread's own socket,
                        // so a failing socket ends the loop here.
                        InputStream inputStream ;
                        try {
                            inputStream = ownSocket.getInputStream();
                        } catch (Exception e) {
                            connectionState = connstate.offline;
                            break;
                        }
                        try {
                            int anzahl;
                            // available() lets the thread poll without blocking, so the periodic
                            // sends above keep running when the server is silent.
                            anzahl = inputStream.available();
                            if (anzahl > 0) {
                                // An amount above six times MAXDATALEN is taken as a broken
                                // stream: the link goes offline and buffered bytes are discarded,
                                // so the frame parser cannot run on half-read data.
                                if (anzahl <= (MAXDATALEN * 6)) {
                                    // read may return fewer bytes than available() reported, so
                                    // the count it returns is the amount added to the buffer.
                                    anzahl = inputStream.read(readBuffer, 0, anzahl);
                                    pendingData.add(readBuffer, 0, anzahl);
                                } else
                                    // too much data, so we drop everything received so far
                                    {
                                    // The loop condition ends this thread after this pass; the
                                    // maintenance thread builds a new connection later.
                                    connectionState = connstate.offline;
                                    pendingData.clear();
                                }
                            }

                            // *************************************
                            // automatic XOR-Decryption
                            // *************************************
                            if (pendingData.getCurrentNumberOfBytes() >= 3 && pendingData.getCurrentNumberOfBytes() >= pendingData.peek(1) + 6) {
                                // Frames carry a plain command byte, a length byte equal to the
                                // number of text characters including the command byte, one XOR
                                // key byte, the remaining characters XOR-chained, and four CRC
                                // bytes; a one-character frame such as "k" is seven bytes in
                                // total.
                                localData[0] = pendingData.read();
                                // This length counts the command byte plus the payload that
                                // follows, but not the header or CRC bytes.
                                int frameLength = pendingData.read(); // payload length
                                // The key byte is what the first payload byte was XORed with when
                                // the sender encoded it.
                                xor = pendingData.read();
                                // Rejecting lengths that would overrun localData keeps the copy
                                // and the decrypt loop inside the buffer; the greatest accepted
                                // length is 117.
                                if (frameLength < 0 || frameLength + 4 > localData.length) {
                                    // frame length does not fit into the receive buffer
                                    connectionState = connstate.offline;
                                    pendingData.clear();
                                } else if (pendingData.getCurrentNumberOfBytes() >= (frameLength + 3)) {
                                    // Copies the length-1 encrypted payload bytes plus the four
                                    // CRC bytes directly after the command byte.
                                    pendingData.read(localData, 1, frameLength + 3);
                                    // From here on frameLength is the number of bytes held in
                                    // localData, so the CRC ends at frameLength-1 and the text
                                    // ends at frameLength-5.
                                    frameLength += 4;
                                    // Decrypts backwards because each sent byte was XORed with the
                                    // preceding encrypted byte; going from the end keeps the
                                    // preceding byte encrypted until it has been used, and the
                                    // first payload byte takes the header key instead.
                                    int i = frameLength - 5;
                                    while (i > 0) {
                                        // For example, plain "ab" after the command with key K is
                                        // sent as a^K and b^(a^K); undoing index 2 with index 1
                                        // gives b, then index 1 with K gives a.
                                        if (i > 1)
                                            localData[i] = (byte) (localData[i] ^ localData[i - 1]);
                                        else
                                            localData[i] = (byte) (localData[i] ^ xor);
                                        i--;
                                    }
                                    // *************************************
                                    // CRC check
                                    // *************************************
                                    if (!isCrcCorrect(localData, frameLength)) {
                                        // corrupted frame
                                        connectionState = connstate.offline;
                                    } else {
                                        // ********************************************
                                        // treating the instructions from the server
                                        // ********************************************
                                        switch (connectionState) {
                                            // Before a search or game starts, only the control and
                                            // information replies below are processed;
                                            // game-related commands are ignored.
                                            case connecting:
                                            case init:
                                            case connected:
                                                // Text fields are read with offset and length
                                                // frameLength-offset-4, which runs from the offset
                                                // to the end of the decrypted text and stops before
                                                // the four CRC bytes.
                                                switch (localData[0]) {
                                                    case 'w': // invitation from another player
                                                        {
                                                            // The inviter's name begins at index 9 of the frame.
                                                            frameLength -= 9;
                                                            String inviter = getStringFromTCPdata(localData, 9, frameLength - 4);
                                                            int end = printableLength(inviter);
                                                            if (connectionState == connstate.connected && game.whichgame == SkillDerby.GAME_NONE) {
                                                                game.popupInvitationArrived(inviter.substring(0, end));
                                                            }
                                                        }
                                                        break;
                                                    // Acknowledged commands without local effect in this
                                                    // state are listed with empty cases.
                                                    case 'u':
                                                        break;
                                                    case 'd':
                                                        break;
                                                    case 'k': // keep alive answer, may carry a tip of the day
                                                        // A frameLength of at least 12 means at least one
                                                        // tip character after the seven-byte prefix; shorter
                                                        // replies are plain keepalive answers.
                                                        if (frameLength >= 12) {
                                                            frameLength -= 7;
                                                            String tip = getStringFromTCPdata(localData, 7, frameLength - 4);
                                                            int end = printableLength(tip);
                                                            if (game.getScreen() == game.mainmenu) {
                                                                game.popupTipOfTheDay("", tip.substring(0, end));
                                                            }
                                                        }
                                                        break;
                                                    // Layout: four hex digits game number, four hex
                                                    // digits minimum and four hex digits maximum points;
                                                    // for example "c000300640190" gives game 3, min 100
                                                    // and max 400.
                                                    case 'c': // get min/Max points for game, used from viewing submenu
                                                        // only interesting, if we don't play right now
                                                        if (game.whichgame == (int) getHexValue(localData, 1, 4)) {
                                                            // The limits are stored only when the game number
                                                            // matches the current game and min is below max, so
                                                            // a late or inconsistent reply cannot overwrite
                                                            // them.
                                                            int minPoints = (int) getHexValue(localData, 5, 4);
                                                            int maxPoints = (int) getHexValue(localData, 9, 4);
                                                            if (minPoints < maxPoints) {
                                                                game.minPoints = minPoints;
                                                                game.maxPoints = maxPoints;
                                                            }
                                                        }
                                                        break;
                                                    case 'x': // derby is over
                                                        break;
                                                    case 's': // server says: we are still alive
                                                        break;
                                                    case 'n': // server said: you can start next game
                                                        break;
                                                    case 'r': // player is ready for game
                                                        break;
                                                    case 'b': // buy bonus card
                                                        break;
                                                    case 'i': // information about another player
                                                        break;
                                                    // Layout after the command byte: 12-character code,
                                                    // six hex digits medals, six hex digits table place,
                                                    // three times six hex digits top medal counts, two
                                                    // hex digits malus, four hex digits pocals and then
                                                    // the name; frameLength > 53 requires at least one
                                                    // name character.
                                                    case 'h': // hello message
                                                        // user entry in highscore list
                                                        if (frameLength > 53) {
                                                            // pocal code
                                                            String code = getStringFromTCPdata(localData, 1, 12);
                                                            // medal count of own user
                                                            game.ownPlayerMedals = getHexValue(localData, 13, 6);
                                                            // place in hiscorelist
                                                            game.ownTablePlace = getHexValue(localData, 19, 6);

                                                            // medal counts of top players in general top list
                                                            game.topMedalCount1 = getHexValue(localData, 25, 6);
                                                            // The hex fields are parsed with Long.parseLong, so
                                                            // the frame must contain hex digits at each of these
                                                            // positions.
                                                            game.topMedalCount2 = getHexValue(localData, 31, 6);
                                                            game.topMedalCount3 = getHexValue(localData, 37, 6);

                                                            // medals deducted for cheating
                                                            int malus = (int) getHexValue(localData, 43, 2);

                                                            // The server's value replaces the local count; a "b"
                                                            // reply while playing later subtracts bonus costs
                                                            // from it.
                                                            game.ownPlayerPocals = (int) getHexValue(localData, 45, 4);

                                                            // The malus is subtracted from the stored medals,
                                                            // but not below zero; for example 5 medals and malus
                                                            // 8 give 0, and a popup shows the deduction.
                                                            if (malus > 0) {
                                                                // The strict comparison means equal values also give
                                                                // exactly zero.
                                                                if (game.ownPlayerMedals > malus)
                                                                    game.ownPlayerMedals -= malus;
                                                                else
                                                                    game.ownPlayerMedals = 0;
                                                                game.popupMogelAbzug(malus);
                                                            }
                                                            // Player Name
                                                            frameLength -= 49;
                                                            // The name field starts at index 49 and runs to the
                                                            // last character before the CRC.
                                                            String name = getStringFromTCPdata(localData, 49, frameLength - 4);

                                                            int end = printableLength(name);

                                                            // Preferences are written only when the server's
                                                            // name differs, so repeated hellos do not rewrite
                                                            // storage; the wanted name is synchronised too, and
                                                            // later hellos send it.
                                                            if (!(game.settingOwnPlayerName.equals(name.substring(0, end)))) {
                                                                game.settingOwnPlayerName = name.substring(0, end);
                                                                // save in case offline playing
                                                                game.settingWantedPlayerName = game.settingOwnPlayerName;
                                                                game.settingNameWasChanged = true;
                                                                game.prefs.putString("playername", game.settingOwnPlayerName);
                                                                game.prefs.putBoolean("namechanged", true);
                                                                game.prefs.flush();
                                                            }
                                                            // The code is compared without trimming, as sent by
                                                            // the server, and becomes both the wanted and the
                                                            // current code, so later hellos carry it.
                                                            if (!(game.settingOwnPlayerCode.equals(code))) {
                                                                game.prefs.putString("playercode", code);
                                                                game.settingCodeWasChanged = true;
                                                                game.prefs.putBoolean("codechanged", true);
                                                                game.prefs.flush();
                                                                game.settingWantedPlayerCode = code;
                                                                game.settingOwnPlayerCode = code;
                                                            }
                                                            // Creates an account derived from the player code
                                                            // and name, then tries to sign in up to three times,
                                                            // 500 ms apart; this runs on the receive thread, so
                                                            // frame handling pauses for up to about 1.5 s.
                                                            if (!dbConnector.isLoggedIn()) {
                                                                // create new user for database connection with the code as email address
                                                                dbConnector.createUser(code + "@players.example", name);
                                                                // The counter limits the retries, so a database that
                                                                // never logs in does not block the receive loop.
                                                                int counter = 0;
                                                                while (counter < 3 && !dbConnector.isLoggedIn()) {
                                                                    try {
                                                                        Thread.sleep(500);
                                                                    } catch (InterruptedException e) {
                                                                    }
                                                                    dbConnector.signIn(code + "@players.example", name);
                                                                    counter++;
                                                                }
                                                            }
                                                            // vibrate whenever the database reports a change
                                                            if (!dbListenerCreated) {
                                                                // The flag is set before registering, so a later
                                                                // hello cannot add a second listener.
                                                                dbListenerCreated = true;
                                                                dbConnector.createListener(new dbReactor() {
                                                                    @Override
                                                                    public void dbHasChangedMsg(String s) {
                                                                        Gdx.input.vibrate(100);
                                                                    }
                                                                });
                                                            }
                                                            // Connected is set only after a valid hello reply;
                                                            // it is the state that allows invitations to pop up
                                                            // and opponent searches to start.
                                                            connectionState = connstate.connected;
                                                            dbConnector.submitScore("", 0);
                                                            // A reply restarts the 30 s hello period just as a
                                                            // sent hello does.
                                                            timeLastHello = actualtime;
                                                        } else {
                                                            // A short hello reply whose first payload character
                                                            // is 'h' means the wanted name was refused; the
                                                            // popup shows that name.
                                                            if (localData[1] == 'h') {
                                                                game.popupCantChangeName(game.settingWantedPlayerName);
                                                            }
                                                        }
                                                        break;
                                                    // Friends frames come either as a header with '0'
                                                    // after the command or as one row whose second byte
                                                    // says whether that friend is online.
                                                    case 'f': // player friends list info
                                                        // frameLength > 13 means the text has at least ten
                                                        // characters, enough for the smallest row layout.
                                                        if (frameLength > 13) {
                                                            // Header layout: two hex digits row count, then the
                                                            // 12-character club code; rows from that count up to
                                                            // MAXFRIENDS are cleared so friends who left
                                                            // disappear.
                                                            if (localData[1] == '0') {
                                                                // friends list header
                                                                int row = (int) getHexValue(localData, 2, 2);
                                                                // now we must empty all rows up to 20
                                                                while (row < SkillDerby.MAXFRIENDS) {
                                                                    game.friendPlayername[row] = null;
                                                                    row++;
                                                                }
                                                                // actual friendcode
                                                                String code = getStringFromTCPdata(localData, 4, 12).toUpperCase();
                                                                // The code is uppercased before comparing and
                                                                // storing, the same form sendEnterFriendsClub sends.
                                                                if (!(game.settingActualFriendCode.equals(code))) {
                                                                    game.prefs.putString("friendcode", code);
                                                                    game.prefs.flush();
                                                                    game.settingActualFriendCode = code;
                                                                }
                                                            } else {
                                                                // number of player (row) in friendslist
                                                                int row = (int) getHexValue(localData, 2, 2);
                                                                // Row layout: two hex digits row, two hex digits own
                                                                // place, six hex digits medals, then the name from
                                                                // index 12; rows outside the table are ignored.
                                                                if (row < SkillDerby.MAXFRIENDS) {
                                                                    // own place in friends table
                                                                    int ownPlace = (int) getHexValue(localData, 4, 2);
                                                                    long medalCount = getHexValue(localData, 6, 6);
                                                                    // player Name
                                                                    frameLength -= 12;
                                                                    String name = getStringFromTCPdata(localData, 12, frameLength - 4);
                                                                    int end = printableLength(name);
                                                                    // The byte after the command is 'n' for a friend who
                                                                    // is online; any other value counts as offline.
                                                                    game.friendIsOnline[row] = (localData[1] == 'n');
                                                                    game.friendMedalCount[row] = medalCount;
                                                                    game.ownFriendTablePlace = ownPlace;
                                                                    game.friendPlayername[row] = name.substring(0, end);
                                                                }
                                                            }
                                                            // Setting the timer here means any friends reply
                                                            // postpones the next request by 30 s.
                                                            timeLastFriendsCall = actualtime;
                                                        }
                                                        break;
                                                    // Setting appterminated ends the receive loop and
                                                    // the maintenance thread; dispose sends a farewell
                                                    // frame first.
                                                    case 'v': // pref client: new version is existing, user must update and can't do anything else
                                                        game.popupUpdateNeeded();
                                                        connectionState = connstate.appterminated;
                                                        dispose();
                                                        break;
                                                    // Ranking frames use the second byte as a subtype:
                                                    // 'p' previous player, 'n' next player, and '1' to
                                                    // '3' the names of the top three players.
                                                    case 't': // pref client: data from top online players
                                                        // Layout: six hex digits medals from index 2, then
                                                        // the name from index 8.
                                                        if (localData[1] == 'p') {
                                                            // medal count of the previous player
                                                            long playerCup = getHexValue(localData, 2, 6);
                                                            // player name
                                                            frameLength -= 8;
                                                            String name = getStringFromTCPdata(localData, 8, frameLength - 4);
                                                            int end = printableLength(name);
                                                            game.previousPlayername = name.substring(0, end);
                                                            game.previousMedalCount = playerCup;
                                                        } else {
                                                            // Layout: six hex digits medals, six hex digits of
                                                            // days since the Unix epoch, one hex digit result,
                                                            // then the name from index 15.
                                                            if (localData[1] == 'n') {
                                                                // medal count of the next player
                                                                long playerCup = getHexValue(localData, 2, 6);
                                                                // player name
                                                                frameLength -= 15;
                                                                String name = getStringFromTCPdata(localData, 15, frameLength - 4);
                                                                int end = printableLength(name);
                                                                game.nextPlayername = name.substring(0, end);
                                                                game.nextMedalCount = playerCup;
                                                                // time (number of days between 01.01.1970 and derbyFinishTime
                                                                game.timeLastDerby = getHexValue(localData, 8, 6);
                                                                // GregorianCalendar uses the default time zone, so
                                                                // the converted day can differ from the UTC day.
                                                                Calendar c = new GregorianCalendar();
                                                                // Days times 86,400,000 ms per day give the epoch
                                                                // milliseconds of that day's UTC midnight.
                                                                Date d = new Date(86400000L * game.timeLastDerby);
                                                                c.setTime(d);
                                                                // The year is stored as an offset from 2000 in a
                                                                // byte, and the month is shifted from Calendar's
                                                                // zero-based value to 1 to 12.
                                                                game.yearLastDerby = (byte) (c.get(Calendar.YEAR) - 2000);
                                                                game.monthLastDerby = (byte) (c.get(Calendar.MONTH) + 1);
                                                                game.dayLastDerby = (byte) c.get(Calendar.DAY_OF_MONTH);
                                                                // actual position in derby of next player
                                                                game.resultLastDerby = (int) getHexValue(localData, 14, 1);
                                                            } else {
                                                                // A frameLength of six or less means the text has no
                                                                // name character after the rank digit, so the frame
                                                                // is ignored.
                                                                if (frameLength <= 6) break;
                                                                // The name starts right after the rank digit at
                                                                // index 2.
                                                                frameLength -= 2;
                                                                String name = getStringFromTCPdata(localData, 2, frameLength - 4);
                                                                int end = printableLength(name);
                                                                // Any rank byte other than '1', '2' or '3' is
                                                                // decoded but not stored.
                                                                if (localData[1] == '1')
                                                                    game.topPlayername1 = name.substring(0, end);
                                                                else if (localData[1] == '2')
                                                                    game.topPlayername2 = name.substring(0, end);
                                                                else if (localData[1] == '3')
                                                                    game.topPlayername3 = name.substring(0, end);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            // The search timeout is checked only here, so it is
                                            // tested only when a valid frame arrives during a
                                            // search.
                                            case searching:
                                                // waiting for search timeout (Max Search Time 30 sec.)
                                                if (actualtime > timeStartSearching + MAXSEARCHTIME) {
                                                    // After 30 s with no player completed, a "k" ends
                                                    // the search on the server, provided 300 ms have
                                                    // passed since the last send; the state returns to
                                                    // connected only if the send succeeds.
                                                    if (actualtime > timeSent + 300) {
                                                        if (sendTCPDataToServer("k", GLOBALTCPTIMEOUT, false)) {
                                                            connectionState = connstate.connected;
                                                        }
                                                    }
                                                }
                                                // Inside a search, the status, player-info and
                                                // game-start replies are handled; the rest are
                                                // ignored, except "k", which falls back to
                                                // connected.
                                                switch (localData[0]) {
                                                    // The search status frame carries the number of
                                                    // found players as a digit at index 7.
                                                    case 's': // search status: number of opponents found
                                                        // Converts the digit to a zero-based index, for
                                                        // example '3' gives 2, meaning slots 0 to 2 are
                                                        // filled.
                                                        foundOpponents = localData[7] - '1';
                                                        // Requests the first slot up to that index whose
                                                        // name is still empty, for example "p2" for slot 1;
                                                        // only one request goes out per status frame because
                                                        // of the break.
                                                        if ((foundOpponents >= 0) && (foundOpponents < SkillDerby.PLAYERCOUNT))
                                                            for (int j = 0; j <= foundOpponents; j++) {
                                                                // did we get all players?
                                                                if (game.playerName[j].length() == 0) {
                                                                    if (!sendTCPDataToServer("p" + (j + 1), GLOBALTCPTIMEOUT, false))
                                                                        connectionState = connstate.offline;
                                                                    break;
                                                                }
                                                            }
                                                        break;
                                                    // Layout: slot digit, own-slot digit, six hex digits
                                                    // medals, six hex digits avatar, four hex digits
                                                    // horse, then the name from index 19.
                                                    case 'p': // player info arrived
                                                        // Slot digits are 1-based, so '1' becomes slot 0; a
                                                        // value outside 0 to PLAYERCOUNT-1 ends the
                                                        // connection rather than writing outside the arrays.
                                                        int place = localData[1] - '1';
                                                        if (place < 0 || place >= SkillDerby.PLAYERCOUNT) {
                                                            // this is a serious problem
                                                            connectionState = connstate.offline;
                                                        } else {
                                                            // Each player frame restarts the 30 s search
                                                            // timeout, so a search that is filling up is not cut
                                                            // off.
                                                            timeStartSearching = actualtime;
                                                            // An invalid own-slot value is set to 0 before
                                                            // anything else uses it, and the connection is
                                                            // dropped.
                                                            game.ownPlayerNumber = localData[2] - '1';
                                                            if (game.ownPlayerNumber < 0 || game.ownPlayerNumber >= SkillDerby.PLAYERCOUNT) {
                                                                game.ownPlayerNumber = 0;
                                                                connectionState = connstate.offline;
                                                            }
                                                            // Players' data is stored by slot, so frames may
                                                            // arrive in any order.
                                                            game.playerMedals[place] = getHexValue(localData, 3, 6);
                                                            game.playerAvatar[place] = getHexValue(localData, 9, 6);
                                                            game.playerHorse[place] = (int) getHexValue(localData, 15, 4);
                                                            // Horse values above MAXDEFAULTHORSES fall back to
                                                            // horse 0.
                                                            if (game.playerHorse[place] > SkillDerby.MAXDEFAULTHORSES)
                                                                game.playerHorse[place] = 0;
                                                            // The name runs from index 19 to just before the
                                                            // CRC.
                                                            frameLength -= 19;
                                                            String name = getStringFromTCPdata(localData, 19, frameLength - 4);
                                                            int end = printableLength(name);
                                                            game.playerName[place] = name.substring(0, end);
                                                            // we got all of em'
                                                            if (place >= 3) {
                                                                // Reaching slot 3 or higher counts as having all
                                                                // players; the own finished flag is cleared and "r"
                                                                // tells the server this client is ready.
                                                                game.playerFinished[game.ownPlayerNumber] = false;
                                                                if (!sendTCPDataToServer("r", GLOBALTCPTIMEOUT, false))
                                                                    connectionState = connstate.offline;
                                                            }
                                                        }
                                                        break;
                                                    case 'h':
                                                        break;
                                                    case 'w':
                                                        break;
                                                    case 't':
                                                        break;
                                                    case 'd':
                                                        break;
                                                    case 'k':
                                                        connectionState = connstate.connected;
                                                        break;
                                                    case 'v':
                                                        break;
                                                    // The game-start frame switches the state to playing
                                                    // inside receiveHighscoreInfo.
                                                    case 'r': // server tells us, which game is next
                                                        receiveHighscoreInfo(localData, frameLength);
                                                        break;
                                                    case 'c': // get min/Max points for game
                                                        break;
                                                }
                                                break;
                                            // While playing, the replies handled are the other
                                            // players' status and the bonus step grants.
                                            case playing:
                                                switch (localData[0]) {
                                                    case 'r':
                                                        break;
                                                    case 'x':
                                                        break;
                                                    // Layout: four times six hex digits points, then
                                                    // four '1' or '0' finished flags at indexes 25 to
                                                    // 28; the own slot is skipped so server data never
                                                    // overwrites local progress.
                                                    case 'i':
                                                        // server says something about other players data
                                                        if (frameLength >= 29) {
                                                            // The frame always describes four slots, matching
                                                            // the fixed indexes 0 to 3 used here.
                                                            if (game.ownPlayerNumber != 0)
                                                                game.playerPoints[0] = (int) getHexValue(localData, 1, 6);
                                                            if (game.ownPlayerNumber != 1)
                                                                game.playerPoints[1] = (int) getHexValue(localData, 7, 6);
                                                            if (game.ownPlayerNumber != 2)
                                                                game.playerPoints[2] = (int) getHexValue(localData, 13, 6);
                                                            if (game.ownPlayerNumber != 3)
                                                                game.playerPoints[3] = (int) getHexValue(localData, 19, 6);
                                                            // has finished?
                                                            if (game.ownPlayerNumber != 0)
                                                                game.playerFinished[0] = (localData[25] == '1');
                                                            if (game.ownPlayerNumber != 1)
                                                                game.playerFinished[1] = (localData[26] == '1');
                                                            if (game.ownPlayerNumber != 2)
                                                                game.playerFinished[2] = (localData[27] == '1');
                                                            if (game.ownPlayerNumber != 3)
                                                                game.playerFinished[3] = (localData[28] == '1');
                                                        }
                                                        break;
                                                    // Layout: two hex digits player slot, two hex digits
                                                    // cost, two hex digits steps.
                                                    case 'b':
                                                        // recieve power (horse) for new walking position
                                                        {
                                                            int nr = (int) getHexValue(localData, 1, 2);
                                                            int cost = (int) getHexValue(localData, 3, 2);
                                                            int schritte = (int) getHexValue(localData, 5, 2);
                                                            // Only the buying player pays; the steps are stored
                                                            // for every valid slot so the derby can move that
                                                            // player's horse.
                                                            if (nr == game.ownPlayerNumber) {
                                                                game.ownPlayerPocals -= cost;
                                                            }
                                                            // Slot numbers beyond bonusSteps are ignored.
                                                            if (nr >= 0 && nr < game.bonusSteps.length)
                                                                game.bonusSteps[nr] = schritte;
                                                        }
                                                        break;
                                                    case 'h':
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            // After the ready frame, only the next game's start
                                            // frame is handled; it moves the state back to
                                            // playing.
                                            case gamefinished:
                                                if (localData[0] == 'r')
                                                    receiveHighscoreInfo(localData, frameLength);
                                                break;
                                            default:
                                                break;
                                        }
                                        // valid frame received: restart the 100 s timeout
                                        timeConnected = actualtime;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Polling every 200 ms bounds both how fast frames are processed and how
                        // precisely the send timers fire.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Only this thread's own socket is disposed; the shared field is cleared only
                    // if it still points to that socket, so a newer connection survives.
                    try {
                        ownSocket.dispose();
                    } catch (Exception ignored) {
                    }
                    if (socket == ownSocket)
                        socket = null;
                }
            }).start();
            }
        // True means a socket object was created; the state is then connecting until a hello reply
        // arrives.
        return socket != null;
    }

    /**
     * Reads the game-start frame: four hex digits game number, four hex digits high score, one hex
     * digit period, then the record holder's name from index 10; anzahl is the buffer length with
     * CRC.
     */
    void receiveHighscoreInfo(byte[] localData, int anzahl) {
        // setNewGame receives the game number before the state changes, so the new game is set
        // when playing begins.
        game.setNewGame((int) getHexValue(localData, 1, 4));
        game.highscore = (int) getHexValue(localData, 5, 4);
        game.hiscorePeriod = (int) getHexValue(localData, 9, 1);
        // As in the other handlers, subtracting the offset and then the four CRC bytes gives the
        // name length.
        anzahl -= 10;
        String name = getStringFromTCPdata(localData, 10, anzahl - 4);
        int end = printableLength(name);
        game.highplayer = name.substring(0, end);
        // Playing starts the status-frame loop, and the frames handled switch to the in-game
        // replies.
        connectionState = connstate.playing;
    }

    /**
     * Encodes t as one frame and writes it to the current socket, opening one first when none
     * exists and retryConnect is true; it returns false, and usually sets the state offline, when
     * sending is disabled, connecting fails, the write fails or the socket reports an error.
     */
    boolean sendTCPDataToServer(String t, int timeout, boolean retryConnect) {
        // In offline-only mode nothing is sent and the state is left unchanged.
        if (game.settingOnlyOffline)
            return false;
        int i;
        // Room for the text plus six bytes: the command byte stays in place, length and key are
        // inserted after it, and four CRC bytes follow the payload.
        byte[] senddata = new byte[t.getBytes().length + 6];
        // A new key in the printable range 33 to 122 is chosen for every frame, so repeated
        // commands do not look the same on the wire.
        byte xor = (byte) MathUtils.random(33, 122);
        // The length is taken from the encoded bytes of t, so multi-byte characters count by
        // bytes; it must fit in one byte.
        senddata[1] = (byte) t.getBytes().length;
        senddata[2] = xor;
        // The command byte stays unencrypted so the receiver can identify the frame before
        // decoding.
        System.arraycopy(t.getBytes(), 0, senddata, 0, 1);
        System.arraycopy(t.getBytes(), 1, senddata, 3, t.getBytes().length - 1);
        i = 0;
        // Each byte is XORed with the previous encrypted byte, starting with the key, which
        // matches the receiver's backward decode; the last step runs into the first CRC byte,
        // which the CRC copy below overwrites.
        while (i < t.getBytes().length) {
            senddata[i + 3] = (byte) (senddata[i + 3] ^ xor);
            xor = senddata[i + 3];
            i++;
        }
        // The CRC covers the plain text including the command byte, so the receiver checks it
        // after decrypting.
        CRC32 crc32 = new CRC32();
        crc32.update(t.getBytes());
        // The CRC is XORed with a fixed constant; isCrcCorrect applies the same constant.
        long crc = crc32.getValue() ^ 0x36fc1e7aL;
        byte[] crcbytes = new byte[4];
        // The bytes are written in the order bits 16-23, 24-31, 8-15 and 0-7, the order
        // isCrcCorrect reassembles.
        crcbytes[0] = (byte) (crc >> 16);
        crcbytes[1] = (byte) (crc >> 24);
        crcbytes[2] = (byte) (crc >> 8);
        crcbytes[3] = (byte) crc;
        System.arraycopy(crcbytes, 0, senddata, 2 + t.getBytes().length, 4);
        // With no socket, a send that may not reconnect fails and marks the link offline.
        if (socket == null) {
            if (!retryConnect) {
                connectionState = connstate.offline;
                try {
                    socket.dispose();
                } catch (Exception ignored) {
                }
                socket = null;
                outputStream = null;
                return false;
            }
            // A successful connect also starts a receive thread when the ad status check allows
            // it, and the output stream is taken from that new socket.
            if (connectToTCPServer(timeout))
                outputStream = socket.getOutputStream();
        }
        if (socket != null) {
            // timeSent is updated before the write, so even a failed attempt counts as the last
            // send for the throttling checks.
            timeSent = System.currentTimeMillis();
            try {
                outputStream.write(senddata);
            } catch (IOException e) {
                connectionState = connstate.offline;
                try {
                    socket.dispose();
                } catch (Exception ignored) {
                }
                socket = null;
                outputStream = null;
                return false;
            }
            // After a successful write the result is the socket's connected flag, not a server
            // acknowledgement.
            try {
                return socket.isConnected();
            } catch (Exception e) {
                connectionState = connstate.offline;
                try {
                    socket.dispose();
                } catch (Exception ignored) {
                }
                socket = null;
                outputStream = null;
                return false;
            }
        } else {
            // Connecting failed, so the send reports false and the link is offline.
            connectionState = connstate.offline;
            try {
                socket.dispose();
            } catch (Exception ignored) {
            }
            socket = null;
            outputStream = null;
            return false;

        }
    }

    /**
     * Compares the four CRC bytes at the end of a decoded frame of anzahl bytes with CRC32 of the
     * preceding text XORed with the same constant the sender uses.
     */
    private boolean isCrcCorrect(byte[] localData, int anzahl) {
        // Reassembles the bytes in the sender's order: bits 16-23, 24-31, 8-15 and 0-7.
        long receivedCrc = ((long) (localData[anzahl - 4] & 0xff) << 16) |
                ((long) (localData[anzahl - 3] & 0xff) << 24) |
                ((long) (localData[anzahl - 2] & 0xff) << 8) |
                (long) (localData[anzahl - 1] & 0xff);

        // The CRC covers everything from the command byte to the last text byte, all in plain
        // form.
        Checksum checksum = new CRC32();
        checksum.update(localData, 0, anzahl - 4);

        return receivedCrc == (checksum.getValue() ^ 0x36fc1e7aL);

    }

    /**
     * Parses l ASCII bytes from the offset as a hexadecimal number, for example "012c" gives 300;
     * the bytes must lie inside localData and be valid hex digits.
     */
    private static long getHexValue(byte[] localData, int offset, int l) {
        byte[] b = new byte[l];
        System.arraycopy(localData, offset, b, 0, l);

        // The string uses the platform default charset, which for hex digits gives the same
        // characters.
        return Long.parseLong(new String(b), 16);
    }

    /**
     * Copies up to l bytes from the offset into a String; the length is clamped to 0 and to the
     * end of the buffer, so negative or overlong lengths give an empty or shorter string.
     */
    private static String getStringFromTCPdata(byte[] localData, int offset, int l) {
        int len = Math.max(0, Math.min(l, localData.length - offset));
        byte[] b = new byte[len];
        System.arraycopy(localData, offset, b, 0, len);

        return new String(b);
    }

    /**
     * Allows the playing loop to send points again after the wait ended.
     */
    void resetWaitstate() {
        isWaiting = false;
    }

    /**
     * Reports the four players' step values as one hex digit each and waits for the server's next
     * game; the state moves to gamefinished whether or not the send succeeded.
     */
    void sendReadyForNextGame(int step0, int step1, int step2, int step3) {
        // isWaiting is set before the state changes, so an ongoing status tick sends the wait
        // frame, not stale points.
        isWaiting = true;
        sendTCPDataToServer(String.format("n%1x%1x%1x%1x", step0, step1, step2, step3), GLOBALTCPTIMEOUT, true);
        connectionState = connstate.gamefinished;
    }

    /**
     * "f0" asks the server to remove this player from the friends club.
     */
    boolean sendLeaveFriendsClub() {
        return sendTCPDataToServer("f0", GLOBALTCPTIMEOUT, true);
    }

    boolean sendCreateFriendsClub() {
        return sendTCPDataToServer("fn", GLOBALTCPTIMEOUT, true);
    }

    /**
     * The code is uppercased, the same form the friends header stores.
     */
    boolean sendEnterFriendsClub(String code) {
        return sendTCPDataToServer(String.format("fe%s", code.toUpperCase()), GLOBALTCPTIMEOUT, true);
    }

    /**
     * Resending the hello carries the wanted name; the init state makes the maintenance thread
     * repeat hello and keepalive every three seconds until a hello reply sets connected again.
     */
    void sendPlayerNameChanged() {
        sendTCPframeHello(true);
        connectionState = connstate.init;
    }

    /**
     * Returns false without sending when the last send is under 300 ms old, so the caller has to
     * try again; otherwise it sends the four step values and returns to connected, whether or not
     * the send succeeded.
     */
    boolean sendDerbyIsOver(int step0, int step1, int step2, int step3) {
        if (System.currentTimeMillis() < timeSent + 300) return false;
        sendTCPDataToServer(String.format("x%1x%1x%1x%1x", step0, step1, step2, step3), GLOBALTCPTIMEOUT, true);
        connectionState = connstate.connected;
        return true;
    }

    /**
     * Requests one bonus step, tagged with the wanted player code.
     */
    boolean sendBuyBonusStep() {
        return sendTCPDataToServer(String.format("b1%s", game.settingWantedPlayerCode), GLOBALTCPTIMEOUT, true);
    }

    /**
     * Starts a search only when the link has got past init or offline; a running search returns
     * true without sending again.
     */
    boolean searchForOnlineOpponents() {
        // we don't search, because data connection has serious problems
        if ((connectionState == connstate.init) || (connectionState == connstate.offline)) return false;
        // we are already searching, nothing to be done here
        if (connectionState == connstate.searching) return true;
        // The search request carries 20 as four hex digits, "w0014"; a missing socket is not
        // reopened here.
        if (sendTCPDataToServer(String.format("w%04x", 20), GLOBALTCPTIMEOUT, false)) {
            connectionState = connstate.searching;
            // The search timer starts only after a successful send, and it feeds the "s" polls and
            // the 30 s timeout.
            timeStartSearching = System.currentTimeMillis();
            return true;
        } else {
            connectionState = connstate.offline;
            return false;
        }
    }

    /**
     * A keepalive in searching state ends the search on the server; success returns to connected,
     * failure marks the link offline.
     */
    void cancelPlayerSearch() {
        // the server has to know, that we stopped to search
        if (sendTCPDataToServer("k", GLOBALTCPTIMEOUT, false)) {
            connectionState = connstate.connected;
        } else {
            connectionState = connstate.offline;
        }
    }

    /**
     * The hello frame concatenates the unique ID, 13 as three hex digits, the wanted code, six hex
     * digits avatar, four hex digits horse and the wanted name, so its length depends on those
     * strings and must stay within one length byte.
     */
    boolean sendTCPframeHello(boolean retryConnect) {
        return sendTCPDataToServer("h" + game.uniqueID + String.format("%03x", 13) +
                game.settingWantedPlayerCode + String.format("%06x%04x", game.settingOwnPlayerAvatar, game.settingOwnPlayerHorse) + game.settingWantedPlayerName, GLOBALTCPTIMEOUT, retryConnect);
    }

    /**
     * Requests the friends list; the friends reply handler resets the 30 s timer.
     */
    boolean sendTCPframeCallFriends(boolean retryConnect) {
        return sendTCPDataToServer("fc", GLOBALTCPTIMEOUT, retryConnect);
        // when the server responds, we have to set timeLastFriendsCall to System.currentTimeMillis();
    }

    /**
     * Tells the server this client left; it never reconnects for this, so with no socket it only
     * marks the link offline.
     */
    boolean sendTCPframeLeftGame() {
        return sendTCPDataToServer("axx", GLOBALTCPTIMEOUT, false);
    }

    /**
     * Asks for the score range of game nr; the reply is applied only while that game is still
     * current.
     */
    boolean sendTCPframeGetMinMaxPoints(int nr) {
        return sendTCPDataToServer(String.format("c%04x", nr), GLOBALTCPTIMEOUT, false);
    }

    /**
     * Sends the farewell frame while a socket exists, then sets appterminated, which ends the
     * maintenance thread and every receive loop; the socket is disposed last.
     */
    void dispose() {
        if (socket != null)
            sendTCPDataToServer("aaa",GLOBALTCPTIMEOUT,false);
        // The state is set after the send, because sendTCPDataToServer itself may change the state
        // on failure.
        connectionState = connstate.appterminated;
        // A null or already closed socket only makes this dispose fail inside the try.
        try {
            socket.dispose();
        } catch (Exception ignored) {
        }
    }
}
