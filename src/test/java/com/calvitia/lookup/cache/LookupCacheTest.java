/*
 * Checks two caches built on an upper-casing lookup: a soft cache must become collectable once its
 * last strong reference is dropped without destroy, and an expiring cache must forget an entry 200
 * ms after it was looked up.
 */
package com.calvitia.lookup.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;

import org.junit.Test;

/**
 * The caches that searches, viewers and the cloud manager keep lookups in.
 */
public class LookupCacheTest {

    @Test
    public void cacheDroppedWithoutDestroyIsCollected() throws Exception {
        SoftLookupCache<String, String> cache = new SoftLookupCache<String, String>(key -> key.toUpperCase());
        assertEquals("A", cache.lookup("a"));
        WeakReference<Object> dropped = new WeakReference<Object>(cache);
        cache = null;
        // At most 50 rounds of 20 ms, about one second in all, stopping as soon as the cache has
        // been collected.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dropped.get());
    }

    @Test
    public void expiringEntryIsDroppedAfterItsTime() throws Exception {
        ExpiringLookupCache<String, String> cache = new ExpiringLookupCache<String, String>(key -> key.toUpperCase());
        assertEquals("A", cache.lookup("a"));
        Thread.sleep(200);
        assertNull(cache.getIfCached("a"));
    }
}
