/*
 * Converts a parsed annotation model into the matching PdfAnnotation subclass and maps its
 * geometry from page space through the given matrix. createAnnotation picks the class by subtype
 * and fills in the data that subtype carries, using the private helpers below. It then adds rich
 * text and blend mode to markup annotations, applies the shared rectangle, flags, contents, name
 * and color, and finally binds the result to its source model and matrix. The link and
 * file-attachment helpers read the annotation's raw dictionary, while the geometry helpers
 * transform each point or rectangle separately. Absent optional values become empty strings, empty
 * byte arrays or null colors.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.Action;
import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.EmbeddedFiles;
import com.daldevo.it.pdf.FileSpec;
import com.daldevo.it.pdf.FloatRect2;
import com.daldevo.it.pdf.LinkAnnotation;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.CoreDocument;
import com.daldevo.it.pdf.PdfObject;
import com.daldevo.it.pdf.PdfStream;
import com.daldevo.it.pdf.PointF;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.geom.PdfRect;

final class AnnotationFactory {

    /**
     * Bounds and border color are computed before the switch so that every branch shares them.
     * Each branch only sets what its own subtype stores. Popup, link, screen, movie, widget and
     * the later simple subtypes never call setMarkupInfo.
     */
    static PdfAnnotation createAnnotation(AnnotationModel annotation, Matrix matrix) {
        FloatRect2 transformedBounds = matrix.transformRect(annotation.getRect());
        PdfColor borderColor = toColor(annotation.getColor());

        PdfAnnotation result;
        switch (annotation.getSubtype()) {
            // The four text-markup subtypes share the same setup, and the inner switch only
            // chooses the class. Its default can only be SQUIGGLY, because the outer case admits
            // just these four values.
            case HIGHLIGHT, UNDERLINE, STRIKEOUT, SQUIGGLY -> {
                PdfTextMarkupAnnotation markupAnnotation = switch (annotation.getSubtype()) {
                    case HIGHLIGHT -> new PdfHighlightAnnotation();
                    case UNDERLINE -> new PdfUnderlineAnnotation();
                    case STRIKEOUT -> new PdfStrikeOutAnnotation();
                    default -> new PdfSquigglyAnnotation();
                };

                markupAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                // Each quad goes through the same matrix as the annotation bounds, so markup
                // rectangles and bounds stay in the same coordinate space.
                markupAnnotation.storeStrokes(getQuadRects(annotation, matrix));
                result = markupAnnotation;
            }

            case INK -> {
                PdfInkAnnotation inkAnnotation = new PdfInkAnnotation();
                inkAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                List<List<PdfPoint>> inkStrokes = new ArrayList<>();
                // Each stroke is transformed on its own, so stroke boundaries are kept. For
                // example, an ink list with strokes of 3 and 5 points yields two lists of 3 and 5
                // PdfPoints.
                for (List<PointF> strokePoints : annotation.getInkList()) {
                    inkStrokes.add(toPoints(strokePoints, matrix));
                }
                inkAnnotation.storeStrokes(inkStrokes);
                inkAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                result = inkAnnotation;
            }

            case SQUARE, CIRCLE -> {
                // Only SQUARE or CIRCLE reach this switch, so the default always builds a circle.
                PdfShapeAnnotation shapeAnnotation = switch (annotation.getSubtype()) {
                    case SQUARE -> new PdfSquareAnnotation();
                    default -> new PdfCircleAnnotation();
                };

                shapeAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                shapeAnnotation.assignInteriorColor(toColor(annotation.getInteriorColor()));
                shapeAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                result = shapeAnnotation;
            }

            case LINE -> {
                PdfLineAnnotation lineAnnotation = new PdfLineAnnotation();
                lineAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                float[] coords = annotation.getLineCoordinates();
                float startX = 0;
                float startY = 0;
                float endX = 0;
                float endY = 0;
                // Without coordinates the line is stored from (0,0) to (0,0). When coordinates are
                // present, the array is read as x1, y1, x2, y2 and must hold at least four
                // entries.
                if (coords != null) {
                    PointF startPoint = matrix.transformPoint(new PointF(coords[0], coords[1]));
                    PointF endPoint = matrix.transformPoint(new PointF(coords[2], coords[3]));
                    startX = startPoint.getX();
                    startY = startPoint.getY();
                    endX = endPoint.getX();
                    endY = endPoint.getY();
                }

                // The two line-ending names are passed to restoreState in the order getLineEndings
                // returns them, together with the interior color.
                String[] lineStyles = getStateNames(annotation);
                lineAnnotation.restoreState(startX, startY, endX, endY, lineStyles[0], lineStyles[1], toColor(annotation.getInteriorColor()));
                lineAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                result = lineAnnotation;
            }

            case POLYGON -> {
                PdfPolygonAnnotation polygonAnnotation = new PdfPolygonAnnotation();
                polygonAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                polygonAnnotation.assignInteriorColor(toColor(annotation.getInteriorColor()));
                polygonAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                polygonAnnotation.storeVertices(toPoints(annotation.getVertices(), matrix));
                result = polygonAnnotation;
            }

            case POLYLINE -> {
                PdfPolylineAnnotation polylineAnnotation = new PdfPolylineAnnotation();
                polylineAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                // Polylines reuse the same two line-ending names as their marker styles.
                String[] markerStyles = getStateNames(annotation);
                polylineAnnotation.setVerticesAndStyles(
                        toPoints(annotation.getVertices(), matrix), markerStyles[0], markerStyles[1]);
                polylineAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                result = polylineAnnotation;
            }

            case STAMP -> {
                PdfStampAnnotation stampAnnotation = new PdfStampAnnotation();
                stampAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                stampAnnotation.storeSymbol(toText(annotation.getIconName()));
                result = stampAnnotation;
            }

            case CARET -> {
                PdfCaretAnnotation caretAnnotation = new PdfCaretAnnotation();
                caretAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                String caretSymbol = toText(annotation.getCaretSymbol());
                // An empty caret symbol is stored as the name None, so the caret is never given an
                // empty symbol.
                caretAnnotation.storeSymbol(caretSymbol.isEmpty() ? "None" : caretSymbol);
                result = caretAnnotation;
            }

            case TEXT -> {
                PdfTextNoteAnnotation textAnnotation = new PdfTextNoteAnnotation();
                textAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                textAnnotation.assignIconAndOpen(toText(annotation.getIconName()), annotation.isOpen());
                result = textAnnotation;
            }

            case FREETEXT -> {
                PdfFreeTextAnnotation freeTextAnnotation = new PdfFreeTextAnnotation();
                freeTextAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                freeTextAnnotation.restoreAppearance(toText(annotation.getDefaultAppearance()), annotation.getQuadding());
                freeTextAnnotation.setBorderAndDash(annotation.getBorderWidth(), annotation.getDashPattern());
                result = freeTextAnnotation;
            }

            case POPUP -> {
                PdfPopupAnnotation popupAnnotation = new PdfPopupAnnotation();
                popupAnnotation.setOpenState(annotation.isOpen());
                result = popupAnnotation;
            }

            case LINK -> {
                PdfLinkAnnotation linkAnnotation = new PdfLinkAnnotation();
                // Page and URI are resolved separately but cannot both be set. A direct
                // destination with a page forces an empty URI, and a URI action leaves the page as
                // resolved from the direct destination.
                linkAnnotation.setLinkTarget(resolveLinkPage(annotation), getLinkUri(annotation));
                result = linkAnnotation;
            }

            case FILEATTACHMENT -> {
                PdfFileAttachmentAnnotation attachmentAnnotation = new PdfFileAttachmentAnnotation();
                attachmentAnnotation.setMarkupInfo(
                        annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                attachmentAnnotation.storeFile(
                        getAttachmentName(annotation),
                        getAttachmentData(annotation));
                attachmentAnnotation.storeDescription(getAttachmentDescription(annotation));
                attachmentAnnotation.storeIconName(toText(annotation.getIconName()));
                result = attachmentAnnotation;
            }

            case SOUND -> {
                PdfSoundAnnotation soundAnnotation = new PdfSoundAnnotation();
                soundAnnotation.setMarkupInfo(annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                result = soundAnnotation;
            }

            // These subtypes get no extra data here and rely only on the common state applied
            // after the switch.
            case SCREEN -> result = new PdfScreenAnnotation();
            case MOVIE -> result = new PdfMovieAnnotation();
            case WIDGET -> result = new PdfWidgetAnnotation();
            case REDACT -> {
                PdfRedactAnnotation redactAnnotation = new PdfRedactAnnotation();
                redactAnnotation.setMarkupInfo(
                        annotation.getAuthor(), annotation.getSubject(), annotation.getOpacity(), annotation.getCreationDate());
                // Redaction reuses the quad transformation from the text-markup branch, together
                // with the interior color and overlay text.
                redactAnnotation.setRedactionData(
                        getQuadRects(annotation, matrix),
                        toColor(annotation.getInteriorColor()),
                        annotation.getOverlayText());
                result = redactAnnotation;
            }
            case WATERMARK -> result = new PdfWatermarkAnnotation();
            case PRINTERMARK -> result = new PdfPrinterMarkAnnotation();
            case TRAPNET -> result = new PdfTrapNetAnnotation();
            case THREED -> result = new Pdf3DAnnotation();
            case RICHMEDIA -> result = new PdfRichMediaAnnotation();
            case XFAWIDGET -> result = new PdfXfaWidgetAnnotation();
            // Subtypes without a dedicated class fall back to a generic annotation that keeps the
            // subtype's name.
            default -> result = new PdfGenericAnnotation(annotation.getSubtype().getName());
        }

        // This is done after the switch so that every markup subclass receives rich text and blend
        // mode without repeating the call in each branch.
        if (result instanceof PdfMarkupAnnotation markupAnnotation) {
            markupAnnotation.setRichTextAndBlend(annotation.getRichText(), toText(annotation.getBlendMode()));
        }

        // The rectangle is passed as left, bottom, width, height. For example, a rect from (10,20)
        // to (110,70) under an identity matrix gives 10, 20, 100, 50.
        result.restoreState(
                transformedBounds.getLeft(),
                transformedBounds.getBottom(),
                transformedBounds.getWidth(),
                transformedBounds.getHeight(),
                annotation.getFlags(),
                annotation.getContents(),
                annotation.getName(),
                borderColor);
        // Binding comes last, after all state has been restored, and attaches the source model and
        // the matrix used for every transformation above.
        result.bind(annotation, matrix);

        return result;
    }

    /**
     * Uses the first three components, so a non-null array needs at least three entries. Null
     * means no color.
     */
    private static PdfColor toColor(int[] values) {
        return values == null ? null : PdfColor.of(values[0], values[1], values[2]);
    }

    /**
     * The annotation's own destination is tried first, and a negative page number means it did not
     * resolve.
     */
    private static int resolveLinkPage(AnnotationModel annotation) {
        CoreDocument document = annotation.getDocument();
        LinkAnnotation linkAnnotation = new LinkAnnotation(annotation.getDictionary());
        int page = linkAnnotation.getDestination(document).getPageNumber(document);
        if (page < 0) {
            // Fall back to the action's destination unless the action is a URI
            Action action = linkAnnotation.getAction();
            // If the action is absent or is a URI, the negative page is returned unchanged.
            if (action.isPresent() && action.type() != Action.Type.URI) {
                page = action.destination(document).getPageNumber(document);
            }
        }
        return page;
    }

    /**
     * Returns a URI only when the direct destination has no page and the action is a URI action.
     * This mirrors resolveLinkPage, so the two results never both name a target.
     */
    private static String getLinkUri(AnnotationModel annotation) {
        CoreDocument document = annotation.getDocument();
        LinkAnnotation linkAnnotation = new LinkAnnotation(annotation.getDictionary());
        if (linkAnnotation.getDestination(document).getPageNumber(document) >= 0) {
            return "";
        }

        Action action = linkAnnotation.getAction();
        if (!action.isPresent() || action.type() != Action.Type.URI) {
            return "";
        }

        // URI bytes are decoded as UTF-8, whereas names in toText and getStateNames use
        // ISO-8859-1.
        return new String(action.uri(document).toBytes(), StandardCharsets.UTF_8);
    }

    private static String getAttachmentName(AnnotationModel annotation) {
        // FS holds the file specification, and without it the attachment has an empty name.
        PdfObject spec = annotation.getDictionary().getDirectValue(PdfKey.of("FS"));
        if (spec == null) {
            return "";
        }

        return new FileSpec(spec).resolveFileName().toString();
    }

    /**
     * Each absent piece (spec, embedded stream or extracted content) yields an empty array, so
     * this method never returns null.
     */
    private static byte[] getAttachmentData(AnnotationModel annotation) {
        PdfObject spec = annotation.getDictionary().getDirectValue(PdfKey.of("FS"));
        if (spec == null) {
            return new byte[0];
        }

        PdfStream embeddedStream = new FileSpec(spec).getEmbeddedFile();
        if (embeddedStream == null) {
            return new byte[0];
        }

        byte[] content = EmbeddedFiles.extractContent(embeddedStream);
        return content != null ? content : new byte[0];
    }

    private static String getAttachmentDescription(AnnotationModel annotation) {
        PdfObject spec = annotation.getDictionary().getDirectValue(PdfKey.of("FS"));
        // Only a dictionary spec can carry Desc, so any other object type, or a missing FS, gives
        // an empty description.
        if (!(spec instanceof PdfDictionary specDictionary)) {
            return "";
        }

        PdfKey descriptionKey = PdfKey.of("Desc");
        if (!specDictionary.hasKey(descriptionKey)) {
            return "";
        }

        return specDictionary.getString(descriptionKey).toString();
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so names convert byte for byte. A null key
     * gives an empty string.
     */
    static String toText(PdfKey value) {
        return value == null ? "" : new String(value.toBytes(), StandardCharsets.ISO_8859_1);
    }

    private static List<PdfRect> getQuadRects(AnnotationModel annotation, Matrix matrix) {
        List<PdfRect> quads = new ArrayList<>();
        for (FloatRect2 quad : annotation.getQuadRects()) {
            FloatRect2 transformedQuad = matrix.transformRect(quad);
            quads.add(new PdfRect(transformedQuad.getLeft(), transformedQuad.getBottom(),
                    transformedQuad.getWidth(), transformedQuad.getHeight()));
        }
        return quads;
    }

    /**
     * Keeps point order and count, and the list is pre-sized to the input. An empty input gives an
     * empty result.
     */
    private static List<PdfPoint> toPoints(List<PointF> points, Matrix matrix) {
        List<PdfPoint> result = new ArrayList<>(points.size());
        for (PointF point : points) {
            PointF p = matrix.transformPoint(point);
            result.add(new PdfPoint(p.getX(), p.getY()));
        }
        return result;
    }

    /**
     * Expects getLineEndings to return at least two non-null entries, read as start and end in
     * that order.
     */
    private static String[] getStateNames(AnnotationModel annotation) {
        PdfKey[] states = annotation.getLineEndings();
        return new String[]{
                new String(states[0].toBytes(), StandardCharsets.ISO_8859_1),
                new String(states[1].toBytes(), StandardCharsets.ISO_8859_1)
        };
    }
}
