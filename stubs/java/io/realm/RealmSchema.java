// Stand-in for Realm Java (io.realm.RealmSchema): the classes of an in-memory realm as a migration
// sees them. A class not created here is described from the fields of its Java model class.
package io.realm;

import java.lang.reflect.Field;

public class RealmSchema {
    private final InMemoryStore store;

    RealmSchema(InMemoryStore store) {
        this.store = store;
    }

    /** The class, or null when the realm has no class of that name. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            RealmObjectSchema schema = store.schemas.get(className);
            if (schema == null) {
                Class<?> clazz = store.classOf(className);
                if (clazz == null) {
                    return null;
                }
                schema = new RealmObjectSchema(store, className);
                for (Field f : InMemoryStore.modelFields(clazz)) {
                    schema.describe(f.getName(), f.getType(), f == InMemoryStore.primaryKey(clazz));
                }
                store.schemas.put(className, schema);
            }
            return schema;
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schemas.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema schema = new RealmObjectSchema(store, className);
            store.schemas.put(className, schema);
            return schema;
        }
    }

    public boolean contains(String className) {
        return get(className) != null;
    }
}
