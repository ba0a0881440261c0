/*
 * Storage locations; EU is the only constant.
 */
package com.calvitia.archive.s3.net;

public enum S3Location {
  EU;
}
