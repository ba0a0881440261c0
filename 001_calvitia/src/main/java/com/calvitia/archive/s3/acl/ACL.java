/*
 * Models a storage access-control policy as an owner plus a list of grants, and renders it as the
 * AccessControlPolicy XML body. As a ContentProducer it can be handed to HttpClient as a request
 * entity. copy gives an independent deep copy, and isPublic and isShared inspect the grants. Owner
 * and grants must both be set before any of these are used.
 */
package com.calvitia.archive.s3.acl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentProducer;

public class ACL implements ContentProducer {
  private User owner;
  private List<Grant> grants;

  /**
   * Deep copy: the owner and every grant are copied through their own copy methods, so editing the
   * copy leaves this policy untouched.
   */
  public ACL copy() {
    ACL acl= new ACL();
    acl.owner= owner.copy();
    acl.grants= new ArrayList<Grant>(grants.size());
    for (Grant grant : grants)
      acl.grants.add(grant.copy());
    return acl;
  }

  public void setOwner(User owner) {
    this.owner= owner;
  }
  
  public User getOwner() {
    return owner;
  }
  
  public void setGrants(List<Grant> grants) {
    this.grants= grants;
  }
  
  public List<Grant> getGrants() {
    return grants;
  }
  
  public void writeTo(Writer writer) throws IOException {
    writer.write("<AccessControlPolicy>\n<Owner>\n");
    owner.writeIDName(writer);
    writer.write("</Owner>\n<AccessControlList>");
    for (Grant grant : grants) {
      grant.writeTo(writer);
    }
    writer.write("</AccessControlList>\n</AccessControlPolicy>");
  }
  
  /**
   * The writer is flushed but not closed, so the caller keeps ownership of the stream.
   */
  public void writeTo(OutputStream out) throws IOException {
    OutputStreamWriter writer= new OutputStreamWriter(out, "UTF-8");
    writeTo(writer);
    writer.flush();
  }
  
  /**
   * Only grants with exactly READ count. For example, FULL_CONTROL granted to all users still
   * returns false.
   */
  public boolean isPublic() {
    for (Grant grant : grants) {
      if (grant.getPermission() == Permission.READ) {
        Principal p= grant.getGrantee();
        if (p instanceof Group) {
          String uri= ((Group) p).getUri();
          if ((uri.equals("http://acs.amazonaws.com/groups/global/AllUsers"))
            || (uri.equals("http://acs.amazonaws.com/groups/global/AuthenticatedUsers")))
            return true;
        }
      }
    }
    return false;
  }
  
  /**
   * True as soon as one grantee is not equal to the owner; an empty grant list gives false.
   */
  public boolean isShared() {
    for (Grant grant : grants) {
      if (!owner.equals(grant.getGrantee())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringWriter writer= new StringWriter();
    // StringWriter does not throw, so the empty catch only satisfies the checked signature of
    // writeTo.
    try {
      writeTo(writer);
    } catch (IOException e) {
    }
    return writer.toString();
  }
}
