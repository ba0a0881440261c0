/*
 * Contract for turning a value of type T into an archived entry of type A in a given archive,
 * reporting progress and allowing interruption; getType names the class it handles.
 */
package com.calvitia.archive;

import com.calvitia.io.ProgressListener;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface Archiver<T,A extends Archived>{

	public A store(T o, Archive arc, ProgressListener progressListener) throws IOException, GeneralSecurityException, InterruptedException;
	
	public Class<T> getType();

}
