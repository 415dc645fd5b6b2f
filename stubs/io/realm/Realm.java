/*
 * Stand-in for Realm's object store (the real Realm is a native library that does not load on
 * the JVM): a small store that keeps the objects it creates in memory for the life of the process.
 */
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Realm sDefault;
    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();

    public static void init(Context context) {
    }

    public static synchronized Realm getDefaultInstance() {
        if (sDefault == null) {
            sDefault = new Realm();
        }
        return sDefault;
    }

    /**
     * A fixed string here, not the database file path that Realm returns.
     */
    public String getPath() {
        return "memory";
    }

    /**
     * Transactions do nothing here, and writes are never checked against an open one, unlike
     * Realm, which throws on such writes.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Makes and keeps a new object, its RealmList fields set to empty lists.
     */
    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    field.set(object, new RealmList<>());
                }
            }
            if (!objects.containsKey(clazz)) {
                objects.put(clazz, new ArrayList<RealmObject>());
            }
            objects.get(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> kept = (List<E>) objects.get(clazz);
        return new RealmQuery<>(kept == null ? new ArrayList<E>() : new ArrayList<>(kept));
    }

    /**
     * The value of an object's field, by name.
     */
    static Object valueOf(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
