/*
 * Exports a document's annotations, except widgets, links and popups, as FDF or XFDF bytes.
 * collect walks the pages in order and pairs each kept annotation dictionary with its zero-based
 * page index. exportFdf deep-copies each dictionary, leaving out the back-references, into an FDF
 * /Annots array. exportXfdf reads each dictionary through AnnotationModel and turns it into an XML
 * element with toElement. The helper methods below format numbers, points and colours as attribute
 * text.
 */
package com.daldevo.it.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports the comments of a document (its markup annotations: every annotation but widgets, links
 * and popups) as FDF or XFDF, each with the index of its page.
 */
public final class AnnotationExporter {
    private static final PdfKey ANNOTS_KEY = PdfKey.of("Annots");
    private static final PdfKey SUBTYPE_KEY = PdfKey.of("Subtype");
    private static final PdfKey PAGE_KEY = PdfKey.of("Page");
    private static final PdfKey FILE_KEY = PdfKey.of("F");
    /**
     * Matched against the raw /Subtype text, so the comparison is case-sensitive.
     */
    private static final Set<String> SKIPPED = Set.of("Widget", "Link", "Popup");
    /** Entries that point into the document and have no meaning in an FDF file. */
    private static final Set<PdfKey> DROPPED = Set.of(PdfKey.of("P"), PdfKey.of("Parent"),
        PdfKey.of("Popup"), PdfKey.of("IRT"), PdfKey.of("AP"));
    /**
     * The array index is the bit position in /F. For example /F 4 sets bit 2 and gives "print",
     * and /F 6 gives "hidden,print".
     */
    private static final String[] FLAG_NAMES = {"invisible", "hidden", "print", "nozoom", "norotate",
        "noview", "readonly", "locked", "togglenoview", "lockedcontents"};

    private AnnotationExporter() {
    }

    /** The page index and dictionary of every exported annotation, in page order. */
    private static List<Object[]> collect(CoreDocument document) {
        // Each entry is {Integer page index, annotation dictionary}, and both export methods cast
        // it back in that order.
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < document.getPageCount(); i++) {
            PdfDictionary page = document.getPage(i);
            // A missing page or a page without /Annots adds nothing, so the loop below runs zero
            // times.
            PdfArray annots = page != null ? page.getArray(ANNOTS_KEY) : null;
            for (int j = 0; annots != null && j < annots.size(); j++) {
                // Array entries for which getDictionary returns null are passed over, as are the
                // subtypes in SKIPPED.
                PdfDictionary annot = annots.getDictionary(j);
                if (annot != null && !SKIPPED.contains(
                        new String(annot.getNameObject(SUBTYPE_KEY).toBytes(), StandardCharsets.ISO_8859_1))) {
                    found.add(new Object[] {i, annot});
                }
            }
        }
        return found;
    }

    /**
     * The annotations as an FDF file: /FDF /Annots holds a copy of each dictionary with /Page.
     *
     * @param fileName the PDF the data belongs to, written as /F; null or empty for none
     */
    public static byte[] exportFdf(CoreDocument document, Chars fileName) {
        FdfData fdf = FdfData.create();
        PdfDictionary dict = fdf.getDict();
        if (fileName != null && !fileName.isEmpty()) {
            // The file name is written as a hex string holding the bytes of the Chars view.
            dict.put(FILE_KEY, new PdfHexString(fileName.view()));
        }
        PdfArray annots = new PdfArray();
        for (Object[] entry : collect(document)) {
            PdfDictionary source = (PdfDictionary) entry[1];
            PdfDictionary copy = new PdfDictionary();
            for (PdfKey key : source.keys()) {
                if (DROPPED.contains(key)) {
                    continue;
                }
                // Each entry gets a new identity-based set, so the objects visited while copying
                // one value do not affect the copy of the next.
                Set<PdfObject> visited = Collections.newSetFromMap(new IdentityHashMap<>());
                PdfObject value = source.getValue(key).copyRecursive(true, visited);
                // An entry whose recursive copy comes back null is left out of the copy.
                if (value != null) {
                    copy.put(key, value);
                }
            }
            // Put after the copy loop, so the zero-based page index from collect replaces any
            // /Page the source had.
            copy.put(PAGE_KEY, new PdfNumber((Integer) entry[0]));
            annots.add(copy);
        }
        dict.put(ANNOTS_KEY, annots);
        return fdf.toBytes();
    }

    /**
     * The annotations as XFDF: one element per annotation, named after its subtype, with its
     * page, rectangle, colours, author, dates, flags and geometry, and its contents.
     *
     * @param fileName the PDF the data belongs to, written as {@code <f href>}; null or empty for none
     */
    public static byte[] exportXfdf(CoreDocument document, Chars fileName) {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = xml.createElementNS("http://ns.adobe.com/xfdf/", "xfdf");
            // Keeps whitespace in text content, such as the contents element, as written.
            root.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
            xml.appendChild(root);
            if (fileName != null && !fileName.isEmpty()) {
                Element file = xml.createElementNS("http://ns.adobe.com/xfdf/", "f");
                file.setAttribute("href", fileName.toString());
                root.appendChild(file);
            }
            Element annots = xml.createElementNS("http://ns.adobe.com/xfdf/", "annots");
            root.appendChild(annots);
            for (Object[] entry : collect(document)) {
                // Passing false keeps the model from generating an appearance and from putting the
                // generated-appearance mark into the dictionary during an export.
                annots.appendChild(toElement(xml, new AnnotationModel((PdfDictionary) entry[1], document, false),
                    (Integer) entry[0]));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(xml), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception unwritable) {
            throw new IllegalStateException("the XFDF could not be written", unwritable);
        }
    }

    private static Element toElement(Document xml, AnnotationModel model, int page) {
        PdfDictionary dict = model.getDictionary();
        String subtype = new String(dict.getNameObject(SUBTYPE_KEY).toBytes(), StandardCharsets.ISO_8859_1);
        // The element name is the lower-cased subtype, so "FreeText" gives freetext and
        // "StrikeOut" gives strikeout.
        Element element = xml.createElementNS("http://ns.adobe.com/xfdf/", subtype.toLowerCase(Locale.ROOT));
        element.setAttribute("page", Integer.toString(page));
        FloatRect2 rect = model.getRect();
        // The order is left, bottom, right, top of the normalized rectangle. For example, a /Rect
        // of [110 70 10 20] gives "10,20,110,70".
        element.setAttribute("rect", numbers(rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop()));
        setIf(element, "color", hex(model.getColor()));
        setIf(element, "interior-color", hex(model.getInteriorColor()));
        setIf(element, "title", model.getAuthor());
        setIf(element, "subject", model.getSubject());
        setIf(element, "name", model.getName());
        setIf(element, "date", model.getModificationDate());
        setIf(element, "creationdate", model.getCreationDate());
        List<String> flags = new ArrayList<>();
        for (int bit = 0; bit < FLAG_NAMES.length; bit++) {
            // Only bits 0 to 9 are tested, so higher flag bits are not exported.
            if ((model.getFlags() & (1 << bit)) != 0) {
                flags.add(FLAG_NAMES[bit]);
            }
        }
        // With no flags set, the join gives an empty string and setIf writes no attribute.
        setIf(element, "flags", String.join(",", flags));
        // Opacity is written only when it differs from the default of 1 that getOpacity returns
        // for a missing /CA.
        if (model.getOpacity() != 1f) {
            element.setAttribute("opacity", numbers(model.getOpacity()));
        }
        // getBorderWidth returns 1 when neither entry exists, so the width is written only when
        // the annotation actually declares a border.
        if (dict.hasKey(PdfKey.of("BS")) || dict.hasKey(PdfKey.of("Border"))) {
            element.setAttribute("width", numbers(model.getBorderWidth()));
        }
        setIf(element, "icon", new String(model.getIconName().toBytes(), StandardCharsets.ISO_8859_1));
        PdfArray quads = dict.getArray(PdfKey.of("QuadPoints"));
        if (quads != null) {
            // The coords attribute holds every number in /QuadPoints, in order: eight per
            // quadrilateral.
            element.setAttribute("coords", numbers(PdfFunction.readFloats(quads, quads.size())));
        }
        float[] line = model.getLineCoordinates();
        if (line != null) {
            // getLineCoordinates returns null for fewer than four values, so indices 0 to 3 are
            // safe to read here.
            element.setAttribute("start", numbers(line[0], line[1]));
            element.setAttribute("end", numbers(line[2], line[3]));
        }
        List<PointF> vertices = model.getVertices();
        if (!vertices.isEmpty()) {
            element.appendChild(textElement(xml, "vertices", points(vertices)));
        }
        List<List<PointF>> ink = model.getInkList();
        if (!ink.isEmpty()) {
            Element inkList = xml.createElementNS("http://ns.adobe.com/xfdf/", "inklist");
            for (List<PointF> stroke : ink) {
                inkList.appendChild(textElement(xml, "gesture", points(stroke)));
            }
            element.appendChild(inkList);
        }
        if (!model.getContents().isEmpty()) {
            element.appendChild(textElement(xml, "contents", model.getContents()));
        }
        return element;
    }

    private static Element textElement(Document xml, String name, String text) {
        Element element = xml.createElementNS("http://ns.adobe.com/xfdf/", name);
        element.setTextContent(text);
        return element;
    }

    private static void setIf(Element element, String name, String value) {
        if (value != null && !value.isEmpty()) {
            element.setAttribute(name, value);
        }
    }

    private static String hex(int[] rgb) {
        // Reads the first three components as 0 to 255 values. For example, {255, 128, 0} gives
        // "#FF8000".
        return rgb == null ? null : String.format(Locale.ROOT, "#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }

    /** "x1,y1;x2,y2;...". */
    private static String points(List<PointF> points) {
        List<String> pairs = new ArrayList<>();
        for (PointF point : points) {
            pairs.add(numbers(point.getX(), point.getY()));
        }
        return String.join(";", pairs);
    }

    private static String numbers(float... values) {
        List<String> parts = new ArrayList<>();
        for (float value : values) {
            // Whole values are written without a fraction: 12.0 gives "12", while 12.5 gives
            // "12.5" through Float.toString, which does not depend on the locale.
            parts.add(value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value));
        }
        return String.join(",", parts);
    }
}
