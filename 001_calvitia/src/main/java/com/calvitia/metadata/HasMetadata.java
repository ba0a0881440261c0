/*
 * Read side of a metadata record: single and multiple values for a typed Property, presence
 * checks, a value map for chosen properties, and the properties present.
 */
package com.calvitia.metadata;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface HasMetadata {
  <T> T getValue(Property<T> property) throws IOException;

  <T> List<T> getValues(Property<T> property) throws IOException;

  <T> boolean hasValue(Property<T> property, T value) throws IOException;

  <T> boolean hasValue(Property<T> property) throws IOException;

  Map<Property, List> getValueMap(Collection<Property> properties)
      throws IOException;

  Collection<Property> getProperties()
      throws IOException;

}
