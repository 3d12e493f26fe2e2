/*
 * Binds a dynamic script class "TimerObj", whose instances are built and freed through JsBindings
 * hooks, and keeps a copy of a ScriptTimer's interval.
 */
package com.daldevo.it.pdf;

import xss.it.pdf.script.spi.JsObjectType;

public final class TimerObject extends ScriptObjectBase {

    private static int timerClassId;

    public static int getTimerClassId() {
        return timerClassId;
    }

    private int interval;

    public TimerObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static void register(ObjectRegistry engine) {
        timerClassId = engine.defineObject(
                "TimerObj",
                JsObjectType.DYNAMIC,
                JsBindings.constructor(TimerObject::new),
                JsBindings.destructor());
    }

    /**
     * Copies only the interval, so later changes to the timer are not seen until this is called
     * again.
     */
    public void loadFrom(ScriptTimer timer) {
        this.interval = timer.getInterval();
    }

    public int getInterval() {
        return interval;
    }
}
