package xss.it.pdf.layout;

import com.daldevo.it.pdf.LicenseErrors;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.geom.PdfAlign;
import xss.it.pdf.geom.PdfPadding;
import xss.it.pdf.geom.PdfVerticalAlign;
import xss.it.pdf.render.PdfPage;

/**
 * Stacks its children on top of each other, back to front.
 *
 * <p>Each child is aligned inside the box by the horizontal and vertical
 * placement assigned to it.</p>
 *
 * <pre>{@code
 * PdfStack.of()
 *         .add(imageA, PdfAlign.CENTER, PdfVerticalAlign.MIDDLE)
 *         .add(caption, PdfAlign.RIGHT, PdfVerticalAlign.BOTTOM);
 * }</pre>
 */
public final class PdfStack implements PdfContent {

    /** Zero padding on every side. */
    private static final PdfPadding defaultPadding = PdfPadding.of(0f);

    /**
     * The element type is Object rather than PdfContent, so anything read from this list needs a
     * cast or an instanceof check.
     */
    private final List<Object> children = new ArrayList<>();
    /**
     * Every stack starts with the same static defaultPadding instance; padding() replaces this
     * reference rather than changing the shared one.
     */
    private PdfPadding padding = defaultPadding;

    /**
     * The constructor is private, so stacks come only from the of() factories.
     */
    private PdfStack() {
    }

    /**
     * An empty stack.
     *
     * @return the stack
     */
    public static PdfStack of() {
        throw LicenseErrors.licenseException("PdfStack.of");
    }

    /**
     * A stack filled with the given children, back to front.
     *
     * @param children the initial children
     * @return the new stack
     */
    public static PdfStack of(PdfContent... children) {
        throw LicenseErrors.licenseException("PdfStack.of");
    }

    /**
     * Adds a child, top-left aligned.
     *
     * @param child the added child
     * @return this stack, for chaining
     */
    public PdfStack add(PdfContent child) {
        // Equivalent in placement to add(child, LEFT, TOP) as documented, which is top-left.
        throw LicenseErrors.licenseException("PdfStack.add");
    }

    /**
     * Adds a child inset from the stack's edges by {@code insets}.
     *
     * @param child  the added child
     * @param insets room on each side, in points
     * @return this stack, for chaining
     */
    public PdfStack inset(PdfContent child, PdfPadding insets) {
        // The insets are measured from the stack's own edges.
        throw LicenseErrors.licenseException("PdfStack.inset");
    }

    /**
     * Adds a child with explicit alignment.
     *
     * @param child         the added child
     * @param align         horizontal alignment inside the stack
     * @param verticalAlign vertical alignment inside the stack
     * @return this stack, for chaining
     */
    public PdfStack add(PdfContent child, PdfAlign align, PdfVerticalAlign verticalAlign) {
        throw LicenseErrors.licenseException("PdfStack.add");
    }

    /**
     * Adds a child with explicit alignment and outside margins.
     *
     * @param child         the added child
     * @param align         horizontal alignment inside the stack
     * @param verticalAlign vertical alignment inside the stack
     * @param margin        outside margins around the child
     * @return this stack, for chaining
     */
    public PdfStack add(PdfContent child, PdfAlign align, PdfVerticalAlign verticalAlign,
                        PdfPadding margin) {
        // margin is space outside the child, while padding() is space inside the stack around all
        // children.
        throw LicenseErrors.licenseException("PdfStack.add");
    }

    /**
     * Sets the stack's internal padding.
     *
     * @param value the padding around all children
     * @return this stack, for chaining
     */
    public PdfStack padding(PdfPadding value) {
        throw LicenseErrors.licenseException("PdfStack.padding");
    }

    /**
     * Convenience for equal padding on all sides of this stack.
     *
     * @param all the padding size in points
     * @return this stack, for chaining
     */
    public PdfStack padding(float all) {
        throw LicenseErrors.licenseException("PdfStack.padding");
    }

    public int size() {
        throw LicenseErrors.licenseException("PdfStack.size");
    }

    @Override
    public float measureWidth(PdfContentStyle style) {
        throw LicenseErrors.licenseException("PdfStack.measureWidth");
    }

    @Override
    public float measureHeight(PdfContentStyle style, float width) {
        throw LicenseErrors.licenseException("PdfStack.measureHeight");
    }

    /**
     * Children are drawn in list order, back to front, so later children paint over earlier ones.
     */
    @Override
    public void draw(PdfPage page, PdfContentStyle style, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfStack.draw");
    }

}
