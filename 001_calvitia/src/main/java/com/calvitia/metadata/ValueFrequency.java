/*
 * A field value with its occurrence count. Natural order sorts by descending frequency, while
 * qComparator sorts ascending.
 */
package com.calvitia.metadata;

import java.util.Comparator;

public class ValueFrequency
    implements Comparable<ValueFrequency> {
  protected static final Comparator<ValueFrequency> qComparator = new Comparator<ValueFrequency>() {
    public int compare(ValueFrequency o1, ValueFrequency o2) {
      return o1.frequency - o2.frequency;
    }
  };

  public ValueFrequency(String fieldName, String value, int frequency) {
    this.fieldName = fieldName;
    this.value = value;
    this.frequency = frequency;
  }

  public String getValue() {
    return value;
  }

  public int getFrequency() {
    return frequency;
  }

  public String getFieldName() {
    return fieldName;
  }

  private final String fieldName;

  private final String value;

  private final int frequency;

  public int compareTo(ValueFrequency o) {
    // The operands are reversed to get descending order: a count of 3 against 7 returns 4, so the
    // higher count comes first.
    return o.frequency - frequency;
  }
}
