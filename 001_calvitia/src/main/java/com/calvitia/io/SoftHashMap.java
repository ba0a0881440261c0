/*
 * A map whose values are held by soft references, so the garbage collector may drop them under
 * memory pressure. Each SoftValue records its key and is registered with a reference queue. put,
 * remove, clear, size and keySet first drain that queue and delete the entries whose values were
 * collected, while get removes an entry it finds cleared. Entry views are unsupported. The nested
 * Queue is an array-backed FIFO that either compacts or grows when it reaches the end of its
 * array.
 */
package com.calvitia.io;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SoftHashMap<K,V> extends AbstractMap<K, V>
{
    private final Map<K, SoftValue<V>> hash;
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();
    
    /**
     * Uses the given map as storage; the no-argument constructor supplies a ConcurrentHashMap.
     */
    public SoftHashMap(Map<K, SoftValue<V>> backingMap) {
    	hash = backingMap;
    }

    public SoftHashMap()
    {
        this(new  ConcurrentHashMap<K,SoftValue<V>>());
    }
    
    public V get(Object key)
    {
        V result = null;
        SoftReference<V> soft_ref = hash.get(key);
        if (soft_ref != null)
        {
            result = soft_ref.get();
            // Removing the cleared entry here spares later lookups of a collected value.
            if (result == null) hash.remove(key);
        }
        return result;
    }
    
    static public class SoftValue<V> extends SoftReference<V>
    {
        /**
         * Kept so that processQueue can find which map entry to delete once the value has been
         * collected.
         */
        private final Object key;
        private SoftValue(V k, Object key,ReferenceQueue<? super V> q)
        { 
        	super(k,q); this.key = key; }
    }
    
    private void processQueue()
    {
        SoftValue<V> sv;
         while ((sv = (SoftValue<V>) queue.poll()) != null){
            hash.remove(sv.key); // we can access private data!
        }
    }
    
    public V put(K key, V value)
    {
        processQueue();
        // Returns the previous value only if it has not been collected; otherwise returns null.
        SoftValue<V> sv = hash.put(key, new SoftValue<V>(value, key, queue));
        if (sv != null){
            return sv.get();
        }else {
            return null;
        }
    }
    
    public V remove(Object key)
    {
        processQueue();
        SoftValue<V> sv = hash.remove(key);
        if (sv != null) {
            return sv.get();
        } else {
            return null;
        }
    }
    
    public void clear()
    {
        processQueue();
        hash.clear();
    }
    
    public int size()
    {
        processQueue(); // throw out garbage collected values first
        return hash.size();
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        // entry views are not supported
        throw new UnsupportedOperationException();
    }
    
    public Set<K> keySet()
    {
        processQueue(); 
        return hash.keySet();
    }

    public String toString()
    {
        // Shows the reference queue, not the entries.
        return getClass().getName()+": "+queue.toString();
    }

    /**
     * enqueue appends at newest and dequeue takes from oldest. When newest reaches the end of the
     * array, adjust either slides the live items down or, if nothing has been dequeued, grows the
     * array by the initial size.
     */
    protected static class Queue
    {  
        protected Object[] queue;
        protected int oldest = 0;
        protected int newest = 0;
        protected int factor;

        public Queue(int size)
        {
            queue = new Object[size];
            factor = size;
        }
        
        public int size()
        {
            // Number of items between oldest and newest.
            return newest - oldest;
        }
        
        public synchronized void enqueue(Object object)
        {
           if (newest == queue.length) // queue is full
           {
              adjust();
           }
           queue[newest++] = object;
        }
        
        public synchronized Object dequeue()
        {
            Object r = queue[oldest];
            queue[oldest] = null; // this is important for GC
            oldest++;
            return r;           
        }

        public synchronized void clear() 
        {
            for ( int i = 0 ; i < queue.length ; i++ )
            {
                queue[i] = null;
            }
            oldest = 0;
            newest = 0;
        }
        
        
        protected void adjust()
        {
           // With an array of length 4, oldest 2 and newest 4, the items move to slots 0 and 1 and
           // newest becomes 2.
           if (oldest > 0)  //  move down
           {
              int n = 0;
              for (int i = oldest; i < queue.length; i++)
              {
                 queue[n++] = queue[i];
              }
              oldest = 0;
              newest = n;
              for (int i = newest; i < queue.length; i++)
              {
                 queue[i] = null; // this is important for GC
              }
              
           }
           else // expand
           {
              Object[] na = new Object[queue.length + factor];
              System.arraycopy(queue, 0, na, 0, queue.length);
              queue = na;
           }
        }
    }
}
