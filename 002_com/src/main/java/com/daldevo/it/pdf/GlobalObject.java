/*
 * Backs the script class "global", a store of numbers, booleans, strings, objects and nulls that
 * scripts read and write as plain properties. register defines the class with a destructor that
 * releases the store, adds a setPersistent method and installs a named interceptor. That
 * interceptor routes query, get, set, delete and enumerate on the script object to hasProperty,
 * getProperty, setProperty, deleteProperty and enumerateProperties. At construction,
 * initProperties copies each record of a SettingsStore into the map and onto the script object.
 * Keys are UTF-8 PdfKeys in a sorted map; deleted entries stay in the map with a flag, and every
 * reader skips them.
 */
package com.daldevo.it.pdf;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import xss.it.pdf.script.spi.JsEngine;
import xss.it.pdf.script.spi.JsObjectType;

public final class GlobalObject extends ScriptObjectBase {
  /**
   * Assigned by register; the interceptor uses it to check that a target belongs to this class.
   */
  static int classId;

  /**
   * The comparator keeps keys sorted, so enumerateProperties lists names in key order, not
   * insertion order.
   */
  private final Map<PdfKey, GlobalValue> properties =
      new TreeMap<>((left, right) -> left.compareTo(right.view()));
  /**
   * Field initializers run after super() and before the constructor body, so settings is ready
   * when initProperties reads it.
   */
  private SettingsStore settings = SettingsStore.getInstance(null);

  public GlobalObject(Object target, JsRuntime document) {
    super(target, document);
    initProperties();
  }

  public static int getClassId() {
    return classId;
  }

  public static void register(ObjectRegistry registry) {
    classId =
        registry.defineClass(
            "global",
            JsObjectType.STATIC,
            JsBindings.constructor(GlobalObject::new),
            (ops, object) -> {
              // The destructor releases the store and then clears the host pointer, so later
              // lookups on the script object find no GlobalObject.
              Object hostObject = ops.getHostObject(object);
              if (hostObject instanceof GlobalObject) {
                ((GlobalObject) hostObject).release();
              }

              ops.setHostObject(object, null);
            });
    applyMethods(
        registry,
        classId,
        List.of(
            new MethodSpec(
                "setPersistent",
                JsBindings.createMethod(
                    registry,
                    "setPersistent",
                    "global",
                    GlobalObject::getClassId,
                    GlobalObject.class,
                    GlobalObject::setPersistent))));
    registerInterceptor(registry);
  }

  /**
   * Setting settings to null makes a second call skip the store release.
   */
  private void release() {
    clearProperties();
    if (settings != null) {
      settings.release();
      settings = null;
    }
  }

  /**
   * Every interceptor call converts the script's property name through this, so map keys are
   * always UTF-8 encoded.
   */
  static PdfKey toKey(String text) {
    return Utf8Codec.encodeUtf8(text);
  }

  private static void registerInterceptor(ObjectRegistry registry) {
    registry.setNamedInterceptor(
        classId,
        new JsEngine.NamedInterceptor() {
          @Override
          public boolean query(Object target, String key) {
            GlobalObject host =
                JsBindings.castHostObject(registry, target, GlobalObject.classId, GlobalObject.class);
            // A target that is not a GlobalObject is reported as having no such property.
            if (host == null) {
              return false;
            }

            return host.hasProperty(GlobalObject.toKey(key));
          }

          @Override
          public Object get(Object target, String key) {
            GlobalObject host =
                JsBindings.castHostObject(registry, target, GlobalObject.classId, GlobalObject.class);
            if (host == null) {
              return NOT_INTERCEPTED;
            }

            JsRuntime document = host.getDocument();
            if (document != null) {
              ScriptResult defaultResult = host.getProperty(
                  document,
                  GlobalObject.toKey(key));
              // On error the message is reported through the document and null is returned. A
              // missing or deleted key returns NOT_INTERCEPTED instead.
              if (defaultResult.hasError()) {
                document.reportError(
                    JsErrors.prefixedMessage(
                        "global", "GetProperty", defaultResult.getError()));
                return null;
              } else if (!defaultResult.hasValue()) {
                return NOT_INTERCEPTED;
              }

              return defaultResult.getValue();
            }
            return NOT_INTERCEPTED;
          }

          @Override
          public boolean set(Object target, String key, Object value) {
            GlobalObject host =
                JsBindings.castHostObject(registry, target, GlobalObject.classId, GlobalObject.class);
            if (host == null) {
              return false;
            }

            JsRuntime document = host.getDocument();
            if (document != null) {
              // Returns true even after an error has been reported, so the write counts as
              // handled; it returns false only when there is no host or no document.
              ScriptResult result =
                  host.setProperty(document, GlobalObject.toKey(key), value);
              if (result.hasError()) {
                document.reportError(
                    JsErrors.prefixedMessage(
                        "global", "PutProperty", result.getError()));
              }

              return true;
            }

            return false;
          }

          @Override
          public boolean delete(Object target, String key) {
            GlobalObject host =
                JsBindings.castHostObject(registry, target, GlobalObject.classId, GlobalObject.class);
            if (host == null) {
              return false;
            }

            // Returns false only for a key never stored; a key that is already deleted still
            // returns true.
            return host.deleteProperty(GlobalObject.toKey(key));
          }

          @Override
          public Object enumerate(Object target) {
            GlobalObject host =
                JsBindings.castHostObject(registry, target, GlobalObject.classId, GlobalObject.class);
            if (host == null) {
              return null;
            }

            JsRuntime document = host.getDocument();
            if (document != null) {
              return host.enumerateProperties(document);
            }

            return null;
          }
        });
  }

  boolean hasProperty(PdfKey key) {
    GlobalValue value = properties.get(key);
    return value != null && !value.deleted;
  }

  boolean deleteProperty(PdfKey key) {
    GlobalValue value = properties.get(key);
    if (value == null) {
      return false;
    }

    // Entries stay in the map and are only flagged as deleted.
    value.deleted = true;
    return true;
  }

  /**
   * Builds a fresh script value from the stored fields on each read, except for kObject, which
   * returns the stored object itself.
   */
  ScriptResult getProperty(JsRuntime document, PdfKey key) {
    GlobalValue value = properties.get(key);
    if (value == null || value.deleted) {
      return ScriptResult.empty();
    }

    switch (value.type) {
      case kNumber:
        return ScriptResult.ofValue(document.newNumber(value.numberValue));

      case kBoolean:
        return ScriptResult.ofValue(document.newBoolean(value.boolValue));

      case kString:
        return ScriptResult.ofValue(document.newByteString(value.stringValue.view()));

      case kObject:
        return ScriptResult.ofValue(value.value);

      case kNull:
        return ScriptResult.ofValue(document.newNull());

      default:
        return ScriptResult.empty();
    }
  }

  /**
   * Checks the value's type in a fixed order. Assigning undefined deletes the key: after global.x
   * = undefined, query reports false and enumerate skips x. Any other type yields
   * kObjectTypeError. New entries are created non-persistent, and existing entries keep their
   * flag.
   */
  ScriptResult setProperty(JsRuntime document, PdfKey key, Object value) {
    if (document.isNumber(value)) {
      return putProperty(key, Variant.ValueType.kNumber, document.toNumber(value), false, PdfKey.EMPTY, null, false);
    } else if (document.isBoolean(value)) {
      return putProperty(key, Variant.ValueType.kBoolean, 0.0, document.toBoolean(value), PdfKey.EMPTY, null, false);
    } else if (document.isString(value)) {
      return putProperty(key, Variant.ValueType.kString, 0.0, false, document.toByteString(value), null, false);
    } else if (document.isObject(value)) {
      return putProperty(key, Variant.ValueType.kObject, 0.0, false, PdfKey.EMPTY, document.toObject(value), false);
    } else if (document.isNull(value)) {
      return putProperty(key, Variant.ValueType.kNull, 0.0, false, PdfKey.EMPTY, null, false);
    } else if (document.isUndefined(value)) {
      deleteProperty(key);
      return ScriptResult.empty();
    } else {
      return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kObjectTypeError);
    }
  }

  /**
   * Indices stay contiguous even when entries are skipped: with live a, deleted b and live c, the
   * result is ["a", "c"] at indices 0 and 1.
   */
  Object enumerateProperties(JsRuntime document) {
    Object result = document.newArray();
    int nextIndex = 0;
    for (Map.Entry<PdfKey, GlobalValue> entry : properties.entrySet()) {
      if (entry.getValue().deleted) {
        continue;
      }

      document.setArrayElement(result, nextIndex++, document.newByteString(entry.getKey().view()));
    }

    return result;
  }

  private ScriptResult setPersistent(JsRuntime document, Object[] args) {
    // Scripts must pass exactly two arguments, a name and a flag.
    if (args.length != 2) {
      return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
    }

    // A deleted name gives the same not-found error as a name that was never set.
    GlobalValue value = properties.get(document.toByteString(args[0]));
    if (value == null || value.deleted) {
      return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kGlobalNotFoundError);
    }

    value.persistent = document.toBoolean(args[1]);
    return ScriptResult.empty();
  }

  /**
   * With no document nothing is loaded. Otherwise each setting is both stored in the map, with its
   * persist flag, and set on the script object.
   */
  private void initProperties() {
    JsRuntime document = getDocument();
    if (document == null) {
      return;
    }

    int settingCount = settings.size();
    for (int i = 0; i < settingCount; i++) {
      SettingsStore.Record settingRecord = settings.getRecord(i);
      Setting setting = settingRecord.value;
      switch (setting.type) {
        case kNumber:
          putProperty(
              setting.key,
              Variant.ValueType.kNumber,
              setting.numberValue,
              false,
              PdfKey.EMPTY,
              null,
              settingRecord.persist);
          document.setObjectProperty(getTarget(), setting.key.view(), document.newNumber(setting.numberValue));
          break;

        case kBoolean:
          putProperty(
              setting.key,
              Variant.ValueType.kBoolean,
              0.0,
              setting.boolValue,
              PdfKey.EMPTY,
              null,
              settingRecord.persist);
          document.setObjectProperty(getTarget(), setting.key.view(), document.newBoolean(setting.boolValue));
          break;

        case kString:
          putProperty(
              setting.key,
              Variant.ValueType.kString,
              0.0,
              false,
              setting.stringValue,
              null,
              settingRecord.persist);
          document.setObjectProperty(getTarget(), setting.key.view(), document.newByteString(setting.stringValue.view()));
          break;

        case kObject:
          Object object = document.newObject();
          // If the runtime cannot create an object, this setting is skipped entirely, both in the
          // map and on the script object.
          if (object != null) {
            initObject(object, setting);
            putProperty(
                setting.key,
                Variant.ValueType.kObject,
                0.0,
                false,
                PdfKey.EMPTY,
                object,
                settingRecord.persist);
            document.setObjectProperty(getTarget(), setting.key.view(), object);
          }
          break;

        case kNull:
          putProperty(
              setting.key,
              Variant.ValueType.kNull,
              0.0,
              false,
              PdfKey.EMPTY,
              null,
              settingRecord.persist);
          document.setObjectProperty(getTarget(), setting.key.view(), document.newNull());
          break;

        default:
          break;
      }
    }
  }

  /**
   * Copies children recursively onto the script object only; nested children never enter the
   * properties map.
   */
  private void initObject(Object object, Setting setting) {
    JsRuntime document = getDocument();
    if (document == null) {
      return;
    }

    for (int i = 0; i < setting.children.size(); i++) {
      Setting child = setting.children.get(i);
      switch (child.type) {
        case kNumber:
          document.setObjectProperty(object, child.key.view(), document.newNumber(child.numberValue));
          break;

        case kBoolean:
          document.setObjectProperty(object, child.key.view(), document.newBoolean(child.boolValue));
          break;

        case kString:
          document.setObjectProperty(object, child.key.view(), document.newByteString(child.stringValue.view()));
          break;

        case kObject:
          Object nested = document.newObject();
          if (nested != null) {
            initObject(nested, child);
            document.setObjectProperty(object, child.key.view(), nested);
          }
          break;

        case kNull:
          document.setObjectProperty(object, child.key.view(), document.newNull());
          break;

        default:
          break;
      }
    }
  }

  private void clearProperties() {
    properties.clear();
  }

  /**
   * An empty key is rejected with kUnknownProperty. An existing entry is reused and keeps its
   * persistent flag, and its scalar fields are reset when it was deleted or changes type. For
   * example, a stored number 5 set to "hi" gets numberValue 0, type kString and stringValue "hi".
   * The object reference is only overwritten for kObject.
   */
  private ScriptResult putProperty(
      PdfKey key,
      Variant.ValueType type,
      double doubleValue,
      boolean boolValue,
      PdfKey stringValue,
      Object objectValue,
      boolean persistent) {
    if (key.isEmpty()) {
      return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kUnknownProperty);
    }

    GlobalValue value = properties.get(key);
    if (value != null) {
      if (value.deleted || value.type != type) {
        value.numberValue = 0.0;
        value.boolValue = false;
        value.stringValue = PdfKey.EMPTY;
        value.type = type;
      }

      value.deleted = false;

      switch (type) {
        case kNumber:
          value.numberValue = doubleValue;
          break;

        case kBoolean:
          value.boolValue = boolValue;
          break;

        case kString:
          value.stringValue = stringValue;
          break;

        case kObject:
          value.value = objectValue;
          break;

        default:
          break;
      }

      return ScriptResult.empty();
    }

    GlobalValue createdValue = new GlobalValue();
    createdValue.type = type;
    createdValue.persistent = persistent;
    switch (type) {
      case kNumber:
        createdValue.numberValue = doubleValue;
        break;

      case kBoolean:
        createdValue.boolValue = boolValue;
        break;

      case kString:
        createdValue.stringValue = stringValue;
        break;

      case kObject:
        createdValue.value = objectValue;
        break;

      default:
        break;
    }

    properties.put(key, createdValue);
    return ScriptResult.empty();
  }

  /**
   * value holds the script object for kObject entries; deleted marks a removed entry that stays in
   * the map.
   */
  static final class GlobalValue extends Variant {
    Object value;
    boolean persistent;
    boolean deleted;
  }
}
