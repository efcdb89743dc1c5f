// Stand-in for Realm Java (io.realm.RealmMigration): steps a realm from an older schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
