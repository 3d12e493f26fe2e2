/**
 * Declares the xss.it.pdf module: it needs imgcodecs, harfbuzz and freetype, reads svg only
 * optionally, exports its API packages and consumes JsEngineProvider services.
 */
module xss.it.pdf {
    // requires static means svg is needed at compile time but may be absent at run time.
    requires static xss.it.svg;
    requires xss.it.imgcodecs;
    requires xss.it.harfbuzz;
    requires xss.it.freetype;

    exports xss.it.pdf;
    exports xss.it.pdf.exceptions;
    exports xss.it.pdf.geom;
    exports xss.it.pdf.document;
    exports xss.it.pdf.action;
    exports xss.it.pdf.render;
    exports xss.it.pdf.text;
    exports xss.it.pdf.outline;
    exports xss.it.pdf.annotations;
    exports xss.it.pdf.font;
    exports xss.it.pdf.form;
    exports xss.it.pdf.structure;
    exports xss.it.pdf.table;
    exports xss.it.pdf.layout;
    exports xss.it.pdf.content;
    exports xss.it.pdf.redact;
    exports xss.it.pdf.stamp;
    exports xss.it.pdf.chart;
    exports xss.it.pdf.barcode;
    exports xss.it.pdf.script;
    exports xss.it.pdf.script.spi;
    uses xss.it.pdf.script.spi.JsEngineProvider;
}
