package de.daltanor.apps.skillderby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.device.Device;

/** Starts and stops the app on the device stand-in, starts rounds, and records what is drawn. */
final class Play {
    private Play() {
    }

    /** The app as a phone starts it, with no game server; onlyOffline is the stored setting. */
    static Device start(boolean onlyOffline) {
        MyOnlineGame.connectionState = MyOnlineGame.connstate.appterminated;
        endOnlineThreads();     // of apps that earlier tests left running
        MyOnlineGame.connectionState = MyOnlineGame.connstate.init;
        SkillDerby.timePoweredOff = 0;
        AndroidLauncher.adFailures = 0;
        RuntimeEnvironment.getApplication().getSharedPreferences("skillderbyprefs", 0).edit()
                .putBoolean("offline", onlyOffline).commit();
        return new Device(AndroidLauncher.class);
    }

    static SkillDerby game(Device device) {
        return (SkillDerby) device.listener();
    }

    /** Finishes the app (connectionState becomes appterminated) and ends its online thread. */
    static void stop(Device device) {
        device.finish();
        endOnlineThreads();
    }

    /** Wakes the online threads from their 3 s sleep, so they see appterminated and end now. */
    private static void endOnlineThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(MyOnlineGame.class.getName() + "$"))) {
                t.interrupt();
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
    }

    /** Starts a round of the game as the game selector's countdown does, in a single game or in training. */
    static void round(SkillDerby game, int id, boolean single) {
        for (int i = 0; i < 4; i++) game.playerName[i] = "Player " + (i + 1);
        game.isTraining = true;
        game.isSingleGame = single;
        game.setNewGame(id);
        game.startNewRound();
    }

    /** The value at a path of the database, as a listener hears it when attached. */
    static Object valueAt(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** A private field of a screen, as the test reads what the player sees. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From now on, textures (file), atlas regions (name@y) and texts drawn are added to seen. */
    static void record(SkillDerby game, List<String> seen) {
        game.batch = new SpriteBatch() {
            @Override
            public void draw(Texture texture, float x, float y) {
                seen.add(texture.toString());
                super.draw(texture, x, y);
            }

            @Override
            public void draw(TextureRegion region, float x, float y) {
                if (region instanceof TextureAtlas.AtlasRegion)
                    seen.add(((TextureAtlas.AtlasRegion) region).name + "@" + (int) y);
                super.draw(region, x, y);
            }
        };
        game.fontchalk = font("chalk", seen);
        game.fontchalk60 = font("chalk60", seen);
        game.fontwestern60 = font("western60", seen);
    }

    private static BitmapFont font(String name, List<String> seen) {
        return new BitmapFont(Gdx.files.internal("font/" + name + ".fnt"), Gdx.files.internal("font/" + name + ".png"), false) {
            @Override
            public GlyphLayout draw(Batch batch, CharSequence str, float x, float y) {
                seen.add(str.toString());
                return super.draw(batch, str, x, y);
            }

            @Override
            public GlyphLayout draw(Batch batch, CharSequence str, float x, float y, float width, int align, boolean wrap) {
                seen.add(str.toString());
                return super.draw(batch, str, x, y, width, align, wrap);
            }
        };
    }
}
