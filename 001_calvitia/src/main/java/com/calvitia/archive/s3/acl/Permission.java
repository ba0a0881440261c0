/*
 * Grant permissions; each constant's name is written verbatim as the XML permission value.
 */
package com.calvitia.archive.s3.acl;

public enum Permission {
  READ, WRITE,
  READ_ACP, WRITE_ACP,
  FULL_CONTROL;
}
