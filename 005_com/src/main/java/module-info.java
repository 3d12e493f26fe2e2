/**
 * Image codec module needing desktop imaging and JBIG2, exporting five packages.
 */
module xss.it.imgcodecs {
    requires java.desktop;
    requires org.apache.pdfbox.jbig2;
    exports xss.it.imgcodecs;
    exports xss.it.imgcodecs.filter;
    exports xss.it.imgcodecs.jbig2;
    exports xss.it.imgcodecs.jpx;
    exports xss.it.imgcodecs.icc;
}
