// Part of the Firebase Realtime Database stand-in (no such class in Firebase): turns objects into
// the stored tree (String, Long, Double, Boolean, sorted maps of children; null = no node) and
// back. POJOs map through their public fields, which must have the node's child names.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class TreeValues {
    private TreeValues() {
    }

    /** Firebase key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    /**
     * Keys containing '.', '#', '$', '[' or ']' pass through unchecked here, whereas Firebase
     * rejects paths with those characters.
     */
    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(p);
                }
            }
        }
        return parts;
    }

    @SuppressWarnings("unchecked")
    static Object at(Object tree, List<String> path) {
        Object node = tree;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** The tree with value (already a tree) put at path; empty nodes are dropped. */
    @SuppressWarnings("unchecked")
    static Object put(Object tree, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> node = newNode();
        if (tree instanceof Map) {
            node.putAll((Map<String, Object>) tree);
        }
        Object child = put(node.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            node.remove(path.get(index));
        } else {
            node.put(path.get(index), child);
        }
        return node.isEmpty() ? null : node;
    }

    /** Converts a value as setValue takes it into the stored tree. */
    @SuppressWarnings("unchecked")
    static Object fromObject(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E18 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Character || o instanceof Enum) {
            return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        }
        Map<String, Object> node = newNode();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                putChild(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof Collection || o.getClass().isArray()) {
            Object[] items = o instanceof Collection ? ((Collection<?>) o).toArray() : boxed(o);
            for (int i = 0; i < items.length; i++) {
                putChild(node, String.valueOf(i), items[i]);
            }
        } else {
            for (Field f : publicFields(o.getClass())) {
                try {
                    putChild(node, f.getName(), f.get(o));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot read field " + f, e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = fromObject(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static Object[] boxed(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    private static List<Field> publicFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field f : clazz.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** The tree as getValue() gives it: HashMaps of String, Long, Double and Boolean. */
    @SuppressWarnings("unchecked")
    static Object plain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        // Nodes whose keys are array indices also come back as a HashMap here, whereas Firebase's
        // getValue() gives an ArrayList for such nodes.
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    /** The tree as getValue(Class) gives it. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Object tree, Class<T> type) {
        if (tree == null) {
            return null;
        }
        if (type == Object.class || type == Map.class || type == HashMap.class) {
            return (T) plain(tree);
        }
        if (type == String.class) {
            return (T) requireLeaf(tree, String.class, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) requireLeaf(tree, Boolean.class, type);
        }
        if (Number.class.isAssignableFrom(box(type))) {
            Number n = (Number) requireLeaf(tree, Number.class, type);
            Class<?> b = box(type);
            // A number outside the target type's range is narrowed silently here, so a Long too
            // big for an int wraps, whereas Firebase's mapper throws for values outside the 32-bit
            // int range.
            Object v = b == Long.class ? (Object) n.longValue() : b == Integer.class ? (Object) n.intValue()
                    : b == Double.class ? (Object) n.doubleValue() : b == Float.class ? (Object) n.floatValue()
                    : b == Short.class ? (Object) n.shortValue() : (Object) n.byteValue();
            return (T) v;
        }
        if (type.isEnum()) {
            return (T) Enum.valueOf((Class) type, (String) requireLeaf(tree, String.class, type));
        }
        if (type == List.class || type == ArrayList.class) {
            return (T) new ArrayList<>(((Map<String, Object>) requireLeaf(tree, Map.class, type)).values()
                    .stream().map(TreeValues::plain).collect(java.util.stream.Collectors.toList()));
        }
        Map<String, Object> node = (Map<String, Object>) requireLeaf(tree, Map.class, type);
        T object;
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            object = c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.", e);
        }
        for (Field f : publicFields(type)) {
            Object child = node.get(f.getName());
            if (child != null) {
                try {
                    f.set(object, toObject(child, f.getType()));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot set field " + f, e);
                }
            }
        }
        return object;
    }

    private static Object requireLeaf(Object tree, Class<?> kind, Class<?> type) {
        if (!kind.isInstance(tree)) {
            throw new DatabaseException("Failed to convert value of type " + tree.getClass().getName()
                    + " to " + type.getName());
        }
        return tree;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                : type == float.class ? Float.class : type == short.class ? Short.class : type == byte.class ? Byte.class
                : type == boolean.class ? Boolean.class : Character.class;
    }
}
