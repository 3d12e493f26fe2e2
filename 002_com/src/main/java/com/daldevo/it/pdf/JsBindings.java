/*
 * Adapts Java handlers to the script engine's getter, setter and method callbacks, and adds
 * helpers for reading script arguments and values. Each callback first resolves its receiver
 * through castHostObject and then takes the runtime from that object's document. It then runs the
 * handler and passes any error result to the runtime's reportError, prefixed by
 * JsErrors.prefixedMessage. All callbacks made by one call share the registry and the host class
 * id supplier. The id is read on every invocation, not when the callback is created.
 */
package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;

import xss.it.pdf.script.spi.JsEngine;

public final class JsBindings {

  @FunctionalInterface
  public interface GetHandler<C> {
    ScriptResult get(C obj, JsRuntime doc);
  }

  @FunctionalInterface
  public interface SetHandler<C> {
    ScriptResult set(C obj, JsRuntime doc, Object value);
  }

  @FunctionalInterface
  public interface CallHandler<C> {
    ScriptResult call(C obj, JsRuntime doc, Object[] args);
  }

  /**
   * Returns the unwrapped object only when the registry tags obj with hostClassId and the
   * unwrapped value is an instance of javaClass. Either mismatch gives null, and the callbacks
   * below treat that null as a silent no-op.
   */
  public static <C> C castHostObject(
      ObjectRegistry registry, Object obj, int hostClassId, Class<C> javaClass) {
    if (registry.typeOf(obj) != hostClassId) return null;
    Object unwrapped = registry.unwrap(obj);
    return javaClass.isInstance(unwrapped) ? javaClass.cast(unwrapped) : null;
  }

  public static ObjectRegistry.ObjectConstructor constructor(
      BiFunction<Object, JsRuntime, ? extends ScriptObjectBase> factory) {
    // The registry is cast to JsRuntime before the factory runs, so a registry that is not also a
    // JsRuntime makes this constructor throw ClassCastException.
    return (registry, value) -> registry.define(value, factory.apply(value, (JsRuntime) registry));
  }

  public static ObjectRegistry.ObjectDestructor destructor() {
    // Defines null for the value, replacing whatever constructor() stored for it.
    return (registry, value) -> registry.define(value, null);
  }

  public static <C extends ScriptObjectBase> JsEngine.Getter createGetter(
      ObjectRegistry registry,
      String memberName,
      String className,
      IntSupplier hostClassIdSupplier,
      Class<C> javaClass,
      GetHandler<C> handler) {
    // Returns null without reporting when the receiver is not of this host class or has no
    // document. An error result is reported and also yields null, and so does a result that
    // carries no value.
    return (Object key) -> {
      C obj = castHostObject(registry, key, hostClassIdSupplier.getAsInt(), javaClass);
      if (obj == null) return null;
      JsRuntime doc = obj.getDocument();
      if (doc == null) return null;
      ScriptResult result = handler.get(obj, doc);
      if (result.hasError()) {
        doc.reportError(JsErrors.prefixedMessage(className, memberName, result.getError()));
        return null;
      }
      return result.hasValue() ? result.getValue() : null;
    };
  }

  public static <C extends ScriptObjectBase> JsEngine.Setter createSetter(
      ObjectRegistry registry,
      String memberName,
      String className,
      IntSupplier hostClassIdSupplier,
      Class<C> javaClass,
      SetHandler<C> handler) {
    // Setter errors are only reported; the engine gets nothing back in either case.
    return (Object key, Object value) -> {
      C obj = castHostObject(registry, key, hostClassIdSupplier.getAsInt(), javaClass);
      if (obj == null) return;
      JsRuntime doc = obj.getDocument();
      if (doc == null) return;
      ScriptResult result = handler.set(obj, doc, value);
      if (result.hasError()) {
        doc.reportError(JsErrors.prefixedMessage(className, memberName, result.getError()));
      }
    };
  }

  public static <C extends ScriptObjectBase> JsEngine.Method createMethod(
      ObjectRegistry registry,
      String memberName,
      String className,
      IntSupplier hostClassIdSupplier,
      Class<C> javaClass,
      CallHandler<C> handler) {
    return (Object key, Object[] args) -> {
      C obj = castHostObject(registry, key, hostClassIdSupplier.getAsInt(), javaClass);
      if (obj == null) return null;
      JsRuntime doc = obj.getDocument();
      if (doc == null) return null;
      // The handler receives its own copy of the argument array, so writes into that array never
      // reach the engine's array. A null args array throws here.
      ScriptResult result = handler.call(obj, doc, Arrays.copyOf(args, args.length));
      if (result.hasError()) {
        doc.reportError(JsErrors.prefixedMessage(className, memberName, result.getError()));
        return null;
      }
      return result.hasValue() ? result.getValue() : null;
    };
  }

  /** Parses the input with the script engine's own Date.parse; returns 0 when that is not available. */
  public static double parseDate(ObjectRegistry registry, Chars input) {
    Object global = registry.globalObject();
    Object dateConstructor = registry.getProperty(global, "Date");
    if (dateConstructor == null || !registry.isObject(dateConstructor)) return 0.0;
    Object parseFn = registry.getProperty(dateConstructor, "parse");
    if (parseFn == null || !registry.isCallable(parseFn)) return 0.0;
    Object result =
        registry.functions().callFunction(parseFn, global, new Object[] {registry.fromString(input.view())});
    if (result == null || !registry.isNumber(result)) return 0.0;
    double d = registry.toNumber(result);
    // Infinite or NaN results skip NumberUtils.normalize and are returned as they are.
    return Double.isFinite(d) ? NumberUtils.normalize(d) : d;
  }

  /** Takes positional arguments, or the named properties of a single object argument. */
  public static Object[] readProperties(JsRuntime doc, Object[] args, String... names) {
    Object[] array = new Object[names.length];
    // Positional arguments fill the slots in order. Extra arguments are dropped and missing ones
    // stay null.
    System.arraycopy(args, 0, array, 0, Math.min(args.length, array.length));
    // Only a lone object argument that is not a proxy switches to named mode. For example, a
    // single number argument with names (x, y) stays positional and gives [number, null].
    if (args.length != 1 || !doc.isObject(args[0]) || doc.isProxy(args[0])) return array;
    // Slot 0 is cleared so the object argument itself is not kept as the first value. A name whose
    // property is undefined then stays null.
    array[0] = null;
    Object obj = doc.toObject(args[0]);
    for (int i = 0; i < array.length; i++) {
      Object value = doc.getProperty(obj, names[i]);
      if (!doc.isUndefined(value)) array[i] = value;
    }
    return array;
  }

  /** Whether an optional argument was given: neither left out nor undefined. */
  public static boolean isPresent(JsRuntime doc, Object value) {
    return value != null && !doc.isUndefined(value);
  }

  public static boolean isHostType(ObjectRegistry registry, Object value) {
    // Null is never a host type. Any value the registry classifies as one of the listed kinds
    // counts as one.
    if (value == null) return false;
    return registry.isBoolean(value)
        || registry.isNumber(value)
        || registry.isString(value)
        || registry.isBigInt(value)
        || registry.isObject(value)
        || registry.isFunction(value)
        || registry.isUndefined(value);
  }
}
