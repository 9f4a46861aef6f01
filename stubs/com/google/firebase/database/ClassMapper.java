/*
 * Part of the stand-in for Firebase Realtime Database (firebase-database is not served here): turns
 * values into the tree's form (text, booleans, Long or Double, maps) and back into Java classes,
 * model objects through their public getters, setters and fields named like their properties.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class ClassMapper {

    private ClassMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Double || value instanceof Float) || number == Math.rint(number);
            return whole ? (Object) ((Number) value).longValue() : (Object) number;
        }
        Map<String, Object> tree = new TreeMap<>(Query.KEY_ORDER);
        if (value instanceof Map) {
            // The Firebase library fills ServerValue.TIMESTAMP with the server's time when the
            // write reaches the server; this mapper puts in the local clock at the moment of
            // conversion.
            if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(tree, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Only public getters are read here, while the Firebase library also writes a model's
            // public fields, so a property held only in a public field is dropped by this mapper.
            for (Method getter : value.getClass().getMethods()) {
                String property = property(getter);
                if (property != null) {
                    try {
                        put(tree, property, getter.invoke(value));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void put(Map<String, Object> tree, String key, Object value) {
        Object child = toTree(value);
        if (child != null) tree.put(key, child);
    }

    /** The property that a public getter (getX or isX, no arguments) reads, or null. */
    private static String property(Method method) {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new TreeMap<>(Query.KEY_ORDER);
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            copy.put(child.getKey(), copy(child.getValue()));
        }
        return copy;
    }

    static Object toClass(Object value, Class<?> type) {
        if (value == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type)) return plain(value);
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            if (type == String.class ? value instanceof String : value instanceof Boolean) return value;
            throw failed(value, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (!(value instanceof Number)) throw failed(value, type);
            Number number = (Number) value;
            if (type == Integer.class || type == int.class) return number.intValue();
            if (type == Double.class || type == double.class) return number.doubleValue();
            if (type == Float.class || type == float.class) return number.floatValue();
            return number.longValue();
        }
        if (!(value instanceof Map)) throw failed(value, type);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object model = constructor.newInstance();
            for (Map.Entry<String, Object> property : ((Map<String, Object>) value).entrySet()) {
                set(model, property.getKey(), property.getValue());
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + type.getName() + " has no usable no-argument constructor", e);
        }
    }

    /** Sets a model's property through its setter, else its field of that name; unknown ones are left out. */
    private static void set(Object model, String property, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : model.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                Object converted = toClass(value, method.getParameterTypes()[0]);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) method.invoke(model, converted);
                return;
            }
        }
        for (Class<?> type = model.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object converted = toClass(value, field.getType());
                    if (converted != null || !field.getType().isPrimitive()) field.set(model, converted);
                    return;
                }
            }
        }
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
            plain.put(child.getKey(), plain(child.getValue()));
        }
        return plain;
    }

    private static IllegalStateException failed(Object value, Class<?> type) {
        return new IllegalStateException("Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getName());
    }
}
