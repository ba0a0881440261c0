/*
 * A list of hashes that also records the archive the entries were taken from and whether they were
 * cut or copied; callers set source and operation separately from adding entries.
 */
package com.calvitia.desktop;

import com.calvitia.archive.Archive;
import com.calvitia.hash.Hash;

import java.util.ArrayList;

public class ArchivedClipboard extends ArrayList<Hash> {

	public static enum Operation {
		CUT, COPY
	}
	
	private Archive source;
	private Operation operation;
	
	public void setOperation(Operation operation) {
		this.operation = operation;
	}
	
	public Operation getOperation() {
		return this.operation;
	}
	
	public ArchivedClipboard() {
		
	}
	
	public void setSource(Archive source) {
		this.source = source;
	}
	
	public Archive getSource() {
		return this.source;
	}

}
