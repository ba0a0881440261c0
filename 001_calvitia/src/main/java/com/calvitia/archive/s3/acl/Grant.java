/*
 * Pairs one permission with one grantee and writes them as a Grant XML element. ACL holds a list
 * of these and copies and compares them.
 */
package com.calvitia.archive.s3.acl;

import java.io.IOException;
import java.io.Writer;

public class Grant {
  private Permission permission;
  private Principal grantee;
  
  /**
   * The permission enum constant is shared; only the grantee is copied.
   */
  public Grant copy() {
	  Grant grant= new Grant();
	  grant.permission= permission;
		grant.grantee= grantee.copy();
		return grant;
  }
  
  public void setGrantee(Principal grantee) {
    this.grantee= grantee;
  }
  
  public Principal getGrantee() {
    return grantee;
  }
  
  public void setPermission(Permission permission) {
    this.permission= permission;
  }
  
  public Permission getPermission() {
    return permission;
  }
  
  /**
   * The grantee writes its own XML first, then the enum name goes in as the permission text.
   */
  public void writeTo(Writer writer) throws IOException {
    writer.write("<Grant>\n");
    grantee.writeTo(writer);
    writer.write("<Permission>");
    writer.write(permission.name());
    writer.write("</Permission>\n</Grant>\n");
  }
  
  @Override
  public boolean equals(Object o) {
  	if (o instanceof Grant) {
  		Grant g= (Grant) o;
  		return permission == g.permission && grantee.equals(g.grantee);
  	}
  	return false;
  }
}
