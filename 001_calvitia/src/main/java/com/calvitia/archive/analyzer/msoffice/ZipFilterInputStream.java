/*
 * Wraps a stream and makes close() do nothing, so a parser cannot close the underlying zip stream.
 */
package com.calvitia.archive.analyzer.msoffice;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ZipFilterInputStream extends FilterInputStream {

	public ZipFilterInputStream(InputStream in) {
		super(in);
	}
	
	@Override
	public void close() {
	}

}
