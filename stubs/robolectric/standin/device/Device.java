// Stand-in for the phone that runs the app under Robolectric, which has no GPU, no display and no GL
// thread. It starts the launcher activity, then plays the GL thread itself: surface created and
// sized 720x1280 (which calls the game's create()), then one frame after the other on the calling
// (main) thread, the main looper idled between frames by the real time that passed. Touches, tilt and
// keys reach the game's view and sensor as a device would deliver them. While the activity pauses
// or finishes, a second thread keeps frames coming, as libGDX waits for a frame then.
package standin.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    public static final int WIDTH = 720, HEIGHT = 1280;
    /** Milliseconds between frames: about 60 frames a second, as on a phone. */
    static final long FRAME_MS = 16;

    public final ActivityController<? extends FragmentActivity> controller;
    public final AndroidGraphics graphics;
    private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getName().equals("glGetString")
                    ? ((Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "") : null);
    private long lastIdle = System.currentTimeMillis();
    private volatile boolean pumping;

    public Device(Class<? extends FragmentActivity> activityClass) {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Music and sounds load through MediaPlayer: every file is known, a day long (the shadow
        // doubles its pending events on each loop of a looping player, so a short file soon hangs).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
        controller = Robolectric.buildActivity(activityClass).setup();
        idle();
        graphics = (AndroidGraphics) application().getGraphics();
        graphics.onSurfaceCreated(gl10, null);
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        frame();
    }

    public FragmentActivity activity() {
        return controller.get();
    }

    public AndroidFragmentApplication application() {
        for (Fragment f : activity().getSupportFragmentManager().getFragments())
            if (f instanceof AndroidFragmentApplication) return (AndroidFragmentApplication) f;
        throw new IllegalStateException("no game fragment");
    }

    public ApplicationListener listener() {
        return application().getApplicationListener();
    }

    public View view() {
        return graphics.getView();
    }

    /** Runs what is due on the main looper, its clock moved on by the real time since the last call. */
    public void idle() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
        lastIdle = now;
    }

    /** One frame of the GL thread, then the main looper. */
    public void frame() {
        graphics.onDrawFrame(gl10);
        idle();
    }

    /** Frames for the given real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            frame();
            sleep(FRAME_MS);
        } while (System.currentTimeMillis() < end);
    }

    /** Frames until the condition holds (true) or the time is up (false). */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            frame();
            sleep(FRAME_MS);
        }
        return true;
    }

    /** A finger down and up at x, y in screen pixels (y from the top). */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(60);
        touch(MotionEvent.ACTION_UP, x, y);
        run(60);
    }

    public void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The accelerometer reads x, y (m/s^2, device axes) and gravity's rest on z from now on. */
    public void tilt(float x, float y) {
        SensorManager sensors = (SensorManager) activity().getSystemService(Context.SENSOR_SERVICE);
        float z = (float) Math.sqrt(Math.max(0, 96.2 - x * x - y * y));
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{x, y, z}).setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** Text from the on-screen keyboard: each character committed to the view's input connection. */
    public void type(String text) {
        InputConnection input = view().onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            // The keyboard's key map has keys for ASCII alone: other letters come as one event holding the text.
            if (c < 128) input.commitText(String.valueOf(c), 1);
            else view().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(c), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
            run(30);
        }
    }

    /** The BACK key pressed and released. */
    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    public void key(int keyCode) {
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(60);
    }

    /** The app goes to the background (home key): paused and stopped. */
    public void background() {
        withFramePump(() -> controller.pause().stop());
    }

    /** The app comes back to the foreground. */
    public void foreground() {
        controller.restart().start().resume();
        run(60);
    }

    /** The activity finishes and is destroyed, as after Quit. */
    public void finish() {
        withFramePump(() -> {
            Activity a = activity();
            if (!a.isFinishing()) a.finish();
            controller.pause().stop().destroy();
        });
    }

    private void withFramePump(Runnable lifecycle) {
        pumping = true;
        Thread pump = new Thread(() -> {
            while (pumping) {
                graphics.onDrawFrame(gl10);
                sleep(5);
            }
        }, "GLThread stand-in");
        pump.start();
        try {
            lifecycle.run();
        } finally {
            pumping = false;
            try {
                pump.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
