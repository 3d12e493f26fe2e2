package com.daldevo.it.pdf;

/**
 * Reads the viewer preferences from a document's catalog dictionary.
 * <p>
 * Viewer preferences control how a reader presents a document — reading direction, print
 * scaling, printing presets, duplex mode, and title-bar display.
 */
public final class ViewerPreferencesReader
{
    private static final PdfKey viewerPrefsKey        = PdfKey.of("ViewerPreferences");
    private static final PdfKey directionKey          = PdfKey.of("Direction");
    private static final PdfKey printScalingKey       = PdfKey.of("PrintScaling");
    private static final PdfKey numCopiesKey          = PdfKey.of("NumCopies");
    private static final PdfKey printPageRangeKey     = PdfKey.of("PrintPageRange");
    private static final PdfKey duplexKey             = PdfKey.of("Duplex");
    private static final PdfKey displayDocTitleKey    = PdfKey.of("DisplayDocTitle");
    private static final PdfKey r2lKey                = PdfKey.of("R2L");
    private static final PdfKey noneKey               = PdfKey.of("None");

    /**
     * May be null; every getter then returns its default.
     */
    private final CoreDocument document;

    /**
     * Creates a reader for the catalog of {@code document}.
     *
     * @param document the document to read from
     */
    public ViewerPreferencesReader(CoreDocument document)
    {
        this.document = document;
    }

    /**
     * Returns {@code true} when text flows right-to-left (the {@code /Direction} viewer preference is {@code /R2L}).
     *
     * @return right-to-left display direction
     */
    public boolean isRightToLeft()
    {
        PdfDictionary prefs = getPreferences();
        // A missing /Direction, or any name other than /R2L, means left-to-right.
        return prefs != null && r2lKey.equals(prefs.getName(directionKey));
    }

    /**
     * Returns {@code false} when the {@code /PrintScaling} viewer preference is {@code /None}, absent means {@code true}.
     *
     * @return whether print scaling is permitted
     */
    public boolean allowsPrintScaling()
    {
        PdfDictionary prefs = getPreferences();
        // Only /None disables scaling; an absent entry or any other name keeps it allowed.
        boolean none = prefs != null && noneKey.equals(prefs.getName(printScalingKey));
        return !none;
    }

    /**
     * Returns the {@code /NumCopies} viewer preference, or {@code 1} when there are no viewer preferences.
     * <p>
     * The value is returned as-is and not clamped.
     *
     * @return the number of copies to print
     */
    public int getNumCopies()
    {
        PdfDictionary prefs = getPreferences();
        if (prefs != null)
        {
            // The default of 1 applies only when the dictionary is missing. When the dictionary
            // exists without /NumCopies, whatever getInt returns for a missing key comes back.
            return prefs.getInt(numCopiesKey);
        }
        return 1;
    }

    /**
     * Returns the raw {@code /PrintPageRange} viewer preference or {@code null}.
     * <p>
     * The array is returned as-is and not validated.
     *
     * @return the raw array, or {@code null} when absent
     */
    public PdfArray getPrintPageRange()
    {
        PdfDictionary prefs = getPreferences();
        return prefs != null ? prefs.getArray(printPageRangeKey) : null;
    }

    /**
     * Returns the {@code /Duplex} viewer preference name, or {@code /None} when there are no viewer preferences.
     *
     * @return the {@code /Duplex} value name
     */
    public PdfKey getDuplex()
    {
        PdfDictionary prefs = getPreferences();
        // As with getNumCopies, a dictionary without /Duplex returns getName's result for a
        // missing key, not /None.
        return prefs != null ? prefs.getName(duplexKey) : noneKey;
    }

    /**
     * Returns {@code true} when the title bar shows the document title rather than the filename
     * (the {@code /DisplayDocTitle} viewer preference).
     *
     * @return whether the document title should be displayed
     */
    public boolean displaysDocTitle()
    {
        PdfDictionary prefs = getPreferences();
        return prefs != null && prefs.getBoolean(displayDocTitleKey, false);
    }

    /** The {@code /ViewerPreferences} dictionary, or {@code null} when there is no catalog or no such dictionary. */
    private PdfDictionary getPreferences()
    {
        // Nothing is cached; every call reads the catalog afresh, so changes to the document are
        // seen.
        PdfDictionary catalog = document != null ? document.getRootDictionary() : null;
        return catalog != null ? catalog.getDictionary(viewerPrefsKey) : null;
    }
}
