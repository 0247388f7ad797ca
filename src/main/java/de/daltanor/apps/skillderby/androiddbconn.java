/*
 * Uses Firebase to implement the database connection. Email and password sign-in and account
 * creation run asynchronously; on completion they set or clear the shared static
 * AndroidLauncher.currentUser and, on success, write a login timestamp. isLoggedIn and submitScore
 * depend on that static user. createListener clears the user's message node and then forwards
 * every value of that node to a dbReactor.
 */
package de.daltanor.apps.skillderby;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class androiddbconn implements dbconn {
    private static final String TAG = "DBCONNECTOR";

    @Override
    public void signIn(String mymail, String mypass) {
        // Returns at once; the outcome arrives later in onComplete, so isLoggedIn stays false
        // until then.
        AndroidLauncher.mAuth.signInWithEmailAndPassword(mymail,mypass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, store the signed-in user
                    Log.d(TAG, "signInWithEmail:success");
                    AndroidLauncher.currentUser = AndroidLauncher.mAuth.getCurrentUser();
                    // The login time is written only after a successful sign-in.
                    enterLoginTime();
                } else {
                    // If sign in fails, log it and clear the user.
                    Log.w(TAG, "signInWithEmail:failure", task.getException());
                    AndroidLauncher.currentUser = null;
                }
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return AndroidLauncher.currentUser != null;
    }

    @Override
    public void logOut() {
        // Each sign-out is wrapped separately so that a failure in one still lets the other run.
        AndroidLauncher.currentUser = null;
        try {
            AndroidLauncher.mAuth.signOut();
        } catch (Exception ignored) {
        }
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void createUser(String mymail, String mypass) {
        // Asynchronous like signIn; a newly created account is treated as signed in.
        AndroidLauncher.mAuth.createUserWithEmailAndPassword(mymail,mypass).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Creation success, store the signed-in user
                    Log.d(TAG, "createUserWithEmail:success");
                    AndroidLauncher.currentUser = AndroidLauncher.mAuth.getCurrentUser();
                    enterLoginTime();
                } else {
                    // If creation fails, log it and clear the user.
                    Log.w(TAG, "createUserWithEmail:failure", task.getException());
                    AndroidLauncher.currentUser = null;
                }
            }
        });
    }

    private String enterLoginTime() {
        String userid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // For uid "abc" the path is "abc/lastlogin", which holds milliseconds since the epoch; the
        // uid is returned so createListener can reuse it.
        DatabaseReference myuserRef = database.getReference(userid+"/lastlogin");
        myuserRef.setValue(System.currentTimeMillis());
        return userid;
    }

    @Override
    public void createListener(dbReactor reactor) {
        // Also refreshes the login time and gives the uid for the message path.
        String userid = enterLoginTime();
        //create listener for messages to this user
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference myuserMessageRef = database.getReference(userid+"/msg");
        // Clears any earlier message before the listener is attached.
        myuserMessageRef.setValue("");

        // Read from the database
        myuserMessageRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                String value = dataSnapshot.getValue(String.class);
                Log.d(TAG, "Value is: " + value);
                reactor.dbHasChangedMsg(value);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    @Override
    public void submitScore(String username, int points) {
        // Does nothing when no user is signed in; otherwise it overwrites "<uid>/score" with the
        // given points.
        if(AndroidLauncher.currentUser != null) {
            FirebaseDatabase.getInstance().getReference(AndroidLauncher.currentUser.getUid() + "/score").setValue(points);
        }
    }
}
