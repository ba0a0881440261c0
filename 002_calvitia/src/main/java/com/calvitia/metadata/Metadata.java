/*
 * Keeps a document's metadata as a map from each Property to a list of values, along with a
 * content hash and a boost. The hash is also stored as a string under the HASH property. The value
 * mutators change the map, append a LogEntry (built by the property's ValueType, or a removal
 * entry), and mark the object dirty, so the log records the changes made since creation. apply
 * replays such entries onto this instance through each entry's applyTo. Readers get the stored
 * lists and map themselves, not copies.
 */
package com.calvitia.metadata;

import com.calvitia.hash.Hash;
import com.calvitia.metadata.log.LogEntry;
import com.calvitia.metadata.log.RemoveLogEntry;
import com.calvitia.metadata.log.RemoveValuesEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metadata implements TakesMetadata, HasMetadata{
	public final static Property HASH = new Property("hash",ValueType.KEYWORD);
	
	protected Hash hash;
	protected Map<Property,List> map;
	boolean dirty = false;
	protected List<LogEntry> log;
	protected float boost;

	
	public Metadata(){
		map = new HashMap<Property,List>();
	}
	public Metadata(Hash hash){
		map = new HashMap<Property,List>();
		setHash(hash);
	}
	
	
	/**
	 * Adopts the given map as it is; unlike the public constructor that takes a hash, it neither
	 * writes the HASH entry nor marks the object dirty.
	 */
	protected Metadata(Hash hash,Map<Property,List> map){
		this.map = map;
		this.hash = hash;
	}

	public void setHash(Hash newHash) {
		// Returns early when the hash is unchanged or when both old and new are null. Otherwise a
		// non-null hash replaces the HASH list with its string form, and dirty is set without
		// adding a log entry.
		if(hash!=null){
			if(newHash!=null && newHash.equals(hash))return;
		}else if(newHash == null){
			return;
		}
		if(newHash!=null){
			List hlist = getList(HASH,true);
			hlist.clear();
			hlist.add(newHash.toString());
		}

		hash = newHash;
		dirty = true;
	}

	public Hash getHash() {
		return hash;
	}

	public boolean isDirty() {
		return dirty;
	}

	
	@Override
	public <T> boolean setValue(Property<T> property, T value) {
		List hlist = getList(property,true);
		// Returns false only when the list already holds exactly this one value; for [a, b],
		// setting a still clears the list to [a] and logs the change.
		if(hlist.size()==1 && hlist.contains(value))return false;
		hlist.clear();
		hlist.add(value);
		log( property.getValueType().getSetLogEntry(property, value));
		dirty = true;
		return true;
	}
	
	private List getList(Property property,boolean create){
		List list = map.get(property);
		if(list==null && create){
			list = new ArrayList();
			map.put(property, list);
		}
		return list;
	}

	@Override
	public <T> boolean addValue(Property<T> property, T value) {
		List hlist = getList(property,true);
		if(hlist.contains(value))return false;
		
		hlist.add(value);
		
		log(property.getValueType().getAddLogEntry(property, value));
		dirty = true;
		return true;
	}

	@Override
	public <T> T getValue(Property<T> property) {
		List<T> list = getList(property,false);
		if(list!=null && list.size()>0)return list.get(0);
		return null;
	}

	@Override
	public <T> List<T> getValues(Property<T> property) {
		// Yields null rather than an empty list for a property that was never written, and the
		// caller receives the stored list itself.
		return getList(property,false);
	}

	@Override
	public <T> boolean hasValue(Property<T> property, T value) {
		List<T> list = map.get(property);
		if(list != null)return list.contains(value);
		return false;
	}
	public boolean hasValue(Property property) {
		List list = map.get(property);
		if(list != null && list.size() > 0)return true;
		return false;
	}
	/**
	 * Removes all values for the property
	 */
	@Override
	public boolean remove(Property property) {
		if(map.containsKey(property)){
			map.remove(property);
			log(new RemoveValuesEntry(property));
			dirty = true;
			return true;
		}
		return false;
	}
	@Override
	public <T> boolean remove(Property<T> property, T value) {
		List<T> existing = map.get(property);
		if(existing!=null){
			boolean update = false;
			// Walks backwards so that removing index i does not shift elements not yet visited;
			// every equal copy is removed, but only one log entry is written.
			for(int i = existing.size()-1;i >= 0;i--){
				T t = existing.get(i);
				if(t.equals(value)){
					existing.remove(i);
					update = true;
				}
			}
			if(update){
				log(new RemoveLogEntry(property,value));
				dirty = true;
				return true;
			}
		}
		return false;
	}
	@Override
	public Collection<Property> getProperties() {
		return map.keySet();
	}

	@Override
	public void setBoost(float boost){
		this.boost = boost;	
	}
	
	@Override
	public float getBoost(){
		return boost;
	}
	
	private void log(LogEntry entry){
		// Created on the first change, so getLog returns null until something is logged.
		if(log == null)log = new ArrayList();
		log.add(entry);
	}
	public List<LogEntry> getLog(){
		return log;
	}
	
	public void apply(List<LogEntry> entries) throws IOException{
		for(LogEntry entry : entries){
			entry.applyTo(this);
		}
	}
	
	public Map<Property,List> getValueMap(Collection<Property> properties) throws IOException{
		HashMap<Property,List> vmap = new HashMap();
		for(Property p : properties){
			// The new map shares the stored lists, so editing them bypasses both the log and the
			// dirty flag.
			if(map.containsKey(p))vmap.put(p, map.get(p));
		}
		
		return vmap;
	}
	@Override
	public Map<Property,List> getValueMap() throws IOException{
		return map;
	}
	
}
