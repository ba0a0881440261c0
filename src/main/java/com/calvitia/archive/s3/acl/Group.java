/*
 * A grantee identified only by its group URI. writeTo emits it as a Grantee element of type Group,
 * and equals and hashCode use the URI alone.
 */
package com.calvitia.archive.s3.acl;

import java.io.IOException;
import java.io.Writer;

/**
 * A predefined Amazon group in an ACL, such as
 * http://acs.amazonaws.com/groups/global/AllUsers.
 */
public class Group implements Principal {
  private String uri;

  public Group copy() {
    Group group= new Group();
    group.uri= uri;
    return group;
  }

  public void setUri(String uri) {
    this.uri= uri;
  }

  public String getUri() {
    return uri;
  }

  public void writeTo(Writer writer) throws IOException {
    writer.write("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"Group\">\n");
    writer.write("<URI>" + escape(uri) + "</URI>\n</Grantee>\n");
  }

  /**
   * Escapes &, < and > for element text. & is replaced first so the entities added later are not
   * escaped again. Quotes are left as they are.
   */
  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Group && uri != null && uri.equals(((Group) o).uri);
  }

  @Override
  public int hashCode() {
    return uri != null ? uri.hashCode() : 0;
  }
}
