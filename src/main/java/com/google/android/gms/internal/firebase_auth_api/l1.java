/*
 * Presents the object held in a as a set of map entries. Membership looks up the entry's key
 * through get and compares the stored value with the entry's value, and add, remove, clear and
 * size are all routed to that object. Iteration builds a k1 over the same object.
 */
package com.google.android.gms.internal.firebase_auth_api;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

final class l1 extends AbstractSet {

    final m1 a;

    l1(m1 a, zzafg entryMarker) {
        this.a = a;
    }

    @Override
    public final boolean add(Object object) {
        Map.Entry entry = (Map.Entry) object;
        // Only a pair not already present is passed to e, so adding a duplicate pair returns
        // false; the key must be Comparable or the cast throws.
        if (!contains(entry)) {
            Comparable comparable = (Comparable) entry.getKey();
            Object value = entry.getValue();
            this.a.e(comparable, value);
            return true;
        }
        return false;
    }

    @Override
    public final void clear() {
        this.a.clear();
    }

    @Override
    public final boolean contains(Object object) {
        Map.Entry entry = (Map.Entry) object;
        Object value = this.a.get(entry.getKey());
        Object value2 = entry.getValue();
        // The identity test also matches when both sides are null, so a null lookup result equals
        // an entry whose value is null.
        if (value == value2) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return value.equals(value2);
    }

    @Override
    public final Iterator iterator() {
        return new k1(this.a, null);
    }

    @Override
    public final boolean remove(Object object) {
        Map.Entry entry = (Map.Entry) object;
        // Only an exact key/value match is removed; a key mapped to a different value stays and
        // false is returned.
        if (contains(entry)) {
            this.a.remove(entry.getKey());
            return true;
        }
        return false;
    }

    @Override
    public final int size() {
        return this.a.size();
    }
}
