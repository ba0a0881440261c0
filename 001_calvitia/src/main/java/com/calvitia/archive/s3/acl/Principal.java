/*
 * Anything a grant can name as grantee: it writes its own XML and copies itself.
 */
package com.calvitia.archive.s3.acl;

import java.io.IOException;
import java.io.Writer;

public interface Principal {
  void writeTo(Writer writer) throws IOException;

  Principal copy();
}
