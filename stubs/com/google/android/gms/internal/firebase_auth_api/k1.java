// Stand-in for a firebase-auth internal (k1, the iterator of the l1 entry set): walks the entries
// of an m1 in key order; remove() removes the last returned entry from the m1.
package com.google.android.gms.internal.firebase_auth_api;

import java.util.Iterator;
import java.util.Map;

final class k1 implements Iterator<Map.Entry<Comparable, Object>> {

    private final Iterator<Map.Entry<Comparable, Object>> entries;

    /**
     * entryMarker is not kept.
     */
    k1(m1 a, zzafg entryMarker) {
        this.entries = a.b.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Map.Entry<Comparable, Object> next() {
        return entries.next();
    }

    @Override
    public void remove() {
        entries.remove();
    }
}
