package com.daldevo.it.pdf;

import java.util.Optional;

import xss.it.pdf.script.spi.JsEngine;
import xss.it.pdf.script.spi.JsError;
import xss.it.pdf.script.spi.JsObjectType;

/**
 * The script runtime as the host objects see it: a façade over the {@link JsEngine} that the
 * library's caller hands in. It makes and reads script values, defines the host classes with their
 * properties and methods, and ties each script object to its Java host object.
 *
 * <p>Strings held as {@link PdfKey} byte strings cross the boundary as UTF-8; text held as
 * {@link Chars} crosses as it is.
 */
public class ObjectRegistry {

    /** Runs when the engine makes an instance of a defined class; binds its host object. */
    @FunctionalInterface
    public interface ObjectConstructor {
        void construct(ObjectRegistry registry, Object value);
    }

    /** Runs when the engine drops an instance of a defined class; releases its host object. */
    @FunctionalInterface
    public interface ObjectDestructor {
        void release(ObjectRegistry registry, Object value);
    }

    private final JsEngine engine;

    protected ObjectRegistry(JsEngine engine) {
        this.engine = engine;
    }

    /** The engine, for calls this façade does not wrap. */
    public JsEngine functions() {
        return engine;
    }

    /** The engine, which the owner closes when the session ends. */
    public JsEngine getScriptContext() {
        return engine;
    }

    /**
     * Instantiates what the definitions describe. Called once, after every class, method and
     * constant has been defined and before any script runs.
     */
    protected void initConstants() {
        engine.initializeEngine();
    }

    protected void releaseRuntime() {
        engine.releaseEngine();
    }

    /** Runs a script; empty when it completes without an error. */
    public Optional<JsError> runScript(Chars script) {
        return engine.execute(script.toString());
    }

    /**
     * Reports a host-side error to the running script. The engine raises it once the callback
     * returns, so no Java exception leaves the callback.
     */
    public void reportError(Chars message) {
        engine.throwError(message.toString());
    }

    // ---- Definitions ----

    public int defineObject(String name, JsObjectType type, ObjectConstructor constructor, ObjectDestructor destructor) {
        return engine.defineObj(name, type,
                constructor == null ? null : self -> constructor.construct(this, self),
                destructor == null ? null : self -> destructor.release(this, self));
    }

    public int defineClass(String name, JsObjectType type, ObjectConstructor constructor, ObjectDestructor destructor) {
        return defineObject(name, type, constructor, destructor);
    }

    public int declareClass(String name, JsObjectType type, ObjectConstructor constructor, ObjectDestructor destructor) {
        return defineObject(name, type, constructor, destructor);
    }

    public void defineConstant(int classId, String name, Object value) {
        engine.defineObjConst(classId, name, value);
    }

    public void defineProperty(int classId, String name, JsEngine.Getter getter, JsEngine.Setter setter) {
        engine.defineObjProperty(classId, name, getter, setter);
    }

    /** A read-only global property whose getter makes the value on every read. */
    public void defineProperty(String name, JsEngine.Getter getter) {
        engine.defineGlobalConst(name, getter);
    }

    public void defineMethod(int classId, String name, JsEngine.Method method) {
        engine.defineObjMethod(classId, name, method);
    }

    public void defineGlobalMethod(String name, JsEngine.Method method) {
        engine.defineGlobalMethod(name, method);
    }

    public void setNamedInterceptor(int classId, JsEngine.NamedInterceptor interceptor) {
        engine.defineObjAllProperties(classId, interceptor);
    }

    // ---- Host objects ----

    /** A new instance of a defined class; its constructor binds the host object. */
    public Object createObject(int classId, JsObjectType type) {
        return engine.newBoundObject(classId, type);
    }

    public Object newClassObject(int classId, JsObjectType type) {
        return createObject(classId, type);
    }

    /** The class id of a host instance. */
    public int typeOf(Object value) {
        return engine.getObjDefnId(value);
    }

    /** The Java host object bound to a script object. */
    public Object getHostObject(Object value) {
        return engine.getBinding(value);
    }

    public Object hostObject(Object value) {
        return getHostObject(value);
    }

    public Object unwrapHost(Object value) {
        return getHostObject(value);
    }

    public Object unwrap(Object value) {
        return getHostObject(value);
    }

    public void setHostObject(Object value, Object host) {
        engine.setBinding(value, host);
    }

    public void define(Object value, Object host) {
        setHostObject(value, host);
    }

    /** The global object, which is the document's host object. */
    public Object getGlobalObject() {
        return engine.getThisObj();
    }

    public Object globalObject() {
        return getGlobalObject();
    }

    // ---- Values ----

    public Object newNull() {
        return engine.newNull();
    }

    public Object newUndefined() {
        return engine.newUndefined();
    }

    public Object undefinedValue() {
        return engine.newUndefined();
    }

    public Object newArray() {
        return engine.newArray();
    }

    public Object newObject() {
        return engine.newObject();
    }

    public Object newNumber(int value) {
        return engine.newNumber(value);
    }

    public Object newNumber(double value) {
        return engine.newNumber(value);
    }

    public Object newBoolean(boolean value) {
        return engine.newBoolean(value);
    }

    public Object newDate(double millisSinceEpoch) {
        return engine.newDate(millisSinceEpoch);
    }

    public Object newString(String value) {
        return engine.newString(value);
    }

    public Object newString(StringView value) {
        return engine.newString(value.toString());
    }

    public Object newWideString(StringView value) {
        return newString(value);
    }

    public Object fromString(StringView value) {
        return newString(value);
    }

    /** A string from UTF-8 bytes. */
    public Object newByteString(PdfName value) {
        return engine.newString(Utf8Codec.decodeUtf8(value));
    }

    public Object wrap(StringView value) {
        return newString(value);
    }

    public Object wrap(String value) {
        return engine.newString(value);
    }

    public Object wrap(int value) {
        return engine.newNumber(value);
    }

    public Object wrap(double value) {
        return engine.newNumber(value);
    }

    public Object wrap(boolean value) {
        return engine.newBoolean(value);
    }

    // ---- Queries ----

    public boolean isUndefined(Object value) {
        return engine.isUndefined(value);
    }

    public boolean isNull(Object value) {
        return engine.isNull(value);
    }

    public boolean isBoolean(Object value) {
        return engine.isBoolean(value);
    }

    public boolean isString(Object value) {
        return engine.isString(value);
    }

    public boolean isNumber(Object value) {
        return engine.isNumber(value);
    }

    public boolean isObject(Object value) {
        return engine.isObject(value);
    }

    public boolean isArray(Object value) {
        return engine.isArray(value);
    }

    public boolean isDate(Object value) {
        return engine.isDate(value);
    }

    public boolean isFunction(Object value) {
        return engine.isFunction(value);
    }

    public boolean isCallable(Object value) {
        return engine.isFunction(value);
    }

    /** The engine port has no BigInt values. */
    public boolean isBigInt(Object value) {
        return false;
    }

    /** The engine port has no proxy objects. */
    public boolean isProxy(Object value) {
        return false;
    }

    // ---- Conversions ----

    public boolean toBoolean(Object value) {
        return engine.toBoolean(value);
    }

    public int toInt32(Object value) {
        return engine.toInt32(value);
    }

    public int toInt(Object value) {
        return engine.toInt32(value);
    }

    public double toDouble(Object value) {
        return engine.toDouble(value);
    }

    public double toNumber(Object value) {
        return engine.toDouble(value);
    }

    public Chars toWideString(Object value) {
        return Chars.ofString(engine.toJavaString(value));
    }

    /** The string form as UTF-8 bytes. */
    public PdfKey toByteString(Object value) {
        return Utf8Codec.encodeUtf8(engine.toJavaString(value));
    }

    public PdfKey toPdfKey(Object value) {
        return toByteString(value);
    }

    public Object toObject(Object value) {
        return engine.toObject(value);
    }

    public Object asObject(Object value) {
        return engine.toObject(value);
    }

    /** The value as an array, or {@code null} when it is not one. */
    public Object asArray(Object value) {
        return engine.isArray(value) ? engine.toArray(value) : null;
    }

    public Object unwrapArray(Object value) {
        return asArray(value);
    }

    // ---- Properties and elements ----

    public Object getProperty(Object object, String name) {
        return engine.getObjectProperty(object, name);
    }

    public void setProperty(Object object, String name, Object value) {
        engine.putObjectProperty(object, name, value);
    }

    /** Sets a property named by UTF-8 bytes. */
    public void setProperty(Object object, PdfName name, Object value) {
        engine.putObjectProperty(object, Utf8Codec.decodeUtf8(name), value);
    }

    public void setObjectProperty(Object object, PdfName name, Object value) {
        setProperty(object, name, value);
    }

    /** The length of an array; 0 for {@code null}, which stands for no array. */
    public int arrayLength(Object array) {
        return array == null ? 0 : engine.getArrayLength(array);
    }

    public int lengthOf(Object array) {
        return arrayLength(array);
    }

    public Object getElement(Object array, int index) {
        return engine.getArrayElement(array, index);
    }

    public void setElement(Object array, int index, Object value) {
        engine.putArrayElement(array, index, value);
    }

    public void setArrayElement(Object array, int index, Object value) {
        setElement(array, index, value);
    }
}
