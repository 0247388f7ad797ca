/*
 * Runs the real client against a game server started in a separate JVM from the test classes; the
 * tests read its log file to see which frames arrived. Extra players are plain sockets that speak
 * the same XOR-chained frames, and each one's handshake returns a 12-character player code. Each
 * test starts the server and adds any players, then starts the app and waits until it has left the
 * init and connecting states. Popups are read by reflecting into the screen's Stage and finding
 * the visible Dialog. tearDown closes the player sockets first, then the app, then kills the
 * server and waits for it to end.
 */
package de.daltanor.apps.skillderby;

import android.content.Context;
import android.os.Vibrator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.device.Device;

import static de.daltanor.apps.skillderby.MyOnlineGame.connstate.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The online jobs, played on the app as AndroidLauncher starts it against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * BLANK is twelve spaces, as wide as a player code, and is sent where a player's code goes.
     */
    static final String HOST = System.getProperty("skillderby.server", "127.0.0.1"), BLANK = "            ";
    private final List<Player> players = new ArrayList<>();
    private Process server;
    private File log;
    private Device device;
    private SkillDerby game;

    @After
    public void tearDown() throws Exception {
        for (Player p : players) p.socket.close();
        if (device != null) Play.stop(device);
        if (server != null) server.destroyForcibly().waitFor();
    }

    @Test
    public void connectingFillsTheOnlineTableCreatesTheAccountAndAMessageVibrates() throws Exception {
        startServer();
        new Player("Anna", BLANK);
        new Player("Bert", BLANK);
        startApp();
        assertTrue(until(() -> "Bert".equals(game.previousPlayername), 5000));   // the last t frame but one
        assertEquals("Anna", game.topPlayername1);
        assertEquals("Bert", game.topPlayername2);
        // The app's own player, named YOU, stands third after the two players who connected before
        // it.
        assertEquals("YOU", game.topPlayername3);
        assertEquals(3, game.ownTablePlace);
        assertEquals(0, game.ownPlayerMedals);
        assertEquals(5, game.ownPlayerPocals);

        String uid = AndroidLauncher.currentUser.getUid();
        // The account is the player code at the players.example domain, with the player name as
        // the password.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(game.settingOwnPlayerCode + "@players.example", "YOU").isSuccessful());
        assertTrue((Long) Play.valueAt(uid + "/lastlogin") > 0);
        Vibrator vibrator = (Vibrator) device.activity().getSystemService(Context.VIBRATOR_SERVICE);
        device.run(300);
        // Before any message the vibrator is idle; one frame after a write to the msg node it
        // vibrates.
        assertFalse(shadowOf(vibrator).isVibrating());
        FirebaseDatabase.getInstance().getReference(uid + "/msg").setValue("Hallo");
        device.frame();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(0, Play.valueAt(uid + "/score"));
        // Finishing the activity disposes the game, which signs the user out.
        device.finish();
        device = null;
        assertNull(FirebaseAuth.getInstance().getCurrentUser());   // logged out on dispose
    }

    @Test
    public void aNameChangeIsAcceptedAndATakenOneBringsThePopupAndIsReverted() throws Exception {
        startServer();
        new Player("Anna", BLANK);
        startApp();
        rename("Fritz");
        // The new name is shown only once the server has accepted it and the client is connected
        // again.
        assertTrue(until(() -> "Fritz".equals(game.getShownPlayername()) && MyOnlineGame.connectionState == connected, 8000));
        assertTrue(game.settingNameWasChanged);                   // no more welcome note
        rename("Anna");
        // A name the server already has brings up the popup; Fritz stays as the wanted name and
        // the client reconnects with it.
        assertTrue(until(() -> text(game.mainmenu).contains("Anna\n wird schon verwendet"), 8000));
        assertEquals("Fritz", game.settingWantedPlayerName);
        assertTrue(until(() -> MyOnlineGame.connectionState == connected, 8000));
        assertEquals("Fritz", game.getShownPlayername());
    }

    @Test
    public void aClubIsCreatedJoinedByCodeLeftAndJoinedByThePastedCode() throws Exception {
        startServer();
        startApp();
        friends().tap(360, 540);                                  // neuen Club erstellen
        press(game.getScreen(), "OK");
        // Creating a club makes the own player its first member and sets a 12-character club code.
        assertTrue(until(() -> "YOU".equals(game.friendPlayername[0]) && game.settingActualFriendCode.trim().length() == 12, 5000));
        String code = game.settingActualFriendCode;

        // The fe frame carrying the code makes Bert join the club from another socket.
        new Player("Bert", BLANK).send("fe" + code);
        assertTrue(until(() -> "Bert".equals(game.friendPlayername[1]), 5000));

        friends().tap(590, 365);                                  // copy the code
        assertEquals(code, Gdx.app.getClipboard().getContents());
        device.tap(360, 440);                                     // Club verlassen
        press(game.getScreen(), "OK");
        // Leaving clears the member list and the club code.
        assertTrue(until(() -> game.friendPlayername[0] == null && game.settingActualFriendCode.trim().isEmpty(), 5000));

        friends().tap(150, 675);                                  // paste it
        // The clipboard still holds the code copied earlier, so pasting fills the join field with
        // it.
        assertEquals(code, ((FriendsScreen) game.getScreen()).newCodeField.getText());
        device.tap(360, 730);                                     // Club beitreten
        press(game.getScreen(), "OK");
        assertTrue(until(() -> code.equals(game.settingActualFriendCode) && "YOU".equals(game.friendPlayername[1]), 5000));
        // Rejoining puts Bert first and the own player second, and returns to the menu.
        assertEquals("Bert", game.friendPlayername[0]);
        assertSame(game.mainmenu, game.getScreen());
    }

    @Test
    public void theMalusShowsAndAnInvitationsJaStartsASearch() throws Exception {
        startServer();
        Player quitter = new Player("Quitter", BLANK);            // leaves a running derby
        quitter.send("w0014");
        // The quitter joins a search with w0014 and keeps sending s1 until an s answer ends in 4,
        // then drops its socket inside the running derby.
        do quitter.send("s1"); while (!quitter.expect("s").endsWith("4"));
        quitter.socket.close();
        // Storing the quitter's code in the preferences makes the app connect as that player and
        // receive the malus.
        RuntimeEnvironment.getApplication().getSharedPreferences("skillderbyprefs", Context.MODE_PRIVATE)
                .edit().putString("playercode", quitter.code).commit();
        startApp();
        assertTrue(until(() -> text(game.mainmenu).contains("2 Medaillen\nabgezogen"), 5000));
        assertEquals(quitter.code, game.settingOwnPlayerCode);
        assertEquals(0, game.ownPlayerMedals);
        press(game.mainmenu, "OK");
        // OK closes the popup, so no dialog text is left.
        assertTrue(until(() -> text(game.mainmenu).isEmpty(), 3000));

        new Player("Anna", BLANK).send("w0014");
        // Anna's w frame reaches the app as an invitation popup, and JA answers it by opening the
        // search screen.
        assertTrue(until(() -> text(game.mainmenu).contains("Anna hat"), 5000));
        press(game.mainmenu, "JA");
        assertTrue(game.getScreen() instanceof WaitForPlayersScreen);
        assertEquals(searching, MyOnlineGame.connectionState);
    }

    @Test
    public void anOlderVersionGetsTheUpdateNotice() throws Exception {
        startServer("--minver", "14");
        startApp();
        assertTrue(until(() -> text(game.mainmenu).contains("aktualisiert"), 8000));
        assertEquals(appterminated, MyOnlineGame.connectionState);   // its OK would end the process: not pressed
    }

    @Test
    public void inTheBackgroundOver15SecondsTheClientLeavesAndResumeReconnects() throws Exception {
        startServer();
        startApp();
        device.background();
        SkillDerby.timePoweredOff = System.currentTimeMillis() - 15500;
        // The test thread sleeps instead of running frames, so the app stays in the background
        // while the client notices it has been powered off for more than 15 s.
        for (long end = System.currentTimeMillis() + 5000; MyOnlineGame.connectionState != offline && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(offline, MyOnlineGame.connectionState);
        // The server log holds the axx frame sent as the client leaves.
        assertTrue(log().contains("< axx"));
        device.foreground();
        assertTrue(until(() -> MyOnlineGame.connectionState == connected, 8000));
    }

    @Test
    public void anOnlineDerbyFindsThreeOpponentsExchangesPointsBuysStepsAndEndsWithMedals() throws Exception {
        startServer();
        startApp();
        assertTrue(until(() -> log().contains("> k"), 5000));     // the hello's last answer: a `k` read while
        device.run(1000);                                         // searching would end the search
        device.tap(400, 1050);                                    // Online
        assertTrue(game.getScreen() instanceof WaitForPlayersScreen);
        // The search fills all four seats with names.
        assertTrue(until(() -> Arrays.stream(game.playerName).noneMatch(String::isEmpty), 20000));
        assertTrue(game.getScreen() instanceof WaitForPlayersScreen);
        assertTrue(Arrays.stream(game.playerAvatar).allMatch(a -> a > 0));
        assertTrue(until(() -> game.getScreen() instanceof GameCountdown, 5000));
        assertTrue(until(() -> !(game.getScreen() instanceof GameCountdown), 8000));
        int own = game.ownPlayerNumber;
        // The three opponents' points arrive while the round runs, and the server log shows the
        // client's i frames.
        assertTrue(until(() -> game.playerPoints[(own + 1) % 4] + game.playerPoints[(own + 2) % 4] + game.playerPoints[(own + 3) % 4] > 0, 8000));
        assertTrue(log().contains("< i"));
        // Half of the maximum points end the first round.
        endGame(game.maxPoints / 2);
        device.tap(620, 1185);                                    // 3 steps for 2 cups
        // Buying three steps spends 2 of the 5 cups, leaving 3, and records 3 bonus steps for the
        // own seat.
        assertTrue(until(() -> game.ownPlayerPocals == 3, 5000));
        assertEquals(3, game.bonusSteps[own]);
        assertTrue(until(() -> game.getScreen() instanceof GameCountdown, 40000));
        assertEquals(playing, MyOnlineGame.connectionState);

        // Moving the own horse to step 9 lets the next round finish the derby.
        game.stepHorse[own] = 9;                                  // near the finish
        assertTrue(until(() -> !(game.getScreen() instanceof GameCountdown), 8000));
        endGame(game.maxPoints);
        assertTrue(until(() -> game.getScreen() instanceof DerbyFinished, 40000));
        // With the maximum points the own player wins, which gives 2 medals and result 1; the
        // server logged the x frame.
        assertTrue(until(() -> game.ownPlayerMedals == 2 && game.resultLastDerby == 1, 5000));
        assertTrue(log().contains("< x"));
    }

    /** As a mini-game ends: its points entered, the results screen. */
    private void endGame(int points) {
        // The results screen is set before the played screen is disposed, as happens when a
        // mini-game ends.
        Screen played = game.getScreen();
        game.enterPoints(game.ownPlayerNumber, points);
        game.setScreen(new GameFinished(game));
        played.dispose();
    }

    private void rename(String name) {
        device.tap(626, 300);                                     // the gear
        ((SettingsScreen) game.getScreen()).playerNameField.setText(name);
        device.tap(360, 1180);                                    // OK
        assertSame(game.mainmenu, game.getScreen());
    }

    private Device friends() {
        device.tap(220, 600);                                     // the tablet
        assertTrue(game.getScreen() instanceof FriendsScreen);
        return device;
    }

    private void startServer(String... args) throws Exception {
        log = File.createTempFile("server", ".log", new File("target"));
        log.deleteOnExit();
        // The server runs as its own process on this JVM's java binary, with the test classes as
        // its class path and bound to HOST.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/test-classes", "standin.server.GameServer"));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(Arrays.asList("--bind", HOST, "--fillwait", "0.3"));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log for the ready line; if the process has died, the test fails and shows the
        // log.
        while (!log().contains("stand-in on")) {
            assertTrue(log(), server.isAlive());
            Thread.sleep(50);
        }
        // One probe connection makes sure the port accepts connections before the app dials in.
        new Socket(HOST, 4455).close();
    }

    private void startApp() {
        // Signing out first means each test starts with no logged-in Firebase user, so the
        // client's connect path signs in or creates the account itself.
        FirebaseAuth.getInstance().signOut();
        AndroidLauncher.currentUser = null;
        device = Play.start(false);
        game = (SkillDerby) device.listener();
        // Waits up to 8 s for any state after init and connecting, whether connected, offline or
        // terminated.
        assertTrue(until(() -> MyOnlineGame.connectionState != init && MyOnlineGame.connectionState != connecting, 8000));
    }

    private boolean until(BooleanSupplier condition, long ms) {
        return device.until(condition, ms);
    }

    private String log() {
        try {
            // The whole log is read again on every call, so the tests see lines the server has
            // written since.
            return new String(Files.readAllBytes(log.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog open on the screen's stage, or null. */
    private static Dialog dialog(Screen screen) {
        try {
            // Every Stage-typed field of the screen is searched, and the first visible Dialog
            // among its actors is returned.
            for (Field f : screen.getClass().getDeclaredFields())
                if (f.getType() == Stage.class) {
                    f.setAccessible(true);
                    for (Actor a : ((Stage) f.get(screen)).getActors())
                        if (a instanceof Dialog && a.isVisible()) return (Dialog) a;
                }
            return null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Screen screen) {
        Dialog d = dialog(screen);
        StringBuilder s = new StringBuilder();
        // The dialog's text is its labels joined with no separator; with no dialog it is empty.
        if (d != null)
            for (Actor a : d.getContentTable().getChildren())
                if (a instanceof Label) s.append(((Label) a).getText());
        return s.toString();
    }

    /** Taps the dialog's button, as a finger would. */
    private void press(Screen screen, String button) {
        assertTrue(until(() -> dialog(screen) != null, 5000));
        device.run(500);                                          // shown
        for (Actor a : dialog(screen).getButtonTable().getChildren())
            if (a instanceof TextButton && ((TextButton) a).getText().toString().equals(button)) {
                // The button's centre in stage coordinates, which are y-up, becomes a tap whose y
                // is measured from the top.
                Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
                device.tap(v.x, Device.HEIGHT - v.y);
                return;
            }
        // If no button has that text, the test fails.
        fail("no button " + button);
    }

    /** A second player speaking the frames over a plain socket. */
    private class Player {
        final Socket socket;
        final DataInputStream in;
        final String code;

        /**
         * The 10 s read timeout makes a missing answer fail the test instead of hanging. The hello
         * is sent at once, and the 12 characters after h in the answer are kept as the code.
         */
        Player(String name, String code) throws IOException {
            socket = new Socket(HOST, 4455);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            players.add(this);
            send("h" + UUID.randomUUID() + "00d" + code + "0000010000" + name);
            this.code = expect("h").substring(1, 13);
        }

        void send(String text) throws IOException {
            socket.getOutputStream().write(MyOnlineGameTest.frame(text));
        }

        /** Reads frames up to the next one whose text starts so. */
        String expect(String prefix) throws IOException {
            // The header is the plain first character, the length n and the seed; after it come n
            // - 1 chained bytes and the 4 CRC bytes, n + 3 bytes in all.
            while (true) {
                char t0 = (char) in.readUnsignedByte();
                int n = in.readUnsignedByte(), x = in.readUnsignedByte();
                byte[] c = new byte[n + 3];
                in.readFully(c);
                StringBuilder t = new StringBuilder().append(t0);
                // Each character is its byte XORed with the byte before it, or with the seed for
                // the first one; for "t1Anna", six characters come from five body bytes.
                for (int k = 1; k < n; x = c[k - 1] & 0xff, k++) t.append((char) ((c[k - 1] ^ x) & 0xff));
                // Frames with any other prefix are read and skipped.
                if (t.toString().startsWith(prefix)) return t.toString();
            }
        }
    }
}
