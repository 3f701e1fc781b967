// Stand-in for a firebase-auth internal (m1, a map with Comparable keys kept in key order): a
// small working replacement over a TreeMap, whose entry set is the l1 view.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class m1 extends AbstractMap<Comparable, Object> {

    /** The entries, in key order. */
    final TreeMap<Comparable, Object> b = new TreeMap<>();

    /**
     * Stores value under key and returns the value it replaces, or null.
     */
    Object e(Comparable key, Object value) {
        return b.put(key, value);
    }

    @Override
    public Object put(Comparable key, Object value) {
        return e(key, value);
    }

    /**
     * Null, or a key that is not Comparable, is never present.
     */
    @Override
    public Object get(Object key) {
        return key instanceof Comparable ? b.get(key) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof Comparable && b.containsKey(key);
    }

    @Override
    public Object remove(Object key) {
        return key instanceof Comparable ? b.remove(key) : null;
    }

    @Override
    public void clear() {
        b.clear();
    }

    @Override
    public int size() {
        return b.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Map.Entry<Comparable, Object>> entrySet() {
        return new l1(this, null);
    }
}
