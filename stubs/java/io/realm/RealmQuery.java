// Stand-in for Realm Java (io.realm.RealmQuery): conditions on the fields of one model class,
// combined with AND, or() and beginGroup()/endGroup(), then sorted and run over the in-memory
// objects.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    /** One parenthesised group: OR of AND-ed condition lists. */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> clauses = new ArrayList<>();

        Group() {
            clauses.add(new ArrayList<>());
        }

        Group copy() {
            Group g = new Group();
            g.clauses.clear();
            for (List<Predicate<Object>> c : clauses) {
                g.clauses.add(new ArrayList<>(c));
            }
            return g;
        }

        @Override
        public boolean test(Object o) {
            for (List<Predicate<Object>> clause : clauses) {
                boolean all = true;
                for (Predicate<Object> p : clause) {
                    if (!p.test(o)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final InMemoryStore store;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(InMemoryStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        store.register(clazz);
        groups.push(new Group());
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> clauses = groups.peek().clauses;
        clauses.get(clauses.size() - 1).add(condition);
        return this;
    }

    /**
     * The field is looked up only when a condition runs on an object, so a wrong name goes
     * unnoticed while the class has no objects, unlike Realm, which throws
     * IllegalArgumentException as the condition is added.
     */
    private static Object value(Object o, String fieldName) {
        return InMemoryStore.get(o, fieldName);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            return add(o -> {
                Object v = value(o, fieldName);
                return value == null ? v == null : v != null && value.equalsIgnoreCase(v.toString());
            });
        }
        return add(o -> Objects.equals(value(o, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(o -> numberEquals(value(o, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(o -> numberEquals(value(o, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(o -> Objects.equals(value(o, fieldName), value));
    }

    /**
     * A field of another type simply does not match here, unlike Realm, which throws
     * IllegalArgumentException when the value's type differs from the field's.
     */
    private static boolean numberEquals(Object v, Number value) {
        if (v == null || value == null) {
            return v == value;
        }
        return v instanceof Number && ((Number) v).longValue() == value.longValue();
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return beginsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(o -> {
            Object v = value(o, fieldName);
            if (v == null || value == null) {
                return false;
            }
            String s = v.toString();
            return casing == Case.INSENSITIVE
                    ? s.regionMatches(true, 0, value, 0, value.length()) : s.startsWith(value);
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Missing beginGroup() for this endGroup().");
        }
        Group group = groups.pop();
        return add(group);
    }

    public RealmQuery<E> or() {
        groups.peek().clauses.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Nulls sort first in ascending order; later sort() calls sort within equal earlier keys. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> byField = (a, b) -> compareValues(value(a, fieldName), value(b, fieldName));
        if (sortOrder == Sort.DESCENDING) {
            byField = byField.reversed();
        }
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private Predicate<Object> filter() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup() for a beginGroup().");
        }
        return groups.peek().copy();
    }

    public long count() {
        return store.select(clazz, filter(), null).size();
    }

    /** Live results: they follow later changes to the realm. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, filter(), order);
    }

    public E findFirst() {
        List<E> rows = store.select(clazz, filter(), order);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
