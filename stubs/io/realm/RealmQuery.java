/*
 * Stand-in for Realm's query (see Realm.java): filters the kept objects in creation order.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    /**
     * Filters now into a fixed copy; Realm's results stay live.
     */
    public RealmQuery<E> isNull(String fieldName) {
        List<E> matching = new ArrayList<>();
        for (E object : objects) {
            if (Realm.valueOf(object, fieldName) == null) {
                matching.add(object);
            }
        }
        return new RealmQuery<>(matching);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }
}
