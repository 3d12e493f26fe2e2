package xss.it.pdf.script.spi;

/** Plug-in point supplying a document JavaScript engine. */
public interface JsEngineProvider {

    /** Engine identifier. */
    String name();

    /** Creates an engine instance with the given limits. */
    JsEngine newEngine(JsEngineConfig config);
}
