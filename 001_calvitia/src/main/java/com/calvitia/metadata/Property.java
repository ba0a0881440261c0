/*
 * A typed metadata field identified by a name and a ValueType; its Lucene field name is the type
 * id in base 36 followed by the name. get and the string parser both go through static
 * BasicLookupCaches, so repeated requests for one name and type return the same cached instance.
 * The query, range-query and sort builders pass the precomputed Term to the ValueType.
 */
package com.calvitia.metadata;

import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.BasicLookupCache;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;

public class Property<T> {

  private static BasicLookupCache<PropertyKey, Property> parseCache = new BasicLookupCache<PropertyKey, Property>(
      new Lookup<PropertyKey, Property>(){

        public Property lookup(PropertyKey o) throws Exception {
          return new Property(o.name, o.valueType);
        }

      });

  // Field names are the value type id in base 36 (one character) followed by the property name
  private static BasicLookupCache<String, Property> parseStringCache = new BasicLookupCache<String, Property>(
      new Lookup<String,Property>() {

        public Property lookup(String s) throws Exception {
          // The first character is the type id and the rest is the name: "3title" gives id 3 and
          // name "title". Because only one character is read, ids 0 to 35 can be parsed back.
          return parseCache.lookup(new PropertyKey(s.substring(1), ValueType
              .get(Integer.parseInt(s.substring(0,1),36))));
        }

      });


  private final Term term;

  private final String name;

  private final ValueType<T> valueType;

  public Property(String name, ValueType<T> valueType) {
    // Interning lets equals compare names by reference, so Properties built separately with equal
    // names and the same ValueType instance are still equal.
    this.name = name.intern();
    this.valueType = valueType;
    // Example: type id 10 with name "size" gives the field "asize", since 10 in base 36 is "a".
    term = new Term(Integer.toString(valueType.type,36).concat(name));
  }

  public String getName() {
    return name;
  }

  public ValueType<T> getValueType() {
    return valueType;
  }

  public boolean equals(Object o) {
    if (this == o) {
        return true;
    }
    if (o instanceof Property) {
      Property p = (Property) o;
      // Compares names by reference, which relies on the interning done in the constructor; value
      // types are compared by identity.
      return p.name == name && p.valueType == valueType;
    } else {
      return false;
    }
  }

  public int hashCode() {
    return name.hashCode() + valueType.hashCode();
  }

  public Term getTerm() {
    return term;
  }

  public Query getQuery(T value) {
    return valueType.getQuery(term,value);
  }

  public Query getRangeQuery(T min, T max,
                            boolean minInclusive, boolean maxInclusive) {
    return valueType.getRangeQuery(term,min,max,minInclusive, maxInclusive);
  }

  public SortField getSortField(boolean reverse) {
    return valueType.getSortField(term, reverse);
  }


  /**
   * Cache key with a precomputed hash; unlike Property.equals, it compares name and type with
   * equals.
   */
  private static final class PropertyKey {
    final String name;
    final ValueType valueType;
    final int hashCode;

    private PropertyKey(String name, ValueType valueType) {
      this.name = name;
      this.valueType = valueType;
      hashCode = name.hashCode() + valueType.hashCode();
    }

    public int hashCode() {
      return hashCode;
    }

    public boolean equals(Object o) {
      if (o instanceof PropertyKey) {
        PropertyKey pk = (PropertyKey) o;
        return name.equals(pk.name) && valueType.equals(pk.valueType);
      }
      else {
        return false;
      }
    }
  }



  protected static Property parse(PropertyKey key) {
    try {
      return parseCache.lookup(key);
    } catch (Exception e) {
      // Wraps the cache's checked exception so that callers need not declare it.
      throw new RuntimeException(e);
    }
  }
  protected static Property parse(String s) {
    try {
      // A string whose first character is not a base-36 digit fails inside the lookup and is
      // rethrown wrapped; failures are not cached, so the same string fails again on each call.
      return parseStringCache.lookup(s);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  public static <T> Property<T> get(String name, ValueType<T> valueType) {
    return parse(new PropertyKey(name,valueType));
  }

  public String toString() {
    return name;
  }
}
