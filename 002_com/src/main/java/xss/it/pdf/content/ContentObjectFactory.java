/*
 * Turns parsed page-content records into public content objects and installs itself as the backend
 * of ContentFactory. registerFactories sets a backend whose create calls createObject and whose
 * split calls TextBlockBuilder.buildBlocks. It also sets a wrapper that maps a content object to
 * its context. createObject chooses the object type from the record's kind code and fills it from
 * the record, then attaches the page object, current matrix, flush callback and owner to the
 * result.
 */
package xss.it.pdf.content;

import com.daldevo.it.pdf.ContentFactory;
import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.PageImages;
import com.daldevo.it.pdf.PageObject;
import com.daldevo.it.pdf.PathObject;

import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfRect;

/**
 * Builds the public {@link PdfContentObject}s from parsed page content.
 */
final class ContentObjectFactory {

    /**
     * Registers the object-building backend and the context accessor with {@link ContentFactory}.
     */
    static void registerFactories() {
        ContentFactory.setBackend(new ContentFactory.ContentBackend() {
            @Override
            public PdfContentObject create(PageImages.ImageData image, int streamCode, List<PdfContentObject> children,
                                           PageObject pageObject, Matrix currentMatrix,
                                           Runnable onFlush, MatrixProvider owner) {
                return ContentObjectFactory.createObject(image, streamCode, children, pageObject,
                        currentMatrix, onFlush, owner);
            }

            @Override
            public List<PdfTextBlock> split(List<PdfContentObject> text, MatrixProvider owner) {
                return TextBlockBuilder.buildBlocks(text, owner);
            }
        });
        ContentFactory.setWrapper(PdfContentObject::context);
    }

    static PdfContentObject createObject(PageImages.ImageData image, int streamCode,
            List<PdfContentObject> children, PageObject pageObject, Matrix currentMatrix,
            Runnable onFlush, MatrixProvider owner) {
        // Every kind shares the same bounds, built from the record's position and size.
        PdfRect bounds = new PdfRect(image.x(), image.y(), image.width(), image.height());
        PdfContentObject object;
        // kind codes: 1 text, 2 path, 3 image, 5 form; anything else is a shading
        switch (image.kind()) {
            case 1 -> object = new PdfTextObject(bounds, streamCode,
                    image.text(), image.fontName(), image.fontSize(), fromArgb(image.fillArgb()),
                    image.renderMode());
            // A colour is read only for a part that is drawn, so an unfilled path gets a null fill
            // colour and an unstroked path a null stroke colour.
            case 2 -> object = new PdfPathObject(bounds, streamCode,
                    image.filled(), image.stroked(),
                    image.filled() ? fromArgb(image.fillArgb()) : null,
                    image.stroked() ? fromArgb(image.strokeArgb()) : null,
                    image.lineWidth(), getPathPoints(pageObject), getPathPhase(pageObject));
            case 3 -> object = new PdfImageObject(bounds, streamCode,
                    image.widthPixels(), image.heightPixels(), image.stencil(), image.rgbaData());
            // A null children list becomes an empty list, so a form object never holds null.
            case 5 -> object = new PdfFormObject(bounds, streamCode,
                    children == null ? List.of() : children);
            default -> object = new PdfShadingObject(bounds, streamCode);
        }
        // Attaching happens after the switch, so every kind, shadings included, gets the same
        // context.
        object.attach(pageObject, currentMatrix, onFlush, owner);
        return object;
    }

    /**
     * Returns a copy of the dash array, so later changes to it do not reach the path object; a
     * non-path object or one without a dash pattern gives an empty array.
     */
    private static float[] getPathPoints(PageObject pageObject) {
        if (pageObject instanceof PathObject pattern
                && pattern.strokeStyle != null && pattern.strokeStyle.dashArray != null) {
            return pattern.strokeStyle.dashArray.clone();
        }
        return new float[0];
    }

    /**
     * The phase counts only when a non-empty dash array exists, so a solid line always reports 0.
     */
    private static float getPathPhase(PageObject pageObject) {
        if (pageObject instanceof PathObject pattern
                && pattern.strokeStyle != null && pattern.strokeStyle.dashArray != null
                && pattern.strokeStyle.dashArray.length > 0) {
            return pattern.strokeStyle.dashPhase;
        }
        return 0f;
    }

    /** Converts a packed ARGB colour into a {@link PdfColor}. */
    static PdfColor fromArgb(int argb) {
        // The bytes go to the constructor in the order red, green, blue, alpha. For example,
        // 0x80FF0000 gives (255, 0, 0, 128).
        return new PdfColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }
}
