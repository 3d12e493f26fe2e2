package xss.it.pdf.script.spi;

import java.util.List;
import java.util.Optional;

/**
 * The port a JavaScript backend implements. Values and objects are referenced by opaque {@code Object} handles handed out by
 * the implementation.
 */
public interface JsEngine extends AutoCloseable {

    // ---- Factories ----

    Object newNull();

    Object newUndefined();

    Object newArray();

    Object newObject();

    /**
     * An int, short, byte or char argument picks this overload. A long argument widens to the
     * double overload, since Java never narrows long to int implicitly.
     */
    Object newNumber(int value);

    Object newNumber(double value);

    Object newBoolean(boolean value);

    Object newString(String value);

    /**
     * Takes milliseconds since the epoch as a double, the unit JavaScript Date values use.
     */
    Object newDate(double millisSinceEpoch);

    // ---- Value queries ----

    boolean isUndefined(Object value);

    boolean isNull(Object value);

    boolean isBoolean(Object value);

    boolean isString(Object value);

    boolean isNumber(Object value);

    boolean isInteger(Object value);

    boolean isObject(Object value);

    boolean isArray(Object value);

    boolean isDate(Object value);

    boolean isFunction(Object value);

    // ---- Conversions ----

    int toInt32(Object value);

    boolean toBoolean(Object value);

    double toDouble(Object value);

    /** Returns the string form of {@code value}. */
    String toJavaString(Object value);

    Object toObject(Object value);

    Object toArray(Object value);

    // ---- Arrays ----

    int getArrayLength(Object array);

    Object getArrayElement(Object array, int index);

    /** Returns whether the element was stored. */
    boolean putArrayElement(Object array, int index, Object value);

    // ---- Objects ----

    List<String> getObjectPropertyNames(Object object);

    Object getObjectProperty(Object object, String name);

    /** Returns whether the property was stored. */
    boolean putObjectProperty(Object object, String name, Object value);

    boolean hasObjectOwnProperty(Object object, String name);

    /** Writes an own property on {@code scope}; returns whether the write was applied. */
    boolean setObjectOwnProperty(Object scope, String name, Object value);

    /**
     * Unlike the put methods, this reports no result, so callers cannot tell whether anything was
     * removed.
     */
    void deleteObjectProperty(Object object, String name);

    // ---- Functions ----

    Object callFunction(Object function, Object thisObject, Object[] args);

    // ---- Host-defined objects ----

    @FunctionalInterface
    interface Constructor {
        void construct(Object self);
    }

    @FunctionalInterface
    interface Destructor {
        void destroy(Object self);
    }

    @FunctionalInterface
    interface Method {
        Object call(Object self, Object[] args);
    }

    @FunctionalInterface
    interface Getter {
        Object get(Object self);
    }

    @FunctionalInterface
    interface Setter {
        void set(Object self, Object value);
    }

    /** Named-property interceptor for a defined object. */
    interface NamedInterceptor {
        /** Sentinel returned by {@link #get} to defer to the ordinary property path. */
        Object NOT_INTERCEPTED = new Object();

        /** True when {@code name} is intercepted on {@code self}. */
        boolean query(Object self, String name);

        /** The value for {@code name}, or {@link #NOT_INTERCEPTED} to defer to the ordinary path. */
        Object get(Object self, String name);

        /** Handles a write of {@code name}; {@code false} declines the write. */
        boolean set(Object self, String name, Object value);

        /** Deletes {@code name}; {@code true} when it was removed. */
        boolean delete(Object self, String name);

        /** Enumerates {@code self}'s property names. */
        Object enumerate(Object self);
    }

    // ---- Definitions ----

    /** Registers an object definition and returns its id. */
    int defineObj(String name, JsObjectType type, Constructor constructor, Destructor destructor);

    /**
     * defId is the id returned by defineObj. Methods, properties and constants all attach to that
     * definition.
     */
    void defineObjMethod(int defId, String name, Method method);

    void defineObjProperty(int defId, String name, Getter getter, Setter setter);

    /** Installs the named-property interceptor for a definition. */
    void defineObjAllProperties(int defId, NamedInterceptor interceptor);

    void defineObjConst(int defId, String name, Object value);

    void defineGlobalMethod(String name, Method method);

    /** Defines a global constant backed by a getter. */
    void defineGlobalConst(String name, Getter getter);

    void initializeEngine();

    void releaseEngine();

    /** Evaluates {@code script}, returning an error or empty on clean completion. */
    Optional<JsError> execute(String script);

    /** The current {@code this} object. */
    Object getThisObj();

    // ---- Instances ----

    /** Allocates a new instance of the given definition. */
    Object newBoundObject(int defId, JsObjectType type);

    /** The definition id recorded for {@code self}. */
    int getObjDefnId(Object self);

    /** The per-instance binding of {@code self}. */
    Object getBinding(Object self);

    /**
     * Stores the value getBinding later returns for the same self. The binding is an opaque
     * Object, like the value handles.
     */
    void setBinding(Object self, Object binding);

    /** Throws a script error with the given message. */
    void throwError(String message);

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources over a
     * JsEngine needs no catch for Exception.
     */
    @Override
    void close();
}
