/*
 * Names a metadata field by a name and a ValueType, and maps it to a Lucene field whose name is
 * the type's base-36 code followed by the name. Queries, range queries and sort fields are
 * delegated to the value type with that term. The static get and parse turn field names back into
 * Property objects through a soft lookup cache.
 */
package com.calvitia.metadata;

import com.calvitia.lookup.Lookup;
import com.calvitia.lookup.cache.SoftLookupCache;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;

public class Property<T>{
	// Field names are the value type as one base-36 digit followed by the property name
	private static SoftLookupCache parseCache = new SoftLookupCache(new Lookup<String,Property>() {

		@Override
		public Property lookup(String fieldName) throws Exception {
			ValueType vt = ValueType.get(Integer.parseInt(fieldName.substring(0,1),36));
			return new Property(fieldName.substring(1),vt);
		}
		
	});
	
	private final String name;
	private final ValueType<T> valueType;
	private final Term term;
	
	public Property(String name,ValueType<T> valueType){
		// Interned so that equals can compare names with ==.
		this.name = name.intern();
		this.valueType = valueType;
		term = new Term(Integer.toString(valueType.type,36).concat(name));
	}
	
	public String getName(){
		return name;
	}
	
	public ValueType<T> getValueType(){
		return valueType;
	}
	
	
	@Override
	public boolean equals(Object o){
		if(this==o)return true;
		if(o instanceof Property){
			Property p = (Property)o;
			return p.name == name && p.valueType == valueType;
		}
		return false;
	}
	@Override
	public int hashCode(){
		return name.hashCode() + valueType.hashCode();
	}
	
	
	public Term getTerm(){
		return term;
	}
	public Query getQuery(T value){
		return valueType.getQuery(term, value);
	}
	public Query getRangeQuery(T min,T max,boolean minInclusive,boolean maxInclusive){
		return valueType.getRangeQuery(term, min,max, minInclusive,maxInclusive);
	}
	
	
	public SortField getSortField(boolean reverse){
		return valueType.getSortField(term, reverse);
	}
	
	protected static Property parse(String fieldName){
		try {
			return (Property) parseCache.lookup(fieldName);
		} catch (Exception ex) {
			// Exceptions from the lookup, such as those from a prefix that is not base 36, are
			// rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
	
	
	public static <T> Property<T> get(String name,ValueType<T> valueType){
		return parse(Integer.toString(valueType.type,36).concat(name));
	}
	
	@Override
	public String toString(){
		return name;
	}
	
}
