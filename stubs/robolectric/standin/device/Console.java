// The start's device: runs the launcher activity on the Device stand-in and reads device commands
// on standard input, one a line, acting as the touchscreen, the tilt sensor and the keys:
//   tap X Y | down X Y | move X Y | up X Y   touch in 720x1280 screen pixels, y from the top
//   tilt X Y        accelerometer x, y in m/s^2 (0 0 is flat; x > 0 tilts left, y > 0 towards you)
//   back            the BACK key            wait MS     let the game run MS milliseconds
//   home | return   the app to the background and back
//   msg TEXT        a database message to the signed-in player
//   state           print the game's state  quit        end the process
// It prints each screen change. Quit and BACK on the main menu end the process, as on a phone.
package standin.device;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Console {
    static final String[] STATE = {"whichgame", "minPoints", "maxPoints", "isTraining", "isSingleGame",
            "ownPlayerNumber", "playerName", "playerPoints", "stepHorse", "playerMedals", "settingOwnPlayerName",
            "settingOwnPlayerCode", "ownPlayerMedals", "ownPlayerPocals", "ownTablePlace", "settingActualFriendCode"};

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
                .asSubclass(androidx.fragment.app.FragmentActivity.class));
        Game game = (Game) device.listener();
        System.out.println("started; commands: tap X Y, tilt X Y, back, wait MS, home, return, msg TEXT, state, quit");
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
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    static void printState(Device device, Game game) throws Exception {
        StringBuilder out = new StringBuilder("state: screen=" + game.getScreen().getClass().getSimpleName());
        Class<?> online = Class.forName("de.daltanor.apps.skillderby.MyOnlineGame", true, game.getClass().getClassLoader());
        out.append(" connection=").append(field(online, null, "connectionState"));
        for (String name : STATE) out.append(' ').append(name).append('=').append(field(game.getClass(), game, name));
        Vibrator vibrator = (Vibrator) device.activity().getSystemService(Context.VIBRATOR_SERVICE);
        out.append(" lastVibrationMs=").append(shadowOf(vibrator).getMilliseconds());
        for (Field f : game.getScreen().getClass().getDeclaredFields())
            if (Stage.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Stage stage = (Stage) f.get(game.getScreen());
                if (stage != null)
                    for (Actor actor : stage.getActors())
                        if (actor instanceof Dialog && actor.isVisible())
                            out.append(" dialog=\"").append(((Dialog) actor).getTitleLabel().getText()).append('"');
            }
        System.out.println(out);
    }

    private static String field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(owner);
        if (v == null || !v.getClass().isArray()) return String.valueOf(v);
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(v); i++) s.append(i > 0 ? "," : "").append(Array.get(v, i));
        return s.append(']').toString();
    }
}
