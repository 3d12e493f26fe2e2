package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The marked-content sequences enclosing a point of a content stream, outermost first.
 */
public final class MarkedContentList {

    private final List<MarkedContentTag> entries = new ArrayList<>();

    public int size() {
        return entries.size();
    }

    public MarkedContentTag getEntry(int index) {
        return entries.get(index);
    }

    /** A new list with the same entries, to add to without changing this one. */
    public MarkedContentList copy() {
        MarkedContentList copy = new MarkedContentList();
        copy.entries.addAll(entries);
        return copy;
    }

    /** BMC: a tag without properties. */
    public void addTag(PdfKey tag) {
        entries.add(new MarkedContentTag(tag, null));
    }

    /** BDC with a property list named in the Properties resources. */
    public void addTagWithResource(PdfKey tag, PdfDictionary properties, PdfKey name) {
        entries.add(new MarkedContentTag(tag, properties.getDictionary(name)));
    }

    /** BDC with an inline property list. */
    public void addTagWithProperties(PdfKey tag, PdfDictionary properties) {
        entries.add(new MarkedContentTag(tag, properties));
    }

    /** The MCID of the innermost sequence that has one, or -1. */
    public int getMcid() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Long id = entries.get(i).getId();
            if (id != null) {
                return id.intValue();
            }
        }
        return -1;
    }
}
