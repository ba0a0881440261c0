/*
 * Maps Java packages to XML namespaces with a short prefix and a "urn:java:" URI, for both writing
 * and reading XML. declare registers a class's package and generates a unique prefix, while
 * handleNamespaceMapping registers prefix/URI pairs met in input. getNamespace looks a namespace
 * up by class or by prefix, and the two prefix-mapping methods emit every package namespace to a
 * SAX handler. Both instance maps hold the same Namespace objects, and a static URI-to-Package
 * cache is shared by all instances.
 */
package com.calvitia.xml.object;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class NamespaceManager {

    /**
     * Keyed by full URI; only resolved packages are stored, so a URI that fails to resolve is
     * looked up again on each call.
     */
    private static ConcurrentHashMap<String, Package> packageLookup = new ConcurrentHashMap<String, Package>();

    private Map<Package, Namespace> packageNamespaces = new HashMap<Package, Namespace>();

    private Map<String, Namespace> prefixNamespaces = new HashMap<String, Namespace>();

    public void declare(Class type) {
        ClassInfo info = ClassInfo.get(type);
        if (info.isArray()) {
            type = type.getComponentType();
        }
        if (info.isPrimitive()) {
            // ignore
            return;
        }
        Package pkg = info.getPackage();
        // A package is registered once, and later calls keep its first prefix.
        if (pkg != null && !packageNamespaces.containsKey(pkg)) {
            Namespace namespace = new Namespace();
            namespace.setPrefix(makePrefix(pkg));
            // "com.acme" becomes "com.acme.", while the default package's empty name stays empty
            // rather than becoming ".".
            String pp = pkg.getName();
            if (pp.length() > 0) {
                pp = pp.concat(".");
            }
            namespace.setPackagePrefix(pp);
            namespace.setUri(makeUri(pkg));
            packageNamespaces.put(pkg, namespace);
            prefixNamespaces.put(namespace.getPrefix(), namespace);
        }
    }

    public Namespace getNamespace(final Class type) {
        return packageNamespaces.get(ClassInfo.get(type).getPackage());
    }

    public Namespace getNamespace(final String prefix) {
        return prefixNamespaces.get(prefix);
    }

    public void startPrefixMapping(final ContentHandler handler) throws SAXException {
        for (Namespace namespace : packageNamespaces.values()) {
            handler.startPrefixMapping(namespace.getPrefix(), namespace.getUri());
        }
    }

    public void endPrefixMapping(final ContentHandler handler) throws SAXException {
        for (Namespace namespace : packageNamespaces.values()) {
            handler.endPrefixMapping(namespace.getPrefix());
        }
    }

    public void handleNamespaceMapping(final String prefix, final String uri) {
        // Only "urn:java:" URIs with an unknown prefix are added, so the first mapping seen for a
        // prefix wins.
        if (!prefixNamespaces.containsKey(prefix) && uri.startsWith("urn:java:")) {
            Namespace ns = new Namespace();
            ns.setPrefix(prefix);
            ns.setUri(uri);
            Package pkg = getPackage(uri);
            // 9 is the length of "urn:java:", so "urn:java:com.acme" gives "com.acme".
            String pp = uri.substring(9);
            if (pp.length() > 0) {
                pp = pp.concat(".");
            }
            ns.setPackagePrefix(pp);
            // A package that cannot be resolved is still reachable by prefix, but not by class.
            if (pkg != null) {
                packageNamespaces.put(pkg, ns);
            }
            prefixNamespaces.put(ns.getPrefix(), ns);
        }
    }

    /**
     * "com.acme.model" gives "model", or "model2", "model3" and so on if taken; an empty name
     * gives "n".
     */
    private String makePrefix(final Package pkg) {
        String name = pkg.getName();
        int p = name.lastIndexOf(".");
        if (p > 0) {
            name = name.substring(p + 1);
        }
        if (name.length() == 0) {
            name = "n";
        }
        // Check for collisions with existing prefixes
        if (prefixNamespaces.containsKey(name)) {
            int mod = 2;
            String dn = name.concat(String.valueOf(mod++));
            while (prefixNamespaces.containsKey(dn)) {
                dn = name.concat(String.valueOf(mod++));
            }
            name = dn;
        }
        return name;
    }

    private String makeUri(final Package pkg) {
        return "urn:java:".concat(pkg.getName());
    }

    /**
     * Package.getPackage returns null for a package its class loader does not know.
     */
    private Package getPackage(final String uri) {
        Package pkg = packageLookup.get(uri);
        if (pkg == null) {
            pkg = Package.getPackage(uri.substring(9));
            if (pkg != null) {
                packageLookup.put(uri, pkg);
            }
        }
        return pkg;
    }
}
