/*
 * A grantee for a single account, held as a canonical id, a display name and an e-mail address.
 * writeTo picks the XML form: by e-mail when there is no id but an address is set, and otherwise
 * as a canonical user whose ID and optional DisplayName come from writeIDName. All text is escaped
 * with Group.escape. equals and hashCode make the same choice, comparing ids when this user has
 * one and addresses otherwise.
 */
package com.calvitia.archive.s3.acl;

import java.io.IOException;
import java.io.Writer;

/**
 * An Amazon customer in an ACL: known by canonical ID, or by e-mail address
 * when granting to someone whose ID is not known.
 */
public class User implements Principal {
  private String id;
  private String displayName;
  private String emailAddress;

  public User copy() {
    User user= new User();
    user.id= id;
    user.displayName= displayName;
    user.emailAddress= emailAddress;
    return user;
  }

  public void setId(String id) {
    this.id= id;
  }

  public String getId() {
    return id;
  }

  public void setDisplayName(String displayName) {
    this.displayName= displayName;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress= emailAddress;
  }

  public void writeIDName(Writer writer) throws IOException {
    writer.write("<ID>" + Group.escape(id) + "</ID>\n");
    if (displayName != null) {
      writer.write("<DisplayName>" + Group.escape(displayName) + "</DisplayName>\n");
    }
  }

  public void writeTo(Writer writer) throws IOException {
    if (id == null && emailAddress != null) {
      writer.write("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"AmazonCustomerByEmail\">\n");
      writer.write("<EmailAddress>" + Group.escape(emailAddress) + "</EmailAddress>\n");
    } else {
      writer.write("<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CanonicalUser\">\n");
      writeIDName(writer);
    }
    writer.write("</Grantee>\n");
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof User) {
      User u= (User) o;
      // Example: two users with null ids and the same address are equal. A user with an id never
      // equals one without an id, whatever their addresses.
      return id != null ? id.equals(u.id) : u.id == null && emailAddress != null && emailAddress.equals(u.emailAddress);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes on the same field that equals compares, so equal users get equal hashes.
    return id != null ? id.hashCode() : emailAddress != null ? emailAddress.hashCode() : 0;
  }

  @Override
  public String toString() {
    return displayName != null ? displayName : emailAddress != null ? emailAddress : id;
  }
}
