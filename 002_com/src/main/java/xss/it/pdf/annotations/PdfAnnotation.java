package xss.it.pdf.annotations;

import com.daldevo.it.pdf.AnnotationBindings;
import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.ObjectRuleChecker;
import com.daldevo.it.pdf.PdfObject;
import com.daldevo.it.pdf.PdfObjectNodeFactoryHolder;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import xss.it.pdf.document.PdfObjectNode;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.render.PdfPage;

/**
 * The common base of every PDF annotation: subtype, rectangle, flags, contents, name and
 * color, plus a {@linkplain #entry(String) generic dictionary reader} for every other entry.
 */
public abstract sealed class PdfAnnotation permits
        PdfMarkupAnnotation, PdfGenericAnnotation, PdfPopupAnnotation, PdfLinkAnnotation,
        PdfWidgetAnnotation, PdfScreenAnnotation, PdfMovieAnnotation, Pdf3DAnnotation,
        PdfRichMediaAnnotation, PdfWatermarkAnnotation, PdfPrinterMarkAnnotation,
        PdfTrapNetAnnotation, PdfXfaWidgetAnnotation {

    /**
     * Annotation dictionary keys known to the model.
     */
    private static final Set<String> knownKeys = Set.of("Type", "Subtype", "P", "Parent", "Popup", "IRT", "AP", "AS",
            "Rect", "F", "Contents", "NM", "C", "M", "T", "CA", "CreationDate", "Subj", "RC", "IC", "BS", "L", "LE",
            "Vertices", "InkList", "QuadPoints", "Name", "Open", "DA", "Q", "RT", "State", "StateModel", "Rotate", "BE", "RD",
            "CL", "IT", "Measure", "Cap", "CP", "Dest", "A", "FS", "Sy", "OverlayText", "JUXPDF_Padding",
            "PDFIUM_HasGeneratedAP");

    private final String subtype;
    private float x;
    private float y;
    private float width;
    private float height;
    private int flags;
    /**
     * contents, name and fallbackDate start empty, so their getters return "" rather than null
     * until restoreState stores other values. color starts null.
     */
    private String contents = "";
    private String name = "";
    private PdfColor color;
    private String fallbackDate = "";
    private PdfPage page;
    private AnnotationModel dict;
    private Runnable disposer;
    private Matrix inverseMatrix;

    static {
        // The hooks are registered once, when this class is initialized. Until then
        // AnnotationBindings holds none of the factory, lookup, listener or binder set here.
        registerHooks();
    }

    protected PdfAnnotation(String subtype) {
        this.subtype = subtype;
    }

    private static void registerHooks() {
        AnnotationBindings.setFactory(AnnotationFactory::createAnnotation);
        AnnotationBindings.setBindingLookup(PdfAnnotation::getDict);
        AnnotationBindings.setEditListener(PdfAnnotation::setDisposer);
        // The binder casts its argument, so it accepts only PdfAnnotation instances. It writes the
        // page field directly, the same way setPage does.
        AnnotationBindings.setBinder((annotation, page) -> {
            annotation.page = page;
        });
    }

    /**
     * The annotation subtype name, such as {@code "Link"} or {@code "Widget"}.
     */
    public String subtype() {
        return subtype;
    }

    /**
     * The annotation rectangle, left.
     */
    public float x() {
        return x;
    }

    /**
     * The annotation rectangle, bottom.
     */
    public float y() {
        return y;
    }

    /**
     * The annotation rectangle, width.
     */
    public float width() {
        return width;
    }

    /**
     * The annotation rectangle, height.
     */
    public float height() {
        return height;
    }

    /**
     * The raw annotation flags.
     */
    public int flags() {
        return flags;
    }

    /**
     * Whether the hidden flag is set.
     */
    public boolean hidden() {
        // Flag bits count from 1, so bit n of /F is 1 << (n - 1); 0x2 is bit 2, Hidden.
        return (flags & 0x2) != 0;
    }

    /**
     * The annotation contents, or the empty string when absent.
     */
    public String contents() {
        return contents;
    }

    /**
     * The annotation name, or the empty string when absent.
     */
    public String name() {
        return name;
    }

    /**
     * The annotation color.
     */
    public PdfColor color() {
        return color;
    }

    /**
     * The modification date, or the empty string when absent.
     */
    public String modificationDate() {
        // read from the bound dictionary when there is one
        return dict != null ? dict.getModificationDate() : fallbackDate;
    }

    public void setRect(float x, float y, float width, float height) {
        // Every setter, entry writer, removeEntry and regenerateAppearance in this class throws
        // the exception built by LicenseErrors.licenseException with the method's name. None of
        // them changes the annotation.
        throw LicenseErrors.licenseException("PdfAnnotation.setRect");
    }

    public void setFlags(int flags) {
        throw LicenseErrors.licenseException("PdfAnnotation.setFlags");
    }

    public void setHidden(boolean hidden) {
        throw LicenseErrors.licenseException("PdfAnnotation.setHidden");
    }

    public void setContents(String value) {
        throw LicenseErrors.licenseException("PdfAnnotation.setContents");
    }

    public void setName(String value) {
        throw LicenseErrors.licenseException("PdfAnnotation.setName");
    }

    public void setColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfAnnotation.setColor");
    }

    public void setModificationDate(String value) {
        throw LicenseErrors.licenseException("PdfAnnotation.setModificationDate");
    }

    public void setModificationDate(Instant value) {
        throw LicenseErrors.licenseException("PdfAnnotation.setModificationDate");
    }

    /**
     * Hit-tests this annotation at {@code (pageX, pageY)} with the given tolerance.
     */
    public boolean hitTest(float pageX, float pageY, float tolerance) {
        return AnnotationHitTester.hitTest(this, pageX, pageY, tolerance);
    }

    /**
     * Whether the print flag (bit 3) is set.
     */
    public boolean printable() {
        return (flags & 0x4) != 0;
    }

    public void setPrintable(boolean printable) {
        throw LicenseErrors.licenseException("PdfAnnotation.setPrintable");
    }

    /**
     * {@code /F} bit 6 NoView.
     */
    public boolean noView() {
        return (flags & 0x20) != 0;
    }

    public void setNoView(boolean noView) {
        throw LicenseErrors.licenseException("PdfAnnotation.setNoView");
    }

    /**
     * {@code /F} bit 7 ReadOnly.
     */
    public boolean readOnly() {
        return (flags & 0x40) != 0;
    }

    public void setReadOnly(boolean readOnly) {
        throw LicenseErrors.licenseException("PdfAnnotation.setReadOnly");
    }

    /**
     * {@code /F} bit 8 Locked.
     */
    public boolean locked() {
        return (flags & 0x80) != 0;
    }

    public void setLocked(boolean locked) {
        throw LicenseErrors.licenseException("PdfAnnotation.setLocked");
    }

    /**
     * {@code /F} bit 10 LockedContents.
     */
    public boolean lockedContents() {
        return (flags & 0x200) != 0;
    }

    public void setLockedContents(boolean lockedContents) {
        throw LicenseErrors.licenseException("PdfAnnotation.setLockedContents");
    }

    /**
     * {@code /F} bit 4 NoZoom.
     */
    public boolean noZoom() {
        return (flags & 0x8) != 0;
    }

    public void setNoZoom(boolean noZoom) {
        throw LicenseErrors.licenseException("PdfAnnotation.setNoZoom");
    }

    /**
     * {@code /F} bit 5 NoRotate.
     */
    public boolean noRotate() {
        return (flags & 0x10) != 0;
    }

    public void setNoRotate(boolean noRotate) {
        throw LicenseErrors.licenseException("PdfAnnotation.setNoRotate");
    }

    /**
     * {@code /F} bit 1 Invisible.
     */
    public boolean invisible() {
        return (flags & 0x1) != 0;
    }

    public void setInvisible(boolean invisible) {
        throw LicenseErrors.licenseException("PdfAnnotation.setInvisible");
    }

    /**
     * {@code /F} bit 9 ToggleNoView.
     */
    public boolean toggleNoView() {
        return (flags & 0x100) != 0;
    }

    public void setToggleNoView(boolean toggleNoView) {
        throw LicenseErrors.licenseException("PdfAnnotation.setToggleNoView");
    }

    /**
     * Reads an arbitrary dictionary entry by key. Empty when the annotation is not bound to a
     * dictionary, the key is {@code null} or empty, or the entry is absent.
     */
    public Optional<PdfObjectNode> entry(String key) {
        if (dict == null || key == null || key.isEmpty()) {
            return Optional.empty();
        }
        PdfObject value = dict.get(ObjectRuleChecker.toKey(key));
        if (value == null) {
            return Optional.empty();
        }
        // The node gets the owning document's handle, or null when the dictionary has no document.
        return Optional.of(PdfObjectNodeFactoryHolder.createNode(value,
                dict.getDocument() != null ? dict.getDocument().getObjectStore() : null));
    }

    public void setEntryName(String key, String name) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryName");
    }

    public void setEntryNumber(String key, float number) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryNumber");
    }

    public void setEntryInteger(String key, int integer) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryInteger");
    }

    public void setEntryBoolean(String key, boolean bool) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryBoolean");
    }

    public void setEntryText(String key, String value) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryText");
    }

    public void setEntryNumbers(String key, float... values) {
        throw LicenseErrors.licenseException("PdfAnnotation.setEntryNumbers");
    }

    public boolean removeEntry(String key) {
        throw LicenseErrors.licenseException("PdfAnnotation.removeEntry");
    }

    public void regenerateAppearance() {
        throw LicenseErrors.licenseException("PdfAnnotation.regenerateAppearance");
    }

    /**
     * matrix must be non-null. inverseMatrix stores its inverse, and getMatrix inverts that again
     * on every call.
     */
    final void bind(AnnotationModel dict, Matrix matrix) {
        this.dict = dict;
        this.inverseMatrix = matrix.invert();
    }

    /**
     * This is the edit listener. An annotation counts as bound once bind has stored a non-null
     * dictionary.
     */
    final boolean isBound() {
        return dict != null;
    }

    final PdfPage getPage() {
        return page;
    }

    final void setPage(PdfPage page) {
        this.page = page;
    }

    final Runnable getDisposer() {
        return disposer;
    }

    final Matrix getMatrix() {
        // Before bind, inverseMatrix is null and this throws NullPointerException.
        return inverseMatrix.invert();
    }

    final AnnotationModel getDict() {
        return dict;
    }

    /** Same as {@link #getDict()}. */
    final AnnotationModel model() {
        return dict;
    }

    final void setDisposer(Runnable disposer) {
        this.disposer = disposer;
    }

    /**
     * Stores the rectangle, flags, contents, name and color as given, with no null checks.
     * Subtype, page, dictionary, disposer, inverseMatrix and fallbackDate stay as they are.
     */
    final void restoreState(float x, float y, float width, float height, int flags, String contents, String name,
                            PdfColor color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.contents = contents;
        this.name = name;
        this.color = color;
    }
}
