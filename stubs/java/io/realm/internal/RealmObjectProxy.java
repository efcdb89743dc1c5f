// Stand-in for Realm Java (io.realm.internal.RealmObjectProxy): the interface Realm's generated
// proxy classes implement. The in-memory stand-in makes no proxies, so no model object is one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
