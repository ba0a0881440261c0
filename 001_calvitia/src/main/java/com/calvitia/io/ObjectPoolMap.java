/*
 * Keeps a bounded queue of idle objects for each key. borrowObject takes one without blocking or
 * asks the factory for a new one, and returnObject puts it back. Queues are created lazily, and
 * concurrent first callers for a key end up sharing one queue.
 */
package com.calvitia.io;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple non blocking object pool mapping objects by key. Idle objects are kept in a bounded queue per key
 * with a default (configurable) capacity of 16.
 * 
 */
public class ObjectPoolMap<K, V>{
    private MappedObjectFactory<K, V> factory;
    private ConcurrentHashMap<K, BlockingQueue<V>> pool;
    
    private int capacity;
    
    public ObjectPoolMap(MappedObjectFactory<K, V> factory) {
        this(factory, 16);
    }
    
    public ObjectPoolMap(MappedObjectFactory<K, V> factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        pool = new ConcurrentHashMap<K, BlockingQueue<V>>();
    }
    
    public V borrowObject(K key) {
        BlockingQueue<V> q = getQueue(key);
        
        // poll returns null at once on an empty queue, so borrowing never waits and the number of
        // objects in use is not capped.
        V obj = q.poll();
        
        if (obj == null) {
            obj = factory.createObject(key);
        }
        
        return obj;
    }
    
    public void returnObject(K key, V obj) {
        BlockingQueue<V> q = getQueue(key);
        // offer returns false and the object is not kept when this key's queue already holds
        // capacity objects.
        q.offer(obj);
    }
    
    private final BlockingQueue<V> getQueue(K key) {
        BlockingQueue<V> q = pool.get(key);
        
        if (q == null) {
            q = new ArrayBlockingQueue<V>(capacity);
            // If another thread registered a queue first, putIfAbsent returns it and the new queue
            // is discarded.
            BlockingQueue<V> oq = pool.putIfAbsent(key, q);
            if (oq != null) {
                q = oq;
            }
        } 
        
        return q;
    }
    
    public interface MappedObjectFactory<K, V> {
        public V createObject(K key);
    }
}
