// Stand-in for Realm Java (io.realm.RealmModel): marker interface of every Realm model class.
package io.realm;

public interface RealmModel {
}
