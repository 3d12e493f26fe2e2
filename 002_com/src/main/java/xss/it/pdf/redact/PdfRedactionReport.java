/*
 * Records the outcome of one redaction as fixed counts plus a copied list of refusal reasons. The
 * two shorter constructors chain into the full one, filling imagesCut and then forms with 0. The
 * accessors return the stored values, and complete, destroyedAnything and toString derive
 * summaries from them.
 */
package xss.it.pdf.redact;

import java.util.List;

/**
 * What a redaction actually removed: counters per kind of destroyed content, plus the pages that
 * were refused, as human-readable reasons.
 */
public final class PdfRedactionReport {

    private final int pages;
    private final int textRuns;
    private final int characters;
    private final int images;
    private final int paths;
    private final int annotations;
    private final int purgedObjects;
    private final List<String> refusals;
    private final int imagesCut;
    private final int forms;

    public PdfRedactionReport(int pages, int textRuns, int characters, int images, int paths, int annotations,
                              int purgedObjects, List<String> refusals) {
        // The eight-argument form passes through the nine-argument one, so imagesCut and forms
        // both end up 0.
        this(pages, textRuns, characters, images, paths, annotations, purgedObjects, refusals, 0);
    }

    public PdfRedactionReport(int pages, int textRuns, int characters, int images, int paths, int annotations,
                              int purgedObjects, List<String> refusals, int imagesCut) {
        this(pages, textRuns, characters, images, paths, annotations, purgedObjects, refusals, imagesCut, 0);
    }

    public PdfRedactionReport(int pages, int textRuns, int characters, int images, int paths, int annotations,
                              int purgedObjects, List<String> refusals, int imagesCut, int forms) {
        this.forms = forms;
        this.imagesCut = imagesCut;
        this.pages = pages;
        this.textRuns = textRuns;
        this.characters = characters;
        this.images = images;
        this.paths = paths;
        this.annotations = annotations;
        this.purgedObjects = purgedObjects;
        // List.copyOf throws NullPointerException for a null list or null entries and gives an
        // unmodifiable list, so refusals() can return it directly.
        this.refusals = List.copyOf(refusals);
    }

    public int pages() {
        return pages;
    }

    public int textRuns() {
        return textRuns;
    }

    public int characters() {
        return characters;
    }

    public int images() {
        return images;
    }

    public int imagesCut() {
        return imagesCut;
    }

    public int paths() {
        return paths;
    }

    public int forms() {
        return forms;
    }

    public int annotations() {
        return annotations;
    }

    public int purgedObjects() {
        return purgedObjects;
    }

    public List<String> refusals() {
        return refusals;
    }

    /**
     * True when nothing was refused.
     */
    public boolean complete() {
        return refusals.isEmpty();
    }

    /**
     * True when something was actually destroyed.
     */
    public boolean destroyedAnything() {
        // characters and purgedObjects are left out of the sum. For example, a report with
        // purgedObjects 5 and zero in all six summed fields returns false.
        return textRuns + images + imagesCut + paths + forms + annotations > 0;
    }

    @Override
    public String toString() {
        // The imagesCut and forms parts appear only when nonzero. For example, 12 characters, 2
        // runs, 1 path, 1 page and 3 purged objects, with all else 0, give "redacted 12
        // character(s) in 2 run(s), 0 image(s), 1 path(s), 0 annotation(s) across 1 page(s); 3
        // object(s) destroyed".
        return "redacted " + characters + " character(s) in " + textRuns + " run(s), "
                + images + " image(s)" + (imagesCut == 0 ? "" : ", cut " + imagesCut + " image(s)") + ", "
                + paths + " path(s), " + (forms == 0 ? "" : forms + " form(s), ") + annotations + " annotation(s) across "
                + pages + " page(s); " + purgedObjects + " object(s) destroyed"
                + (refusals.isEmpty() ? "" : "; " + refusals.size() + " PAGE(S) REFUSED");
    }
}
