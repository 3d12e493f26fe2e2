/*
 * Backs the dynamic script class "Icon". register defines the class with a constructor and
 * destructor, then binds the "name" accessor to getName and rejectWrite; Java code sets the stored
 * name through setName.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script class "Icon" with one property, "name". Scripts can read it; only Java can change it,
 * through setName.
 */
public final class IconObject extends ScriptObjectBase {
  /**
   * Assigned by register and used by the accessor bindings to check the target's class.
   */
  private static int classId;

  private Chars name;

  public IconObject(Object target, JsRuntime document) {
    super(target, document);
    // name reads as an empty string until setName is called.
    this.name = Chars.EMPTY;
  }

  public static int getClassId() {
    return classId;
  }

  public static void register(ObjectRegistry registry) {
    classId =
        registry.defineClass(
            "Icon",
            JsObjectType.DYNAMIC,
            JsBindings.constructor(IconObject::new),
            JsBindings.destructor());
    applyAccessors(
        registry,
        classId,
        List.of(
            new AccessorSpec(
                "name",
                JsBindings.createGetter(
                    registry,
                    "name",
                    "Icon",
                    IconObject::getClassId,
                    IconObject.class,
                    IconObject::getName),
                JsBindings.createSetter(
                    registry,
                    "name",
                    "Icon",
                    IconObject::getClassId,
                    IconObject.class,
                    IconObject::rejectWrite))));
  }

  /**
   * No null check here; getName calls view() on whatever value is stored.
   */
  public void setName(Chars value) {
    this.name = value;
  }

  /**
   * Builds a new wide string from the current name on each read.
   */
  private ScriptResult getName(JsRuntime document) {
    return ScriptResult.ofValue(document.newWideString(name.view()));
  }

  /**
   * Every script write fails with kReadOnlyError, and the value is ignored.
   */
  private ScriptResult rejectWrite(JsRuntime document, Object value) {
    return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kReadOnlyError);
  }
}
