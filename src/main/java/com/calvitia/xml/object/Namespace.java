package com.calvitia.xml.object;

/**
 * An XML namespace bound to a Java package: elements in the namespace name classes of the package.
 */
public class Namespace {

    private String prefix;

    private String uri;

    private String packagePrefix;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public String getPackagePrefix() {
        return packagePrefix;
    }

    public void setPackagePrefix(final String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }
}
