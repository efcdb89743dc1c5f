// Stand-in for Realm Java (io.realm.RealmObjectSchema): one class of a realm's schema, changed by
// migrations (fields, nullability, indexes) and transformed object by object.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private static final class FieldInfo {
        final Class<?> type;
        boolean nullable;
        boolean indexed;
        boolean primaryKey;

        FieldInfo(Class<?> type) {
            this.type = type;
        }
    }

    private final InMemoryStore store;
    private final String className;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();

    RealmObjectSchema(InMemoryStore store, String className) {
        this.store = store;
        this.className = className;
    }

    void describe(String fieldName, Class<?> type, boolean primaryKey) {
        FieldInfo info = new FieldInfo(type);
        info.nullable = !type.isPrimitive() && !primaryKey;
        info.primaryKey = primaryKey;
        info.indexed = primaryKey;
        fields.put(fieldName, info);
    }

    public String getClassName() {
        return className;
    }

    /** Adds the field; objects already stored get its default value (null, 0 or false). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> attrs = Arrays.asList(attributes);
        boolean primaryKey = attrs.contains(FieldAttribute.PRIMARY_KEY);
        // An existing field is silently redescribed, unlike Realm, which throws
        // IllegalArgumentException when the field already exists.
        describe(fieldName, fieldType, primaryKey);
        FieldInfo info = fields.get(fieldName);
        info.indexed |= attrs.contains(FieldAttribute.INDEXED);
        info.nullable &= !attrs.contains(FieldAttribute.REQUIRED);
        Object initial = defaultValue(fieldType);
        for (RealmObject o : store.objectsOf(className)) {
            if (InMemoryStore.field(o.getClass(), fieldName) == null) {
                InMemoryStore.set(o, fieldName, initial);
            }
        }
        return this;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == long.class || type == short.class || type == byte.class) {
            return type == long.class ? (Object) 0L : (Object) 0;
        }
        if (type == float.class || type == double.class) {
            return 0.0;
        }
        return null;
    }

    private FieldInfo info(String fieldName) {
        FieldInfo info = fields.get(fieldName);
        if (info == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return info;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        info(fieldName).nullable = nullable;
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        FieldInfo info = info(fieldName);
        if (info.indexed) {
            throw new IllegalStateException(fieldName + " already has an index.");
        }
        info.indexed = true;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return info(fieldName).nullable;
    }

    public boolean hasIndex(String fieldName) {
        return info(fieldName).indexed;
    }

    public boolean isPrimaryKey(String fieldName) {
        return info(fieldName).primaryKey;
    }

    /** Calls the function on every object of this class. */
    public RealmObjectSchema transform(Function function) {
        for (RealmObject o : store.objectsOf(className)) {
            function.apply(new DynamicRealmObject(o));
        }
        return this;
    }
}
