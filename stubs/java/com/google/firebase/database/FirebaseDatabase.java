// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one
// JSON-like tree kept in memory for the process. Listeners are called on the main thread, as the
// real client calls them: once for single-value listeners, on every change for value listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, TreeValues.split(path));
    }

    // ---- package-private: the tree and its listeners ----

    void post(Runnable r) {
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }

    synchronized Object read(List<String> path) {
        return TreeValues.at(root, path);
    }

    /** Puts a tree value at path and tells the value listeners whose data changed. */
    synchronized void write(List<String> path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) {
            before.add(TreeValues.at(root, r.path));
        }
        root = TreeValues.put(root, path, 0, value);
        for (int i = 0; i < registrations.size(); i++) {
            Registration r = registrations.get(i);
            Object now = TreeValues.at(root, r.path);
            if (!Objects.equals(before.get(i), now)) {
                deliver(r, now);
            }
        }
    }

    private void deliver(Registration r, Object value) {
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, r.path), value);
        post(() -> {
            boolean active;
            synchronized (FirebaseDatabase.this) {
                active = registrations.contains(r);
            }
            if (active) {
                r.listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean continuous) {
        Registration r = new Registration(path, listener);
        Object value = TreeValues.at(root, path);
        if (continuous) {
            registrations.add(r);
            deliver(r, value);
        } else {
            DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, path), value);
            post(() -> listener.onDataChange(snapshot));
        }
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }
}
