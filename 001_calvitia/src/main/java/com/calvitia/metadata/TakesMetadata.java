/*
 * Write side of a metadata record: add, replace or remove values for a typed Property, each
 * returning a boolean.
 */
package com.calvitia.metadata;

import java.io.IOException;

public interface TakesMetadata {
  <T> boolean addValue(Property<T> property, T value) throws IOException;

  <T> boolean setValue(Property<T> property, T value) throws IOException;

  <F> boolean remove(Property<F> property, F value) throws IOException;

  <F> boolean remove(Property<F> property) throws IOException;

}
