/*
 * Computes an output for one input and may throw.
 */
package com.calvitia.lookup;

public interface Lookup<I, O> {
  O lookup(I i) throws Exception;
}
