/*
 * Declares one method that returns a URI.
 */
package com.calvitia.io;

import java.net.URI;

public interface URIContext {
	public URI getContext();
}
