/*
 * Collects pages, each with its own matrix, and produces render sessions over them. createSession
 * builds an OptionalContent for the document, when there is one, with the current overrides, and a
 * TreeRenderer with the current color mapper. Replacing the overrides or mapper afterwards does
 * not affect sessions already created.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PageSequence {

    public record Entry(PageBase page, Matrix matrix) {
    }

    private final CoreDocument document;
    private final PdfDictionary resources;
    private final List<Entry> entries = new ArrayList<>();
    private ColorMapper colorMapper = ColorMapper.DEFAULT;
    private Map<PdfDictionary, Boolean> overrides;

    public void setOverrides(Map<PdfDictionary, Boolean> overrides) {
        this.overrides = overrides;
    }

    public PageSequence(CoreDocument document, PdfDictionary resources) {
        this.document = document;
        this.resources = resources;
    }

    public void addPage(PageBase page, Matrix matrix) {
        entries.add(new Entry(page, matrix));
    }

    public void setColorMapper(ColorMapper mapper) {
        // A null mapper falls back to DEFAULT, so the renderer always gets a mapper.
        colorMapper = mapper != null ? mapper : ColorMapper.DEFAULT;
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public void render(Canvas device, Matrix matrix) {
        // Runs every page in this one call, since a null handler means the session never pauses.
        createSession(device, matrix).start(null);
    }

    public RenderSession createSession(Canvas device, Matrix matrix) {
        OptionalContent optionalContent = document != null ? new OptionalContent(document) : null;
        if (optionalContent != null) {
            optionalContent.setOverrides(overrides);
        }
        TreeRenderer renderer = new TreeRenderer(device, optionalContent);
        renderer.setColorMapper(colorMapper);
        return new RenderSession(this, device, matrix, renderer);
    }
}
