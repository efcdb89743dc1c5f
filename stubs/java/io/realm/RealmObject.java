// Stand-in for Realm Java (io.realm.RealmObject): base class of the app's model classes. A model
// object is managed once it is in an in-memory realm (createObject / copyToRealm...).
package io.realm;

import java.util.Map;

public abstract class RealmObject implements RealmModel {
    transient InMemoryStore realm$store;
    transient boolean realm$deleted;
    /** Values of fields added by a migration that the Java class does not declare. */
    transient Map<String, Object> realm$dynamic;

    /** Removes this object from its realm; it is no longer valid afterwards. */
    public final void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        realm$store.remove(this);
    }

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        return !realm$deleted;
    }

    public boolean isManaged() {
        return realm$store != null;
    }
}
