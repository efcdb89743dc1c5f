// Stand-in for Realm Java (io.realm.RealmResults): the live result list of a RealmQuery; it re-runs
// its query whenever the realm has changed since it last looked.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class RealmResults<E> extends AbstractList<E> {
    private final InMemoryStore store;
    private final Class<E> clazz;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private List<E> rows;
    private long seenVersion = -1;

    RealmResults(InMemoryStore store, Class<E> clazz, Predicate<Object> filter, Comparator<Object> order) {
        this.store = store;
        this.clazz = clazz;
        this.filter = filter;
        this.order = order;
    }

    private List<E> rows() {
        synchronized (store) {
            if (rows == null || seenVersion != store.version) {
                rows = store.select(clazz, filter, order);
                seenVersion = store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Deletes every object in the results from the realm; true if there was any. */
    public boolean deleteAllFromRealm() {
        store.checkInWrite();
        List<E> all = rows();
        if (all.isEmpty()) {
            return false;
        }
        for (E e : new ArrayList<>(all)) {
            ((RealmObject) e).deleteFromRealm();
        }
        return true;
    }
}
