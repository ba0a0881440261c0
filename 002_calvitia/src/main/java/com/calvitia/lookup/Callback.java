/*
 * Receives the outcome of an asynchronous lookup: its output or the failure.
 */
package com.calvitia.lookup;

public interface Callback<O> {
	public void callback(O output);
	public void error(Throwable t);
}
