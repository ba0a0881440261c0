/*
 * Names the shared metadata properties, each a key name with a `ValueType`, together with the
 * fixed string values that go with some of them. Classes that implement the interface, such as
 * `ArchiveOutputStream`, can use these constants without qualifying them.
 */
package com.calvitia.archive;

import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.util.Date;

public interface ArchiveSchema {

  public static final Property<String> CONTENT_TYPE = new Property<String>("type", ValueType.KEYWORD);
  public static final Property<String> CONTENT_SUB_TYPE = new Property<String>("subType", ValueType.KEYWORD);
  public static final Property<String> CONTENT_PARENT_TYPE = new Property<String>("parentType", ValueType.KEYWORD);
  /**
   * Set by `ArchiveOutputStream.close` to the number of bytes written through it.
   */
  public static final Property<Long> CONTENT_LENGTH = new Property<Long>("length", ValueType.LONG);
  public static final Property<Long> REFERENT_CONTENT_LENGTH = new Property<Long>("referentLength", ValueType.LONG);
  /**
   * `CREATED`, `MODIFIED` and `DATE` carry `java.util.Date` values under the `DATE` value type.
   */
  public static final Property<Date> CREATED = new Property<Date>("created", ValueType.DATE);
  public static final Property<Date> MODIFIED = new Property<Date>("modified", ValueType.DATE);
  public static final Property<Date> DATE = new Property<Date>("date", ValueType.DATE);
  public static final Property<String> TEXT = new Property<String>("text", ValueType.TEXT);
  public static final Property<String> CHARACTER_ENCODING = new Property<String>("encoding", ValueType.KEYWORD);
  public static final Property<String> GENERATOR = new Property<String>("generator", ValueType.TEXT);
  public static final Property<String> KEYWORD = new Property<String>("keyword", ValueType.KEYWORD);
  public static final Property<String> NAME = new Property<String>("name", ValueType.TEXT);
  public static final Property<String> EXTENSION = new Property<String>("extension", ValueType.KEYWORD);
  public static final Property<String> CONTEXT = new Property<String>( "context", ValueType.KEYWORD);
  public static final Property<String> ANCESTOR = new Property<String>("ancestor", ValueType.KEYWORD);
  /**
   * `REFERENT_HASH` and `COLLECTION_MEMBER_HASH` are String-typed, so a hash is recorded as text.
   */
  public static final Property<String> REFERENT_HASH = new Property<String>("referentHash", ValueType.KEYWORD);
  public static final Property<String> COLLECTION_MEMBER_HASH = new Property<String>("collectionMemberHash", ValueType.KEYWORD);
  public static final Property<String> TITLE = new Property<String>("title", ValueType.TEXT);
  public static final Property<String> CREATOR = new Property<String>("creator", ValueType.TEXT);
  public static final Property<String> CONTRIBUTOR = new Property<String>("contributor", ValueType.TEXT);
  public static final Property<String> SUBJECT = new Property<String>("subject", ValueType.TEXT);
  public static final Property<String> PUBLISHER = new Property<String>("publisher", ValueType.TEXT);
  public static final Property<String> DESCRIPTION = new Property<String>("description", ValueType.TEXT);
  public static final Property<String> SUMMARY = new Property<String>("summary", ValueType.TEXT);
  public static final Property<String> YEAR = new Property<String>("year", ValueType.KEYWORD);
  public static final Property<String> IS_PART_OF = new Property<String>("isPartOf", ValueType.TEXT);
  public static final Property<String> LANGUAGE = new Property<String>("language", ValueType.KEYWORD);
  public static final Property<String> EXTENT = new Property<String>("extent", ValueType.KEYWORD);
  public static final Property<String> TAG = new Property<String>("tag", ValueType.KEYWORD);
  /**
   * `IO_PARENT` and `IO_TYPE` are keyword properties; `IO_TYPE` takes one of the three string
   * values declared just below.
   */
  public static final Property<String> IO_PARENT = new Property<String>("ioParent", ValueType.KEYWORD);
  public static final Property<String> IO_TYPE = new Property<String>("ioType", ValueType.KEYWORD);
  public static final String IO_TYPE_DIRECTORY = "directory";
  public static final String IO_TYPE_FILE = "file";
  public static final String IO_TYPE_URL = "url";
  public static final Property<Boolean> IS_DERIVED = new Property<Boolean>("isDerived", ValueType.BOOLEAN);
  public static final Property<String> IS_DERIVED_FROM = new Property<String>("isDerivedFrom", ValueType.KEYWORD);
  /**
   * A plain string, not a `Property`, unlike the neighbouring constants.
   */
  public static final String IS_COLLECTION = "isCollection";
  /**
   * `APPLICATION_TYPE` joined by a slash to a sub-type gives strings such as
   * "application/vnd.calvitia.archive.reference", which the reference signature uses followed by a
   * space.
   */
  public static final String APPLICATION_TYPE = "application";
  public static final String COLLECTION_SUB_TYPE = "vnd.calvitia.archive.collection";
  public static final String REFERENCE_SUB_TYPE = "vnd.calvitia.archive.reference";
  public static final String QUERY_SUB_TYPE = "vnd.calvitia.archive.query";
  public static final String OBJECT_SUB_TYPE = "vnd.calvitia.archive.object";

}
