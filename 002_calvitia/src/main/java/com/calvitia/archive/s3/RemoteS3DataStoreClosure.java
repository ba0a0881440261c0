/*
 * Declares an empty package-private class with no members.
 */
package com.calvitia.archive.s3;

class RemoteS3DataStoreClosure
{
}
