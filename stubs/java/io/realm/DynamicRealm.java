// Stand-in for Realm Java (io.realm.DynamicRealm): the realm handed to a RealmMigration, with its
// schema open to change.
package io.realm;

public class DynamicRealm extends BaseRealm {
    DynamicRealm(RealmConfiguration configuration, InMemoryStore store) {
        super(configuration, store);
    }
}
