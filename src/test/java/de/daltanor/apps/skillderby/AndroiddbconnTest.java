/*
 * Tests the Firebase-backed database connector under Robolectric: account creation, sign-in with
 * right and wrong passwords, a listener on the user's msg node, and the login time and score
 * written on submit. The launcher's static auth fields are reset before each test. Each call is
 * followed by idling the main looper so that its callbacks have run before the asserts.
 */
package de.daltanor.apps.skillderby;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroiddbconnTest {
    private final androiddbconn db = new androiddbconn();
    /**
     * A mail built from nanoTime differs from run to run, so createUser never meets an account
     * left behind by an earlier run.
     */
    private final String mail = System.nanoTime() + "@players.example";

    @Before
    public void setUp() {
        AndroidLauncher.mAuth = FirebaseAuth.getInstance();
        AndroidLauncher.currentUser = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsUserWritesLoginTimeAndHearsMessages() {
        long before = System.currentTimeMillis();
        db.createUser(mail, "Fritz");
        idle();
        assertTrue(db.isLoggedIn());
        String uid = AndroidLauncher.currentUser.getUid();

        List<String> heard = new ArrayList<>();
        db.createListener(heard::add);
        idle();
        FirebaseDatabase.getInstance().getReference(uid + "/msg").setValue("hello");
        idle();
        assertEquals("hello", heard.get(heard.size() - 1));

        // Submitting also rewrites lastlogin, which must then lie at or after the time taken at
        // the start of the test.
        db.submitScore("", 42);
        assertTrue((Long) Play.valueAt(uid + "/lastlogin") >= before);
        assertEquals(42, Play.valueAt(uid + "/score"));
    }

    @Test
    public void signsInOnlyWithTheRightPassword() {
        db.createUser(mail, "Fritz");
        idle();
        db.logOut();
        assertFalse(db.isLoggedIn());

        db.signIn(mail, "Wrong");
        idle();
        assertFalse(db.isLoggedIn());

        db.signIn(mail, "Fritz");
        idle();
        assertNotNull(AndroidLauncher.currentUser);
        assertTrue(db.isLoggedIn());

        db.createUser(mail, "Other");
        idle();
        assertFalse("an existing e-mail cannot be created again", db.isLoggedIn());
    }
}
