// A stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.Comparator;
import java.util.Map;

/** The documents of one collection, optionally ordered by a field. */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore store;
    final String path;
    final String orderField;
    final Direction direction;

    Query(FirebaseFirestore store, String path, String orderField, Direction direction) {
        this.store = store;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
    }

    /** Ordered by the field (documents lacking it are left out); ties keep insertion order (reversed if DESCENDING). */
    public Query orderBy(String field, Direction direction) {
        return new Query(store, path, field, direction);
    }

    /**
     * First delivers (on the main thread) one snapshot with every matching document as ADDED, in
     * query order, then one snapshot per later write that touches a matching document.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return store.listen(this, listener);
    }

    boolean matches(Map<String, Object> data) {
        return orderField == null || data.containsKey(orderField);
    }

    /** Without orderBy the order is by document id. */
    Comparator<FirebaseFirestore.Doc> comparator() {
        if (orderField == null) return Comparator.comparing(d -> d.id);
        Comparator<FirebaseFirestore.Doc> c = (a, b) -> {
            int r = compareValues(a.data.get(orderField), b.data.get(orderField));
            return r != 0 ? r : Long.compare(a.seq, b.seq);
        };
        return direction == Direction.DESCENDING ? c.reversed() : c;
    }

    /** null < booleans < numbers < timestamps < strings < anything else. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0 || a == null) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof com.google.firebase.Timestamp) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
