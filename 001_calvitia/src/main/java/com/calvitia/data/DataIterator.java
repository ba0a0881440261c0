/*
 * Closeable iterator over stored hashes that also reports the size, date and deleted flag of its
 * current entry.
 */
package com.calvitia.data;

import com.calvitia.hash.Hash;
import com.calvitia.io.CloseableIterator;

public interface DataIterator
extends CloseableIterator<Hash> {
	long size();
	long date();
	boolean deleted();
}
