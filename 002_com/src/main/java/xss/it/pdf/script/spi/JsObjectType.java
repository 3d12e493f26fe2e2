package xss.it.pdf.script.spi;

/**
 * The kind of host object a {@link JsEngine} defines.
 *
 * @see JsEngine#defineObj
 */
public enum JsObjectType {
    /**
     * Passed to both defineObj and newBoundObject.
     */
    DYNAMIC,
    STATIC,
    GLOBAL
}
