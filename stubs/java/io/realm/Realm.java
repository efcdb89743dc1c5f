// Stand-in for Realm Java (io.realm.Realm): an object database kept in memory, one store per
// RealmConfiguration name, shared by every Realm instance (and thread) opened on it. Queries read
// the model objects' fields by reflection.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm(RealmConfiguration configuration, InMemoryStore store) {
        super(configuration, store);
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
            if (defaultConfiguration == null) {
                defaultConfiguration = new RealmConfiguration.Builder().build();
            }
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Each call builds a new Realm on the shared store, unlike Realm, which hands back its
        // cached instance on a thread that already has one open.
        return new Realm(configuration, InMemoryStore.open(configuration));
    }

    /** Drops every object of the configuration's realm (the in-memory "file"). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // No check for open instances, unlike Realm, which throws IllegalStateException while any
        // are open; instances already open keep the dropped store.
        return InMemoryStore.delete(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(store, clazz);
    }

    /** Runs the transaction in a write transaction; it is ended (not rolled back) if it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        // No @PrimaryKey check, unlike Realm, which throws for such classes and wants
        // createObject(clazz, primaryKeyValue).
        return store.add(InMemoryStore.newInstance(clazz));
    }

    /** Adds a managed copy of the object; later changes to the given object do not reach it. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (((RealmObject) object).realm$store == store) {
            return object;
        }
        E copy = (E) InMemoryStore.newInstance(object.getClass());
        InMemoryStore.copyFields(object, copy);
        // A duplicate @PrimaryKey value is added as a second object, unlike Realm, which throws
        // RealmPrimaryKeyConstraintException; linked model objects are shared, not copied in.
        return store.add(copy);
    }

    /** As copyToRealm, but an object with the same @PrimaryKey value is overwritten instead. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (((RealmObject) object).realm$store == store) {
            return object;
        }
        Field key = InMemoryStore.primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        store.checkInWrite();
        try {
            Object value = key.get(object);
            for (Object existing : store.select(object.getClass(), o -> true, null)) {
                Object other = key.get(existing);
                if (value == null ? other == null : value.equals(other)) {
                    InMemoryStore.copyFields(object, existing);
                    @SuppressWarnings("unchecked")
                    E updated = (E) existing;
                    return updated;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copyToRealm(object);
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        List<? extends RealmModel> all = store.select(clazz, o -> true, null);
        for (RealmModel o : all) {
            ((RealmObject) o).deleteFromRealm();
        }
    }
}
