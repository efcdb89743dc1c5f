// Part of the Realm Java stand-in (no such class in Realm): the in-memory "realm file" behind one
// RealmConfiguration name. Holds the objects per model class, the schema version and the write
// lock; reads and writes model fields by reflection.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class InMemoryStore {
    /**
     * Stores live only in this map for the life of the process, so nothing survives a restart,
     * unlike Realm, which keeps each realm in a file on disk.
     */
    private static final Map<String, InMemoryStore> STORES = new HashMap<>();

    final String name;
    long schemaVersion;
    /** Bumped on every change; live RealmResults re-run their query when it moved. */
    long version;
    final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    final Map<String, RealmObjectSchema> schemas = new LinkedHashMap<>();
    private Thread writer;

    private InMemoryStore(String name, long schemaVersion) {
        this.name = name;
        this.schemaVersion = schemaVersion;
    }

    /** Opens (or creates) the store of a configuration, running its migration when it is older. */
    static synchronized InMemoryStore open(RealmConfiguration config) {
        InMemoryStore store = STORES.get(config.getRealmFileName());
        if (store == null) {
            store = new InMemoryStore(config.getRealmFileName(), config.getSchemaVersion());
            STORES.put(store.name, store);
            return store;
        }
        if (config.getSchemaVersion() < store.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                    + " is less than last set version " + store.schemaVersion + ".");
        }
        if (config.getSchemaVersion() > store.schemaVersion) {
            if (config.getMigration() == null) {
                throw new RealmMigrationNeededException(config.getPath(),
                        "Migration is required due to schema version change from " + store.schemaVersion
                                + " to " + config.getSchemaVersion());
            }
            DynamicRealm realm = new DynamicRealm(config, store);
            realm.beginTransaction();
            try {
                config.getMigration().migrate(realm, store.schemaVersion, config.getSchemaVersion());
                store.schemaVersion = config.getSchemaVersion();
            } finally {
                realm.commitTransaction();
            }
        }
        return store;
    }

    static synchronized boolean delete(RealmConfiguration config) {
        return STORES.remove(config.getRealmFileName()) != null;
    }

    // ---- write lock: one writing thread at a time, no nesting ----

    synchronized void beginWrite() {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        while (writer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        writer = Thread.currentThread();
    }

    synchronized void endWrite() {
        checkInWrite();
        writer = null;
        version++;
        notifyAll();
    }

    synchronized boolean inWrite() {
        return writer == Thread.currentThread();
    }

    synchronized void checkInWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- objects ----

    synchronized <E> E add(E object) {
        checkInWrite();
        RealmObject o = (RealmObject) object;
        tables.computeIfAbsent(o.getClass(), k -> new ArrayList<>()).add(o);
        o.realm$store = this;
        version++;
        return object;
    }

    synchronized void remove(RealmObject o) {
        checkInWrite();
        List<RealmObject> table = tables.get(o.getClass());
        if (o.realm$store != this || o.realm$deleted || table == null) {
            throw new IllegalStateException("Object is no longer valid or not managed by this Realm.");
        }
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == o) {
                table.remove(i);
                break;
            }
        }
        o.realm$deleted = true;
        version++;
    }

    /** Makes the class part of this realm's schema (as Realm's schema holds every model class). */
    synchronized void register(Class<?> clazz) {
        tables.computeIfAbsent(clazz, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> select(Class<E> clazz, Predicate<Object> filter, Comparator<Object> order) {
        List<E> rows = new ArrayList<>();
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject o : table) {
                if (filter.test(o)) {
                    rows.add((E) o);
                }
            }
        }
        if (order != null) {
            rows.sort((Comparator<? super E>) order);
        }
        return rows;
    }

    /** The objects of the model class whose simple name is className (Realm's class name). */
    synchronized List<RealmObject> objectsOf(String className) {
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            if (e.getKey().getSimpleName().equals(className)) {
                return new ArrayList<>(e.getValue());
            }
        }
        return new ArrayList<>();
    }

    synchronized Class<?> classOf(String className) {
        for (Class<?> c : tables.keySet()) {
            if (c.getSimpleName().equals(className)) {
                return c;
            }
        }
        return null;
    }

    // ---- reflection on model fields ----

    /** The persisted fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> modelFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : modelFields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : modelFields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Object object, String name) {
        Field f = field(object.getClass(), name);
        try {
            if (f != null) {
                return f.get(object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        RealmObject o = (RealmObject) object;
        if (o.realm$dynamic != null && o.realm$dynamic.containsKey(name)) {
            return o.realm$dynamic.get(name);
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + object.getClass().getSimpleName() + "'.");
    }

    static void set(Object object, String name, Object value) {
        Field f = field(object.getClass(), name);
        try {
            if (f != null) {
                if (value == null && f.getType().isPrimitive()) {
                    throw new IllegalArgumentException("Field '" + name + "' cannot hold null.");
                }
                f.set(object, value);
                return;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        RealmObject o = (RealmObject) object;
        if (o.realm$dynamic == null) {
            o.realm$dynamic = new HashMap<>();
        }
        o.realm$dynamic.put(name, value);
    }

    /** Copies every persisted field of from into to (same class). */
    static void copyFields(Object from, Object to) {
        try {
            for (Field f : modelFields(from.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        RealmObject src = (RealmObject) from;
        if (src.realm$dynamic != null) {
            ((RealmObject) to).realm$dynamic = new HashMap<>(src.realm$dynamic);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }
}
