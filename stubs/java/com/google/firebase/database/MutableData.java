// Stand-in for Firebase Realtime Database (com.google.firebase.database.MutableData): the value a
// Transaction.Handler reads and replaces.
package com.google.firebase.database;

public class MutableData {
    private final String key;
    private Object node;

    MutableData(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    Object getNode() {
        return node;
    }

    public String getKey() {
        return key;
    }

    /**
     * Nested maps come back as HashMaps even when their keys are 0, 1, 2 and so on, whereas
     * Firebase returns such array-like data as a List.
     */
    public Object getValue() {
        return TreeValues.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return TreeValues.toObject(node, valueType);
    }

    public void setValue(Object value) {
        node = TreeValues.fromObject(value);
    }
}
