/*
 * Caches PDF objects by object number in a sorted concurrent map and tracks the highest number in
 * use. Lookups read the map without locking, while loads, insertions and number assignment happen
 * under one lock. loadObject falls back to loadFromSource, which returns null in this base class
 * and can be overridden, and a set of numbers being loaded stops a recursive load of the same
 * number. The lookups treat entries whose object number is -1 as absent.
 */
package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class ObjectTable {
    /**
     * Volatile so getMaxId sees updates made under the lock without taking it.
     */
    private volatile int highestNumber;
    private final Map<Integer, PdfObject> objects = new ConcurrentSkipListMap<>();
    private final Object lock = new Object();
    /**
     * Touched only inside synchronized(lock); because that lock is reentrant, a load that
     * recursively asks for the same number on the same thread gets null instead of looping.
     */
    private final Set<Integer> loadingIds = new HashSet<>();

    // Returns obj if non-null and has a valid identity (objectNumber != -1), else null.
    private static PdfObject validOrNull(PdfObject obj) {
        return (obj == null || obj.getObjectNumber() == -1) ? null : obj;
    }

    public PdfObject getObject(int id) { return findCached(id); }

    private PdfObject findCached(int id) {
        return validOrNull(objects.get(id));
    }

    public PdfObject getOrLoad(int id) { return loadObject(id); }

    PdfObject loadObject(int id) {
        // 0 and -1 are never loadable numbers here.
        if (id == 0 || id == -1) return null;
        var obj = objects.get(id);
        if (obj != null) return validOrNull(obj);
        synchronized (lock) {
            obj = objects.get(id);
            // Rechecked under the lock in case another thread stored the object between the first
            // read and taking the lock.
            if (obj != null) return validOrNull(obj);
            if (!loadingIds.add(id)) return null; // already loading this object; cycle guard
            try {
                var loaded = loadFromSource(id);
                if (loaded == null) return null;
                // The loaded object is stamped with its number before caching, so validOrNull
                // accepts it.
                loaded.setObjectNumber(id);
                highestNumber = Math.max(highestNumber, id);
                objects.put(id, loaded);
                return loaded;
            } finally {
                // Cleared in finally so that a failed or null load can be attempted again later.
                loadingIds.remove(id);
            }
        }
    }

    protected PdfObject loadFromSource(int id) { return null; }

    public int addNew(PdfObject obj) {
        // Already-numbered objects fail the check; e.g. with highest number 41, the new object
        // becomes 42.
        Check.check(obj.getObjectNumber() == 0);
        synchronized (lock) {
            obj.setObjectNumber(++highestNumber);
            objects.put(highestNumber, obj);
            return highestNumber;
        }
    }

    public PdfObject add(PdfObject obj) { addNew(obj); return obj; }

    public int addIndirect(PdfObject obj) { return addNew(obj); }

    public boolean putIfNewer(int id, PdfObject obj) {
        if (obj == null || id == -1) return false;
        synchronized (lock) {
            var existing = validOrNull(objects.get(id));
            // Replaces only when the new generation is strictly higher, compared unsigned, so
            // equal generations keep the existing object.
            if (existing != null && Integer.compareUnsigned(obj.getGeneration(), existing.getGeneration()) <= 0)
                return false;
            obj.setObjectNumber(id);
            objects.put(id, obj);
            highestNumber = Math.max(highestNumber, id);
            return true;
        }
    }

    /**
     * Does nothing unless a valid entry is cached, and unlike removeAndNotify it calls no hook.
     */
    public void discard(int id) {
        if (findCached(id) == null) return;
        objects.remove(id);
    }

    /**
     * Logically remove an object: erase from cache and notify derived classes.
     * No-op for id <= 0.
     */
    public void removeAndNotify(int id) {
        if (id <= 0 || id == -1) return;
        objects.remove(id);
        onRemoved(id);
    }

    /** Called after removeAndNotify. Derived classes can clean up related state. */
    protected void onRemoved(int id) {}

    public Map<Integer, PdfObject> getAllObjects() {
        // A read-only view over the live map, iterated in ascending object number.
        return Collections.unmodifiableMap(objects);
    }

    public int getMaxId() { return highestNumber; }

    /**
     * Can raise or lower the counter; later addNew calls continue from maxId + 1.
     */
    public void setMaxId(int maxId) {
        synchronized (lock) { highestNumber = maxId; }
    }
}
