package com.calvitia.io;

import java.io.Closeable;
import java.util.Iterator;

/**
 * A interator that must be closed in order to complete the iteration.
 * 
 */
public interface CloseableIterator<E> extends Iterator<E>, Closeable {

}
