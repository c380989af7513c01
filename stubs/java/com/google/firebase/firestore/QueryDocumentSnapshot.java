// A stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A document's data as it was at one write; it does not change later. */
public class QueryDocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** A copy of the stored fields (whole numbers are Long, fractions Double, server times Timestamp). */
    public Map<String, Object> getData() {
        return new HashMap<>(data);
    }

    public Object get(String field) {
        return data.get(field);
    }

    /**
     * A new T (public no-arg constructor) with each stored field set through, in this order: a
     * public setter or public field annotated @PropertyName(field), the bean setter of a getter
     * annotated @PropertyName(field), the bean setter "set" + capitalised field, a public field of
     * that name. Fields with nowhere to go are ignored.
     */
    public <T> T toObject(Class<T> valueType) {
        try {
            T object = valueType.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                set(object, e.getKey(), e.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static void set(Object object, String name, Object value) throws ReflectiveOperationException {
        Class<?> c = object.getClass();
        Method setter = null;
        Field field = null;
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() == 1 && name.equals(propertyName(m.getAnnotation(PropertyName.class)))) {
                setter = m;
            }
        }
        for (Field f : c.getFields()) {
            if (setter == null && name.equals(propertyName(f.getAnnotation(PropertyName.class)))) {
                field = f;
            }
        }
        if (setter == null && field == null) {
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if (m.getParameterCount() == 0 && name.equals(propertyName(m.getAnnotation(PropertyName.class)))) {
                    String property = n.startsWith("is") ? n.substring(2) : n.startsWith("get") ? n.substring(3) : null;
                    if (property != null) setter = beanSetter(c, "set" + property, null);
                }
            }
        }
        if (setter == null && field == null) {
            setter = beanSetter(c, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), name);
        }
        if (setter == null && field == null) {
            for (Field f : c.getFields()) {
                String p = propertyName(f.getAnnotation(PropertyName.class));
                if (f.getName().equals(name) && (p == null || p.equals(name))) field = f;
            }
        }
        if (setter != null) {
            Class<?> type = setter.getParameterTypes()[0];
            if (value != null || !type.isPrimitive()) setter.invoke(object, convert(name, value, type));
        } else if (field != null) {
            if (value != null || !field.getType().isPrimitive()) field.set(object, convert(name, value, field.getType()));
        }
    }

    /** A public one-argument method of that name not renamed (by @PropertyName) to another field. */
    private static Method beanSetter(Class<?> c, String methodName, String field) {
        for (Method m : c.getMethods()) {
            String p = propertyName(m.getAnnotation(PropertyName.class));
            if (m.getName().equals(methodName) && m.getParameterCount() == 1
                    && (field == null || p == null || p.equals(field))) {
                return m;
            }
        }
        return null;
    }

    private static String propertyName(PropertyName annotation) {
        return annotation == null ? null : annotation.value();
    }

    private static Object convert(String name, Object value, Class<?> type) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (value instanceof Boolean && type == boolean.class) return value;
        if (value instanceof Timestamp && type == Date.class) return ((Timestamp) value).toDate();
        if (value instanceof Date && type == Timestamp.class) return new Timestamp((Date) value);
        if (type.isInstance(value)) return value;
        throw new RuntimeException("Could not deserialize field '" + name + "': a "
                + value.getClass().getName() + " cannot be converted to " + type.getName());
    }
}
