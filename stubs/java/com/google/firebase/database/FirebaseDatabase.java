// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): one
// JSON-like tree kept in memory for the process, seeded from seed.txt beside this file (the privacy
// policy link and the login announcement; its header describes the format). Listeners are called on
// the main thread, as the real client calls them: once for single-value listeners, on every change
// for value listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
        seed();
    }

    /**
     * Puts the values of stubs/java/com/google/firebase/database/seed.txt (under the working
     * directory or a parent of it) into the tree; no such file: the tree starts empty.
     */
    private void seed() {
        for (Path x = Paths.get("").toAbsolutePath(); x != null; x = x.getParent()) {
            Path file = x.resolve("stubs/java/com/google/firebase/database/seed.txt");
            if (!Files.isRegularFile(file)) continue;
            long now = System.currentTimeMillis();
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf(" = ");
                    if (line.startsWith("#") || eq < 0) continue;
                    String v = line.substring(eq + 3).trim();
                    Object value = v.startsWith("\"") ? v.substring(1, v.length() - 1)
                            : v.startsWith("now") ? (Object) (now + Long.parseLong(v.substring(3)))
                            : (Object) Long.parseLong(v);
                    root = TreeValues.put(root, TreeValues.split(line.substring(0, eq).trim()), 0, value);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return;
        }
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
