/*
 * Exposes the script object "app", whose methods read script arguments, turn them into host
 * strings and numbers, and pass them to the engine for dialogs, sound, links, named actions and
 * mail. register defines the class, stores its id in a static field and attaches the methods. Each
 * instance keeps a list of the timers it started. setInterval and setTimeOut add a timer to that
 * list and answer a TimerObj handle. clearInterval and clearTimeOut remove the timers matching
 * such a handle, and the finalizer stops any timers still listed.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script object "app": dialogs, sound, links, named actions, mail and timers, all passed on to the
 * host through the form session.
 */
public final class AppObject extends ScriptObjectBase {

    /** Room for the answer to app.response: 1024 UTF-16 code units; longer answers are cut. */
    private static final int RESPONSE_BYTES = 2048;

    /**
     * Set only by register; makeMethod hands the bindings the getClassId method rather than this
     * value.
     */
    private static int classId;

    /**
     * Filled by startTimer; entries leave only through clearTimer or the finalizer set up in
     * register.
     */
    private final List<ScriptTimer> timers = new ArrayList<>();

    public AppObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static int getClassId() {
        return classId;
    }

    private static MethodSpec makeMethod(ObjectRegistry registry, String name, JsBindings.CallHandler<AppObject> handler) {
        return new MethodSpec(name, JsBindings.createMethod(registry, name, "app",
                AppObject::getClassId, AppObject.class, handler));
    }

    /** Registered with a finalizer that stops the timers still running when the runtime goes. */
    public static void register(ObjectRegistry registry) {
        // The finalizer stops and forgets this instance's timers only when the host object is an
        // AppObject, then detaches the host object whatever its type.
        classId = registry.defineObject("app", JsObjectType.STATIC,
                JsBindings.constructor(AppObject::new),
                (ops, object) -> {
                    if (ops.getHostObject(object) instanceof AppObject app) {
                        app.timers.forEach(ScriptTimer::stop);
                        app.timers.clear();
                    }
                    ops.setHostObject(object, null);
                });
        // clearInterval and clearTimeOut share one handler, since both only stop the timers a
        // handle names.
        applyMethods(registry, classId, List.of(
                makeMethod(registry, "alert", AppObject::alert),
                makeMethod(registry, "beep", AppObject::beep),
                makeMethod(registry, "clearInterval", AppObject::clearTimer),
                makeMethod(registry, "clearTimeOut", AppObject::clearTimer),
                makeMethod(registry, "execMenuItem", AppObject::execMenuItem),
                makeMethod(registry, "launchURL", AppObject::launchUrl),
                makeMethod(registry, "mailMsg", AppObject::mailMsg),
                makeMethod(registry, "response", AppObject::response),
                makeMethod(registry, "setInterval", AppObject::setInterval),
                makeMethod(registry, "setTimeOut", AppObject::setTimeOut)));
    }

    private static Chars stringArg(JsRuntime doc, Object value) {
        // An absent argument becomes Chars.EMPTY rather than an error, so optional strings such as
        // a title default to empty.
        return JsBindings.isPresent(doc, value) ? doc.toWideString(value) : Chars.EMPTY;
    }

    /**
     * alert(cMsg, nIcon, nType, cTitle): nIcon 0 error, 1 warning, 2 question, 3 status; nType 0
     * OK, 1 OK/Cancel, 2 Yes/No, 3 Yes/No/Cancel. Answers 1 OK, 2 Cancel, 3 No or 4 Yes.
     */
    private ScriptResult alert(JsRuntime doc, Object[] args) {
        // The indexes into props below follow the order of these names.
        Object[] props = JsBindings.readProperties(doc, args, "cMsg", "nIcon", "nType", "cTitle");
        // Only cMsg is required; when absent, icon and type fall back to 0, the error icon with an
        // OK button.
        if (!JsBindings.isPresent(doc, props[0])) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        int icon = JsBindings.isPresent(doc, props[1]) ? doc.toInt32(props[1]) : 0;
        int type = JsBindings.isPresent(doc, props[2]) ? doc.toInt32(props[2]) : 0;
        int answer = doc.getEngine().showDialog(doc.toWideString(props[0]), stringArg(doc, props[3]), type, icon);
        return ScriptResult.ofValue(doc.newNumber(answer));
    }

    private ScriptResult beep(JsRuntime doc, Object[] args) {
        // With no argument the sound type is 0; any extra arguments are ignored.
        doc.getEngine().playSound(args.length > 0 ? doc.toInt32(args[0]) : 0);
        return ScriptResult.empty();
    }

    /** response(cQuestion, cTitle, cDefault, bPassword, cLabel): the answer, or null when cancelled. */
    private ScriptResult response(JsRuntime doc, Object[] args) {
        Object[] props = JsBindings.readProperties(doc, args, "cQuestion", "cTitle", "cDefault", "bPassword", "cLabel");
        // The dialog masks its input only when bPassword is given and converts to true.
        boolean password = JsBindings.isPresent(doc, props[3]) && doc.toBoolean(props[3]);
        byte[] answer = new byte[RESPONSE_BYTES];
        // The engine writes the answer into the buffer and returns its length in bytes, which is
        // decoded below as UTF-16LE.
        int length = doc.getEngine().showInputDialog(stringArg(doc, props[0]), stringArg(doc, props[1]),
                stringArg(doc, props[2]), stringArg(doc, props[4]), password, answer);
        // A length of zero or less is taken as a cancelled dialog, answered with null.
        if (length <= 0) {
            return ScriptResult.ofValue(doc.newNull());
        }
        // Clearing the low bit drops a lone trailing byte so only whole code units are decoded: a
        // length of 7 becomes 6, three characters.
        return ScriptResult.ofValue(doc.newString(new String(answer, 0, length & ~1, StandardCharsets.UTF_16LE)));
    }

    private ScriptResult launchUrl(JsRuntime doc, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        // The second argument is read only when given; the engine gets 1 for a new frame, else 0.
        boolean newFrame = args.length > 1 && doc.toBoolean(args[1]);
        doc.getEngine().openUri(doc.toByteString(args[0]), newFrame ? 1 : 0);
        return ScriptResult.empty();
    }

    /** Runs a named action such as "NextPage". */
    private ScriptResult execMenuItem(JsRuntime doc, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        doc.getEngine().runNamedAction(doc.toByteString(args[0]));
        return ScriptResult.empty();
    }

    /** mailMsg(bUI, cTo, cCc, cBcc, cSubject, cMsg), sent with no attachment. */
    private ScriptResult mailMsg(JsRuntime doc, Object[] args) {
        Object[] props = JsBindings.readProperties(doc, args, "bUI", "cTo", "cCc", "cBcc", "cSubject", "cMsg");
        // Unlike bPassword, bUI defaults to true, so only an explicit false turns the mail dialog
        // off.
        boolean ui = !JsBindings.isPresent(doc, props[0]) || doc.toBoolean(props[0]);
        // The engine takes to, subject, cc, bcc and message in that order, not the script's order;
        // the empty byte array is the attachment.
        doc.getEngine().sendDocument(new byte[0], ui, stringArg(doc, props[1]), stringArg(doc, props[4]),
                stringArg(doc, props[2]), stringArg(doc, props[3]), stringArg(doc, props[5]));
        return ScriptResult.empty();
    }

    private ScriptResult setInterval(JsRuntime doc, Object[] args) {
        return startTimer(doc, args, true);
    }

    private ScriptResult setTimeOut(JsRuntime doc, Object[] args) {
        return startTimer(doc, args, false);
    }

    /** (cExpr, nMilliseconds): starts a timer and answers the TimerObj that names it. */
    private ScriptResult startTimer(JsRuntime doc, Object[] args, boolean repeating) {
        // The expression and the delay are both required.
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        ScriptTimer timer = new ScriptTimer(doc, doc.toWideString(args[0]), doc.toInt32(args[1]), repeating);
        timers.add(timer);
        Object timerObj = doc.createObject(TimerObject.getTimerClassId(), JsObjectType.DYNAMIC);
        // The new object must carry a TimerObject as its host object, or the call fails with a
        // bad-object error.
        if (!(doc.getHostObject(timerObj) instanceof TimerObject handle)) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kBadObjectError);
        }
        // clearTimer later matches timers by the interval this handle reports.
        handle.loadFrom(timer);
        return ScriptResult.ofValue(timerObj);
    }

    /** Stops the timer a TimerObj names; anything else is a type error. */
    private ScriptResult clearTimer(JsRuntime doc, Object[] args) {
        if (args.length != 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        // Values that are not objects skip the cast, so numbers or strings reach the type error
        // below.
        TimerObject handle = doc.isObject(args[0])
                ? JsBindings.castHostObject(doc, args[0], TimerObject.getTimerClassId(), TimerObject.class) : null;
        if (handle == null) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kTypeError);
        }
        // Matching is by equal interval, so every listed timer with the handle's interval is
        // stopped and removed, not just one.
        timers.removeIf(timer -> {
            if (timer.getInterval() != handle.getInterval()) {
                return false;
            }
            timer.stop();
            return true;
        });
        return ScriptResult.empty();
    }
}
