/*
 * Server stand-in (not part of the app): field access for the stand-in server. The app's message and
 * bean classes are written for the client, so most replies have no public constructor or setters;
 * the stand-in fills their fields by name and lets the app's own encode/serialize write the frame.
 */
package server;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

final class Wire {

    private Wire() {
    }

    static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + c.getSimpleName() + "." + name);
    }

    static boolean has(Object o, String name) {
        try {
            field(o.getClass(), name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static Object get(Object o, String name) {
        if (o == null) {
            return null;
        }
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static long getLong(Object o, String name) {
        Object v = get(o, name);
        return v == null ? 0 : ((Number) v).longValue();
    }

    static int getInt(Object o, String name) {
        Object v = get(o, name);
        return v == null ? 0 : ((Number) v).intValue();
    }

    static float getFloat(Object o, String name) {
        Object v = get(o, name);
        return v == null ? 0 : ((Number) v).floatValue();
    }

    static boolean getBool(Object o, String name) {
        Object v = get(o, name);
        return v != null && (Boolean) v;
    }

    static String getString(Object o, String name) {
        return (String) get(o, name);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> getList(Object o, String name) {
        return (List<T>) get(o, name);
    }

    /** Sets fields from name/value pairs; numbers are narrowed to the field's type. */
    static <T> T set(T o, Object... nameValues) {
        try {
            for (int i = 0; i < nameValues.length; i += 2) {
                Field f = field(o.getClass(), (String) nameValues[i]);
                f.set(o, coerce(f.getType(), nameValues[i + 1]));
            }
            return o;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new instance with the given fields; classes without a no-argument constructor get defaults first. */
    static <T> T make(Class<T> c, Object... nameValues) {
        return set(instance(c), nameValues);
    }

    /** A shallow copy: a new instance holding the same field values. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        T c = (T) instance(o.getClass());
        try {
            for (Class<?> k = o.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(c, f.get(o));
                    }
                }
            }
            return c;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T instance(Class<T> c) {
        try {
            Constructor<?> best = null;
            for (Constructor<?> k : c.getDeclaredConstructors()) {
                if (best == null || k.getParameterTypes().length < best.getParameterTypes().length) {
                    best = k;
                }
            }
            best.setAccessible(true);
            Class<?>[] types = best.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = coerce(types[i], null);
            }
            return (T) best.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + c.getName(), e);
        }
    }

    private static Object coerce(Class<?> t, Object v) {
        if (v == null) {
            if (!t.isPrimitive()) {
                return null;
            }
            return t == boolean.class ? Boolean.FALSE : coerce(t, 0);
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
        }
        if (t.isArray() && v instanceof List) {
            List<?> l = (List<?>) v;
            Object a = Array.newInstance(t.getComponentType(), l.size());
            for (int i = 0; i < l.size(); i++) {
                Array.set(a, i, coerce(t.getComponentType(), l.get(i)));
            }
            return a;
        }
        return v;
    }
}
