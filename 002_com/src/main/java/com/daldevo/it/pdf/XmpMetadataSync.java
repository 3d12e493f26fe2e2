/*
 * Copies eight fields of the PDF information dictionary into the XMP packet of the catalog's
 * /Metadata stream. sync parses the packet with namespaces and, for each PAIRS row, reads the Info
 * value and turns dates into XMP form. setProperty then updates the first rdf:Description that
 * already holds the property, or appends it to the first one. The stream is rewritten only when at
 * least one value differed. The result is the stream's object number, or 0 when nothing changed or
 * any step failed.
 */
package com.daldevo.it.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Brings the catalog's XMP metadata packet in line with the document information dictionary
 * before a save: title, author, subject, keywords, creator, producer and the two dates, in the
 * properties that PDF/A pairs with them.
 */
public final class XmpMetadataSync {
    /**
     * Properties are matched by these namespace URIs, not by the prefixes the packet uses.
     */
    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String XMP = "http://ns.adobe.com/xap/1.0/";
    private static final String PDF = "http://ns.adobe.com/pdf/1.3/";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";

    /** Info key, namespace, prefix, property, and how the value is held. */
    private static final String[][] PAIRS = {
        {"Title", DC, "dc", "title", "Alt"},
        {"Author", DC, "dc", "creator", "Seq"},
        {"Subject", DC, "dc", "description", "Alt"},
        {"Keywords", PDF, "pdf", "Keywords", "Text"},
        {"Creator", XMP, "xmp", "CreatorTool", "Text"},
        {"Producer", PDF, "pdf", "Producer", "Text"},
        {"CreationDate", XMP, "xmp", "CreateDate", "Date"},
        {"ModDate", XMP, "xmp", "ModifyDate", "Date"},
    };

    /**
     * Only the year is required, and each later two-digit field is optional. Groups 1 to 6 are the
     * date and time, group 7 is the zone sign, and groups 8 and 9 are the offset.
     */
    private static final Pattern PDF_DATE = Pattern.compile(
        "(?:D:)?(\\d{4})(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?(\\d{2})?([Zz+-])?(\\d{2})?'?(\\d{2})?'?");

    private XmpMetadataSync() {
    }

    /**
     * Updates the metadata stream.
     *
     * @return the object number of the metadata stream when it was changed, else 0
     */
    public static int sync(CoreDocument document) {
        // sync returns 0 when the root, its /Metadata stream or the Info dictionary is absent.
        PdfDictionary root = document.getRootDictionary();
        PdfDictionary info = document.getInfoDict();
        PdfStream metadata = root != null ? root.getIndirect(PdfKey.of("Metadata")) : null;
        if (metadata == null || info == null) {
            return 0;
        }
        Document xml = parse(metadata);
        // A packet that is not well-formed is left as it is.
        if (xml == null) {
            return 0;
        }
        NodeList descriptions = xml.getElementsByTagNameNS(RDF, "Description");
        if (descriptions.getLength() == 0) {
            return 0;
        }
        boolean changed = false;
        for (String[] pair : PAIRS) {
            // Only values for which isHexString holds are copied; every other kind of value is
            // skipped.
            PdfObject value = info.getDirectValue(PdfKey.of(pair[0]));
            if (value == null || !value.isHexString()) {
                continue;
            }
            String text = value.getRange().toString();
            // A date that does not parse skips only that row; the other rows are still written.
            if (pair[4].equals("Date")) {
                text = toXmpDate(text);
                if (text == null) {
                    continue;
                }
            }
            // Every row is processed whatever the earlier results were; one change is enough to
            // mark the packet dirty.
            changed |= setProperty(xml, descriptions, pair, text);
        }
        if (!changed) {
            return 0;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            var transformer = TransformerFactory.newInstance().newTransformer();
            // The packet is written without an XML declaration, in UTF-8.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(xml), new StreamResult(out));
            metadata.setUnfilteredData(out.toByteArray());
        } catch (Exception unwritable) {
            // If serialising fails, 0 is returned and the stream keeps its old data, even though
            // the DOM was already changed.
            return 0;
        }
        return metadata.getObjectNumber();
    }

    /** The packet of a metadata stream, parsed with namespaces; null when it is not well-formed. */
    static Document parse(PdfStream metadata) {
        StreamDecoder decoder = new StreamDecoder(metadata);
        // decode must run before decodedArray is read.
        decoder.decode();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                XmpValidator.decodeToUtf8(decoder.decodedArray())));
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Sets one property, as an attribute where the packet holds it so, else as an element. */
    private static boolean setProperty(Document xml, NodeList descriptions, String[] pair,
            String text) {
        // Within each Description the attribute form is checked before the element form, and the
        // first Description holding the property is the only one changed.
        for (int i = 0; i < descriptions.getLength(); i++) {
            Element description = (Element) descriptions.item(i);
            if (description.hasAttributeNS(pair[1], pair[3])) {
                if (text.equals(description.getAttributeNS(pair[1], pair[3]))) {
                    // When the value is already equal, false is returned so an unchanged packet is
                    // not rewritten.
                    return false;
                }
                description.setAttributeNS(pair[1], pair[2] + ":" + pair[3], text);
                return true;
            }
            NodeList found = description.getElementsByTagNameNS(pair[1], pair[3]);
            if (found.getLength() > 0) {
                Element property = (Element) found.item(0);
                if (text.equals(valueOf(property, pair[4]))) {
                    return false;
                }
                // The old element is replaced whatever its shape, and the new one takes the form
                // given in PAIRS.
                description.replaceChild(newProperty(xml, pair, text), property);
                return true;
            }
        }
        // When no Description holds the property, it is added to the first one as an element.
        descriptions.item(0).appendChild(newProperty(xml, pair, text));
        return true;
    }

    /** The text of a simple property, or of the single or x-default item of an array. */
    private static String valueOf(Element property, String form) {
        if (form.equals("Text") || form.equals("Date")) {
            return property.getTextContent();
        }
        NodeList items = property.getElementsByTagNameNS(RDF, "li");
        // An empty array or one with several items gives null, which never equals the text, so
        // such a property is always rewritten.
        if (items.getLength() != 1) {
            return null;
        }
        Element item = (Element) items.item(0);
        if (form.equals("Alt") && !"x-default".equals(item.getAttributeNS(XML, "lang"))) {
            return null;
        }
        return item.getTextContent();
    }

    private static Node newProperty(Document xml, String[] pair, String text) {
        Element property = xml.createElementNS(pair[1], pair[2] + ":" + pair[3]);
        if (pair[4].equals("Text") || pair[4].equals("Date")) {
            property.setTextContent(text);
            return property;
        }
        // An Alt or Seq value becomes an array with one item. For example, Author "A" becomes
        // dc:creator, holding rdf:Seq, holding rdf:li "A".
        Element array = xml.createElementNS(RDF, "rdf:" + pair[4]);
        Element item = xml.createElementNS(RDF, "rdf:li");
        if (pair[4].equals("Alt")) {
            item.setAttributeNS(XML, "xml:lang", "x-default");
        }
        item.setTextContent(text);
        array.appendChild(item);
        property.appendChild(array);
        return property;
    }

    /** "D:20240102030405+01'00'" becomes "2024-01-02T03:04:05+01:00"; null when unreadable. */
    private static String toXmpDate(String pdfDate) {
        // matches() requires the whole trimmed string to fit the pattern, so trailing text makes
        // the date unreadable.
        Matcher m = PDF_DATE.matcher(pdfDate.trim());
        if (!m.matches()) {
            return null;
        }
        StringBuilder out = new StringBuilder(m.group(1));
        // A missing month or day becomes "01". For example, "D:2024" gives "2024-01-01".
        out.append('-').append(m.group(2) != null ? m.group(2) : "01");
        out.append('-').append(m.group(3) != null ? m.group(3) : "01");
        // Without an hour, only the date is returned and any zone is dropped.
        if (m.group(4) == null) {
            return out.toString();
        }
        out.append('T').append(m.group(4)).append(':')
            .append(m.group(5) != null ? m.group(5) : "00").append(':')
            .append(m.group(6) != null ? m.group(6) : "00");
        String sign = m.group(7);
        if (sign == null) {
            return out.toString();
        }
        if (sign.equalsIgnoreCase("Z")) {
            return out.append('Z').toString();
        }
        // Missing offset parts become "00". For example, "D:202401021530-05" gives
        // "2024-01-02T15:30:00-05:00".
        return out.append(sign).append(m.group(8) != null ? m.group(8) : "00").append(':')
            .append(m.group(9) != null ? m.group(9) : "00").toString();
    }
}
