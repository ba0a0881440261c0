/*
 * Computes an OpenBitSet over the documents of a given index reader.
 */
package com.calvitia.metadata;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.util.OpenBitSet;

public interface Facet {
  OpenBitSet getBitSet(IndexReader reader) throws IOException;
}
