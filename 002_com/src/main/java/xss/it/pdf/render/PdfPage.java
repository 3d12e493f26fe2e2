/*
 * Wraps one page of a loaded document and answers questions about it: rendering to pixels, plain,
 * styled and structured text, glyph boxes, tables, links, annotations, form widgets and content
 * objects. Most readers go through requirePage, which refuses a page not attached to a document
 * and fires the access hook, then call ensureParsed and build a fresh TextLayout or object list
 * over the page's parsed objects. Results are mapped into page coordinates with the page's default
 * transform, and queries that take page coordinates use its inverse. A static initializer installs
 * a page factory and accessor hooks into PageAccess, through which other code reads this page's
 * state and sets the change and access hooks fired here. Static helpers read image dimensions from
 * header bytes and measure standard-font text without any page.
 */
package xss.it.pdf.render;

import com.daldevo.it.pdf.AcroForm;
import com.daldevo.it.pdf.AcroFormAnnotations;
import com.daldevo.it.pdf.Action;
import com.daldevo.it.pdf.AnnotationBindings;
import com.daldevo.it.pdf.AnnotationModel;
import com.daldevo.it.pdf.AssociatedFiles;
import com.daldevo.it.pdf.ButtonWidget;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.Canvas;
import com.daldevo.it.pdf.Chars;
import com.daldevo.it.pdf.ColorMapper;
import com.daldevo.it.pdf.ContentFactory;
import com.daldevo.it.pdf.ContentProblemFinder;
import com.daldevo.it.pdf.CoreDocument;
import com.daldevo.it.pdf.CorePage;
import com.daldevo.it.pdf.DestinationAction;
import com.daldevo.it.pdf.FloatRect2;
import com.daldevo.it.pdf.FontCollector;
import com.daldevo.it.pdf.FontFactory;
import com.daldevo.it.pdf.FormRegistry;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.LayerSupport;
import com.daldevo.it.pdf.LineWrapper;
import com.daldevo.it.pdf.LinkAnnotation;
import com.daldevo.it.pdf.WebLinkFinder;
import com.daldevo.it.pdf.Matrix;
import com.daldevo.it.pdf.MatrixProvider;
import com.daldevo.it.pdf.PageAccess;
import com.daldevo.it.pdf.PageBase;
import com.daldevo.it.pdf.PageContent;
import com.daldevo.it.pdf.FormObject;
import com.daldevo.it.pdf.PageImages;
import com.daldevo.it.pdf.PageObject;
import com.daldevo.it.pdf.PdfActionBuilder;
import com.daldevo.it.pdf.PdfArray;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.PdfFontBase;
import com.daldevo.it.pdf.PdfKeys;
import com.daldevo.it.pdf.PdfScripting;
import com.daldevo.it.pdf.PdfToMarkdown;
import com.daldevo.it.pdf.PixelFormat;
import com.daldevo.it.pdf.ImageSource;
import com.daldevo.it.pdf.PointF;
import com.daldevo.it.pdf.PageSequence;
import com.daldevo.it.pdf.RenderSession;
import com.daldevo.it.pdf.StructElement;
import com.daldevo.it.pdf.StructTree;
import com.daldevo.it.pdf.StructTreeWriter;
import com.daldevo.it.pdf.TableExtractor;
import com.daldevo.it.pdf.TextExtractor;
import com.daldevo.it.pdf.TextLayout;
import com.daldevo.it.pdf.TextMetrics;
import com.daldevo.it.pdf.TextObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import xss.it.imgcodecs.ImageCodecException;
import xss.it.imgcodecs.ImageCodecs;
import xss.it.imgcodecs.ImageFormat;
import xss.it.imgcodecs.RasterImage;
import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.action.PdfDestination;
import xss.it.pdf.annotations.PdfAnnotation;
import xss.it.pdf.annotations.PdfLink;
import xss.it.pdf.content.PdfContentObject;
import xss.it.pdf.content.PdfFormObject;
import xss.it.pdf.content.PdfImageObject;
import xss.it.pdf.content.PdfTextBlock;
import xss.it.pdf.content.PdfTextObject;
import xss.it.pdf.document.PdfAssociatedFile;
import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfCancelledException;
import xss.it.pdf.exceptions.PdfException;
import xss.it.pdf.exceptions.PdfImageException;
import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.font.PdfDocumentFont;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfStandardFont;
import xss.it.pdf.form.PdfFormFieldSpec;
import xss.it.pdf.form.PdfFormWidget;
import xss.it.pdf.geom.PageSize;
import xss.it.pdf.geom.PdfColor;
import xss.it.pdf.geom.PdfFillRule;
import xss.it.pdf.geom.PdfGradient;
import xss.it.pdf.geom.PdfLineCap;
import xss.it.pdf.geom.PdfLineJoin;
import xss.it.pdf.geom.PdfPath;
import xss.it.pdf.geom.PdfRect;
import xss.it.pdf.geom.PdfShading;
import xss.it.pdf.structure.PdfStructElement;
import xss.it.pdf.structure.PdfStructNode;
import xss.it.pdf.structure.PdfTag;
import xss.it.pdf.text.PdfExtractedTable;
import xss.it.pdf.text.PdfGlyphRun;
import xss.it.pdf.text.PdfStyledChar;
import xss.it.pdf.text.PdfTableOptions;
import xss.it.pdf.text.PdfTextChar;
import xss.it.pdf.text.PdfTextDirection;
import xss.it.pdf.text.PdfTextLink;
import xss.it.pdf.text.PdfTextMatch;
import xss.it.pdf.text.PdfTextStyle;

/**
 * A page wrapper whose corePage is null while detached and set once the page belongs to a
 * document; requirePage is the single check that turns a detached page into a PdfStateException
 * for the readers that need parsed content.
 */
public final class PdfPage {
    private static final Set<String> blendModeNames;
    private float fillAlphaValue = 1.0F;
    private float strokeAlphaValue = 1.0F;
    private float opacityValue = 1.0F;
    private float flatnessValue = 1.0F;
    private String blendModeName = "Normal";
    private final ArrayDeque<Object> graphicsStack = new ArrayDeque<>();
    private final float defaultWidth;
    private final float defaultHeight;
    private final Map<PdfKeys, Object> objectMap = new IdentityHashMap<>();
    private final ArrayDeque<Object> tagStack = new ArrayDeque<>();
    private final ArrayDeque<Object> layerStack = new ArrayDeque<>();
    private final ArrayDeque<Object> groupStack = new ArrayDeque<>();
    private final ArrayDeque<int[]> indexArrayStack = new ArrayDeque<>();
    private final ArrayDeque<Integer> integerStack = new ArrayDeque<>();
    private static final PdfKey[] boxKeys;
    private static final PdfKey[] annotationKeys;
    private static final PdfKey artifactKey;
    private static final PdfKey ocKey;
    private static final PdfKey additionalActionsKey;
    private static final PdfKey annotsKey;
    private static final PdfKey subtypeKey;
    private static final PdfKey linkSubtype;
    private static final PdfKey popupSubtype;
    /**
     * Read only by hasAnnotations in PageAccess, where any non-null value counts as page state.
     */
    PdfKeys attached;
    /**
     * Parsed page every reader works on; null means the page is not in a document, and requirePage
     * throws in that case.
     */
    CorePage corePage;
    /**
     * Installed through PageAccess and run by requirePage on each access, including each getMatrix
     * call of the device-space provider.
     */
    Runnable accessHook;
    /**
     * Installed through PageAccess; fired by runChangeHook when an annotation returned by
     * annotations() is edited and by finishDrawing when a content object reports a change.
     */
    Runnable changeHook;
    /**
     * While true, completePending will not run onComplete, even when a completion is pending.
     */
    boolean dirty;
    /**
     * Set by finishDrawing after the change hook and pending completion have run; hasAnnotations
     * also reports true once it is set.
     */
    boolean finished;
    final PdfDictionary pageDict;
    /**
     * A non-null value marks a completion still owed; completePending clears it before running
     * onComplete, so the callback runs once per pending mark.
     */
    private PdfKeys pendingHandler;
    private Runnable onComplete;
    /**
     * Set each time objects(Matrix) builds the object list, which images(), textBlocks() and
     * tables() also reach through objects().
     */
    private boolean objectsListed;
    private MatrixProvider deviceSpaceProvider;

    /**
     * Called once from the static initializer, so the factory and accessors exist as soon as this
     * class is initialized; the factory goes through the package constructor and yields an
     * attached page.
     */
    private static void registerAccessors() {
        PageAccess.setPageFactory(core -> new PdfPage(core));
        PageAccess.setPageOps(new PageAccess.PageOps() {
            @Override
            public PdfDictionary pageDictionary(PdfPage page) {
                return page.pageDict;
            }

            @Override
            public void setChangeHook(PdfPage page, Runnable changeHook) {
                page.changeHook = changeHook;
            }

            @Override
            public void setAccessHook(PdfPage page, Runnable accessHook) {
                page.accessHook = accessHook;
            }

            @Override
            public CorePage getPageGeometry(PdfPage page) {
                // Returns null for a detached page instead of throwing; for an attached page it
                // goes through requirePage and therefore fires the access hook.
                return page.corePage == null ? null : page.requirePage();
            }

            @Override
            public PdfDictionary pageResources(PdfPage page) {
                // Hands back the page dictionary of the core page, or null while detached.
                return page.corePage != null ? page.corePage.getDict() : null;
            }

            @Override
            public int getPageObjectNumber(PdfPage page) {
                // Zero is returned both for a detached page and for a page without a dictionary,
                // so callers cannot tell those cases apart.
                return page.corePage != null && page.corePage.getDict() != null ? page.corePage.getDict().getObjectNumber() : 0;
            }

            @Override
            public long getContentSize(PdfPage page) {
                return page.corePage != null ? page.corePage.getContentSize() : 0L;
            }

            @Override
            public boolean hasAnnotations(PdfPage page) {
                // True when any of these four page states is set; the page's annotation array
                // itself is not consulted.
                return page.dirty || page.finished || page.pageDict != null || page.attached != null;
            }
        });
    }

    /**
     * The constructor behind the PageAccess factory; the zero defaults only matter while corePage
     * is null, since widthPoints and heightPoints read the core page whenever one is present.
     */
    PdfPage(CorePage core) {
        this.corePage = core;
        this.pendingHandler = null;
        this.pageDict = null;
        this.defaultWidth = 0.0F;
        this.defaultHeight = 0.0F;
    }

    public PdfPage(float widthPoints, float heightPoints) {
        throw LicenseErrors.licenseException("new PdfPage");
    }

    public PdfPage(PageSize size) {
        this(size.widthPoints(), size.heightPoints());
        throw LicenseErrors.licenseException("new PdfPage");
    }

    /**
     * Reads the live page size when attached, otherwise the stored default; this does not fire the
     * access hook.
     */
    public float widthPoints() {
        return this.corePage != null ? this.corePage.getWidth() : this.defaultWidth;
    }

    public float heightPoints() {
        return this.corePage != null ? this.corePage.getHeight() : this.defaultHeight;
    }

    /**
     * Gatekeeper for most readers: throws PdfStateException when detached, otherwise runs the
     * access hook before returning the page, so the hook fires on every call rather than once.
     */
    CorePage requirePage() {
        if (this.corePage == null) {
            throw new PdfStateException("this page has not been added to a document yet; call PdfDocument.addPage(page) first");
        } else {
            if (this.accessHook != null) {
                this.accessHook.run();
            }

            return this.corePage;
        }
    }

    /**
     * Does nothing when no hook has been installed through PageAccess.
     */
    private void runChangeHook() {
        if (this.changeHook != null) {
            this.changeHook.run();
        }

    }

    public PdfPage beginLayer(PdfLayer layer) {
        throw LicenseErrors.licenseException("PdfPage.beginLayer");
    }

    public PdfPage endLayer() {
        throw LicenseErrors.licenseException("PdfPage.endLayer");
    }

    public PdfPage inLayer(PdfLayer layer, Consumer<PdfPage> drawing) {
        throw LicenseErrors.licenseException("PdfPage.inLayer");
    }

    public PdfPage beginTag(PdfTag tag) {
        throw LicenseErrors.licenseException("PdfPage.beginTag");
    }

    public PdfPage beginTag(PdfTag tag, String altText) {
        throw LicenseErrors.licenseException("PdfPage.beginTag");
    }

    public PdfPage endTag() {
        throw LicenseErrors.licenseException("PdfPage.endTag");
    }

    public PdfPage beginArtifact() {
        throw LicenseErrors.licenseException("PdfPage.beginArtifact");
    }

    public PdfPage endArtifact() {
        throw LicenseErrors.licenseException("PdfPage.endArtifact");
    }

    public PdfPage beginArtifact(String type, String subtype) {
        throw LicenseErrors.licenseException("PdfPage.beginArtifact");
    }

    public PdfPage beginMarkedContent(PdfStructNode element) {
        throw LicenseErrors.licenseException("PdfPage.beginMarkedContent");
    }

    public PdfPage endMarkedContent() {
        throw LicenseErrors.licenseException("PdfPage.endMarkedContent");
    }

    public PdfPage tagged(PdfTag tag, Consumer<PdfPage> drawing) {
        throw LicenseErrors.licenseException("PdfPage.tagged");
    }

    public PdfPage figure(String altText, Consumer<PdfPage> drawing) {
        throw LicenseErrors.licenseException("PdfPage.figure");
    }

    public PdfPage drawImage(byte[] image, float x, float y, float destWidth, float destHeight, String altText) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    /**
     * Does not go through requirePage, so a detached page answers false instead of throwing and
     * the access hook does not fire.
     */
    public boolean autoTagging() {
        return this.corePage != null && StructTreeWriter.isActive(this.corePage.getDocument());
    }

    public PdfPage taggedIfEnabled(PdfTag tag, Consumer<PdfPage> drawing) {
        throw LicenseErrors.licenseException("PdfPage.taggedIfEnabled");
    }

    public PdfPage artifactIfEnabled(Consumer<PdfPage> drawing) {
        throw LicenseErrors.licenseException("PdfPage.artifactIfEnabled");
    }

    public PdfPage fillColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.fillColor");
    }

    public PdfPage strokeColor(PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.strokeColor");
    }

    public PdfPage fillAlpha(float alpha) {
        throw LicenseErrors.licenseException("PdfPage.fillAlpha");
    }

    public PdfPage strokeAlpha(float alpha) {
        throw LicenseErrors.licenseException("PdfPage.strokeAlpha");
    }

    public PdfPage opacity(float alpha) {
        throw LicenseErrors.licenseException("PdfPage.opacity");
    }

    public PdfPage blendMode(String mode) {
        throw LicenseErrors.licenseException("PdfPage.blendMode");
    }

    public PdfPage opaque() {
        throw LicenseErrors.licenseException("PdfPage.opaque");
    }

    public PdfPage beginGroup(float opacity) {
        throw LicenseErrors.licenseException("PdfPage.beginGroup");
    }

    public PdfPage beginGroup(float opacity, String blendMode) {
        throw LicenseErrors.licenseException("PdfPage.beginGroup");
    }

    public PdfPage endGroup() {
        throw LicenseErrors.licenseException("PdfPage.endGroup");
    }

    public PdfPage beginGroupMask() {
        throw LicenseErrors.licenseException("PdfPage.beginGroupMask");
    }

    public PdfPage beginGroupMask(boolean inverted) {
        throw LicenseErrors.licenseException("PdfPage.beginGroupMask");
    }

    public PdfPage endGroupMask() {
        throw LicenseErrors.licenseException("PdfPage.endGroupMask");
    }

    public PdfPage beginTilingPattern(float x, float y, float width, float height, float xStep, float yStep) {
        throw LicenseErrors.licenseException("PdfPage.beginTilingPattern");
    }

    public PdfPage beginTilingPattern(float x, float y, float width, float height, float xStep, float yStep, float a,
            float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.beginTilingPattern");
    }

    public PdfPage endTilingPattern() {
        throw LicenseErrors.licenseException("PdfPage.endTilingPattern");
    }

    public PdfPage endTilingPatternForStroke() {
        throw LicenseErrors.licenseException("PdfPage.endTilingPatternForStroke");
    }

    public PdfPage fillShadingPattern(PdfShading shading) {
        throw LicenseErrors.licenseException("PdfPage.fillShadingPattern");
    }

    public PdfPage fillShadingPattern(PdfShading shading, float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.fillShadingPattern");
    }

    public PdfPage beginLuminosityMask() {
        throw LicenseErrors.licenseException("PdfPage.beginLuminosityMask");
    }

    public PdfPage endLuminosityMask(float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.endLuminosityMask");
    }

    public PdfPage beginType3Glyph(PdfFont font, int glyph) {
        throw LicenseErrors.licenseException("PdfPage.beginType3Glyph");
    }

    public PdfPage endType3Glyph(float left, float top, float right, float bottom) {
        throw LicenseErrors.licenseException("PdfPage.endType3Glyph");
    }

    public boolean hasType3Glyph(PdfFont font, int glyph) {
        throw LicenseErrors.licenseException("PdfPage.hasType3Glyph");
    }

    public PdfPage drawType3GlyphImage(PdfFont font, int glyph, byte[] rgba, int width, int height, float left,
            float top, float right, float bottom) {
        throw LicenseErrors.licenseException("PdfPage.drawType3GlyphImage");
    }

    public PdfPage lineWidth(float width) {
        throw LicenseErrors.licenseException("PdfPage.lineWidth");
    }

    public PdfPage dash(float... pattern) {
        throw LicenseErrors.licenseException("PdfPage.dash");
    }

    public PdfPage dash(float[] pattern, float phase) {
        throw LicenseErrors.licenseException("PdfPage.dash");
    }

    public PdfPage solid() {
        throw LicenseErrors.licenseException("PdfPage.solid");
    }

    public PdfPage lineCap(PdfLineCap cap) {
        throw LicenseErrors.licenseException("PdfPage.lineCap");
    }

    public PdfPage lineJoin(PdfLineJoin join) {
        throw LicenseErrors.licenseException("PdfPage.lineJoin");
    }

    public PdfPage miterLimit(float limit) {
        throw LicenseErrors.licenseException("PdfPage.miterLimit");
    }

    public PdfPage fillGradient(float x, float y, float width, float height, PdfGradient gradient) {
        throw LicenseErrors.licenseException("PdfPage.fillGradient");
    }

    public PdfPage paintShading(PdfShading shading) {
        throw LicenseErrors.licenseException("PdfPage.paintShading");
    }

    public PdfPage paintShading(PdfShading shading, PdfShading alphaMask, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.paintShading");
    }

    public PdfPage fillRect(float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.fillRect");
    }

    public PdfPage drawRect(float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.drawRect");
    }

    public PdfPage fillRoundedRect(float x, float y, float width, float height, float topLeft, float topRight,
            float bottomRight, float bottomLeft) {
        throw LicenseErrors.licenseException("PdfPage.fillRoundedRect");
    }

    public PdfPage fillRoundedRect(float x, float y, float width, float height, float radius) {
        throw LicenseErrors.licenseException("PdfPage.fillRoundedRect");
    }

    public PdfPage drawRoundedRect(float x, float y, float width, float height, float topLeft, float topRight,
            float bottomRight, float bottomLeft) {
        throw LicenseErrors.licenseException("PdfPage.drawRoundedRect");
    }

    public PdfPage drawRoundedRect(float x, float y, float width, float height, float radius) {
        throw LicenseErrors.licenseException("PdfPage.drawRoundedRect");
    }

    /**
     * Pure metric helper that needs no page and fires no hook; a null font is rejected here before
     * TextMetrics is reached.
     */
    public static float measureText(String text, PdfStandardFont font, float size) {
        if (font == null) {
            throw new PdfArgumentException("font must not be null");
        } else {
            return TextMetrics.measureText(font.baseFont(), text, size);
        }
    }

    /**
     * Same null check as measureText; the height comes from the standard font's metrics at the
     * given size.
     */
    public static float lineHeight(PdfStandardFont font, float size) {
        if (font == null) {
            throw new PdfArgumentException("font must not be null");
        } else {
            return TextMetrics.lineHeight(font.baseFont(), size);
        }
    }

    /**
     * Same null check as measureText; the ascent is scaled to the given size by TextMetrics.
     */
    public static float ascent(PdfStandardFont font, float size) {
        if (font == null) {
            throw new PdfArgumentException("font must not be null");
        } else {
            return TextMetrics.ascent(font.baseFont(), size);
        }
    }

    public PdfPage drawLine(float x1, float y1, float x2, float y2) {
        throw LicenseErrors.licenseException("PdfPage.drawLine");
    }

    public PdfPage fillEllipse(float cx, float cy, float rx, float ry) {
        throw LicenseErrors.licenseException("PdfPage.fillEllipse");
    }

    public PdfPage drawEllipse(float cx, float cy, float rx, float ry) {
        throw LicenseErrors.licenseException("PdfPage.drawEllipse");
    }

    public PdfPage fillCircle(float cx, float cy, float radius) {
        throw LicenseErrors.licenseException("PdfPage.fillCircle");
    }

    public PdfPage drawCircle(float cx, float cy, float radius) {
        throw LicenseErrors.licenseException("PdfPage.drawCircle");
    }

    public PdfPage fillPolygon(float[] xs, float[] ys) {
        throw LicenseErrors.licenseException("PdfPage.fillPolygon");
    }

    public PdfPage drawPolygon(float[] xs, float[] ys) {
        throw LicenseErrors.licenseException("PdfPage.drawPolygon");
    }

    public PdfPage fill(PdfPath path) {
        throw LicenseErrors.licenseException("PdfPage.fill");
    }

    public PdfPage fill(PdfPath path, PdfFillRule rule) {
        throw LicenseErrors.licenseException("PdfPage.fill");
    }

    public PdfPage stroke(PdfPath path) {
        throw LicenseErrors.licenseException("PdfPage.stroke");
    }

    public PdfPage fillAndStroke(PdfPath path, PdfFillRule rule) {
        throw LicenseErrors.licenseException("PdfPage.fillAndStroke");
    }

    public PdfPage clip(PdfPath path) {
        throw LicenseErrors.licenseException("PdfPage.clip");
    }

    public PdfPage clip(PdfPath path, PdfFillRule rule) {
        throw LicenseErrors.licenseException("PdfPage.clip");
    }

    public PdfPage saveState() {
        throw LicenseErrors.licenseException("PdfPage.saveState");
    }

    public PdfPage restoreState() {
        throw LicenseErrors.licenseException("PdfPage.restoreState");
    }

    public PdfPage transform(float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.transform");
    }

    public PdfPage beginDeviceSpace(float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.beginDeviceSpace");
    }

    public PdfPage endDeviceSpace() {
        throw LicenseErrors.licenseException("PdfPage.endDeviceSpace");
    }

    public PdfPage imageColorProfile(byte[] iccProfile) {
        throw LicenseErrors.licenseException("PdfPage.imageColorProfile");
    }

    public PdfPage drawImage(byte[] rgba, int width, int height, float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    public PdfPage drawImageTransformed(byte[] image, float a, float b, float c, float d, float e, float f) {
        throw LicenseErrors.licenseException("PdfPage.drawImageTransformed");
    }

    public PdfPage drawSvg(PdfSvg svg, float x, float y, float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.drawSvg");
    }

    public PdfPage drawSvg(PdfSvg svg, float x, float y) {
        throw LicenseErrors.licenseException("PdfPage.drawSvg");
    }

    public PdfPage translate(float dx, float dy) {
        throw LicenseErrors.licenseException("PdfPage.translate");
    }

    public PdfPage scale(float sx, float sy) {
        throw LicenseErrors.licenseException("PdfPage.scale");
    }

    public PdfPage rotateDegrees(float degrees) {
        throw LicenseErrors.licenseException("PdfPage.rotateDegrees");
    }

    public PdfPage rotateDegrees(float degrees, float cx, float cy) {
        throw LicenseErrors.licenseException("PdfPage.rotateDegrees");
    }

    public PdfPage drawImage(byte[] rgba, int width, int height, float x, float y, float destWidth, float destHeight) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    /**
     * Identifies the format from leading signature bytes, testing PNG, GIF, BMP, JPEG and TIFF in
     * that order, and reads the size straight from the header for every format except TIFF, which
     * is fully decoded. A null array is an argument error, while unknown or short input is an
     * image error.
     */
    public static PdfImageSize imageSize(byte[] image) {
        if (image == null) {
            throw new PdfArgumentException("image must not be null");
        } else if (image.length < 26) {
            throw new PdfImageException("unknown", "only " + image.length + " bytes", -1L);
        } else if (isPng(image)) {
            // PNG keeps width and height as big-endian 32-bit values in its header chunk at
            // offsets 16 and 20.
            return new PdfImageSize(readInt32BE(image, 16), readInt32BE(image, 20));
        } else if (isGif(image)) {
            // GIF keeps its logical screen width and height as little-endian 16-bit values at
            // offsets 6 and 8.
            return new PdfImageSize(readUint16LE(image, 6), readUint16LE(image, 8));
        } else if (isBmp(image)) {
            // A BMP height is negative for top-down bitmaps, so its absolute value is taken: a
            // stored height of -480 reports 480.
            return new PdfImageSize(readInt32LE(image, 18), Math.abs(readInt32LE(image, 22)));
        } else if (isJpeg(image)) {
            // JPEG has no fixed offset for its size, so the marker segments are walked until a
            // frame header appears.
            return readJpegSize(image);
        } else if (isTiff(image)) {
            // TIFF has no fixed size offset either, so the whole image is decoded; a codec failure
            // surfaces as PdfImageException through callImageCodec.
            RasterImage decoded = callImageCodec((Supplier<RasterImage>) () -> ImageCodecs.decode(image, ImageFormat.TIFF));
            return new PdfImageSize(decoded.width(), decoded.height());
        } else {
            throw new PdfImageException("unknown", "the bytes match no supported signature (PNG, JPEG, BMP, GIF or TIFF)", 0L);
        }
    }

    // Walks the JPEG marker segments until a start-of-frame marker gives the dimensions.
    private static PdfImageSize readJpegSize(byte[] bytes) {
        // Starts after the two-byte start-of-image marker that isJpeg has already checked.
        int pos = 2;

        // The bound keeps pos + 8, the last byte a frame read touches, inside the array; once
        // fewer than ten bytes remain the loop ends and the method throws.
        while(pos + 9 < bytes.length) {
            // A byte other than 0xFF cannot start a marker, so the scan moves on one byte at a
            // time, which also steps over fill bytes.
            if ((bytes[pos] & 255) != 255) {
                ++pos;
            } else {
                int marker = bytes[pos + 1] & 255;
                // Markers 0xD8, 0x01 and 0xD0 to 0xD7 stand alone with no length field, so for
                // them only the two marker bytes are skipped.
                if (marker != 216 && marker != 1 && (marker < 208 || marker > 215)) {
                    // The big-endian length counts its own two bytes but not the two marker bytes,
                    // which is why the advance below is 2 + segmentLength.
                    int segmentLength = (bytes[pos + 2] & 255) << 8 | bytes[pos + 3] & 255;
                    // 0xC0 to 0xCF are frame markers except 0xC4, 0xC8 and 0xCC, which the JPEG
                    // standard uses for other segments. After length and one precision byte come
                    // height then width, so FF C0 00 11 08 01 E0 02 80 yields height 480 and width
                    // 640, returned as 640 by 480.
                    if (marker >= 192 && marker <= 207 && marker != 196 && marker != 200 && marker != 204) {
                        return new PdfImageSize(readUint16BE(bytes, pos + 7), readUint16BE(bytes, pos + 5));
                    }

                    // A length below 2 would stall the scan or move it backwards, so the walk
                    // stops and falls through to the exception.
                    if (segmentLength < 2) {
                        break;
                    }

                    pos += 2 + segmentLength;
                } else {
                    pos += 2;
                }
            }
        }

        throw new PdfImageException("JPEG", "no start-of-frame marker found", -1L);
    }

    /**
     * Each byte is masked with 255 because Java bytes are signed; without the mask a byte such as
     * 0x80 would sign-extend and overwrite the higher bits.
     */
    private static int readInt32BE(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * Big-endian: the bytes 01 E0 give 480.
     */
    private static int readUint16BE(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    /**
     * Little-endian: the bytes E0 01 give 480.
     */
    private static int readUint16LE(byte[] bytes, int offset) {
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
    }

    /**
     * Little-endian 32-bit read; the top byte lands in the sign bit, so a stored negative height
     * comes back negative.
     */
    private static int readInt32LE(byte[] bytes, int offset) {
        return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8 | (bytes[offset + 2] & 255) << 16 | (bytes[offset + 3] & 255) << 24;
    }

    public PdfPage drawImage(byte[] image, float x, float y, float width, float height, PdfImageFit fit) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    public PdfPage drawImage(byte[] image, float x, float y, float width, float height, PdfImageFit fit, float cornerRadius) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    public PdfPage drawImage(byte[] image, float x, float y, float width, float height, PdfImageStyle style) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    public PdfPage drawImage(byte[] image, float x, float y, float destWidth, float destHeight) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    public PdfPage drawImage(byte[] image, float x, float y, float destWidth, float destHeight, float degrees) {
        throw LicenseErrors.licenseException("PdfPage.drawImage");
    }

    /**
     * Turns a codec failure into PdfImageException carrying the codec's format name, or "unknown"
     * when it reports none, its message, its byte offset and the original exception as cause.
     */
    private static <T> T callImageCodec(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (ImageCodecException codecError) {
            String format = codecError.format().map(Enum::name).orElse("unknown");
            throw new PdfImageException(format, codecError.getMessage(), codecError.offset(), codecError);
        }
    }

    /**
     * Tests only the first two bytes; imageSize has already required 26 bytes, so these indexes
     * are in range there.
     */
    private static boolean isJpeg(byte[] bytes) {
        return (bytes[0] & 255) == 255 && (bytes[1] & 255) == 216;
    }

    /**
     * The length test is always met when called from imageSize, which has already required at
     * least 26 bytes.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes.length > 8 && (bytes[0] & 255) == 137 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71;
    }

    private static boolean isBmp(byte[] bytes) {
        // Only the two leading signature bytes are compared; the header fields are read later by
        // imageSize.
        return bytes.length > 14 && bytes[0] == 66 && bytes[1] == 77;
    }

    private static boolean isGif(byte[] bytes) {
        // Three leading signature bytes are compared; the version bytes that follow are not
        // checked.
        return bytes.length > 13 && bytes[0] == 71 && bytes[1] == 73 && bytes[2] == 70;
    }

    private static boolean isTiff(byte[] bytes) {
        // Accepts both byte-order forms of the TIFF header, each followed by the value 42 stored
        // in the matching byte order.
        return bytes.length > 8 && (bytes[0] == 73 && bytes[1] == 73 && bytes[2] == 42 && bytes[3] == 0 || bytes[0] == 77 && bytes[1] == 77 && bytes[2] == 0 && bytes[3] == 42);
    }

    public PdfPage drawGrayImage(byte[] gray, int width, int height, float x, float y, float destWidth, float destHeight) {
        throw LicenseErrors.licenseException("PdfPage.drawGrayImage");
    }

    public PdfPage drawBitImage(byte[] bits, int width, int height, float x, float y, float destWidth, float destHeight) {
        throw LicenseErrors.licenseException("PdfPage.drawBitImage");
    }

    public PdfPage drawJpeg(byte[] jpeg, float x, float y, float destWidth, float destHeight) {
        throw LicenseErrors.licenseException("PdfPage.drawJpeg");
    }

    public PdfPage drawText(String text, float x, float y, PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawText");
    }

    public PdfPage drawText(String text, float[] kerning, float x, float y, PdfStandardFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawText");
    }

    public PdfPage textRender(PdfTextRender render) {
        throw LicenseErrors.licenseException("PdfPage.textRender");
    }

    public PdfPage characterSpacing(float points) {
        throw LicenseErrors.licenseException("PdfPage.characterSpacing");
    }

    public PdfPage wordSpacing(float points) {
        throw LicenseErrors.licenseException("PdfPage.wordSpacing");
    }

    public PdfPage horizontalScale(float percent) {
        throw LicenseErrors.licenseException("PdfPage.horizontalScale");
    }

    public PdfPage textRise(float points) {
        throw LicenseErrors.licenseException("PdfPage.textRise");
    }

    public PdfPage drawText(String text, float x, float y, PdfStandardFont font, float size, float degrees) {
        throw LicenseErrors.licenseException("PdfPage.drawText");
    }

    public PdfPage drawText(String text, float x, float y, PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawText");
    }

    public PdfPage drawText(String text, float[] kerning, float x, float y, PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawText");
    }

    public PdfPage drawTextShaped(String text, float x, float y, PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawTextShaped");
    }

    public PdfPage drawTextShaped(String text, float[] adjustments, float x, float y, PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawTextShaped");
    }

    public PdfPage drawTextShaped(String text, float x, float y, PdfFont font, float size, PdfTextDirection direction) {
        throw LicenseErrors.licenseException("PdfPage.drawTextShaped");
    }

    public PdfPage drawTextShaped(String text, float[] adjustments, float x, float y, PdfFont font, float size,
            PdfTextDirection direction) {
        throw LicenseErrors.licenseException("PdfPage.drawTextShaped");
    }

    public PdfPage drawGlyphs(PdfGlyphRun run, float x, float y, PdfFont font, float size) {
        throw LicenseErrors.licenseException("PdfPage.drawGlyphs");
    }

    public PdfPage drawGlyphs(PdfGlyphRun run, float x, float y, PdfFont font, float size, int[] glyphToUnicode) {
        throw LicenseErrors.licenseException("PdfPage.drawGlyphs");
    }

    /**
     * Renders the whole page, unrotated, with PdfRenderOptions.defaults().
     */
    public PdfImage render(int pixelWidth, int pixelHeight) {
        return this.render(pixelWidth, pixelHeight, PdfRenderOptions.defaults());
    }

    /**
     * A null region with zero quarter turns lets buildRenderMatrix use the page's own fit
     * transform.
     */
    public PdfImage render(int pixelWidth, int pixelHeight, PdfRenderOptions options) {
        return this.render(pixelWidth, pixelHeight, (PdfRect)null, 0, options);
    }

    /**
     * Checks the region first, then the options, and the pixel size last in the final else. It
     * allocates a BGRA surface, parses the page, builds the page-to-pixel transform, registers the
     * page and optional annotation drawing in a PageSequence, then draws either in one call or
     * through a cancellable session.
     */
    public PdfImage render(int pixelWidth, int pixelHeight, PdfRect region, int quarterTurns, PdfRenderOptions options) {
        if (region != null && (region.width() <= 0.0F || region.height() <= 0.0F)) {
            throw new PdfArgumentException("region must have a positive size, got " + region.width() + "x" + region.height());
        } else if (options == null) {
            throw new PdfArgumentException("options must not be null");
        } else if (pixelWidth > 0 && pixelHeight > 0) {
            ImageSource surface = new ImageSource();
            // A failed allocation is reported with the requested size, before the page is even
            // parsed.
            if (!surface.allocate(pixelWidth, pixelHeight, PixelFormat.BGRA)) {
                throw new PdfException("could not allocate a " + pixelWidth + "x" + pixelHeight + " render target");
            } else {
                BooleanSupplier cancellation = options.cancellation();
                // Cancellation is polled before and after parsing, so a request made during
                // parsing stops the call before any drawing starts.
                checkCancelled(cancellation);
                this.requirePage().ensureParsed();
                checkCancelled(cancellation);
                boolean transparent = this.corePage.hasTransparency();
                // A page with transparency starts from fully transparent pixels (0) so
                // flattenOntoWhite can composite them later; otherwise the surface is filled with
                // -1, every bit set, which in BGRA is opaque white.
                surface.clear(transparent ? 0 : -1);
                Canvas device = Canvas.forSurface(surface);
                if (device == null) {
                    throw new PdfException("could not create a render device");
                } else {
                    device.setAntiAlias(options.isAntiAliasText(), options.isAntiAliasPaths(), options.isAntiAliasImages());
                    device.setSubpixelText(options.isSubpixelText());
                    device.setHintText(options.isHintText());
                    // The same matrix is used for the page and for its annotations, so both land
                    // in the same pixel space.
                    Matrix matrix = this.buildRenderMatrix(pixelWidth, pixelHeight, region, quarterTurns);
                    PageSequence context = new PageSequence(this.corePage.getDocument(), this.corePage.getResourcesDict());
                    context.addPage(this.corePage, matrix);
                    // Grayscale output is done by a colour mapper on the sequence rather than by
                    // converting pixels afterwards.
                    if (options.isGrayscale()) {
                        context.setColorMapper(new ColorMapper(ColorMapper.Mode.GRAY, null));
                    }

                    // Overrides are rekeyed from PdfLayer to its group dictionary by identity;
                    // layers that resolve to no dictionary are dropped without error.
                    if (!options.layerOverrides().isEmpty()) {
                        Map<PdfDictionary, Boolean> layerMap = new IdentityHashMap();

                        for(Map.Entry<PdfLayer, Boolean> entry : options.layerOverrides().entrySet()) {
                            PdfDictionary groupDict = LayerSupport.layerGroup(entry.getKey());
                            if (groupDict != null) {
                                layerMap.put(groupDict, entry.getValue());
                            }
                        }

                        context.setOverrides(layerMap);
                    }

                    // Annotations are drawn into the same sequence; those listed in
                    // skippedAnnotations are excluded by the identity of their dictionaries,
                    // annotations with no bound model are ignored, and form fields appear only
                    // when isRenderFormFields is set.
                    if (options.isRenderAnnotations()) {
                        Set<PdfDictionary> skipSet = Collections.newSetFromMap(new IdentityHashMap());

                        for(PdfAnnotation annotation : options.skippedAnnotations()) {
                            AnnotationModel model = AnnotationBindings.bindingOf(annotation);
                            if (model != null) {
                                skipSet.add(model.getDictionary());
                            }
                        }

                        (new AcroFormAnnotations(this.corePage, this.corePage.getDocument())).drawExcluding(this.corePage, context, false, matrix, options.isRenderFormFields(), skipSet);
                    }

                    // Without a cancellation source the page is drawn in one call; with one, the
                    // session polls the supplier, and any end state other than DONE is reported as
                    // a cancellation.
                    if (cancellation == null) {
                        context.render(device, null);
                    } else {
                        RenderSession job = context.createSession(device, null);
                        job.start(cancellation::getAsBoolean);
                        if (job.state() != RenderSession.State.DONE) {
                            throw new PdfCancelledException("the render was cancelled before the page finished drawing");
                        }
                    }

                    // Only pages that started transparent need flattening, since opaque pages were
                    // drawn over white from the start.
                    if (transparent) {
                        flattenOntoWhite(surface);
                    }

                    return PdfImage.fromRaster(surface);
                }
            }
        } else {
            throw new PdfArgumentException("pixel dimensions must be positive");
        }
    }

    /**
     * A null supplier means rendering cannot be cancelled, so nothing is checked.
     */
    private static void checkCancelled(BooleanSupplier cancellation) {
        if (cancellation != null && cancellation.getAsBoolean()) {
            throw new PdfCancelledException("the render was cancelled before the page was drawn");
        }
    }

    // Composites every pixel that is not fully opaque onto a white background.
    private static void flattenOntoWhite(ImageSource surface) {
        // Pixels are four bytes in BGRA order with alpha last; rows may be padded, so each row
        // starts at row * stride rather than row * width * 4.
        byte[] pixels = surface.getPixels();
        int stride = surface.getStride();
        int width = surface.getWidth();

        for(int row = 0; row < surface.getHeight(); ++row) {
            int rowStart = row * stride;

            for(int col = 0; col < width; ++col) {
                int pixel = rowStart + col * 4;
                int alpha = pixels[pixel + 3] & 255;
                // Opaque pixels are left untouched.
                if (alpha != 255) {
                    // Fully transparent pixels become pure white directly; -1 as a byte is 255.
                    if (alpha == 0) {
                        pixels[pixel] = -1;
                        pixels[pixel + 1] = -1;
                        pixels[pixel + 2] = -1;
                    } else {
                        // Blends each colour channel with white as (c * a + 255 * (255 - a)) /
                        // 255. With alpha 128 a black channel becomes 32385 / 255 = 127, and a
                        // channel of 200 becomes (25600 + 32385) / 255 = 227.
                        int inverse = 255 - alpha;
                        pixels[pixel] = (byte)(((pixels[pixel] & 255) * alpha + 255 * inverse) / 255);
                        pixels[pixel + 1] = (byte)(((pixels[pixel + 1] & 255) * alpha + 255 * inverse) / 255);
                        pixels[pixel + 2] = (byte)(((pixels[pixel + 2] & 255) * alpha + 255 * inverse) / 255);
                    }

                    // Every pixel touched here ends fully opaque, so the returned image carries no
                    // transparency.
                    pixels[pixel + 3] = -1;
                }
            }
        }

    }

    /**
     * Maps page space to pixel space. With no region and no rotation the page's own fit transform
     * is used; otherwise the whole page, with width and height traded for odd turns, is scaled so
     * the region fills the pixel area and shifted so the region's corner lands at the origin.
     */
    private Matrix buildRenderMatrix(int pixelWidth, int pixelHeight, PdfRect region, int quarterTurns) {
        // Normalizes any integer, negative included, into 0 to 3: -1 gives ((-1 % 4) + 4) % 4 = 3,
        // and 5 gives 1.
        int turns = (quarterTurns % 4 + 4) % 4;
        if (region == null && turns == 0) {
            return this.corePage.getTransformFor(pixelWidth, pixelHeight);
        } else {
            // One or three quarter turns put the page on its side, so its width and height trade
            // places before scaling.
            boolean swapped = turns == 1 || turns == 3;
            float pageWidth = swapped ? this.heightPoints() : this.widthPoints();
            float pageHeight = swapped ? this.widthPoints() : this.heightPoints();
            float regionX = region != null ? region.x() : 0.0F;
            float regionY = region != null ? region.y() : 0.0F;
            float regionWidth = region != null ? region.width() : pageWidth;
            float regionHeight = region != null ? region.height() : pageHeight;
            // Example: a 612 by 792 page, region at x 100, y 200, size 200 by 100, into 400 by 200
            // pixels gives scales 2 and 2, offsets -200 and -400, and a page rectangle from (-200,
            // -400) to (1024, 1184), so only the region falls on the surface.
            float scaleX = (float)pixelWidth / regionWidth;
            float scaleY = (float)pixelHeight / regionHeight;
            float offsetX = -regionX * scaleX;
            float offsetY = -regionY * scaleY;
            FloatRect2 rect = new FloatRect2(offsetX, offsetY, offsetX + pageWidth * scaleX, offsetY + pageHeight * scaleY);
            // The rotation is applied by the core page together with the target rectangle.
            return this.corePage.getTransform(rect, turns);
        }
    }

    /**
     * The negated comparison also rejects NaN, since NaN <= 0 is false but Float.isFinite fails
     * for it. Sizes are rounded and kept at one pixel or more: a 612 by 792 page at 0.5 renders
     * 306 by 396, and at 0.001 renders 1 by 1.
     */
    public PdfImage renderAtScale(float scale) {
        if (!(scale <= 0.0F) && Float.isFinite(scale)) {
            return this.render(Math.max(1, Math.round(this.widthPoints() * scale)), Math.max(1, Math.round(this.heightPoints() * scale)));
        } else {
            throw new PdfArgumentException("scale must be a positive, finite number");
        }
    }

    /**
     * Builds a fresh TextLayout from the parsed objects on each call; no text is cached between
     * calls.
     */
    public String extractText() {
        this.requirePage().ensureParsed();
        return (new TextLayout(this.corePage.getObjects(), this.corePage)).getText();
    }

    /**
     * The flag is handed to TextLayout, which decides the reading order of the text it returns.
     */
    public String extractText(boolean rightToLeft) {
        this.requirePage().ensureParsed();
        return (new TextLayout(this.corePage.getObjects(), this.corePage, rightToLeft)).getText();
    }

    /**
     * Each glyph yields two boxes, the adjusted box and the raw glyph box, both mapped to page
     * coordinates with the default transform and stored as left, bottom, width and height.
     */
    public List<PdfTextChar> chars() {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        Matrix matrix = this.corePage.getDefaultTransform();
        List<PdfTextChar> result = new ArrayList();

        for(int i = 0; i < layout.glyphCount(); ++i) {
            TextLayout.Glyph glyph = layout.glyph(i);
            FloatRect2 adjusted = matrix.transformRect(glyph.adjustedBox());
            FloatRect2 box = matrix.transformRect(glyph.box());
            result.add(new PdfTextChar(glyph.unicode(), adjusted.getLeft(), adjusted.getBottom(), adjusted.getWidth(), adjusted.getHeight(), box.getLeft(), box.getBottom(), box.getWidth(), box.getHeight()));
        }

        return result;
    }

    /**
     * Uses the default transform; tables() calls the private overload with the reading transform
     * instead.
     */
    public List<PdfStyledChar> styledChars() {
        return this.styledChars(this.requirePage().getDefaultTransform());
    }

    private List<PdfStyledChar> styledChars(Matrix matrix) {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        List<PdfStyledChar> result = new ArrayList(layout.glyphCount());
        // Styles are cached per text run by identity, so all glyphs of one run share one
        // PdfTextStyle, built with the matrix of the first glyph that needs it.
        Map<TextObject, PdfTextStyle> styles = new IdentityHashMap();

        for(int i = 0; i < layout.glyphCount(); ++i) {
            TextLayout.Glyph glyph = layout.glyph(i);
            FloatRect2 adjusted = matrix.transformRect(glyph.adjustedBox());
            FloatRect2 box = matrix.transformRect(glyph.box());
            PdfTextChar ch = new PdfTextChar(glyph.unicode(), adjusted.getLeft(), adjusted.getBottom(), adjusted.getWidth(), adjusted.getHeight(), box.getLeft(), box.getBottom(), box.getWidth(), box.getHeight());
            PdfTextStyle style = null;
            TextObject node = glyph.run();
            // Generated glyphs, and glyphs with no run, get a null style.
            if (node != null && glyph.kind() != TextLayout.GlyphType.GENERATED) {
                style = styles.computeIfAbsent(node, (key) -> buildTextStyle(key, glyph.matrix(), matrix));
            }

            result.add(new PdfStyledChar(ch, style));
        }

        return result;
    }

    /**
     * Derives a style from the run's font, size, render mode and colours. Bold and italic come
     * from either the font's flag bits or words in the base font name, while monospace comes only
     * from bit 1 of the flags.
     */
    private static PdfTextStyle buildTextStyle(TextObject node, Matrix glyphMatrix, Matrix pageMatrix) {
        String fontName = "";
        int flags = 0;
        // Without a font the name stays empty and all flags stay zero, so only the size, colour
        // and visibility carry information.
        if (node.font != null) {
            PdfKey baseName = node.font.getBaseFontName();
            if (baseName != null) {
                // ISO-8859-1 maps each byte of the name to one character, so no byte is lost or
                // rejected.
                fontName = new String(baseName.toBytes(), StandardCharsets.ISO_8859_1);
            }

            flags = node.font.getFlags();
        }

        // Drop a six-letter subset prefix such as "ABCDEF+".
        if (fontName.length() > 7 && fontName.charAt(6) == '+' && fontName.substring(0, 6).chars().allMatch((ch) -> ch >= 65 && ch <= 90)) {
            // The prefix is removed only when the name is longer than seven characters, so a bare
            // six-letter prefix with its plus sign is kept.
            fontName = fontName.substring(7);
        }

        // The root locale keeps the lowercase test independent of the default locale.
        String lower = fontName.toLowerCase(Locale.ROOT);
        // Flag bit 1 << 18, or any of these name fragments, marks bold; names with "ExtraBold" or
        // "DemiBold" both match.
        boolean bold = (flags & 262144) != 0 || lower.contains("bold") || lower.contains("black") || lower.contains("heavy") || lower.contains("semibold") || lower.contains("demi");
        boolean italic = (flags & PdfFontBase.FLAG_ITALIC) != 0 || lower.contains("italic") || lower.contains("oblique");
        boolean monospace = (flags & 1) != 0;
        // The run's glyph matrix, or identity when absent, is combined with the page matrix, and
        // the length of its vertical column scales the nominal size: a 12-point run under a matrix
        // that doubles heights gives 24. A zero scale falls back to 1.
        Matrix combined = (glyphMatrix != null ? glyphMatrix : Matrix.IDENTITY).multiply(pageMatrix);
        float scale = (float)Math.hypot(combined.getSkewX(), combined.getScaleY());
        float size = Math.abs(node.fontSize) * (scale > 0.0F ? scale : 1.0F);
        // Render modes 3 and 7 count as invisible; modes 1 and 5 take the stroke colour and all
        // other modes the fill colour.
        int renderMode = node.renderMode;
        boolean invisible = renderMode == 3 || renderMode == 7;
        int argb = renderMode != 1 && renderMode != 5 ? node.fillColor : node.strokeColor;
        // The packed ARGB int is unpacked with an unsigned shift for alpha so a negative int still
        // yields 255: 0xFF336699 gives red 51, green 102, blue 153, alpha 255.
        PdfColor color = new PdfColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 & 255);
        return new PdfTextStyle(fontName, size, color, bold, italic, monospace, invisible);
    }

    /**
     * The rectangle is given in page coordinates and mapped back into the layout's space through
     * the inverse default transform before the layout selects text.
     */
    public String textInRect(float x, float y, float width, float height) {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        Matrix matrix = this.corePage.getDefaultTransform();
        FloatRect2 rect = new FloatRect2(x, y, x + width, y + height);
        return layout.textIn(matrix.invert().transformRect(rect));
    }

    /**
     * Glyphs with empty boxes are skipped, so the list can be shorter than count and its positions
     * need not match character indexes.
     */
    public List<PdfRect> charRects(int start, int count) {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        Matrix matrix = this.corePage.getDefaultTransform();
        List<PdfRect> result = new ArrayList();

        for(FloatRect2 glyphBox : layout.glyphBoxes(start, count)) {
            if (!glyphBox.isEmpty()) {
                FloatRect2 mapped = matrix.transformRect(glyphBox);
                result.add(new PdfRect(mapped.getLeft(), mapped.getBottom(), mapped.getWidth(), mapped.getHeight()));
            }
        }

        return result;
    }

    /**
     * Maps the page point into layout space with the inverse default transform and returns the
     * index that nearestGlyph reports for it.
     */
    public int charIndexAt(float x, float y) {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        Matrix matrix = this.corePage.getDefaultTransform();
        PointF point = matrix.invert().transformPoint(new PointF(x, y));
        return layout.nearestGlyph(point, 0.0F, 0.0F);
    }

    /**
     * Associated files are listed from the page dictionary of the attached page.
     */
    public List<PdfAssociatedFile> associatedFiles() {
        CorePage page = this.requirePage();
        return AssociatedFiles.listAssociated(page != null ? page.getDict() : null);
    }

    /**
     * Builds fresh PdfAnnotation wrappers from the page's annotations in their stored order; each
     * is bound to this page and wired so that an edit fires the change hook.
     */
    public List<PdfAnnotation> annotations() {
        this.requirePage();
        AcroFormAnnotations annots = new AcroFormAnnotations(this.corePage, this.corePage.getDocument());
        Matrix matrix = this.corePage.getDefaultTransform();
        List<PdfAnnotation> result = new ArrayList();

        // Only the count present when the annotation list was built is walked.
        for(int i = 0; i < annots.getInitialCount(); ++i) {
            AnnotationModel model = annots.getAnnotation(i);
            PdfAnnotation annotation = AnnotationBindings.create(model, matrix);
            AnnotationBindings.notifyEdit(annotation, this::runChangeHook);
            AnnotationBindings.bind(annotation, this);
            result.add(annotation);
        }

        return result;
    }

    /**
     * Scans from the last annotation to the first, so where several overlap the one later in the
     * list wins; hidden and no-view annotations never match.
     */
    public Optional<PdfAnnotation> annotationAt(float x, float y, float tolerance) {
        List<PdfAnnotation> annots = this.annotations();

        for(int i = annots.size() - 1; i >= 0; --i) {
            PdfAnnotation annotation = annots.get(i);
            if (!annotation.hidden() && !annotation.noView() && annotation.hitTest(x, y, tolerance)) {
                return Optional.of(annotation);
            }
        }

        return Optional.empty();
    }

    public Optional<PdfAnnotation> annotationAt(float x, float y) {
        // Uses a tolerance of 3 around the point.
        return this.annotationAt(x, y, 3.0F);
    }

    /**
     * Reports only the box's size with its origin at zero; an empty or missing media box falls
     * back to 612 by 792 points.
     */
    public PdfRect mediaBox() {
        CorePage page = this.requirePage();
        FloatRect2 box = page.getBox(PdfKey.of("MediaBox"));
        return box.isEmpty() ? new PdfRect(0.0F, 0.0F, 612.0F, 792.0F) : new PdfRect(0.0F, 0.0F, box.getWidth(), box.getHeight());
    }

    /**
     * The crop box is clipped to the media box and reported relative to it: x from the media box's
     * left edge, y as the gap between the media box's top and the visible area's top. Without a
     * crop box the whole media box is reported, and an empty media box defers to mediaBox.
     */
    public PdfRect cropBox() {
        CorePage page = this.requirePage();
        FloatRect2 media = page.getBox(PdfKey.of("MediaBox"));
        FloatRect2 crop = page.getBox(PdfKey.of("CropBox"));
        if (media.isEmpty()) {
            return this.mediaBox();
        } else if (crop.isEmpty()) {
            return new PdfRect(0.0F, 0.0F, media.getWidth(), media.getHeight());
        } else {
            FloatRect2 visible = crop.intersect(media);
            return new PdfRect(visible.getLeft() - media.getLeft(), media.getTop() - visible.getTop(), visible.getWidth(), visible.getHeight());
        }
    }

    public void setCropBox(PdfRect crop) {
        throw LicenseErrors.licenseException("PdfPage.setCropBox");
    }

    /**
     * Returns the rotation stored on the core page, after the attached check and access hook.
     */
    public int rotation() {
        return this.requirePage().getRotation();
    }

    public PdfPage rotate(int quarterTurns) {
        throw LicenseErrors.licenseException("PdfPage.rotate");
    }

    public void setMediaBox(PdfRect box) {
        throw LicenseErrors.licenseException("PdfPage.setMediaBox");
    }

    public PdfPage resize(PageSize size) {
        throw LicenseErrors.licenseException("PdfPage.resize");
    }

    public PdfPage resize(PageSize size, PdfPageScaling scaling) {
        throw LicenseErrors.licenseException("PdfPage.resize");
    }

    public PdfPage resize(float width, float height) {
        throw LicenseErrors.licenseException("PdfPage.resize");
    }

    public PdfPage resize(float width, float height, PdfPageScaling scaling) {
        throw LicenseErrors.licenseException("PdfPage.resize");
    }

    public PdfPage flipHorizontal() {
        throw LicenseErrors.licenseException("PdfPage.flipHorizontal");
    }

    public PdfPage flipVertical() {
        throw LicenseErrors.licenseException("PdfPage.flipVertical");
    }

    /**
     * Uses the default transform so object geometry is reported in page coordinates.
     */
    public List<PdfContentObject> objects() {
        return this.objects(this.requirePage().getDefaultTransform());
    }

    /**
     * Marks the list as built, then wires each content object's change callback to finishDrawing
     * and hands it the shared device-space provider.
     */
    private List<PdfContentObject> objects(Matrix matrix) {
        this.requirePage().ensureParsed();
        this.objectsListed = true;
        return buildObjects(this.corePage, matrix, this::finishDrawing, this.deviceSpaceSupplier());
    }

    /**
     * Splits the object list into text blocks; because it calls objects(), it also marks
     * objectsListed.
     */
    public List<PdfTextBlock> textBlocks() {
        return ContentFactory.splitTextBlocks(this.objects(), this.deviceSpaceSupplier());
    }

    public PdfTextObject addText(String text, float x, float baselineY, PdfFont font, float size, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.addText");
    }

    public PdfTextObject addText(int index, String text, float x, float baselineY, PdfFont font, float size, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.addText");
    }

    public PdfTextObject addText(String text, float[] kerning, float x, float baselineY, PdfFont font, float size, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.addText");
    }

    public PdfTextObject addText(String text, float x, float baselineY, PdfStandardFont font, float size, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.addText");
    }

    public PdfTextObject addText(int index, String text, float x, float baselineY, PdfStandardFont font, float size, PdfColor color) {
        throw LicenseErrors.licenseException("PdfPage.addText");
    }

    /**
     * Run by content objects when they change: fires the change hook first, then any pending
     * completion, then marks the page finished.
     */
    private void finishDrawing() {
        this.runChangeHook();
        this.completePending();
        this.finished = true;
    }

    /**
     * All three conditions must hold; a dirty page keeps its completion pending until a later call
     * finds it clean.
     */
    private void completePending() {
        if (this.pendingHandler != null && !this.dirty && this.onComplete != null) {
            this.pendingHandler = null;
            this.onComplete.run();
        }

    }

    /**
     * Created once and reused. It reads the default transform on every getMatrix call, so it
     * follows later page changes, fires the access hook each time and throws once the page is
     * detached.
     */
    private MatrixProvider deviceSpaceSupplier() {
        if (this.deviceSpaceProvider == null) {
            this.deviceSpaceProvider = new MatrixProvider() {
                @Override
                public Matrix getMatrix() {
                    return PdfPage.this.requirePage().getDefaultTransform();
                }
            };
        }

        return this.deviceSpaceProvider;
    }

    /**
     * An empty Optional means the page dictionary yields no thumbnail data; otherwise the RGBA
     * data becomes a PdfImage of the stored size.
     */
    public Optional<PdfImage> thumbnail() {
        PageImages.ImageData data = PageImages.fromThumbnail(this.requirePage().getDict());
        return data == null ? Optional.empty() : Optional.of(PdfImage.ofRgba(data.widthPixels(), data.heightPixels(), data.rgbaData()));
    }

    /**
     * Includes images nested inside form objects at any depth, in depth-first order.
     */
    public List<PdfImageObject> images() {
        List<PdfImageObject> images = new ArrayList();
        collectImages(this.objects(), images);
        return images;
    }

    /**
     * Form objects are not added themselves; only their image descendants are collected.
     */
    private static void collectImages(List<PdfContentObject> objects, List<PdfImageObject> images) {
        for(PdfContentObject object : objects) {
            if (object instanceof PdfImageObject imageObject) {
                images.add(imageObject);
            } else if (object instanceof PdfFormObject formObject) {
                collectImages(formObject.objects(), images);
            }
        }

    }

    /**
     * Walks the page's objects in index order, skipping null slots, so the index given to each
     * content object is its slot on the page even when earlier slots are null. Form objects are
     * walked recursively, and nested objects get no device-space provider.
     */
    private static List<PdfContentObject> buildObjects(PageBase page, Matrix matrix, Runnable onChange, MatrixProvider provider) {
        List<PdfContentObject> list = new ArrayList();

        for(int i = 0; i < page.getObjectCount(); ++i) {
            PageObject object = page.getObject(i);
            if (object != null) {
                FormObject element = PageImages.asImage(object);
                List<PdfContentObject> children = null;
                if (element != null) {
                    // The form's own content is parsed before its objects are read.
                    element.getForm().parse();
                    // The form's transform is applied first and the parent matrix second, so
                    // nested objects come out in the same space as the page's own objects.
                    children = buildObjects(element.getForm(), element.getTransform().multiply(matrix), onChange, null);
                }

                list.add(ContentFactory.createContentObject(PageImages.fromPageObject(object, matrix), i, children, object, matrix, onChange, provider));
            }
        }

        return list;
    }

    public void removeObject(PdfContentObject object) {
        throw LicenseErrors.licenseException("PdfPage.removeObject");
    }

    public void removeObject(int index) {
        throw LicenseErrors.licenseException("PdfPage.removeObject");
    }

    public void moveObject(int from, int to) {
        throw LicenseErrors.licenseException("PdfPage.moveObject");
    }

    public void moveObject(PdfContentObject object, int to) {
        throw LicenseErrors.licenseException("PdfPage.moveObject");
    }

    public void moveObjects(int[] from, int to) {
        throw LicenseErrors.licenseException("PdfPage.moveObjects");
    }

    public void replaceImage(PdfImageObject image, byte[] rgba, int width, int height) {
        throw LicenseErrors.licenseException("PdfPage.replaceImage");
    }

    public void replaceImage(PdfImageObject image, byte[] rgba, int width, int height, PdfImageFormat coding, int quality) {
        throw LicenseErrors.licenseException("PdfPage.replaceImage");
    }

    public void replaceImage(PdfImageObject image, byte[] encoded) {
        throw LicenseErrors.licenseException("PdfPage.replaceImage");
    }

    public int removeImages() {
        throw LicenseErrors.licenseException("PdfPage.removeImages");
    }

    public int removeWatermarks() {
        throw LicenseErrors.licenseException("PdfPage.removeWatermarks");
    }

    /**
     * True when the problem finder reports no problem for the parsed page.
     */
    public boolean contentEditable() {
        this.requirePage().ensureParsed();
        return (new ContentProblemFinder(this.corePage)).findProblem() == null;
    }

    /**
     * Does not go through requirePage: a detached page, or one without resources, passes an empty
     * dictionary, and the document handed to FontFactory is null while detached. The returned list
     * cannot be modified.
     */
    public List<PdfDocumentFont> fonts() {
        PdfDictionary resources = this.corePage != null ? this.corePage.getResourcesDict() : null;
        return FontCollector.collectFonts(List.of(resources == null ? new PdfDictionary() : resources)).stream().map((dict) -> FontFactory.createFontFor(this.corePage == null ? null : this.corePage.getDocument(), dict)).collect(Collectors.toUnmodifiableList());
    }

    public void addAnnotation(PdfAnnotation annotation) {
        throw LicenseErrors.licenseException("PdfPage.addAnnotation");
    }

    public boolean removeAnnotation(PdfAnnotation annotation) {
        throw LicenseErrors.licenseException("PdfPage.removeAnnotation");
    }

    public boolean removeAnnotation(int index) {
        throw LicenseErrors.licenseException("PdfPage.removeAnnotation");
    }

    public void addAnnotation(int index, PdfAnnotation annotation) {
        throw LicenseErrors.licenseException("PdfPage.addAnnotation");
    }

    public boolean moveAnnotation(int from, int to) {
        throw LicenseErrors.licenseException("PdfPage.moveAnnotation");
    }

    public boolean moveAnnotation(PdfAnnotation annotation, int to) {
        throw LicenseErrors.licenseException("PdfPage.moveAnnotation");
    }

    public void addFormField(PdfFormFieldSpec<?> field) {
        throw LicenseErrors.licenseException("PdfPage.addFormField");
    }

    public boolean removeFormField(String name) {
        throw LicenseErrors.licenseException("PdfPage.removeFormField");
    }

    public Map<PdfActionTrigger, PdfAction> additionalActions() {
        this.requirePage();
        // Page-level actions are read from the page dictionary's AA entry and grouped as page
        // triggers.
        return PdfScripting.collectActions(this.corePage.getDict().getDictionary(additionalActionsKey), PdfScripting.TriggerGroup.PAGE, this.corePage.getDocument());
    }

    /**
     * Lists only widget annotations that the document's form knows; each rectangle is mapped to
     * page coordinates with the default transform.
     */
    public List<PdfFormWidget> formWidgets() {
        this.requirePage();
        AcroForm form = FormRegistry.acquireForm(this.corePage.getDocument());
        AcroFormAnnotations annots = new AcroFormAnnotations(this.corePage, this.corePage.getDocument());
        Matrix matrix = this.corePage.getDefaultTransform();
        List<PdfFormWidget> result = new ArrayList();

        for(int i = 0; i < annots.getInitialCount(); ++i) {
            AnnotationModel model = annots.getAnnotation(i);
            if (model.kind() == AnnotationModel.Subtype.WIDGET) {
                ButtonWidget widget = form.getWidget(model.getDictionary());
                if (widget != null) {
                    FloatRect2 rect = matrix.transformRect(widget.getRect());
                    result.add(FormRegistry.createWidget(widget, rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight()));
                }
            }
        }

        return result;
    }

    /**
     * Reads the raw Annots array rather than annotation models, keeping only dictionaries whose
     * Subtype is Link; a page without the array yields an empty list.
     */
    public List<PdfLink> links() {
        this.requirePage();
        PdfDictionary pageDict = this.corePage.getDict();
        PdfArray annots = pageDict != null ? pageDict.getArray(annotsKey) : null;
        List<PdfLink> result = new ArrayList();
        if (annots == null) {
            return result;
        } else {
            CoreDocument doc = this.corePage.getDocument();
            Matrix matrix = this.corePage.getDefaultTransform();

            for(int i = 0; i < annots.size(); ++i) {
                PdfDictionary dict = annots.getDictionaryAt(i);
                if (dict != null && linkSubtype.equals(dict.getName(subtypeKey))) {
                    LinkAnnotation link = new LinkAnnotation(dict);
                    FloatRect2 rect = matrix.transformRect(link.getRect());
                    // The link's own destination decides the page index; only when it resolves to
                    // a negative index does the action decide: a URI action sets uri and leaves
                    // the index negative, any other action supplies the page of its own
                    // destination.
                    int pageIndex = link.getDestination(doc).getPageNumber(doc);
                    String uri = "";
                    String filePath = "";
                    Action action = link.getAction();
                    if (pageIndex < 0 && action.isPresent()) {
                        if (action.type() == Action.Type.URI) {
                            uri = new String(action.uri(doc).toBytes(), StandardCharsets.UTF_8);
                        } else {
                            pageIndex = action.destination(doc).getPageNumber(doc);
                        }
                    }

                    // The file path is taken from any present action, whether or not the
                    // destination already gave a page.
                    if (action.isPresent()) {
                        filePath = action.fileName().toString();
                    }

                    DestinationAction dest = link.getDestination(doc);
                    // The destination object uses the link's own destination array when it has
                    // one, otherwise the action's destination.
                    PdfDestination destination = dest.getArray() != null ? PdfActionBuilder.toDestination(dest, doc) : PdfActionBuilder.toDestination(action.destination(doc), doc);
                    result.add(new PdfLink(rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight(), pageIndex, uri, filePath, destination, PdfActionBuilder.toPdfAction(action, doc)));
                }
            }

            return result;
        }
    }

    /**
     * Returns an empty list when the page has no structure tree; each top-level element is
     * converted with its whole subtree, and all text comes from one extractor built over a single
     * TextLayout.
     */
    public List<PdfStructElement> structure() {
        this.requirePage().ensureParsed();
        StructTree tree = StructTree.open(this.corePage.getDocument(), this.corePage.getDict());
        List<PdfStructElement> result = new ArrayList();
        if (tree == null) {
            return result;
        } else {
            TextExtractor extractor = TextExtractor.collect(new TextLayout(this.corePage.getObjects(), this.corePage));

            for(int i = 0; i < tree.getElementCount(); ++i) {
                StructElement element = tree.getElement(i);
                if (element != null) {
                    result.add(buildStructElement(element, extractor));
                }
            }

            return result;
        }
    }

    public List<PdfExtractedTable> tables() {
        return this.tables(PdfTableOptions.defaults());
    }

    public List<PdfExtractedTable> tables(PdfTableOptions options) {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        } else {
            // The page is read turned as text extraction reads it, so that rows run across.
            Matrix reading = this.requirePage().getReadingTransform();
            // Characters and objects are both read under that transform; the returned list is an
            // unmodifiable copy.
            return List.copyOf(TableExtractor.extract(PageContent.create(this.styledChars(reading), this.objects(reading), 0.0F, false), options));
        }
    }

    /**
     * The attached check runs first, so a detached page throws before conversion starts.
     */
    public String toMarkdown() {
        this.requirePage();
        return PdfToMarkdown.toMarkdown(List.of(this));
    }

    /**
     * Prefers text in structure-tree order, one top-level element per line, and falls back to
     * extractText when there is no tree, the tree is empty, the extractor holds nothing, or every
     * element yields empty text.
     */
    public String extractTextStructured() {
        this.requirePage().ensureParsed();
        StructTree tree = StructTree.open(this.corePage.getDocument(), this.corePage.getDict());
        if (tree != null && tree.getElementCount() != 0) {
            TextExtractor extractor = TextExtractor.collect(new TextLayout(this.corePage.getObjects(), this.corePage));
            if (extractor.isEmpty()) {
                return this.extractText();
            } else {
                StringBuilder builder = new StringBuilder();

                for(int i = 0; i < tree.getElementCount(); ++i) {
                    StructElement element = tree.getElement(i);
                    if (element != null) {
                        String text = extractor.extractText(element);
                        if (!text.isEmpty()) {
                            // A newline is added only between non-empty texts, so empty elements
                            // leave no blank lines.
                            if (builder.length() > 0) {
                                builder.append('\n');
                            }

                            builder.append(text);
                        }
                    }
                }

                return builder.length() == 0 ? this.extractText() : builder.toString();
            }
        } else {
            return this.extractText();
        }
    }

    /**
     * Recursive conversion: role bytes are decoded as ISO-8859-1, a missing language becomes an
     * empty string, null children are skipped and the children are copied into an unmodifiable
     * list.
     */
    private static PdfStructElement buildStructElement(StructElement element, TextExtractor extractor) {
        List<PdfStructElement> children = new ArrayList();

        for(int i = 0; i < element.getChildCount(); ++i) {
            StructElement child = element.getChild(i);
            if (child != null) {
                children.add(buildStructElement(child, extractor));
            }
        }

        return new PdfStructElement(new String(element.getRole().toBytes(), StandardCharsets.ISO_8859_1), element.getTitle().toString(), element.getAltText().toString(), element.getActualText().toString(), element.getLanguage().map(Chars::toString).orElse(""), extractor.extractText(element), List.copyOf(children));
    }

    /**
     * Finds link-like text in the layout; each match reports its character span and the non-empty
     * token boxes mapped to page coordinates. An absent span makes orElseThrow raise
     * NoSuchElementException.
     */
    public List<PdfTextLink> textLinks() {
        this.requirePage().ensureParsed();
        TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
        WebLinkFinder finder = new WebLinkFinder(layout);
        finder.findLinks();
        Matrix matrix = this.corePage.getDefaultTransform();
        List<PdfTextLink> result = new ArrayList();

        for(int i = 0; i < finder.getCount(); ++i) {
            WebLinkFinder.Range span = finder.getSpan(i).orElseThrow();
            List<PdfRect> rects = new ArrayList();

            for(FloatRect2 token : finder.getTokens(i)) {
                if (!token.isEmpty()) {
                    FloatRect2 mapped = matrix.transformRect(token);
                    rects.add(new PdfRect(mapped.getLeft(), mapped.getBottom(), mapped.getWidth(), mapped.getHeight()));
                }
            }

            result.add(new PdfTextLink(finder.getLink(i).toString(), span.start(), span.end(), rects));
        }

        return result;
    }

    /**
     * Case-insensitive and not limited to whole words.
     */
    public List<PdfTextMatch> findText(String query) {
        return this.findText(query, false, false);
    }

    /**
     * A null or empty query returns an empty list at once, without checking that the page is
     * attached and without firing the access hook. Otherwise each match the wrapper reaches is
     * recorded as a start index and length in the layout's characters.
     */
    public List<PdfTextMatch> findText(String query, boolean matchCase, boolean matchWholeWord) {
        List<PdfTextMatch> result = new ArrayList();
        if (query != null && !query.isEmpty()) {
            this.requirePage().ensureParsed();
            TextLayout layout = new TextLayout(this.corePage.getObjects(), this.corePage);
            // The two flags go straight into the wrap options, and the third option is left false.
            LineWrapper.WrapOptions options = new LineWrapper.WrapOptions(matchCase, matchWholeWord, false);
            LineWrapper wrapper = LineWrapper.create(layout, Chars.of(query.toCharArray()), options, OptionalInt.of(0));

            while(wrapper.advance()) {
                result.add(new PdfTextMatch(wrapper.getStart(), wrapper.getLength()));
            }

            return result;
        } else {
            return result;
        }
    }

    static {
        // registerAccessors runs first, so PageAccess is wired as soon as this class initializes;
        // the keys below are built once and shared by all pages.
        registerAccessors();
        blendModeNames = Set.of("Normal", "Compatible", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", "ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion", "Hue", "Saturation", "Color", "Luminosity");
        boxKeys = new PdfKey[]{PdfKey.of("BleedBox"), PdfKey.of("TrimBox"), PdfKey.of("ArtBox")};
        annotationKeys = new PdfKey[]{PdfKey.of("QuadPoints"), PdfKey.of("Vertices"), PdfKey.of("L"), PdfKey.of("CL")};
        artifactKey = PdfKey.of("Artifact");
        ocKey = PdfKey.of("OC");
        additionalActionsKey = PdfKey.of("AA");
        annotsKey = PdfKey.of("Annots");
        subtypeKey = PdfKey.of("Subtype");
        linkSubtype = PdfKey.of("Link");
        popupSubtype = PdfKey.of("Popup");
    }
}
