/*
 * Exposes the running event to scripts as accessor properties on one static script object. Every
 * getter and setter looks up the runtime's current scope at call time, so one object reflects
 * whichever event is in progress and reports a bad-object error when none is. The writable
 * properties (change, rc, selStart, selEnd, value) write straight through to that dispatcher, and
 * all others share setReadOnly. register fills classId, which every generated accessor reaches
 * through getClassId.
 */
package com.daldevo.it.pdf;

import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script object "event": the state of the event being handled, read from the document's current
 * scope. {@code value} is the field value an event supplies (format, calculate, focus, keystroke
 * and validate events do); {@code change} is the text a keystroke inserts; {@code rc} is whether
 * the event is accepted.
 */
public final class EventObject extends ScriptObjectBase {

    /**
     * Set by register from defineObject; it is 0 until register has run, so getClassId is only
     * meaningful after registration.
     */
    private static int classId;

    public EventObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static int getClassId() {
        return classId;
    }

    /**
     * Wraps a getter and setter under one property name, giving both the class name "event", the
     * getClassId reference and EventObject.class, so the handlers run as instance methods of this
     * class.
     */
    private static AccessorSpec makeProperty(ObjectRegistry registry, String name,
            JsBindings.GetHandler<EventObject> getter, JsBindings.SetHandler<EventObject> setter) {
        return new AccessorSpec(name,
                JsBindings.createGetter(registry, name, "event", EventObject::getClassId, EventObject.class, getter),
                JsBindings.createSetter(registry, name, "event", EventObject::getClassId, EventObject.class, setter));
    }

    public static void register(ObjectRegistry registry) {
        // The constructor binding builds an EventObject around a target and the runtime, through
        // the two-argument constructor.
        classId = registry.defineObject("event", JsObjectType.STATIC,
                JsBindings.constructor(EventObject::new), JsBindings.destructor());
        // Fourteen properties: five are writable (change, rc, selEnd, selStart, value); the other
        // nine reject writes through setReadOnly.
        applyAccessors(registry, classId, List.of(
                makeProperty(registry, "change", EventObject::getChange, EventObject::setChange),
                makeProperty(registry, "changeEx", EventObject::getChangeEx, EventObject::setReadOnly),
                makeProperty(registry, "modifier", EventObject::getModifier, EventObject::setReadOnly),
                makeProperty(registry, "name", EventObject::getName, EventObject::setReadOnly),
                makeProperty(registry, "rc", EventObject::getRc, EventObject::setRc),
                makeProperty(registry, "selEnd", EventObject::getSelEnd, EventObject::setSelEnd),
                makeProperty(registry, "selStart", EventObject::getSelStart, EventObject::setSelStart),
                makeProperty(registry, "shift", EventObject::getShift, EventObject::setReadOnly),
                makeProperty(registry, "source", EventObject::getSource, EventObject::setReadOnly),
                makeProperty(registry, "target", EventObject::getTargetObject, EventObject::setReadOnly),
                makeProperty(registry, "targetName", EventObject::getTargetName, EventObject::setReadOnly),
                makeProperty(registry, "type", EventObject::getType, EventObject::setReadOnly),
                makeProperty(registry, "value", EventObject::getValue, EventObject::setValue),
                makeProperty(registry, "willCommit", EventObject::getWillCommit, EventObject::setReadOnly)));
    }

    /**
     * Returned when no event scope is active, and also by target, source and value when the scope
     * lacks the field or value they need.
     */
    private static ScriptResult noEvent() {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kBadObjectError);
    }

    /**
     * Ignores both arguments, so any write to a read-only property fails with a read-only error
     * and leaves the event unchanged.
     */
    private ScriptResult setReadOnly(JsRuntime doc, Object value) {
        return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kReadOnlyError);
    }

    private ScriptResult getChange(JsRuntime doc) {
        // The scope is looked up on each access rather than cached, so a stored event object still
        // tracks the event currently running.
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newString(event.getChange().view()));
    }

    private ScriptResult setChange(JsRuntime doc, Object value) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        // The script value is converted to a wide string by the runtime before it replaces the
        // pending change text.
        event.setChange(doc.toWideString(value));
        return ScriptResult.empty();
    }

    private ScriptResult getChangeEx(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newString(event.getChangeEx().view()));
    }

    private ScriptResult getModifier(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        // modifier reports only the ctrl flag; the shift flag is exposed separately by getShift.
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newBoolean(event.isCtrlDown()));
    }

    private ScriptResult getShift(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newBoolean(event.isShiftDown()));
    }

    private ScriptResult getWillCommit(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newBoolean(event.isWillCommit()));
    }

    private ScriptResult getName(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        // name and type come back as byte strings, whereas change, changeEx, targetName and value
        // are built from wide text views.
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newByteString(event.getEventName()));
    }

    private ScriptResult getType(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newByteString(event.getEventCategory()));
    }

    /** The field's full name for field events, the script's name for document-level scripts. */
    private ScriptResult getTargetName(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newString(event.getTargetName().view()));
    }

    private ScriptResult getRc(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newBoolean(event.isAccepted()));
    }

    private ScriptResult setRc(JsRuntime doc, Object value) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        // The value goes through the runtime's boolean conversion, so any script value, not only
        // true or false, can set rc.
        event.setAccepted(doc.toBoolean(value));
        return ScriptResult.empty();
    }

    private ScriptResult getSelStart(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newNumber(event.getSelectionStart()));
    }

    private ScriptResult setSelStart(JsRuntime doc, Object value) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        // The script value is coerced to a 32-bit integer before it is stored as the selection
        // start; selEnd below follows the same path.
        event.setSelectionStart(doc.toInt32(value));
        return ScriptResult.empty();
    }

    private ScriptResult getSelEnd(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        return event == null ? noEvent() : ScriptResult.ofValue(doc.newNumber(event.getSelectionEnd()));
    }

    private ScriptResult setSelEnd(JsRuntime doc, Object value) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        event.setSelectionEnd(doc.toInt32(value));
        return ScriptResult.empty();
    }

    /** Undefined for events that supply no value, such as the document and page events. */
    private ScriptResult getValue(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        return event.hasValue() ? ScriptResult.ofValue(doc.newString(event.getValue().view())) : ScriptResult.empty();
    }

    private ScriptResult setValue(JsRuntime doc, Object value) {
        EventDispatcher event = doc.currentScope();
        // An event without a value gives the same bad-object error as a missing scope, so a script
        // cannot tell the two cases apart.
        if (event == null || !event.hasValue()) {
            return noEvent();
        }
        event.setValue(doc.toWideString(value));
        return ScriptResult.empty();
    }

    /** The field object of the event's field; the document for other events. */
    private ScriptResult getTargetObject(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        // The category is compared with the PDF name Field; any other category returns before the
        // field lookup is attempted.
        if (!event.getEventCategory().equals(PdfName.ofAscii("Field"))) {
            return ScriptResult.ofValue(doc.getGlobalObject());
        }
        FormFieldObject field = event.getTargetFieldObject();
        // A Field event with no field object gives the bad-object error; otherwise the script
        // receives the wrapper's target, not the wrapper itself.
        return field == null ? noEvent() : ScriptResult.ofValue(field.getTarget());
    }

    /** The field object of the field that caused a calculation. */
    private ScriptResult getSource(JsRuntime doc) {
        EventDispatcher event = doc.currentScope();
        if (event == null) {
            return noEvent();
        }
        // Unlike target, no category check is made: any event with a source field object returns
        // it, and any without one gives the bad-object error.
        FormFieldObject field = event.getSourceFieldObject();
        return field == null ? noEvent() : ScriptResult.ofValue(field.getTarget());
    }
}
