// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference): a
// path in the in-memory tree; writes, push keys and transactions.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(TreeValues.split(pathString));
        return new DatabaseReference(database, p);
    }

    /** A child with a new key: unique, and later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        lastPushTime = now;
        StringBuilder id = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) {
            id.append(PUSH_CHARS.charAt((int) (now >>> shift) & 63));
        }
        for (int r : lastRandom) {
            id.append(PUSH_CHARS.charAt(r));
        }
        return id.toString();
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(database, path.subList(0, path.size() - 1));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, new ArrayList<>());
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    /** Writes the value (String, number, Boolean, Map, List or a POJO's public fields); null deletes. */
    public Task<Void> setValue(Object value) {
        database.write(path, TreeValues.fromObject(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Runs the handler on the current value, atomically; a successful result is written. The
     * outcome reaches onComplete on the main thread.
     */
    public void runTransaction(Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        DatabaseError error = null;
        boolean committed = false;
        Object value;
        synchronized (database) {
            MutableData data = new MutableData(getKey(), database.read(path));
            try {
                Transaction.Result result = handler.doTransaction(data);
                if (result != null && result.isSuccess()) {
                    database.write(path, result.getNode());
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
            value = database.read(path);
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = error == null ? new DataSnapshot(this, value) : null;
        database.post(() -> handler.onComplete(finalError, finalCommitted, snapshot));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).database == database
                && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
