/*
 * Defines how each supported value kind is written into Lucene documents, read back, queried,
 * sorted and serialized to a byte stream. Nine shared constants, each an anonymous subclass, carry
 * a one-byte type code: writeValueType emits it, and readValueType turns it back into the same
 * constant through get(int). getField and indexDate borrow Lucene field objects from per-name
 * pools. recycleFields hands them back by reading each field's flags, so the flags set in each
 * pool factory decide which pool a field returns to. Date values also get three unstored keyword
 * fields, whose names come from cached derived properties and which getYearQuery and its siblings
 * search.
 */
package com.calvitia.metadata;

import com.calvitia.io.ObjectPoolMap;
import com.calvitia.io.StreamUtil;
import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.BasicLookupCache;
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
import java.util.Calendar;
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

/**
 * A class, which represents all of the valid value types that calvitia
 * recognizes.  Each implementation of ValueType defines how Lucene should index
 * and store the values of the given type.
 *
 *
 */
@SuppressWarnings("unchecked")
public abstract class ValueType<T> {
    
    /**
     * Type codes are written as a single byte and mapped back by get(int), so each must stay
     * distinct, fit in 0 to 255 and keep its number; changing one would make existing streams
     * decode to a different constant.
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
     * Pools of reusable field objects keyed by field name, one pool per field shape; the static
     * block below supplies a factory for each.
     */
    private static final ObjectPoolMap<String, NumericField> numericFieldPool;
    private static final ObjectPoolMap<String, Field> dateFieldPool;
    private static final ObjectPoolMap<String, Field> textFieldPool;
    private static final ObjectPoolMap<String, Field> keywordFieldPool;
    private static final ObjectPoolMap<String, Field> binaryFieldPool;
    
    /**
     * Sends every field of the document back to the pool whose factory would have built it, keyed
     * by the field's name, so later getField calls for that name can reuse the objects.
     */
    public static final void recycleFields(Document document) {
    	List fields = document.getFields();
    	int len = fields.size();
    	
    	for (int i=0; i<len; i++) {
    		Object field = fields.get(i);
    		
    		// Numeric fields are tested first; INTEGER, LONG, FLOAT, DOUBLE and DATE's millisecond
    		// value all come from numericFieldPool.
    		if (field instanceof NumericField) {
    			NumericField nf = (NumericField) field;
    			numericFieldPool.returnObject(nf.name(), nf);
    		}
    		else if (field instanceof Field) {
    			Field f = (Field) field;
    			
    			// Only dateFieldPool's factory makes Field.Store.NO fields, so an unstored field
    			// is taken to be a date bucket field; the remaining pools all store their values.
    			if (!f.isStored()) {
    				dateFieldPool.returnObject(f.name(), f);
    			}
    			else if (f.isBinary()) {
    				// Binary is tested before tokenized because binary fields are also stored; of
    				// the stored text fields only textFieldPool's are ANALYZED, so whatever is
    				// left, including BOOLEAN's "T"/"F" fields, belongs to the keyword pool.
    				binaryFieldPool.returnObject(f.name(), f);
    			}
    			else if (f.isTokenized()) {
    				textFieldPool.returnObject(f.name(), f);
    			}
    			else {
    				keywordFieldPool.returnObject(f.name(), f);
    			}
    		}
    		
    	}
    }
    
    static {
        // Each factory builds an empty field for the requested name; the caller fills in the value
        // with setValue after borrowing it.
        numericFieldPool = new ObjectPoolMap<String, NumericField>(new ObjectPoolMap.MappedObjectFactory<String, NumericField>() {
            public NumericField createObject(String name) {
                return new NumericField(name, Field.Store.YES, true);
            }
        });
        dateFieldPool = new ObjectPoolMap<String, Field>(new ObjectPoolMap.MappedObjectFactory<String, Field>() {
            public Field createObject(String name) {
                // Date bucket fields are indexed as exact, unanalyzed terms without norms or term
                // frequencies and are not stored, so they can only be matched, never read back
                // from a document.
                Field f = new Field(name, "", Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
                f.setOmitTermFreqAndPositions(true);
                return f;
            } 
        });
        textFieldPool = new ObjectPoolMap<String, Field>(new ObjectPoolMap.MappedObjectFactory<String, Field>() {
                public Field createObject(String name) {
                    // Text fields are stored, analyzed into tokens, and keep term vectors with
                    // positions and offsets.
                    return new Field(name, "", Field.Store.YES,Field.Index.ANALYZED, Field.TermVector.WITH_POSITIONS_OFFSETS);
                }
        });
        keywordFieldPool = new ObjectPoolMap<String, Field>(new ObjectPoolMap.MappedObjectFactory<String, Field>() {
                public Field createObject(String name) {
                    // Keyword fields keep the whole string as one term and drop norms and term
                    // frequencies, since they are only matched exactly.
                    Field field = new Field(name, "", Field.Store.YES,Field.Index.NOT_ANALYZED);
                    field.setOmitNorms(true);
                    field.setOmitTermFreqAndPositions(true);
                    return field;
                }
        });
        binaryFieldPool = new ObjectPoolMap<String, Field>(new ObjectPoolMap.MappedObjectFactory<String, Field>() {
            public Field createObject(String name) {
                // A zero-length array is the placeholder value; binary fields are stored only, not
                // indexed, so they cannot be searched.
                Field field = new Field(name, new byte[0], Field.Store.YES);
                field.setOmitNorms(true);
                field.setOmitTermFreqAndPositions(true);
                return field;
            }            
        });
    }
    
    /**
     * Set by each constant's instance initializer; writeValueType persists it and get(int) uses it
     * to find the constant again.
     */
    protected int type;
    
    /**
     * document.get returns the first stored string value under the name; when the field is absent
     * the result is null and parsing is skipped.
     */
    public T getValue(Document document, String field) {
        String stringValue = document.get(field);
        if (stringValue == null) {
            return null;
        }
        return parseString(stringValue);
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * The default is a plain cast, which fits TEXT and KEYWORD; the numeric, boolean and date
     * constants override it to convert the stored text.
     */
    public T parseString(String value) {
        return (T) value;
    }

    public String toString(T value) {
        return value.toString();
    }
    
    /**
     * Collects every non-binary field with this exact name, in document order, parsing each value;
     * an absent field yields an empty list, not null.
     */
    public List<T> getValueList(Document document, String field) {
        ArrayList<T> list = new ArrayList<T>();
        List fields = document.getFields();
        for (int i = 0; i < fields.size(); i++) {
            Fieldable f = (Fieldable) fields.get(i);
            if (f.name().equals(field) && !f.isBinary()) {
                list.add(parseString(f.stringValue()));      
            }
        }
        return list;
    }

    /**
     * The field comes from the subclass's getField, so its shape follows the value type; the
     * property's term supplies only the field name.
     */
    public void addValue(Document document, Property<T> property, T value) {
        Fieldable field = getField(property.getTerm().field(), value);
        document.add(field);
    }

    /**
     * Performs the same steps as addValue here; DATE overrides both to add its bucket fields
     * first.
     */
    public void setValue(Document document, Property<T> property, T value) {
        Fieldable field = getField(property.getTerm().field(), value);
        document.add(field);
    }

    /**
     * Compares text forms: for INTEGER, a value of 42 matches a field whose string value is "42".
     */
    public boolean equals(Fieldable fieldable, T value) {
        return value.toString().equals(fieldable.stringValue());
    }

    public abstract Fieldable getField(String name, T value);

    public <T> LogEntry getAddLogEntry(Property<T> property, T value) {
    	return new AddLogEntry(property, value);
    }

    public <T> LogEntry getSetLogEntry(Property<T> property, T value) {
    	return new SetLogEntry(property, value);
    }

    /**
     * Wrapping each side in a one-element array lets Arrays.deepEquals compare byte arrays by
     * content, so two distinct arrays holding the same bytes count as a match, while other types
     * fall back to equals.
     */
    public boolean hasValue(Document document, String field, T value) {
        for (T val : getValueList(document, field)) {
            if (Arrays.deepEquals(new Object[] { value }, new Object[] { val })) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the exact indexed term, using toString to turn the value into its term text; numeric
     * and date types override this to produce their encoded form.
     */
    public Query getQuery(Term term, T value) {
        return new TermQuery(term.createTerm(toString(value)));
    }
    
    /**
     * For string types the range is lexicographic, so "10" falls between "1" and "9"; numeric
     * types override this with NumericRangeQuery.
     */
    public Query getRangeQuery(Term term, T lowerBound, T upperBound, boolean lowerInclusive, boolean upperInclusive) {
        return new TermRangeQuery(term.field(), toString(lowerBound), toString(upperBound), lowerInclusive, upperInclusive);
    }

    /**
     * Sorts by the raw string term; the numeric constants override it with their own sort types.
     */
    public SortField getSortField(Term term, boolean reverse) {
        return new SortField(term.field(), SortField.STRING, reverse);
    }

    public abstract T readValue(DataInputStream in) throws IOException;

    public abstract void writeValue(DataOutputStream out, T value) throws IOException;

    /**
     * DataOutputStream.write(int) writes only the low eight bits of the code.
     */
    public void writeValueType(DataOutputStream out) throws IOException {
        out.write(type);
    }

    /**
     * InputStream.read returns -1 at end of stream, which get(int) matches to no code and so
     * answers with TEXT.
     */
    public static ValueType readValueType(InputStream in) throws IOException {
        return get(in.read());
    }

    /**
     * Any code not listed here, including -1, falls through to TEXT.
     */
    public static ValueType get(int type) {
        switch (type) {
            case TEXT_TYPE: return TEXT;
            case KEYWORD_TYPE: return KEYWORD;
            case BYTE_ARRAY_TYPE: return BYTE_ARRAY;
            case INTEGER_TYPE: return INTEGER;
            case LONG_TYPE: return LONG;
            case FLOAT_TYPE: return FLOAT;
            case DOUBLE_TYPE: return DOUBLE;
            case BOOLEAN_TYPE: return BOOLEAN;
            case DATE_TYPE: return DATE;
        }
        return TEXT;
    }

    /**
     * Picks the constant from the value's runtime class, in the order shown; value must not be
     * null because its class is read. Classes not listed, for example a Short or a String, resolve
     * to TEXT.
     */
    public static ValueType get(Object value) {
        if (Double.class.isAssignableFrom(value.getClass())) {
            return DOUBLE;
        }
        else if (Long.class.isAssignableFrom(value.getClass())) {
            return LONG;
        }
        else if (Float.class.isAssignableFrom(value.getClass())) {
            return FLOAT;
        }
        else if (Integer.class.isAssignableFrom(value.getClass())) {
            return INTEGER;
        }
        else if (byte[].class.isAssignableFrom(value.getClass())) {
            return BYTE_ARRAY;
        }
        else if (Boolean.class.isAssignableFrom(value.getClass())) {
            return BOOLEAN;
        }
        else if (Date.class.isAssignableFrom(value.getClass())) {
            return DATE;
        }
        return TEXT;
    }

    /**
     * Typed accessors for the constants, so callers get the right type parameter without an
     * unchecked cast.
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
     * Full-text values: stored, tokenized for search, and serialized through StreamUtil.
     */
    public static final ValueType<String> TEXT = new ValueType<String>() {
        {
            // Instance initializer of the anonymous subclass; it records the code that
            // writeValueType will emit.
            type = TEXT_TYPE;
        }

        public Fieldable getField(String name, String value) {
        	Field field = textFieldPool.borrowObject(name);
        	field.setValue(value);
            return field;
        }

        public String readValue(DataInputStream in) throws IOException {
            return StreamUtil.readString(in);
        }

        public void writeValue(DataOutputStream out, String value) throws IOException {
            StreamUtil.writeString(value, out);
        }
    };

    /**
     * Exact-match string values: stored as a single untokenized term.
     */
    public static final ValueType<String> KEYWORD = new ValueType<String>() {
        {
            type = KEYWORD_TYPE;
        }

        public Fieldable getField(String name, String value) {
        	Field field = keywordFieldPool.borrowObject(name);
        	field.setValue(value);
            return field;
        }

        public String readValue(DataInputStream in) throws IOException {
            return StreamUtil.readString(in);
        }

        public void writeValue(DataOutputStream out, String value) throws IOException {
            StreamUtil.writeString(value, out);
        }
    };

    /**
     * Raw byte values: stored in binary fields, read with binary accessors, and compared by
     * content.
     */
    public static final ValueType<byte[]> BYTE_ARRAY = new ValueType<byte[]>() {
        {
            type = BYTE_ARRAY_TYPE;
        }

        // Overrides the string lookup because binary fields carry no string value.
        public byte[] getValue(Document document, String field) {
            return document.getBinaryValue(field);
        }

        public Fieldable getField(String name, byte[] value) {
        	Field field = binaryFieldPool.borrowObject(name);
        	field.setValue(value);
            return field;
        }

        public List<byte[]> getValueList(Document document, String field) {
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            List fields = document.getFields();
            for (int i = 0; i < fields.size(); i++) {
                Fieldable f = (Fieldable) fields.get(i);
                // Mirrors the inherited list method but keeps only binary fields, the opposite
                // filter, so string fields with the same name are skipped.
                if (f.name().equals(field) && f.isBinary()) {
                    list.add(f.binaryValue());
                }
            }
            return list;
        }

        public boolean equals(Fieldable fieldable, byte[] value) {
            // Arrays.equals compares contents; two null arrays count as equal.
            return Arrays.equals(value, fieldable.binaryValue());
        }

        public byte[] readValue(DataInputStream in) throws IOException {
            return StreamUtil.readByteArray(in);
        }

        public void writeValue(DataOutputStream out, byte[] value) throws IOException {
            StreamUtil.writeByteArray(value, out);
        }
    };

    /**
     * Integers indexed as Lucene numeric fields, so range queries and numeric sorting work on
     * their numeric value.
     */
    public static final ValueType<Integer> INTEGER = new ValueType<Integer>() {
        {
            type = INTEGER_TYPE;
        }

        public Integer parseString(String value) {
            // Integer.parseInt throws NumberFormatException when the stored text is not a decimal
            // integer.
            return Integer.parseInt(value);
        }

        public Fieldable getField(String name, Integer value) {
            NumericField field = numericFieldPool.borrowObject(name);
            field.setIntValue(value);
            return field;
        }

        public Integer readValue(DataInputStream in) throws IOException {
            return StreamUtil.readInt(in);
        }

        public void writeValue(DataOutputStream out, Integer value) throws IOException {
            StreamUtil.writeInt(value, out);
        }

        public Query getRangeQuery(Term term, Integer lowerBound, Integer upperBound, boolean lowerInclusive, boolean upperInclusive) {
            return NumericRangeQuery.newIntRange(term.field(), lowerBound, upperBound, lowerInclusive, upperInclusive);
        }

        public SortField getSortField(Term term, boolean reverse) {
            // SortField.INT orders by numeric value, so 9 sorts before 10.
            return new SortField(term.field(), SortField.INT, reverse);
        }

        public Query getQuery(Term term, Integer value) {
            // intToPrefixCoded with its default shift of zero gives the full-precision term that a
            // numeric field indexes, so this query matches exactly that number.
            return new TermQuery(term.createTerm(NumericUtils.intToPrefixCoded(value)));
        }
    };

    /**
     * Longs follow the same pattern as INTEGER, using the long variants of the numeric field,
     * range query, sort type and prefix coding.
     */
    public static final ValueType<Long> LONG = new ValueType<Long>() {
        {
            type = LONG_TYPE;
        }

        public Long parseString(String value) {
            return Long.parseLong(value);
        }

        public Fieldable getField(String name, Long value) {
            NumericField field = numericFieldPool.borrowObject(name);
            field.setLongValue(value);
            return field;
        }

        public Long readValue(DataInputStream in) throws IOException {
            return StreamUtil.readLong(in);
        }

        public void writeValue(DataOutputStream out, Long value) throws IOException {
            StreamUtil.writeLong(value, out);
        }

        public Query getRangeQuery(Term term, Long lowerBound, Long upperBound, boolean lowerInclusive, boolean upperInclusive) {
            return NumericRangeQuery.newLongRange(term.field(), lowerBound, upperBound, lowerInclusive, upperInclusive);
        }

        public SortField getSortField(Term term, boolean reverse) {
            return new SortField(term.field(), SortField.LONG, reverse);
        }

        public Query getQuery(Term term, Long value) {
            return new TermQuery(term.createTerm(NumericUtils.longToPrefixCoded(value)));
        }
    };

    /**
     * Floats are indexed as numeric fields like the other numbers, but stream through
     * DataOutputStream.writeFloat, a fixed four-byte big-endian form, instead of StreamUtil.
     */
    public static final ValueType<Float> FLOAT = new ValueType<Float>() {
        {
            type = FLOAT_TYPE;
        }

        public Float parseString(String value) {
            return Float.parseFloat(value);
        }

        public Fieldable getField(String name, Float value) {
            NumericField field = numericFieldPool.borrowObject(name);
            field.setFloatValue(value);
            return field;
        }

        public Float readValue(DataInputStream in) throws IOException {
            return in.readFloat();
        }

        public void writeValue(DataOutputStream out, Float value) throws IOException {
            out.writeFloat(value);
        }

        public Query getRangeQuery(Term term, Float lowerBound, Float upperBound, boolean lowerInclusive, boolean upperInclusive) {
            return NumericRangeQuery.newFloatRange(term.field(), lowerBound, upperBound, lowerInclusive, upperInclusive);
        }

        public SortField getSortField(Term term, boolean reverse) {
            return new SortField(term.field(), SortField.FLOAT, reverse);
        }

        public Query getQuery(Term term, Float value) {
            return new TermQuery(term.createTerm(NumericUtils.floatToPrefixCoded(value)));
        }
    };

    /**
     * Doubles match FLOAT's pattern, streaming as eight bytes through writeDouble and readDouble.
     */
    public static final ValueType<Double> DOUBLE = new ValueType<Double>() {
        {
            type = DOUBLE_TYPE;
        }

        public Double parseString(String value) {
            return Double.parseDouble(value);
        }

        public Fieldable getField(String name, Double value) {
            NumericField field = numericFieldPool.borrowObject(name);
            field.setDoubleValue(value);
            return field;
        }

        public Double readValue(DataInputStream in) throws IOException {
            return in.readDouble();
        }

        public void writeValue(DataOutputStream out, Double value) throws IOException {
            out.writeDouble(value);
        }

        public Query getRangeQuery(Term term, Double lowerBound, Double upperBound, boolean lowerInclusive, boolean upperInclusive) {
            return NumericRangeQuery.newDoubleRange(term.field(), lowerBound, upperBound, lowerInclusive, upperInclusive);
        }

        public SortField getSortField(Term term, boolean reverse) {
            return new SortField(term.field(), SortField.DOUBLE, reverse);
        }

        public Query getQuery(Term term, Double value) {
            return new TermQuery(term.createTerm(NumericUtils.doubleToPrefixCoded(value)));
        }
    };

    /**
     * Booleans are indexed as keyword fields holding "T" or "F"; queries and ranges use the
     * inherited term versions, which go through the toString override below.
     */
    public static final ValueType<Boolean> BOOLEAN = new ValueType<Boolean>() {
        {
            type = BOOLEAN_TYPE;
        }

        public Boolean parseString(String value) {
            // Only the exact text "T" reads as true; any other stored text, such as "true" or "t",
            // reads as false.
            if ("T".equals(value)) {
                return true;
            }
            return false;
        }

        public String toString(Boolean value) {
            if (value) {
                return "T";
            }
            return "F";
        }

        public Fieldable getField(String name, Boolean value) {
        	Field field = keywordFieldPool.borrowObject(name);
        	field.setValue(toString(value));
            return field;
        }

        public Boolean readValue(DataInputStream in) throws IOException {
            // Only a byte of 1 reads as true; 2, any other byte, or -1 at end of stream read as
            // false.
            return in.read() == 1;
        }

        public void writeValue(DataOutputStream out, Boolean value) throws IOException {
            if (value) {
                out.write(1);
            }
            else {
                out.write(2);
            }
        }

        // Sorting the "F"/"T" terms as strings puts false before true in ascending order.
        public SortField getSortField(Term term, boolean reverse) {
            return new SortField(term.field(), SortField.STRING, reverse);
        }
    };

    /**
     * Turns a Calendar month or day-of-month into two digits: Calendar.MONTH counts from zero, so
     * its value gets one added (0 becomes "01"), and a day of 7 becomes "07".
     */
    private static final String monthOrDate(Calendar cal, int monthOrDate) {
        int v = cal.get(monthOrDate);
        if (monthOrDate == Calendar.MONTH) { // Modify 0 ~ 11 to be 1 ~ 12
            v++;
        }
        String val = String.valueOf(v);
        if (val.length() == 1) {
            val = "0".concat(val);
        }
        return val;
    }

    /**
     * Dates are indexed as their epoch milliseconds in a numeric long field, plus three unstored
     * keyword bucket fields for whole-year, month and day matches.
     */
    public static final ValueType<Date> DATE = new ValueType<Date>() {
        {
            type = DATE_TYPE;
        }

        // One formatter per thread, since SimpleDateFormat keeps mutable state while it formats;
        // it uses the JVM's default time zone, so buckets follow local days while the numeric
        // field keeps absolute milliseconds.
        ThreadLocal<DateFormat> localYearMonthDayFormat = new ThreadLocal<DateFormat>() {
            public DateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd");
            }
        };

        public Date parseString(String value) {
            // Stored text is the epoch milliseconds that getField indexes, so parsing it with
            // Long.parseLong gives back the same instant.
            return new Date(Long.parseLong(value));
        }

        public Fieldable getField(String name, Date value) {
            NumericField field = numericFieldPool.borrowObject(name);
            field.setLongValue(value.getTime());
            return field;
        }

        public Date readValue(DataInputStream in) throws IOException {
            return new Date(StreamUtil.readLong(in));
        }

        public void writeValue(DataOutputStream out, Date value) throws IOException {
            StreamUtil.writeLong(value.getTime(), out);
        }

        public Query getRangeQuery(Term term, Date lowerBound, Date upperBound, boolean lowerInclusive, boolean upperInclusive) {
            // Bounds become epoch milliseconds, so the range is over instants; neither bound may
            // be null because getTime is called on both.
            return NumericRangeQuery.newLongRange(term.field(), lowerBound.getTime(), upperBound.getTime(), lowerInclusive, upperInclusive);
        }

        public SortField getSortField(Term term, boolean reverse) {
            return new SortField(term.field(), SortField.LONG, reverse);
        }

        // The bucket fields are added first, then the inherited step adds the numeric millisecond
        // field, so one call adds four fields.
        public void addValue(Document document, Property<Date> property, Date value) {
            indexDate(document, property, value);
            super.addValue(document, property, value);
        }

        public void setValue(Document document, Property<Date> property, Date date) {
            indexDate(document, property, date);
            super.setValue(document, property, date);
        }

        // Adds unstored year, year-month and year-month-day keyword fields for the date
        private void indexDate(Document doc, Property<Date> property, Date date) {
            // Pooled bucket fields are borrowed under the derived property names, so recycleFields
            // later returns them to dateFieldPool because they are unstored.
            DateFormat df = localYearMonthDayFormat.get();
            String yearMonthDay = df.format(date);
            // Cutting the "yyyy-MM-dd" text at its last hyphen leaves "yyyy-MM", and cutting that
            // again leaves "yyyy"; this relies on the fixed pattern above.
            String yearMonth = yearMonthDay.substring(0, yearMonthDay.lastIndexOf("-"));
            String year = yearMonth.substring(0, yearMonth.lastIndexOf("-"));

            Field field = dateFieldPool.borrowObject(getYearProperty(property).getTerm().field());
            field.setValue(year);
            doc.add(field);

            field = dateFieldPool.borrowObject(getYearMonthProperty(property).getTerm().field());
            field.setValue(yearMonth);
            doc.add(field);

            field = dateFieldPool.borrowObject(getYearMonthDayProperty(property).getTerm().field());
            field.setValue(yearMonthDay);
            doc.add(field);
        }

        public Query getQuery(Term term, Date value) {
            // Matches only the exact millisecond; use the year, month or day queries to match
            // wider buckets.
            return new TermQuery(term.createTerm(NumericUtils.longToPrefixCoded(value.getTime())));
        }
    };

    /**
     * Arguments must match the formatted bucket text exactly ("yyyy", "yyyy-MM" or "yyyy-MM-dd" in
     * the JVM's time zone), since the bucket fields are unanalyzed terms.
     */
    public Query getYearQuery(Property<Date> dateProperty, String year) {
        return new TermQuery(new Term(getYearProperty(dateProperty).getTerm().field(), year));
    }

    public Query getYearMonthQuery(Property<Date> dateProperty, String yearMonth) {
        return new TermQuery(new Term(getYearMonthProperty(dateProperty).getTerm().field(), yearMonth));
    }

    public Query getYearMonthDayQuery(Property<Date> dateProperty, String yearMonthDay) {
        return new TermQuery(new Term(getYearMonthDayProperty(dateProperty).getTerm().field(), yearMonthDay));
    }

    /**
     * Derives a keyword property named after the date field plus a suffix; these lookups are built
     * after the constants, but they are only read when a method runs.
     */
    private static final Lookup<Property<Date>, Property<String>> yearPropertyLookup =  new BasicLookupCache<Property<Date>, Property<String>>(
        new Lookup<Property<Date>, Property<String>>() {
            public Property<String> lookup(Property<Date> dateProperty) throws Exception {
            	return new Property(dateProperty.getTerm().field().concat("#year"), KEYWORD);
            }
        }
    );

    private static final Lookup<Property<Date>, Property<String>> yearMonthPropertyLookup =  new BasicLookupCache<Property<Date>, Property<String>>(
        new Lookup<Property<Date>, Property<String>>() {
            public Property<String> lookup(Property<Date> dateProperty) throws Exception {
                return new Property<String>(dateProperty.getTerm().field().concat("#yearMonth"), KEYWORD);
            }
        }
    );

    private static final Lookup<Property<Date>, Property<String>> yearMonthDayPropertyLookup =  new BasicLookupCache<Property<Date>, Property<String>>(
        new Lookup<Property<Date>, Property<String>>() {
            public Property<String> lookup(Property<Date> dateProperty) throws Exception {
                return new Property<String>(dateProperty.getTerm().field().concat("#yearMonthDay"), KEYWORD);
            }
        }
    );

    /**
     * Any exception from the lookup is swallowed and reported as null.
     */
    public Property<String> getYearProperty(Property<Date> dateProperty) {
        try {
            return yearPropertyLookup.lookup(dateProperty);
        }
        catch (Exception e) {
            return null;
        }
    }

    public Property<String> getYearMonthProperty(Property<Date> dateProperty) {
        try {
            return yearMonthPropertyLookup.lookup(dateProperty);
        }
        catch (Exception e) {
            return null;
        }
    }

    public Property<String> getYearMonthDayProperty(Property<Date> dateProperty) {
        try {
            return yearMonthDayPropertyLookup.lookup(dateProperty);
        }
        catch (Exception e) {
            return null;
        }
    }

}
