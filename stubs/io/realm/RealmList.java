/*
 * Stand-in for Realm's list field (see Realm.java).
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    /**
     * Adds up a numeric field of the elements; null values count as nothing.
     */
    public Number sum(String fieldName) {
        // Returns a Double here, also for an unmanaged list, where Realm throws.
        double sum = 0;
        for (E element : this) {
            Number value = (Number) Realm.valueOf(element, fieldName);
            if (value != null) {
                sum += value.doubleValue();
            }
        }
        return sum;
    }
}
