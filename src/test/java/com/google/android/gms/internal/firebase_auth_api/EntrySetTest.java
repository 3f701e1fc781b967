/*
 * Checks that adds, removals and a clear made through the entry set show up in the map it was
 * built on.
 */
package com.google.android.gms.internal.firebase_auth_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.AbstractMap.SimpleEntry;

/**
 * l1, the entry set over an m1: it adds, finds, removes and clears the map's entries.
 */
public class EntrySetTest {

    @Test
    public void addsFindsRemovesAndClearsTheMapsEntries() {
        m1 map = new m1();
        l1 entries = new l1(map, null);
        assertTrue(entries.add(new SimpleEntry<>("b", 2)));
        assertTrue(entries.add(new SimpleEntry<>("a", 1)));
        // Adding an entry equal in key and value to one already present returns false and leaves
        // two entries.
        assertFalse(entries.add(new SimpleEntry<>("a", 1)));
        assertEquals(2, entries.size());
        assertEquals(1, map.get("a"));
        // A key that is not a String is expected to be rejected with ClassCastException.
        assertThrows(ClassCastException.class, () -> entries.add(new SimpleEntry<>(new Object(), 3)));

        assertTrue(entries.contains(new SimpleEntry<>("b", 2)));
        assertFalse(entries.contains(new SimpleEntry<>("b", 3)));
        // contains needs both key and value to match: a wrong value or an unknown key each give
        // false.
        assertFalse(entries.contains(new SimpleEntry<>("c", 2)));

        assertFalse(entries.remove(new SimpleEntry<>("b", 3)));
        assertTrue(entries.remove(new SimpleEntry<>("b", 2)));
        assertFalse(map.containsKey("b"));
        entries.clear();
        assertTrue(map.isEmpty());
    }
}
