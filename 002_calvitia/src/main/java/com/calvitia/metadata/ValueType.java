/*
 * Maps typed property values to and from Lucene document fields, queries, sort fields and a
 * compact binary stream, using one shared singleton per supported value type. Each singleton is an
 * anonymous subclass that sets its numeric type code in an initializer and overrides how values
 * are parsed, turned into fields and serialized. The base class supplies string-based defaults.
 * Writers call addValue or setValue, which build a field, add it to the document and return a log
 * entry for the change, while readers use getValue or getValueList. The type codes also serve as
 * the one-byte tag exchanged by writeValueType and readValueType, and get(int) turns a stored tag
 * back into its singleton.
 */
package com.calvitia.metadata;

import com.calvitia.io.StreamUtil;
import com.calvitia.metadata.log.AddLogEntry;
import com.calvitia.metadata.log.LogEntry;
import com.calvitia.metadata.log.SetLogEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.NumericUtils;

public abstract class ValueType<T> {

  /**
   * Type code of this singleton, assigned in each subclass's instance initializer; it is the byte
   * written by writeValueType and the key that get(int) switches on.
   */
  protected int type;
  
  /**
   * These codes are persisted as single bytes in streams, so existing values must keep their
   * numbers; a new code also needs a case in get(int), or it reads back as TEXT.
   */
  public static final int TEXT_TYPE = 0;
  public static final int KEYWORD_TYPE = 1;
  public static final int BYTE_ARRAY_TYPE = 2;
  public static final int INTEGER_TYPE = 3;
  public static final int LONG_TYPE = 4;
  public static final int FLOAT_TYPE = 5;
  public static final int DOUBLE_TYPE = 6;
  public static final int BOOLEAN_TYPE = 7;
  public static final int DATE_TYPE = 8;
  
  /**
   * Reads the first stored string value under the name and converts it with parseString; a missing
   * field gives null rather than an exception. BYTE_ARRAY overrides this because its values are
   * binary.
   */
  public T getValue(Document document, String name) {
    String value = document.get(name);
    if (value == null) {
      return null;
    }
    return parseString(value);
  }
  
  public int getType() {
    return type;
  }
  
  /**
   * The default conversion is an unchecked cast, which is correct only for the string types; every
   * other type overrides it so that stored text becomes its Java value.
   */
  public T parseString(String value) {
    return (T) value;
  }
  
  /**
   * Produces the term text used by the default getQuery and getRangeQuery; value must not be null.
   */
  public String toString(T value) {
    return value.toString();
  }
  
  /**
   * Collects every non-binary field with the given name in document order and converts each
   * through parseString, so a multi-valued property yields all its values and an absent one gives
   * an empty list.
   */
  public List<T> getValueList(Document document, String name) {
    List<T> list = new ArrayList<T>();
    
    List<Fieldable> fields = document.getFields();
    for (int i = 0; i < fields.size(); i++) {
      Fieldable field = fields.get(i);
      if (field.name().equals(name) && field.isBinary() == false) {
        list.add(parseString(field.stringValue()));
      }
    }
    
    return list;
  }
  
  /**
   * Neither addValue nor setValue removes fields already present. Both append one new field built
   * by the subclass and differ only in whether an add or a set log entry is returned for the
   * caller to record.
   */
  public LogEntry addValue(Document document, Property<T> property, T value) {
    Fieldable f = getField(property.getTerm().field(), value);
    document.add(f);
    return getAddLogEntry(property, value);
  }
  
  public LogEntry setValue(Document document, Property<T> property, T value) {
    Fieldable f = getField(property.getTerm().field(), value);
    document.add(f);
    return getSetLogEntry(property, value);
  }
  
  /**
   * Compares by parsing the field's stored text, so for INTEGER a field holding the text 42 equals
   * the value 42; a null value throws.
   */
  public boolean equals(Fieldable field, T value) {
    return value.equals(parseString(field.stringValue()));
  }
  
  public abstract Fieldable getField(String fieldName, T value);
  
  /**
   * Declares its own type parameter, which shadows the class's, so the property and value need
   * only agree with each other.
   */
  public <T> LogEntry getAddLogEntry(Property<T> property, T value) {
    return new AddLogEntry<T>(property, value);
  }
  
  public <T> LogEntry getSetLogEntry(Property<T> property, T value) {
    return new SetLogEntry<T>(property, value);
  }
  
  /**
   * Linear scan over getValueList that calls equals on the requested value, so the value must not
   * be null.
   */
  public boolean hasValue(Document document, String name, T value) {
    List<T> values = getValueList(document, name);
    for (T valueInList : values) {
      if (value.equals(valueInList)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Default exact-match query that uses the whole toString text as a single term; numeric and date
   * types override it to match their encoded numeric term instead.
   */
  public Query getQuery(Term term, T value) {
    return new TermQuery(term.createTerm(toString(value)));
  }
  
  /**
   * Range over term text, so ordering is lexicographic; numeric and date types override it with
   * numeric ranges.
   */
  public Query getRangeQuery(Term term, T startValue, T endValue, boolean includeLower, boolean includeUpper) {
    return new TermRangeQuery(term.field(), toString(startValue), toString(endValue), includeLower, includeUpper);
  }
  
  /**
   * Sorts by the string value of the field unless a subclass selects a numeric sort type.
   */
  public SortField getSortField(Term term, boolean reverse) {
    return new SortField(term.field(), SortField.STRING, reverse);
  }
  
  public abstract T readValue(DataInputStream dis) throws IOException;
  public abstract void writeValue(DataOutputStream dos, T value) throws IOException;
  
  /**
   * Writes only the low eight bits of the code, which is enough for every code defined here.
   */
  public void writeValueType(DataOutputStream dos) throws IOException {
    dos.write(type);
  }
  
  /**
   * Reads one byte; at end of stream read returns -1, which matches no case and so yields TEXT.
   */
  public static ValueType readValueType(InputStream input) throws IOException {
    int type = input.read();
    return get(type);
  }
  
  /**
   * Unknown codes fall back to TEXT instead of failing; for example, get(42) returns TEXT.
   */
  public static ValueType get(int type) {
    switch (type) {
    case TEXT_TYPE:
      return TEXT;
    case KEYWORD_TYPE:
      return KEYWORD;
    case BYTE_ARRAY_TYPE:
      return BYTE_ARRAY;
    case INTEGER_TYPE:
      return INTEGER;
    case LONG_TYPE:
      return LONG;
    case FLOAT_TYPE:
      return FLOAT;
    case DOUBLE_TYPE:
      return DOUBLE;
    case BOOLEAN_TYPE:
      return BOOLEAN;
    case DATE_TYPE:
      return DATE;
    }
    return TEXT;
  }
  
  /**
   * Chooses a type from the runtime class, testing the boxed numerics, byte arrays, Boolean and
   * Date in turn. Anything else, String included, maps to TEXT and never to KEYWORD, and a Date
   * subclass maps to DATE. A null argument throws a NullPointerException from getClass.
   */
  public static ValueType get(Object object) {
    if (Double.class.isAssignableFrom(object.getClass())) {
      return DOUBLE;
    }
    if (Long.class.isAssignableFrom(object.getClass())) {
      return LONG;
    }
    if (Float.class.isAssignableFrom(object.getClass())) {
      return FLOAT;
    }
    if (Integer.class.isAssignableFrom(object.getClass())) {
      return INTEGER;
    }
    if (byte[].class.isAssignableFrom(object.getClass())) {
      return BYTE_ARRAY;
    }
    if (Boolean.class.isAssignableFrom(object.getClass())) {
      return BOOLEAN;
    }
    if (Date.class.isAssignableFrom(object.getClass())) {
      return DATE;
    }
    
    return TEXT;
  }

  /**
   * Typed accessors that return the same shared singletons as the fields below, for callers that
   * need the generic type.
   */
  public static ValueType<String> getText() {
    return TEXT;
  }
  
  public static ValueType<String> getKeyword() {
    return KEYWORD;
  }
  
  public static ValueType<byte[]> getByteArray() {
    return BYTE_ARRAY;
  }
  
  public static ValueType<Integer> getInteger() {
    return INTEGER;
  }
  
  public static ValueType<Long> getLong() {
    return LONG;
  }
  
  public static ValueType<Float> getFloat() {
    return FLOAT;
  }
  
  public static ValueType<Double> getDouble() {
    return DOUBLE;
  }
  
  public static ValueType<Boolean> getBoolean() {
    return BOOLEAN;
  }
 
  public static ValueType<Date> getDate() {
    return DATE;
  }
  
  /**
   * Full-text type: the value is analyzed into tokens and stored, with term vectors recording
   * positions and offsets.
   */
  public static final ValueType<String> TEXT = new ValueType<String>() {
    {
      type = TEXT_TYPE;
    }
  
    @Override
    public Fieldable getField(String fieldName, String value) {
      return new Field(fieldName, value, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS);
    }
    
    @Override
    public String readValue(DataInputStream input) throws IOException {
      return StreamUtil.readString(input);
    }
  
    @Override
    public void writeValue(DataOutputStream output, String value) throws IOException {
      StreamUtil.writeString(value, output);
    }
  };

  /**
   * Exact-match string type, indexed as a single untokenized term with norms and term frequencies
   * omitted, so matches are exact and no length normalization or frequency data is kept.
   */
  public static final ValueType<String> KEYWORD = new ValueType<String>() {
    {
      type = KEYWORD_TYPE;
    }
  
    @Override
    public Fieldable getField(String fieldName, String value) {
      Field field = new Field(fieldName, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
      field.setOmitNorms(true);
      field.setOmitTermFreqAndPositions(true);
      return field;
    }
    
    @Override
    public String readValue(DataInputStream input) throws IOException {
      return StreamUtil.readString(input);
    }
  
    @Override
    public void writeValue(DataOutputStream output, String value) throws IOException {
      StreamUtil.writeString(value, output);
    }
  };
  
  /**
   * Binary type that is stored but not indexed; it reads and compares raw bytes rather than going
   * through parseString.
   */
  public static final ValueType<byte[]> BYTE_ARRAY = new ValueType<byte[]>() {
    {
      type = BYTE_ARRAY_TYPE;
    }
  
    // Returns the first binary field with the name, or null when there is none.
    @Override
    public byte[] getValue(Document document, String name) {
      return document.getBinaryValue(name);
    }
    
    @Override
    public Fieldable getField(String fieldName, byte[] value) {
      Field field = new Field(fieldName, value, Field.Store.YES);
      field.setOmitNorms(true);
      field.setOmitTermFreqAndPositions(true);
      return field;
    }
    
    // Mirrors the base version but keeps only binary fields, the reverse filter, so string and
    // binary fields sharing one name never mix.
    @Override
    public List<byte[]> getValueList(Document document, String name) {
      List<byte[]> list = new ArrayList<byte[]>();
      
      List<Fieldable> fields = document.getFields();
      for (int i = 0; i < fields.size(); i++) {
        Fieldable field = fields.get(i);
        if (field.name().equals(name) && field.isBinary()) {
          list.add(field.binaryValue());
        }
      }
      
      return list;
    }
    
    // Compares content with Arrays.equals, since an array's own equals tests identity; two null
    // arrays count as equal.
    @Override
    public boolean equals(Fieldable field, byte[] value) {
      return Arrays.equals(value, field.binaryValue());
    }
    
    // Same scan as the base method but content-based, so a copy of a stored array is still found.
    @Override
    public boolean hasValue(Document document, String name, byte[] value) {
      for (byte[] valueInList : getValueList(document, name)) {
        if (Arrays.equals(value, valueInList)) {
          return true;
        }
      }
      return false;
    }
    
    @Override
    public byte[] readValue(DataInputStream input) throws IOException {
      return StreamUtil.readByteArray(input);
    }
  
    @Override
    public void writeValue(DataOutputStream output, byte[] value) throws IOException {
      StreamUtil.writeByteArray(value, output);
    }
  };

  /**
   * Integer type indexed as a Lucene trie-encoded numeric field and also stored; the true argument
   * turns indexing on.
   */
  public static final ValueType<Integer> INTEGER = new ValueType<Integer>() {
    {
      type = INTEGER_TYPE;
    }
  
    // Parses the decimal text that the stored numeric field returns; non-numeric text throws
    // NumberFormatException.
    @Override
    public Integer parseString(String value) {
      return Integer.parseInt(value);
    }
    
    @Override
    public Fieldable getField(String fieldName, Integer value) {
      NumericField field = new NumericField(fieldName, Field.Store.YES, true);
      field.setIntValue(value);
      return field;
    }
    
    @Override
    public Integer readValue(DataInputStream input) throws IOException {
      return StreamUtil.readInt(input);
    }
  
    @Override
    public void writeValue(DataOutputStream output, Integer value) throws IOException {
      StreamUtil.writeInt(value, output);
    }
    
    // Numeric range over the trie terms, so ordering is numeric rather than lexicographic, and a
    // null bound leaves that end open.
    @Override
    public Query getRangeQuery(Term term, Integer startValue, Integer endValue, boolean includeLower, boolean includeUpper) {
      return NumericRangeQuery.newIntRange(term.field(), startValue, endValue, includeLower, includeUpper);
    }
  
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.INT, reverse);
    }
    
    // Matches the full-precision prefix-coded term that NumericField indexes for the value,
    // because the plain decimal text is never indexed as a term.
    @Override
    public Query getQuery(Term term, Integer value) {
      return new TermQuery(term.createTerm(NumericUtils.intToPrefixCoded(value)));
    }
  };

  /**
   * Same scheme as INTEGER, but with 64-bit values and a long sort.
   */
  public static final ValueType<Long> LONG = new ValueType<Long>() {
    {
      type = LONG_TYPE;
    }
  
    @Override
    public Long parseString(String value) {
      return Long.parseLong(value);
    }
    
    @Override
    public Fieldable getField(String fieldName, Long value) {
      NumericField field = new NumericField(fieldName, Field.Store.YES, true);
      field.setLongValue(value);
      return field;
    }
    
    @Override
    public Long readValue(DataInputStream input) throws IOException {
      return StreamUtil.readLong(input);
    }
  
    @Override
    public void writeValue(DataOutputStream output, Long value) throws IOException {
      StreamUtil.writeLong(value, output);
    }
    
    @Override
    public Query getRangeQuery(Term term, Long startValue, Long endValue, boolean includeLower, boolean includeUpper) {
      return NumericRangeQuery.newLongRange(term.field(), startValue, endValue, includeLower, includeUpper);
    }
  
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.LONG, reverse);
    }
    
    @Override
    public Query getQuery(Term term, Long value) {
      return new TermQuery(term.createTerm(NumericUtils.longToPrefixCoded(value)));
    }
  };

  /**
   * Same scheme as INTEGER for floats; the binary stream uses the DataOutputStream four-byte form
   * directly rather than StreamUtil.
   */
  public static final ValueType<Float> FLOAT = new ValueType<Float>() {
    {
      type = FLOAT_TYPE;
    }
  
    @Override
    public Float parseString(String value) {
      return Float.parseFloat(value);
    }
    
    @Override
    public Fieldable getField(String fieldName, Float value) {
      NumericField field = new NumericField(fieldName, Field.Store.YES, true);
      field.setFloatValue(value);
      return field;
    }
    
    @Override
    public Float readValue(DataInputStream input) throws IOException {
      return input.readFloat();
    }
  
    @Override
    public void writeValue(DataOutputStream output, Float value) throws IOException {
      output.writeFloat(value);
    }
    
    @Override
    public Query getRangeQuery(Term term, Float startValue, Float endValue, boolean includeLower, boolean includeUpper) {
      return NumericRangeQuery.newFloatRange(term.field(), startValue, endValue, includeLower, includeUpper);
    }
  
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.FLOAT, reverse);
    }
    
    @Override
    public Query getQuery(Term term, Float value) {
      return new TermQuery(term.createTerm(NumericUtils.floatToPrefixCoded(value)));
    }
  };

  /**
   * Same scheme as INTEGER for doubles, with the eight-byte DataOutputStream form in streams.
   */
  public static final ValueType<Double> DOUBLE = new ValueType<Double>() {
    {
      type = DOUBLE_TYPE;
    }
  
    @Override
    public Double parseString(String value) {
      return Double.parseDouble(value);
    }
    
    @Override
    public Fieldable getField(String fieldName, Double value) {
      NumericField field = new NumericField(fieldName, Field.Store.YES, true);
      field.setDoubleValue(value);
      return field;
    }
    
    @Override
    public Double readValue(DataInputStream input) throws IOException {
      return input.readDouble();
    }
  
    @Override
    public void writeValue(DataOutputStream output, Double value) throws IOException {
      output.writeDouble(value);
    }
    
    @Override
    public Query getRangeQuery(Term term, Double startValue, Double endValue, boolean includeLower, boolean includeUpper) {
      return NumericRangeQuery.newDoubleRange(term.field(), startValue, endValue, includeLower, includeUpper);
    }
  
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.DOUBLE, reverse);
    }
    
    @Override
    public Query getQuery(Term term, Double value) {
      return new TermQuery(term.createTerm(NumericUtils.doubleToPrefixCoded(value)));
    }
  };

  /**
   * Boolean type stored and indexed as the single-letter untokenized terms T and F, so the
   * inherited exact query works on them.
   */
  public static final ValueType<Boolean> BOOLEAN = new ValueType<Boolean>() {
    {
      type = BOOLEAN_TYPE;
    }
    
    @Override
    public Boolean parseString(String value) {
      // Only exactly T is true; F, a lowercase t or any other text reads as false.
      if ("T".equals(value)) {
        return true;
      }
      return false;
    }
    
    // Must stay the inverse of parseString, because the inherited getQuery uses this text as the
    // term.
    @Override
    public String toString(Boolean value) {
      if (value) {
        return "T";
      }
      return "F";
    }
    
    @Override
    public Fieldable getField(String fieldName, Boolean value) {
      Field field = new Field(fieldName, toString(value), Field.Store.YES, Field.Index.NOT_ANALYZED);
      field.setOmitNorms(true);
      field.setOmitTermFreqAndPositions(true);
      return field;
    }
    
    // The stream form is one byte, 1 for true and 2 for false; any byte other than 1, including -1
    // at end of stream, reads as false.
    @Override
    public Boolean readValue(DataInputStream input) throws IOException {
      return input.read() == 1;
    }
  
    @Override
    public void writeValue(DataOutputStream output, Boolean value) throws IOException {
      if (value) {
        output.write(1);
      } else {
        output.write(2);
      }
    }
    
    // A string sort on T and F places false before true in ascending order.
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.STRING, reverse);
    }
  };

  /**
   * Date type indexed numerically as epoch milliseconds, plus three derived untokenized fields for
   * year, year-month and day lookups.
   */
  public static final ValueType<Date> DATE = new ValueType<Date>() {
    {
      type = DATE_TYPE;
    }
    
    // Expects the stored decimal milliseconds kept by the numeric field; for example, the text 0
    // gives the epoch instant.
    @Override
    public Date parseString(String value) {
      return new Date(Long.parseLong(value));
    }
    
    @Override
    public Fieldable getField(String fieldName, Date value) {
      // Indexes the milliseconds from getTime as a long, the same encoding LONG uses, so dates
      // share LONG's range and sort behaviour.
      NumericField field = new NumericField(fieldName, Field.Store.YES, true);
      field.setLongValue(value.getTime());
      
      return field;
    }
    
    @Override
    public Date readValue(DataInputStream input) throws IOException {
      return new Date(StreamUtil.readLong(input));
    }
  
    @Override
    public void writeValue(DataOutputStream output, Date value) throws IOException {
      StreamUtil.writeLong(value.getTime(), output);
    }
    
    @Override  
    public Query getRangeQuery(Term term, Date startValue, Date endValue, boolean includeLower, boolean includeUpper) {
      // Converts both bounds to milliseconds, so neither bound may be null here.
      return NumericRangeQuery.newLongRange(term.field(), startValue.getTime(), endValue.getTime(), includeLower, includeUpper);
    }
  
    @Override
    public SortField getSortField(Term term, boolean reverse) {
      return new SortField(term.field(), SortField.LONG, reverse);
    }
    
    // SimpleDateFormat keeps mutable state, so each thread gets its own instance per pattern.
    // Formatting uses the JVM default time zone, which decides which calendar day and year a
    // timestamp falls in.
    ThreadLocal<DateFormat> localYearMonthDayFormat = new ThreadLocal<DateFormat>() {
      public DateFormat initialValue() {
        return new SimpleDateFormat("yyyy-MM-dd");
      }
    };
    ThreadLocal<DateFormat> localYearMonthFormat = new ThreadLocal<DateFormat>() {
      public DateFormat initialValue() {
        return new SimpleDateFormat("yyyy-MM");
      }
    };
    ThreadLocal<DateFormat> localYearFormat = new ThreadLocal<DateFormat>() {
      public DateFormat initialValue() {
        return new SimpleDateFormat("yyyy");
      }
    };
  
    // Adds the derived fields before delegating, so each call appends four fields: three keyword
    // terms plus the numeric one.
    @Override  
    public LogEntry addValue(Document document, Property<Date> property, Date value) {
      indexDate(document, property, value);
      
      return super.addValue(document, property, value);
    }
  
    @Override  
    public LogEntry setValue(Document document, Property<Date> property, Date value) {
      indexDate(document, property, value);
      
      return super.setValue(document, property, value);
    }
  
    // For a property on field f, adds f#year with a yyyy value, f#yearMonth with yyyy-MM and
    // f#yearMonthDay with yyyy-MM-dd. These fields are indexed but not stored, so they can be
    // searched but getValue never returns them.
    private void indexDate(Document doc, Property<Date> property, Date date) {
      Field field = new Field(getYearProperty(property).getTerm().field(), localYearFormat.get().format(date),
          Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
      field.setOmitTermFreqAndPositions(true);
      doc.add(field);
  
      field = new Field(getYearMonthProperty(property).getTerm().field(), localYearMonthFormat.get().format(date),
          Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
      field.setOmitTermFreqAndPositions(true);
      doc.add(field);
  
      field = new Field(getYearMonthDayProperty(property).getTerm().field(), localYearMonthDayFormat.get().format(
          date), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
      field.setOmitTermFreqAndPositions(true);
      doc.add(field);
    }
    
    // Exact-instant match on the prefix-coded millisecond term.
    @Override
    public Query getQuery(Term term, Date value) {
      return new TermQuery(term.createTerm(NumericUtils.longToPrefixCoded(value.getTime())));
    }
  };
  
  /**
   * Available on every type but meant for date properties. The value must already be formatted as
   * indexDate writes it: a four-digit year here, yyyy-MM for month and yyyy-MM-dd for day, because
   * the terms are untokenized exact strings.
   */
  public Query getYearQuery(Property<Date> data, String value) {
    return new TermQuery(new Term(getYearProperty(data).getTerm().field(), value));
  }
  
  public Query getYearMonthQuery(Property<Date> data, String value) {
    return new TermQuery(new Term(getYearMonthProperty(data).getTerm().field(), value));
  }
  
  public Query getYearMonthDayQuery(Property<Date> data, String value) {
    return new TermQuery(new Term(getYearMonthDayProperty(data).getTerm().field(), value));
  }
  
  /**
   * Derived field names append a fixed suffix to the property's field name; indexDate and the
   * query builders both rely on these staying identical.
   */
  public String getYearField(Property<Date> property) {
    return property.getTerm().field().concat("#year");
  }

  public String getYearMonthField(Property<Date> property) {
    return property.getTerm().field().concat("#yearMonth");
  }

  public String getYearMonthDayField(Property<Date> property) {
    return property.getTerm().field().concat("#yearMonthDay");
  }

  /**
   * Wraps a derived field name as a KEYWORD property so its term field can be read back; the three
   * variants differ only in suffix.
   */
  public Property<String> getYearProperty(Property<Date> property) {
    return new Property<String>(getYearField(property), KEYWORD);
  }
  
  public Property<String> getYearMonthProperty(Property<Date> property) {
    return new Property<String>(getYearMonthField(property), KEYWORD);
  }
  
  public Property<String> getYearMonthDayProperty(Property<Date> property) {
    return new Property<String>(getYearMonthDayField(property), KEYWORD);
  }
  
}
