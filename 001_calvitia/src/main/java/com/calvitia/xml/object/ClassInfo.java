package com.calvitia.xml.object;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extract info about a java class via introspection to make later access faster
 * and thread-safe.
 */
public class ClassInfo<T> {

    /**
     * Holds one ClassInfo per class, shared by all threads after the first lookup.
     */
    private static ConcurrentHashMap<Class, ClassInfo> infoCache = new ConcurrentHashMap<Class, ClassInfo>();

    /**
     * Caches Class.forName results by name. A failed lookup throws and caches nothing.
     */
    private static ConcurrentHashMap<String, Class> forNameCache = new ConcurrentHashMap<String, Class>();

    /**
     * Returns true for basic types that are handled using their
     * {@link Object#toString()} methods.
     */
    private boolean basic = false;

    /**
     * Returns the class that encloses the type class, if the type class is an
     * inner class. Otherwise returns null.
     */
    private Class enclosingClass;

    /**
     * Returns true for byte[] types that should be written as a hex encoded
     * block.
     */
    private boolean byteArray = false;

    /**
     * Returns true for Java arrays.
     */
    private boolean array = false;

    /**
     * Returns true for Java collection types and arrays, except Map.
     */
    private boolean collection = false;

    /**
     * Returns true for Map java types.
     */
    private boolean map = false;

    /**
     * Returns true for Date classes.
     */
    private boolean date = false;

    /**
     * Returns true for primitive classes.
     */
    private boolean primitive = false;

    /**
     * Returns the name to use for XML elements of the type.
     */
    private String elementName;

    /**
     * Holds only getter and setter pairs whose types match exactly, keyed by the derived property
     * name.
     */
    private ConcurrentHashMap<String, Property> properties;

    /**
     * The public no-arg constructor, or null when the class has none.
     */
    private Constructor<T> constructor;

    private Package pkg;

    private ClassInfo(final Class<T> clazz) {
        properties = new ConcurrentHashMap<String, Property>();

        // Find all getters and setters
        HashMap<String, Method> getters = new HashMap<String, Method>();
        HashMap<String, Method> setters = new HashMap<String, Method>();

        // getMethods includes inherited public methods. getClass, for example, yields "class",
        // which has no setter and is dropped.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            String name = method.getName();
            // The length checks skip bare "get", "is" and "set". getFooBar and setFooBar both map
            // to "fooBar", and isOpen maps to "open".
            if (name.startsWith("get") && name.length() > 3) {
                name = name.substring(3, 4).toLowerCase().concat(name.substring(4));
                getters.put(name, method);
            } else if (name.startsWith("is") && name.length() > 2) {
                name = name.substring(2, 3).toLowerCase().concat(name.substring(3));
                // If both getX and isX exist, the one getMethods lists last wins, and that order
                // is unspecified.
                getters.put(name, method);
            } else if (name.startsWith("set") && name.length() > 3) {
                name = name.substring(3, 4).toLowerCase().concat(name.substring(4));
                setters.put(name, method);
            }
        }

        // Find the intersection of getters and setter names
        List<String> names = new ArrayList<>(getters.keySet());
        names.retainAll(setters.keySet());
        // For each property name, make sure types match
        for (String name : names) {
            Method getter = getters.get(name);
            if (getter.getParameterTypes().length == 0) {
                Method setter = setters.get(name);
                Class type = getter.getReturnType();
                Class[] setterType = setter.getParameterTypes();
                // The setter must take exactly one argument of the getter's exact return type. A
                // subtype, or int against Integer, drops the property.
                if (setterType.length == 1) {
                    if (setterType[0].equals(type)) {
                        // Save the property data
                        properties.put(name, new Property(name, type, getter, setter));
                    }
                }
            }
        }

        primitive = clazz.isPrimitive();

        basic = primitive || (Number.class.isAssignableFrom(clazz) || Boolean.class.equals(clazz) || String.class.equals(clazz) | Character.class
                .equals(clazz));

        enclosingClass = clazz.getEnclosingClass();

        byteArray = byte[].class.equals(clazz);

        array = clazz.isArray();
        collection = Collection.class.isAssignableFrom(clazz) || array;
        map = Map.class.isAssignableFrom(clazz);

        date = Date.class.isAssignableFrom(clazz) || Calendar.class.isAssignableFrom(clazz);

        // Every "[]" is replaced, so int[][] becomes "int-array-array". A class Entry nested in
        // Map becomes "Map-Entry" below.
        elementName = clazz.getSimpleName().replace("[]", "-array");

        pkg = clazz.getPackage();

        if (enclosingClass != null) {
            elementName = enclosingClass.getSimpleName() + "-" + elementName;
        }

        // Primitives and arrays are skipped. Other classes without a public no-arg constructor
        // keep a null constructor.
        if (!primitive && !array) {
            // search for default constructor
            try {
                constructor = clazz.getConstructor();
                constructor.setAccessible(true);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Throws InstantiationException when there is no default constructor. Argument and target
     * exceptions are rewrapped, keeping only their message.
     */
    public T newInstance() throws InstantiationException, IllegalAccessException {
        if (constructor == null) {
            throw new InstantiationException("No default constructor");
        }
        try {
            return constructor.newInstance();
        } catch (IllegalArgumentException e) {
            throw new InstantiationException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new InstantiationException(e.getMessage());
        }
    }

    public Property getProperty(final String name) {
        return properties.get(name);
    }

    public Collection<Property> getProperties() {
        return properties.values();
    }

    /**
     * @return the basic
     */
    public boolean isBasic() {
        return basic;
    }

    /**
     * @return the byteArray
     */
    public boolean isByteArray() {
        return byteArray;
    }

    /**
     * @return the collection
     */
    public boolean isCollection() {
        return collection;
    }

    /**
     * @return the array
     */
    public boolean isArray() {
        return array;
    }

    /**
     * @return the map
     */
    public boolean isMap() {
        return map;
    }

    /**
     * @return the date
     */
    public boolean isDate() {
        return date;
    }

    /**
     * @return the primitive
     */
    public boolean isPrimitive() {
        return primitive;
    }

    /**
     * @return the enclosingClass
     */
    public Class getEnclosingClass() {
        return enclosingClass;
    }

    public String getElementName() {
        return elementName;
    }

    public Package getPackage() {
        return pkg;
    }

    /**
     * Builds the info on the first request for a class and serves the cached one afterwards.
     */
    @SuppressWarnings("unchecked")
    public static <C> ClassInfo<C> get(final Class<C> clazz) {
        ClassInfo<C> info = infoCache.get(clazz);
        if (info == null) {
            info = new ClassInfo<C>(clazz);
            infoCache.put(clazz, info);
        }
        return info;
    }

    public static Class forName(final String name) throws ClassNotFoundException {
        Class c = forNameCache.get(name);
        if (c == null) {
            c = Class.forName(name);
            forNameCache.put(name, c);
        }
        return c;
    }

    /**
     * A bean property backed by a getter and setter pair. Both methods are made accessible once
     * here, so each get and set is a plain reflective invoke.
     */
    public class Property {

        private String name;

        private Class type;

        private Method getter;

        private Method setter;

        private Property(final String name, final Class type, final Method getter, final Method setter) {
            this.name = name;
            this.getter = getter;
            this.getter.setAccessible(true);
            this.setter = setter;
            this.setter.setAccessible(true);
            this.type = type;
        }

        public Class getType() {
            return type;
        }

        public Object get(final T object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            return getter.invoke(object);
        }

        public void set(final T object, final Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            setter.invoke(object, value);
        }

        public String getName() {
            return name;
        }
    }
}
