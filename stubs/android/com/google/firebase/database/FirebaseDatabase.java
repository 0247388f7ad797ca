// Stand-in for the Firebase Realtime Database (not served by any registry here): a value tree in
// memory, keyed by slash-separated path; a listener hears a path's value when it is attached and
// on every change, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", "").replaceAll("/+", "/"));
    }

    synchronized Object get(String path) {
        return values.get(path);
    }

    synchronized void set(String path, Object value) {
        if (value == null) values.remove(path);
        else values.put(path, value);
        for (ValueEventListener listener : listeners.getOrDefault(path, new ArrayList<>()))
            tell(listener, value);
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(path, k -> new ArrayList<>()).add(listener);
        tell(listener, values.get(path));
    }

    private static void tell(final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(value)));
    }
}
