package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a document the way an assistive technology does, and points at the places where its structure
 * is missing or incomplete.
 *
 * <p><b>It does not prove that a document is accessible.</b> It checks the catalog, encryption
 * permissions, untagged page content, graphic alternates, heading order and table headers, and no more
 * than that.
 *
 * <p>Each {@link Finding} names the clause it comes from, so the answer to "what does this fail?" is
 * already written down.
 */
public final class AccessibilityChecker
{
    /** How serious an accessibility defect is, and how certain this reader is of it. */
    public enum Severity
    {
        /** A defect: the document lacks something a structural reading needs. */
        VIOLATION,
        /** Worth fixing, though not a defect. */
        ADVISORY,
        /**
         * Part of the document could not be examined; the report is then
         * {@linkplain AccessibilityChecker.Report#compliant() not compliant} rather than falsely safe.
         */
        UNCHECKED
    }

    /**
     * One accessibility defect or observation.
     *
     * @param severity how serious the finding is
     * @param clause   the clause the finding refers to
     * @param message  human-readable description
     */
    public record Finding(Severity severity, String clause, String message)
    {
        @Override
        public String toString()
        {
            return severity + " " + clause + ": " + message;
        }
    }

    /**
     * The result of an accessibility check.
     *
     * @param findings  all defects and advisories found
     * @param compliant {@code false} when the document, or part of it, could not be examined
     */
    public record Report(List<Finding> findings, boolean compliant)
    {
    }

    private static final PdfKey markInfoKey = PdfKey.of("MarkInfo");
    private static final PdfKey markedKey = PdfKey.of("Marked");
    private static final PdfKey structTreeRootKey = PdfKey.of("StructTreeRoot");
    private static final PdfKey langKey = PdfKey.of("Lang");
    private static final PdfKey viewerPrefsKey = PdfKey.of("ViewerPreferences");
    private static final PdfKey displayDocTitleKey = PdfKey.of("DisplayDocTitle");
    private static final PdfKey titleKey = PdfKey.of("Title");
    private static final PdfKey artifactKey = PdfKey.of("Artifact");
    private static final PdfKey encryptKey = PdfKey.of("Encrypt");
    private static final PdfKey pKey = PdfKey.of("P");

    /** Structure-element types that stand for a graphic and must therefore be labelled. */
    private static final Set<String> graphicTypes = Set.of("Figure", "Formula");

    /**
     * Checks a document the way an assistive technology would.
     *
     * <p>What cannot be read is reported as {@link Severity#UNCHECKED}, rather than declaring a document
     * accessible on the strength of the parts that could be seen.
     *
     * @param doc   the document
     * @param pages its pages, in page order; a {@code null} entry stands for a page that could not be read
     * @return the report
     */
    public static Report checkDocument(CoreDocument doc, List<CorePage> pages)
    {
        List<Finding> findings = new ArrayList<>();

        // ok only records whether every part could be examined: unread pages and certificate
        // encryption clear it, but VIOLATION and ADVISORY findings leave it true.
        boolean ok = true;
        PdfDictionary catalog = doc.getRootDictionary();
        if (catalog == null)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General", "the document has no catalog"));
            // Without a catalog nothing else is checked; the report holds this single finding and
            // is not compliant.
            return new Report(List.copyOf(findings), false);
        }

        // Catalog findings are added to the list but never change ok.
        checkCatalog(doc, catalog, findings);

        // 7.1 General. Encryption may withhold the permission assistive technology needs.
        ok &= checkEncryption(doc, findings);

        // Is there any structure to read?
        boolean hasStructTree = catalog.getDictionary(structTreeRootKey) != null;
        // A one-element array so the recursive walk can update it. It lives across pages, so an
        // /H2 on page 3 is checked against the /H1 on page 1.
        int[] headingState = new int[] { 0 }; // level of the last heading seen

        for (int i = 0; i < pages.size(); i++)
        {
            CorePage page = pages.get(i);
            if (page == null)
            {
                // The structure walk is skipped for this page too, so nothing on it is reported
                // except this entry.
                ok = false; // 7.1 General - a page that cannot be read is not a pass
                findings.add(new Finding(Severity.UNCHECKED, "7.1 General",
                        "page " + (i + 1) + " could not be read, so its content was not examined"));
                continue;
            }

            checkPage(page, i + 1, findings);
            // Without a structure tree only untagged page content is counted; checkCatalog reports
            // the missing tree once, not once per page.
            if (hasStructTree)
            {
                checkStructure(doc, page, i + 1, findings, headingState);
            }
        }

        // List.copyOf hands out an unmodifiable list, so later changes to findings cannot reach
        // the report.
        return new Report(List.copyOf(findings), ok);
    }

    /** A document encrypted to a certificate cannot be checked here; otherwise assistive technology must be allowed to read it (7.1). */
    private static boolean checkEncryption(CoreDocument doc, List<Finding> findings)
    {
        PdfDictionary trailer = doc.getTrailerDict();
        // A missing trailer is treated the same as an unencrypted document.
        PdfDictionary encrypt = trailer == null ? null : trailer.getDictionary(encryptKey);
        if (encrypt == null)
        {
            return true; // not encrypted at all
        }

        // The permissions of a certificate-encrypted document are not in the /Encrypt dictionary.
        if (StandardSecurityHandler.isAdobePubSec(encrypt))
        {
            findings.add(new Finding(Severity.UNCHECKED, "7.1 General",
                    "the document is encrypted to a certificate, so its permissions live in the recipient envelope and cannot be read here"));
            // false clears ok, so the report is not compliant even though nothing else about
            // encryption is known.
            return false;
        }

        // 7.1 General. 0x200 is bit 10 of the permission word, extraction for accessibility.
        if ((encrypt.getInt(pKey) & 0x200) == 0)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "the document is encrypted with the accessibility-extraction permission (bit 10) withheld, so assistive technology may not read it"));
        }
        // A withheld permission is a defect, but the document was still examined, so compliance is
        // not cleared.
        return true;
    }

    /** The catalog decides whether a reader is told what it is looking at (7.1). */
    private static void checkCatalog(CoreDocument doc, PdfDictionary catalog, List<Finding> findings)
    {
        // 7.1 General: the document claims to be marked structure at all.
        PdfDictionary markInfo = catalog.getDictionary(markInfoKey);
        // An absent /MarkInfo and /Marked false or absent all produce the same finding.
        if (markInfo == null || !markInfo.getBoolean(markedKey, false))
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "the catalog does not declare /MarkInfo << /Marked true >>, so a reader need not honour any structure the document carries"));
        }

        // Its absence also switches off the per-page structure walk in checkDocument.
        if (catalog.getDictionary(structTreeRootKey) == null)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "the document has no /StructTreeRoot, so it carries no structure at all"));
        }

        // 7.2 Text: the language is declared at the root.
        PdfKey lang = catalog.getName(langKey);
        // A /Lang present as an empty name counts the same as a missing one.
        if (lang == null || lang.isEmpty())
        {
            findings.add(new Finding(Severity.VIOLATION, "7.2 Text",
                    "the catalog declares no /Lang, so assistive technology must guess the language"));
        }

        // 7.1 General. Both a title and /DisplayDocTitle are needed for a viewer to show the title.
        String title = getDocumentTitle(doc);
        PdfDictionary viewerPrefs = catalog.getDictionary(viewerPrefsKey);
        boolean displayTitle = viewerPrefs != null && viewerPrefs.getBoolean(displayDocTitleKey, false);

        // The title and /DisplayDocTitle are reported separately, so a document can receive both
        // findings.
        if (title.isEmpty())
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "the document has no /Info /Title, so there is nothing for a reader to announce except the file name"));
        }
        if (!displayTitle)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "/ViewerPreferences /DisplayDocTitle is not true, so a viewer shows the file name rather than the document's title"));
        }
    }

    /** The stripped /Info /Title; empty when there is no Info dictionary. */
    private static String getDocumentTitle(CoreDocument doc)
    {
        PdfDictionary info = doc.getInfoDict();
        if (info == null)
        {
            return "";
        }
        // strip means a title of only whitespace is treated as missing.
        return info.getString(titleKey).toString().strip();
    }

    /** Counts the page's text, image and shading objects that are neither tagged nor marked as artifacts (7.1). */
    private static void checkPage(CorePage page, int number, List<Finding> findings)
    {
        int untaggedText = 0, untaggedImages = 0;

        for (PageObject obj : page.getObjects())
        {
            if (obj == null)
            {
                continue;
            }
            // Tagged objects are skipped before their type is looked at, so a tagged object of any
            // type is never counted.
            if (isTagged(obj.markedContent))
            {
                continue;
            }

            // Only types 1, 3 and 4 are counted; every other object type is ignored, whether
            // tagged or not.
            switch (obj.getObjectType())
            {
                case 1: // text
                    untaggedText++;
                    break;
                case 3: // image or shading
                case 4:
                    untaggedImages++;
                    break;
                default:
                    break;
            }
        }

        // At most one finding per category per page, carrying the count; five untagged text
        // objects give one finding reading "draws 5 text object(s)".
        if (untaggedText > 0)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "page " + number + " draws " + untaggedText
                            + " text object(s) that are neither tagged nor marked as artifacts, so a structural reading omits them"));
        }
        if (untaggedImages > 0)
        {
            findings.add(new Finding(Severity.VIOLATION, "7.1 General",
                    "page " + number + " draws " + untaggedImages
                            + " image(s) or shading(s) that are neither tagged nor marked as artifacts"));
        }
    }

    /** True when the object carries a marked-content id or an /Artifact mark. */
    private static boolean isTagged(com.daldevo.it.pdf.MarkedContentList list)
    {
        if (list == null)
        {
            return false;
        }
        // Any mcid of 0 or more counts as tagged without checking that the structure tree refers
        // to it; a negative mcid falls through to the /Artifact search.
        if (list.getMcid() >= 0)
        {
            return true;
        }
        for (int i = 0; i < list.size(); i++)
        {
            com.daldevo.it.pdf.MarkedContentTag tag = list.getEntry(i);
            if (tag != null && artifactKey.equals(tag.getTag()))
            {
                return true;
            }
        }
        return false;
    }

    /** Walks the structure elements that this page populates, the reader's view of it. */
    private static void checkStructure(CoreDocument doc, CorePage page, int number, List<Finding> findings, int[] headingState)
    {
        StructTree tree = StructTree.open(doc, page.getDict());
        // A page the structure tree cannot be opened for adds no findings and no UNCHECKED entry.
        if (tree == null)
        {
            return;
        }

        // One set for the whole page, shared by all roots, so an element reachable from two roots
        // is checked only once.
        Set<StructElement> seen = new HashSet<>();
        for (int i = 0; i < tree.getElementCount(); i++)
        {
            StructElement element = tree.getElement(i);
            if (element == null)
            {
                continue;
            }
            checkElement(element, number, findings, seen, headingState);
        }
    }

    private static void checkElement(StructElement element, int number, List<Finding> findings, Set<StructElement> seen, int[] headingState)
    {
        // add returns false for an element already visited, which also stops endless recursion
        // when children form a cycle.
        if (!seen.add(element))
        {
            return;
        }

        String type = typeName(element);

        // 7.3 Graphics: a graphic with nothing to announce in its place.
        if (graphicTypes.contains(type))
        {
            // Either /Alt or /ActualText is enough; a value of only whitespace counts as absent.
            boolean labelled = !element.getAltText().toString().isBlank() || !element.getActualText().toString().isBlank();
            if (!labelled)
            {
                findings.add(new Finding(Severity.VIOLATION, "7.3 Graphics",
                        "page " + number + ": a /" + type + " carries neither /Alt nor /ActualText, so a screen reader has nothing to announce in its place"));
            }
        }

        // 7.4.2 Headings: H1, then H2 beneath it; skipping a level loses the reader's place in the outline.
        int level = headingLevel(type);
        // Moving up the outline is never reported, only moving down. H1 then H3 is a violation; H3
        // then H2 is not.
        if (level > 0)
        {
            // The first heading being H2 gives only an advisory; headingState then becomes 2, and
            // a following H4 is a violation.
            if (headingState[0] == 0 && level != 1)
            {
                findings.add(new Finding(Severity.ADVISORY, "7.4.2 Headings",
                        "page " + number + ": the first heading is /H" + level + " rather than /H1, which reads as a document beginning midway down its own outline"));
            }
            else if (level > headingState[0] + 1)
            {
                findings.add(new Finding(Severity.VIOLATION, "7.4.2 Headings",
                        "page " + number + ": /H" + level + " follows /H" + headingState[0] + ", skipping a level; a reader navigating by heading loses the hierarchy"));
            }
            // Updated even after a finding, so the next heading is judged against this one and not
            // against the last correct level.
            headingState[0] = level;
        }

        // 7.5 Tables: a table whose cells are never marked TH is announced as undifferentiated values.
        if ("Table".equals(type) && !hasTableHeader(element, new HashSet<>()))
        {
            // hasTableHeader gets a fresh set, so elements this walk has already visited do not
            // hide header cells.
            findings.add(new Finding(Severity.VIOLATION, "7.5 Tables",
                    "page " + number + ": a /Table has no /TH cells, so its values are announced without the column or row they belong to"));
        }

        // Children are visited depth-first after the element's own checks, so headings are judged
        // in tree order.
        for (int i = 0; i < element.getChildCount(); i++)
        {
            StructElement child = element.getChild(i);
            if (child != null)
            {
                checkElement(child, number, findings, seen, headingState);
            }
        }
    }

    /** The element's structure type as text. */
    private static String typeName(StructElement element)
    {
        // ISO-8859-1 maps each byte to exactly one char, so any role bytes decode without error or
        // loss.
        return new String(element.getRole().toBytes(), StandardCharsets.ISO_8859_1);
    }

    /** The level of a heading type H1 to H6, or 0 for anything else. */
    private static int headingLevel(String type)
    {
        // "H3" gives 3; "H", "H0", "H7" and "H10" all give 0.
        if (type.length() == 2 && type.charAt(0) == 'H')
        {
            char c = type.charAt(1);
            if (c >= '1' && c <= '6')
            {
                // char arithmetic: '4' - '0' = 4.
                return c - '0';
            }
        }
        return 0;
    }

    /**
     * True when a TH is a direct child, or sits beneath TR, THead, TBody or TFoot; other children
     * such as nested tables are not searched.
     */
    private static boolean hasTableHeader(StructElement element, Set<StructElement> seen)
    {
        if (!seen.add(element))
        {
            return false; // a cycle is not a header
        }
        for (int i = 0; i < element.getChildCount(); i++)
        {
            StructElement child = element.getChild(i);
            if (child == null)
            {
                continue;
            }
            String type = typeName(child);
            if ("TH".equals(type))
            {
                return true;
            }
            if ("TR".equals(type) || "THead".equals(type) || "TBody".equals(type) || "TFoot".equals(type))
            {
                if (hasTableHeader(child, seen))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
