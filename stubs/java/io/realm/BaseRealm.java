// Stand-in for Realm Java (io.realm.BaseRealm): what Realm and DynamicRealm share - the write
// transaction calls and the schema. Writes are not rolled back by cancelTransaction.
package io.realm;

import java.io.Closeable;

public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final InMemoryStore store;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration, InMemoryStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public void beginTransaction() {
        checkIfValid();
        store.beginWrite();
    }

    public void commitTransaction() {
        checkIfValid();
        store.endWrite();
    }

    /** Ends the write transaction; the in-memory stand-in does not undo the changes made in it. */
    public void cancelTransaction() {
        checkIfValid();
        store.endWrite();
    }

    public boolean isInTransaction() {
        return !closed && store.inWrite();
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public long getVersion() {
        return store.schemaVersion;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
