// Stand-in for Realm Java (io.realm.DynamicRealmObject): a stored object read and written by field
// name, as a migration's transform sees it.
package io.realm;

public class DynamicRealmObject {
    private final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public void set(String fieldName, Object value) {
        InMemoryStore.set(object, fieldName, value);
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        return (E) InMemoryStore.get(object, fieldName);
    }

    public String getType() {
        return object.getClass().getSimpleName();
    }
}
