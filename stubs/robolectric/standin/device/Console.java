// The start's device: runs the launcher activity on the Device stand-in and reads device commands
// on standard input, one a line, acting as the touchscreen, the tilt sensor and the keys:
//   tap X Y | down X Y | move X Y | up X Y   touch in 720x1280 screen pixels, y from the top
//   tilt X Y        accelerometer x, y in m/s^2 (0 0 is flat; x > 0 tilts left, y > 0 towards you)
//   back            the BACK key            wait MS     let the game run MS milliseconds
//   home | return   the app to the background and back
//   type TEXT       each character to the focused text field, as the on-screen keyboard sends it
//   key NAME        an Android key by its KeyEvent name without KEYCODE_, e.g. key DEL
//   msg TEXT        a database message to the signed-in player
//   state           print the game's state and what the screen's stage shows, with tap points
//   quit            end the process
// It prints each screen change, each vibration and each page the app opens. Quit and BACK on the
// main menu end the process, as on a phone.
package standin.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Console {
    static final String[] STATE = {"whichgame", "minPoints", "maxPoints", "isTraining", "isSingleGame",
            "ownPlayerNumber", "playerName", "playerPoints", "stepHorse", "playerMedals", "settingOwnPlayerName",
            "settingOwnPlayerCode", "ownPlayerMedals", "ownPlayerPocals", "ownTablePlace", "settingActualFriendCode",
            "topPlayername1", "topMedalCount1", "topPlayername2", "topMedalCount2", "topPlayername3", "topMedalCount3",
            "previousPlayername", "previousMedalCount", "nextPlayername", "nextMedalCount", "friendPlayername",
            "friendIsOnline", "ownFriendTablePlace"};
    private static long[] lastVibration;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Device device = new Device(Class.forName("de.daltanor.apps.skillderby.AndroidLauncher")
                .asSubclass(androidx.fragment.app.FragmentActivity.class)) {
            @Override
            public void frame() {
                super.frame();
                printOutputs(this);
            }
        };
        // Quit, BACK on the menu and the update notice end the process at once: what they opened still prints.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> printOutputs(device)));
        Game game = (Game) device.listener();
        System.out.println("started; commands: tap X Y, tilt X Y, back, wait MS, home, return, type TEXT, key NAME,"
                + " msg TEXT, state, quit");
        Object screen = null;
        while (true) {
            if (game.getScreen() != screen) {
                screen = game.getScreen();
                System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            }
            String line = commands.poll();
            if (line == null) {
                device.frame();
                Device.sleep(Device.FRAME_MS);
                continue;
            }
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "tap": device.tap(f(w[1]), f(w[2])); break;
                    case "down": device.touch(MotionEvent.ACTION_DOWN, f(w[1]), f(w[2])); break;
                    case "move": device.touch(MotionEvent.ACTION_MOVE, f(w[1]), f(w[2])); break;
                    case "up": device.touch(MotionEvent.ACTION_UP, f(w[1]), f(w[2])); break;
                    case "tilt": device.tilt(f(w[1]), f(w[2])); break;
                    case "back": device.back(); break;
                    case "wait": device.run(Long.parseLong(w[1])); break;
                    case "type": device.type(line.substring(4).trim()); break;
                    case "key": device.key(KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null)); break;
                    case "home": device.background(); break;
                    case "return": device.foreground(); break;
                    case "msg":
                        FirebaseDatabase.getInstance().getReference(FirebaseAuth.getInstance().getUid() + "/msg")
                                .setValue(line.substring(3).trim());
                        break;
                    case "state": printState(device, game); break;
                    case "quit": return;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException | ReflectiveOperationException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }

    /** Prints each vibration that started and each page the app opened since the last call. */
    static synchronized void printOutputs(Device device) {
        Vibrator vibrator = (Vibrator) device.activity().getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = shadowOf(vibrator).getPattern();
        if (pattern != lastVibration && pattern != null) {
            lastVibration = pattern;
            System.out.println("vibration: " + Arrays.toString(pattern) + " ms");
        }
        for (Intent page; (page = shadowOf(device.activity()).getNextStartedActivity()) != null; )
            System.out.println("opened: " + page.getData() + (page.getPackage() == null ? "" : " in " + page.getPackage()));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    static void printState(Device device, Game game) throws Exception {
        StringBuilder out = new StringBuilder("state: screen=" + game.getScreen().getClass().getSimpleName());
        Class<?> online = Class.forName("de.daltanor.apps.skillderby.MyOnlineGame", true, game.getClass().getClassLoader());
        out.append(" connection=").append(field(online, null, "connectionState"));
        for (String name : STATE) out.append(' ').append(name).append('=').append(field(game.getClass(), game, name));
        Activity activity = device.activity();
        View banner = activity.findViewById(activity.getResources().getIdentifier("adView", "id", activity.getPackageName()));
        out.append(" banner=").append(banner.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append(" adFailures=").append(field(activity.getClass(), null, "adFailures"));
        for (Field f : game.getScreen().getClass().getDeclaredFields())
            if (Stage.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Stage stage = (Stage) f.get(game.getScreen());
                if (stage != null) for (Actor actor : stage.getActors()) describe(actor, out);
            }
        System.out.println(out);
    }

    /** A visible actor of the stage and what it holds, each control with the screen pixel to tap it. */
    private static void describe(Actor actor, StringBuilder out) {
        if (!actor.isVisible()) return;
        Vector2 at = actor.localToScreenCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        String tap = " at " + Math.round(at.x) + " " + Math.round(at.y);
        if (actor instanceof CheckBox) {
            out.append("\n  check box ").append(((CheckBox) actor).isChecked() ? "on" : "off").append(tap);
        } else if (actor instanceof TextButton) {
            out.append("\n  button \"").append(text(((TextButton) actor).getText())).append('"').append(tap);
        } else if (actor instanceof ImageButton) {
            TextureRegion region = ((TextureRegionDrawable) ((ImageButton) actor).getStyle().imageUp).getRegion();
            out.append("\n  image button ").append(region instanceof TextureAtlas.AtlasRegion
                    ? ((TextureAtlas.AtlasRegion) region).name : "image").append(tap);
        } else if (actor instanceof TextField) {
            out.append("\n  text field \"").append(((TextField) actor).getText()).append('"').append(tap);
        } else if (actor instanceof Slider) {
            Vector2 left = actor.localToScreenCoordinates(new Vector2(0, actor.getHeight() / 2));
            Vector2 right = actor.localToScreenCoordinates(new Vector2(actor.getWidth(), actor.getHeight() / 2));
            out.append("\n  slider ").append(((Slider) actor).getValue()).append(" from ").append(Math.round(left.x))
                    .append(" to ").append(Math.round(right.x)).append(tap);
        } else if (actor instanceof Label) {
            String text = text(((Label) actor).getText());
            if (!text.isEmpty()) out.append("\n  label \"").append(text).append('"');
        } else if (actor instanceof Group) {
            if (actor instanceof Dialog) out.append("\n  dialog:");
            for (Actor child : ((Group) actor).getChildren()) describe(child, out);
        }
    }

    private static String text(CharSequence s) {
        return s.toString().trim().replaceAll("\\s+", " ");
    }

    private static String field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(owner);
        if (v == null || !v.getClass().isArray()) return String.valueOf(v);
        StringBuilder s = new StringBuilder("[");
        int n = Array.getLength(v);
        while (n > 0 && Array.get(v, n - 1) == null) n--;      // empty slots at the end are left out
        for (int i = 0; i < n; i++) s.append(i > 0 ? "," : "").append(Array.get(v, i));
        return s.append(']').toString();
    }
}
