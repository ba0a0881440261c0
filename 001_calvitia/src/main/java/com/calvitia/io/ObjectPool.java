package com.calvitia.io;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Simple object pool. Idle objects are kept in a bounded queue with a default
 * capacity of 16; new objects are created by the factory when the queue is empty.
 *
 * @param <T> The type stored in the pool.
 */
public class ObjectPool<T> {

    private BlockingQueue<T> q;
    private ObjectFactory<T> factory;

    public ObjectPool(ObjectFactory factory) {
        this(factory, 16);
    }

    public ObjectPool(ObjectFactory factory, int capacity) {
        this.q = new ArrayBlockingQueue<T>(capacity);
        this.factory = factory;
    }

    /**
     * Never blocks: an empty queue makes poll return null, and the factory supplies a new object.
     */
    public T borrowObject() {
        T obj = q.poll();


        if (obj == null) {
            obj = factory.createObject();
        }

        return obj;
    }

    /**
     * offer drops the object when the queue is full, so at most capacity idle objects are kept.
     */
    public void returnObject(T obj) {
        q.offer(obj);
    }

    public interface ObjectFactory<T> {

        public T createObject();
    }
}
