/*
 * Turns a PDF content stream into a list of PageObject items: paths, text runs, images, shadings
 * and forms, each carrying the graphics state in force when it was painted. processWithContext
 * pulls tokens from a ContentLexer and buffers operands in a 16-slot ring. On each keyword it
 * finds the handler in a sorted int table built by registerOperators, runs it, then clears the
 * operands. Handlers read and change the current GraphicsState, which q and Q save and restore on
 * a stack, and attachGraphicsState copies that state into every emitted object. Resources are
 * looked up in the processor's own dictionary, then in a fallback; nested forms and soft-mask
 * groups are parsed through FormXObject with the shared ParseState. Two handlers read ahead from
 * the lexer: moveTo consumes the path operators that follow it, and BI consumes an inline image
 * through EI.
 */
package com.daldevo.it.pdf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The objects list, graphics state, state stack and marked-content stack live on the instance, so
 * repeated process calls on one instance add to the same list and continue from the state the
 * previous call left.
 */
public final class ContentStreamProcessor2 {

    /**
     * Dictionary keys and names used when resolving resources, pattern and image dictionaries,
     * soft masks and ExtGState entries; each is compared with keys from parsed PDF objects.
     */
    private static final PdfKey FONT_NAME = PdfKey.of("Font");
    private static final PdfKey XOBJECT_NAME = PdfKey.of("XObject");
    private static final PdfKey SUBTYPE_NAME = PdfKey.of("Subtype");
    private static final PdfKey IMAGE_NAME = PdfKey.of("Image");
    private static final PdfKey COLOR_SPACE_NAME = PdfKey.of("ColorSpace");
    private static final PdfKey SHADING_NAME = PdfKey.of("Shading");
    private static final PdfKey PATTERN_NAME = PdfKey.of("Pattern");
    private static final PdfKey PATTERN_TYPE_NAME = PdfKey.of("PatternType");
    private static final PdfKey FORM_NAME = PdfKey.of("Form");
    private static final PdfKey RESOURCES_NAME = PdfKey.of("Resources");
    private static final PdfKey PROPERTIES_NAME = PdfKey.of("Properties");
    private static final PdfKey MATRIX_NAME = PdfKey.of("Matrix");
    private static final PdfKey EXT_GSTATE_NAME = PdfKey.of("ExtGState");
    private static final PdfKey FORM_GROUP_KEY = PdfKey.of("G");
    private static final PdfKey SOFT_MASK_SUBTYPE_KEY = PdfKey.of("S");
    private static final PdfKey ALPHA_VALUE = PdfKey.of("Alpha");
    private static final PdfKey TRANSFER_NAME = PdfKey.of("TR");
    private static final PdfKey BACKDROP_KEY = PdfKey.of("BC");
    private static final PdfKey GROUP_NAME = PdfKey.of("Group");
    private static final PdfKey GROUP_COLOR_SPACE_KEY = PdfKey.of("CS");
    private static final PdfKey OVERPRINT_NAME = PdfKey.of("op");
    /**
     * These int forms are compared with key.prefixAsInt() in applyExtGState, so ExtGState keys are
     * matched only through that int value, not through full key equality.
     */
    private static final int LINE_WIDTH_KEY = PdfKey.of("LW").prefixAsInt();
    private static final int LINE_CAP_KEY = PdfKey.of("LC").prefixAsInt();
    private static final int LINE_JOIN_KEY = PdfKey.of("LJ").prefixAsInt();
    private static final int MITER_LIMIT_KEY = PdfKey.of("ML").prefixAsInt();
    private static final int DASH_KEY = PdfKey.of("D").prefixAsInt();
    private static final int FONT_ID = PdfKey.of("Font").prefixAsInt();
    private static final int TRANSFER_ID = PdfKey.of("TR").prefixAsInt();
    private static final int TRANSFER2_ID = PdfKey.of("TR2").prefixAsInt();
    private static final int BLEND_MODE_ID = PdfKey.of("BM").prefixAsInt();
    private static final int SOFT_MASK_ID = PdfKey.of("SMas").prefixAsInt();
    private static final int STROKE_ALPHA_ID = PdfKey.of("CA").prefixAsInt();
    private static final int FILL_ALPHA_ID = PdfKey.of("ca").prefixAsInt();
    private static final int OVERPRINT_STROKE_ID = PdfKey.of("OP").prefixAsInt();
    private static final int OVERPRINT_FILL_ID = PdfKey.of("op").prefixAsInt();
    private static final int OVERPRINT_MODE_ID = PdfKey.of("OPM").prefixAsInt();
    private static final PdfKey TRANSFER2_KEY = PdfKey.of("TR2");
    /**
     * Blend mode names mapped to the BlendMode enum; Compatible is treated as Normal, and
     * toBlendMode returns NORMAL for any name missing from this map.
     */
    private static final Map<PdfKey, BlendMode> BLEND_MODES = Map.ofEntries(Map.entry(PdfKey.of("Normal"), BlendMode.NORMAL), Map.entry(PdfKey.of("Compatible"), BlendMode.NORMAL), Map.entry(PdfKey.of("Multiply"), BlendMode.MULTIPLY), Map.entry(PdfKey.of("Screen"), BlendMode.SCREEN), Map.entry(PdfKey.of("Overlay"), BlendMode.OVERLAY), Map.entry(PdfKey.of("Darken"), BlendMode.DARKEN), Map.entry(PdfKey.of("Lighten"), BlendMode.LIGHTEN), Map.entry(PdfKey.of("ColorDodge"), BlendMode.COLOR_DODGE), Map.entry(PdfKey.of("ColorBurn"), BlendMode.COLOR_BURN), Map.entry(PdfKey.of("HardLight"), BlendMode.HARD_LIGHT), Map.entry(PdfKey.of("SoftLight"), BlendMode.SOFT_LIGHT), Map.entry(PdfKey.of("Difference"), BlendMode.DIFFERENCE), Map.entry(PdfKey.of("Exclusion"), BlendMode.EXCLUSION), Map.entry(PdfKey.of("Hue"), BlendMode.HUE), Map.entry(PdfKey.of("Saturation"), BlendMode.SATURATION), Map.entry(PdfKey.of("Color"), BlendMode.COLOR), Map.entry(PdfKey.of("Luminosity"), BlendMode.LUMINOSITY));
    private static final PdfKey WIDTH_KEY = PdfKey.of("Width");
    private static final PdfKey HEIGHT_KEY = PdfKey.of("Height");
    private static final PdfKey BITS_PER_COMPONENT_KEY = PdfKey.of("BitsPerComponent");
    private static final PdfKey IMAGE_MASK_KEY = PdfKey.of("ImageMask");
    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey DECODE_PARMS_KEY = PdfKey.of("DecodeParms");
    private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
    /**
     * Compared with lexer keyword tokens in beginInlineImage to find where the inline image
     * dictionary ends and where the image ends.
     */
    private static final PdfName INLINE_ID = PdfName.ofAscii("ID");
    private static final PdfName INLINE_EI = PdfName.ofAscii("EI");
    private static final PdfKey DEVICE_RGB_NAME = PdfKey.of("DeviceRGB");
    private static final PdfKey DEVICE_GRAY_NAME = PdfKey.of("DeviceGray");
    private static final PdfKey DEVICE_CMYK_NAME = PdfKey.of("DeviceCMYK");
    private static final PdfKey DEFAULT_GRAY_NAME = PdfKey.of("DefaultGray");
    private static final PdfKey DEFAULT_RGB_NAME = PdfKey.of("DefaultRGB");
    private static final PdfKey DEFAULT_CMYK_NAME = PdfKey.of("DefaultCMYK");
    /**
     * Short inline-image dictionary keys paired with their full names; expandDictionary renames
     * any key found in the left column.
     */
    private static final PdfKey[][] INLINE_KEY_ABBREVS = pairTable("BPC", "BitsPerComponent", "CS", "ColorSpace", "D", "Decode", "DP", "DecodeParms", "F", "Filter", "H", "Height", "IM", "ImageMask", "I", "Interpolate", "W", "Width");
    /**
     * Short name values paired with their full names, covering both color spaces and filters;
     * expandDictionary and expandArray apply this table to every name value, whatever key holds
     * it.
     */
    private static final PdfKey[][] INLINE_FILTER_ABBREVS = pairTable("G", "DeviceGray", "RGB", "DeviceRGB", "CMYK", "DeviceCMYK", "I", "Indexed", "AHx", "ASCIIHexDecode", "A85", "ASCII85Decode", "LZW", "LZWDecode", "Fl", "FlateDecode", "RL", "RunLengthDecode", "CCF", "CCITTFaxDecode", "DCT", "DCTDecode");
    /**
     * Shared device color spaces used by g/G, rg/RG and k/K, by setComponentColor when no space is
     * set, and by getColorSpace when the resources have no Default override.
     */
    private static final ColorSpace DEVICE_GRAY_SPACE = ColorSpace.forName(PdfKey.of("DeviceGray"));
    private static final ColorSpace DEVICE_RGB_SPACE = ColorSpace.forName(PdfKey.of("DeviceRGB"));
    private static final ColorSpace DEVICE_CMYK_SPACE = ColorSpace.forName(PdfKey.of("DeviceCMYK"));
    /**
     * The result list; process returns this same list, so repeated calls and early re-entry
     * returns all see the accumulated objects.
     */
    private final List<PageObject> objects = new ArrayList<>();
    /**
     * Sorted ascending by registerOperators so runOperator can binary-search it; operatorHandlers
     * holds the handler for each key at the same index.
     */
    private int[] operatorKeys;
    private Runnable[] operatorHandlers;
    /**
     * Resource dictionary searched first; fallbackResources is consulted per category only when
     * this one lacks that category.
     */
    private final PdfDictionary resourcesDict;
    private final PdfDictionary fallbackResources;
    /**
     * Per-instance cache keyed by resource name; fonts from an ExtGState Font entry are stored
     * here too, but the Helvetica fallback for an unresolvable name is not.
     */
    private final Map<PdfKey, PdfFontBase> fontCache = new HashMap<>();
    /**
     * The working graphics state; q pushes a copy onto stateStack and Q replaces this reference
     * with the popped copy.
     */
    private GraphicsState state = new GraphicsState();
    private final Deque<GraphicsState> stateStack = new ArrayDeque<>();
    /**
     * Text runs shown in a clipping render mode since the last ET; applyTextClip turns their glyph
     * outlines into one clip entry and empties the list.
     */
    private final List<TextObject> pendingClips = new ArrayList<>();
    // Operand stack kept as a ring buffer of the 16 most recent operands.
    private final byte[] operandTypes = new byte[16];
    /**
     * Parallel to operandTypes, whose codes are 0 for a parsed PdfObject, 1 for a Number and 2 for
     * a PdfKey name; only the array matching a slot's code holds its value.
     */
    private final PdfObject[] operandObjects = new PdfObject[16];
    private final Number[] operandValues = new Number[16];
    private final PdfKey[] operandNames = new PdfKey[16];
    /**
     * Ring position of the oldest buffered operand and how many are buffered, at most 16;
     * clearOperands resets both to zero after every keyword.
     */
    private int operandStart;
    private int operandCount;
    /**
     * Path under construction since the last painting operator; paintPath swaps in a new
     * ContentItem before doing anything else.
     */
    private ContentItem currentPath = new ContentItem();
    /**
     * subpathStart is the target of closeSubpath, set by each move; currentPoint is the last point
     * added and the implicit first control point of v.
     */
    private PointF subpathStart = PointF.ORIGIN;
    private PointF currentPoint = PointF.ORIGIN;
    /**
     * Set by W or W*; consumed and reset by the next painting operator, which then adds the
     * finished path to the clip with the chosen fill rule.
     */
    private boolean pendingClipFlag;
    private boolean evenOddClip;
    /**
     * Top entry is attached to each emitted object; the root list is pushed on first processing
     * and endMarkedContent never pops it.
     */
    private final Deque<MarkedContentList> markedContentStack = new ArrayDeque<>();
    /**
     * Non-null only while processWithContext runs; readCurveOperands and beginInlineImage read
     * ahead through it.
     */
    private ContentLexer lexer;
    private final PageBase page;
    /**
     * Shared with nested form and soft-mask parses; it holds the re-entry keys and the pattern and
     * image caches.
     */
    private final FormXObject.ParseState parseState;
    /**
     * Base transform handed to TilingPattern.create and ShadingPattern.create, instead of the ctm
     * current when the pattern is set.
     */
    private final Matrix initialCtm;
    /**
     * When set, d0 and d1 forward glyph width and bounding-box values to it; otherwise those
     * operators do nothing.
     */
    private Type3Glyph type3Glyph;

    /**
     * No page and no resources: every resource lookup returns null, so Do, sh, gs, named color
     * spaces and patterns have no effect, and Tf falls back to Helvetica.
     */
    public ContentStreamProcessor2() {
        this(null);
    }

    /**
     * Uses one dictionary as both the primary and the fallback resources, so getResourceDictionary
     * never tries a second dictionary.
     */
    public ContentStreamProcessor2(PdfDictionary resources) {
        this(resources, resources);
    }

    /**
     * No page, identity initial ctm, no parent state or clip, and a fresh ParseState, so nothing
     * is shared with another parse.
     */
    public ContentStreamProcessor2(PdfDictionary fallback, PdfDictionary resources) {
        this(null, fallback, resources, Matrix.IDENTITY, null, null, new FormXObject.ParseState());
    }

    /**
     * With a page, the page's resource dictionary becomes the fallback behind the given resources;
     * without one, the given resources fill both roles.
     */
    public ContentStreamProcessor2(PageBase page, PdfDictionary resources, Matrix initialCtm, GraphicsState parentState, PageObject.Entry clip, FormXObject.ParseState parseState) {
        this(page, page != null ? page.getResourcesDict() : resources, resources, initialCtm, parentState, clip, parseState);
    }

    /**
     * The parent state is copied, so operators here do not change the caller's state. ctm always
     * starts at initialCtm, or identity when it is null. clip is added after the inherited clip
     * entries.
     */
    private ContentStreamProcessor2(PageBase page, PdfDictionary fallback, PdfDictionary resources, Matrix initialCtm, GraphicsState parentState, PageObject.Entry clip, FormXObject.ParseState parseState) {
        this.page = page;
        this.resourcesDict = resources;
        this.fallbackResources = fallback;
        this.parseState = parseState;
        this.initialCtm = initialCtm != null ? initialCtm : Matrix.IDENTITY;
        if (parentState != null) {
            this.state = parentState.copy();
        }

        this.state.ctm = initialCtm != null ? initialCtm : Matrix.IDENTITY;
        if (clip != null) {
            List<PageObject.Entry> base = new ArrayList<>(this.state.clipSegments);
            base.add(clip);
            this.state.clipSegments = List.copyOf(base);
        }

        // The handler table is built per instance because each handler is a lambda or method
        // reference bound to this processor.
        this.registerOperators();
    }

    /**
     * The byte array itself serves as the re-entry key passed to parseState.tryEnter.
     */
    public List<PageObject> process(byte[] data) {
        return this.processWithContext(data, data);
    }

    /**
     * context is the re-entry key. When parseState.tryEnter refuses it, the objects collected
     * so far are returned without parsing. The key is released in finally even if an operator
     * throws.
     */
    public List<PageObject> processWithContext(byte[] data, Object context) {
        if (!this.parseState.tryEnter(context)) {
            return this.objects;
        }
        // Pushed only when the stack is empty, so later calls keep any open marked-content
        // entries; attachGraphicsState peeks this stack, so it must never be empty.
        if (this.markedContentStack.isEmpty()) {
            this.markedContentStack.push(new MarkedContentList());
        }

        // A new lexer per call; nested forms run in their own processors with their own lexers.
        this.lexer = new ContentLexer(data);

        try {
            while (true) {
                // Numbers and names are buffered in their raw form and turned into PdfObjects only
                // if a handler asks; any other token is parsed as a full object by readObject.
                switch (this.lexer.nextToken()) {
                    case END_OF_DATA:
                        return this.objects;
                    case KEYWORD:
                        this.runOperator(this.lexer.getToken());
                        // Operands are cleared after every keyword, known or not, so nothing left
                        // by one operator reaches the next.
                        this.clearOperands();
                        break;
                    case NUMBER:
                        this.pushNumberOperand(this.lexer.getToken());
                        break;
                    case NAME:
                        // The token's first byte is dropped before ActionUtil.decodeName turns the
                        // rest into a PdfKey.
                        this.pushNameOperand(this.lexer.getToken().dropFirst(1));
                        break;
                    default:
                        this.pushObjectOperand(this.lexer.readObject());
                }
            }
        } finally {
            // Runs on normal end and when a handler throws, so the lexer reference is dropped and
            // the context key is released in both cases.
            this.lexer = null;
            this.parseState.exit(context);
        }
    }

    /**
     * Keywords are matched by their prefixAsInt value; a keyword with no registered handler is
     * ignored, and its operands are still cleared by the caller.
     */
    private void runOperator(PdfName name) {
        int idx = Arrays.binarySearch(this.operatorKeys, name.prefixAsInt());
        if (idx >= 0) {
            this.operatorHandlers[idx].run();
        }

    }

    /**
     * Returns the ring slot for the next operand. When 16 are buffered, the oldest is overwritten:
     * with start 5 and count 16 it returns slot 5 and moves start to 6, so operandIndex(0)
     * resolves to 6+16-1 = 21, wrapped to 5, the new operand.
     */
    private int nextOperandSlot() {
        if (this.operandCount == 16) {
            // Buffer full: the oldest slot becomes the newest one.
            int slot = this.operandStart;
            ++this.operandStart;
            if (this.operandStart == 16) {
                this.operandStart = 0;
            }

            if (this.operandTypes[slot] == 0) {
                this.operandObjects[slot] = null;
            }

            return slot;
        } else {
            // Example: start 3 with 14 operands gives 17, wrapped to slot 1.
            int idx = this.operandStart + this.operandCount;
            if (idx >= 16) {
                idx -= 16;
            }

            ++this.operandCount;
            return idx;
        }
    }

    /**
     * All four arrays are written each time so a reused slot never exposes a value from its
     * previous occupant.
     */
    private void setOperand(int idx, byte type, PdfObject object, Number number, PdfKey name) {
        this.operandTypes[idx] = type;
        this.operandObjects[idx] = object;
        this.operandValues[idx] = number;
        this.operandNames[idx] = name;
    }

    /**
     * Names are kept as decoded PdfKey values; getObjectOperand wraps them in a PdfName only when
     * a handler needs an object.
     */
    private void pushNameOperand(PdfName name) {
        this.setOperand(this.nextOperandSlot(), (byte)2, null, null, ActionUtil.decodeName(name));
    }

    /**
     * The number token is kept as a Number and read as float or int on demand.
     */
    private void pushNumberOperand(PdfName text) {
        this.setOperand(this.nextOperandSlot(), (byte)1, null, new Number(text), null);
    }

    private void pushObjectOperand(PdfObject object) {
        this.setOperand(this.nextOperandSlot(), (byte)0, object, null, null);
    }

    /**
     * Clears only the occupied slots so earlier objects are not held; start is reset to 0 since
     * the buffer is then empty.
     */
    private void clearOperands() {
        int idx = this.operandStart;

        for(int i = 0; i < this.operandCount; ++i) {
            this.setOperand(idx, (byte)0, null, null, null);
            ++idx;
            if (idx == 16) {
                idx = 0;
            }
        }

        this.operandStart = 0;
        this.operandCount = 0;
    }

    // Index 0 is the operand pushed last.
    private int operandIndex(int index) {
        // Example: start 14 and count 4 occupy slots 14, 15, 0 and 1; index 0 gives 14+4-0-1 = 17,
        // wrapped to 1 (newest), and index 3 gives 14 (oldest).
        int idx = this.operandStart + this.operandCount - index - 1;
        if (idx >= 16) {
            idx -= 16;
        }

        return idx;
    }

    /**
     * Converts a buffered number or name to a PdfObject and stores it back with type code 0, so
     * later reads return the same object. An integer Number becomes an int PdfNumber and others a
     * float one; an index outside the buffer returns null.
     */
    private PdfObject getObjectOperand(int index) {
        if (index >= 0 && index < this.operandCount) {
            int idx = this.operandIndex(index);
            PdfObject value;
            if (this.operandTypes[idx] == 1) {
                Number num = this.operandValues[idx];
                value = num.isInteger() ? new PdfNumber(num.getIntValue()) : new PdfNumber(num.getFloatValue());
                this.setOperand(idx, (byte)0, value, null, null);
                return value;
            } else if (this.operandTypes[idx] == 2) {
                value = new PdfName(this.operandNames[idx]);
                this.setOperand(idx, (byte)0, value, null, null);
                return value;
            } else {
                return this.operandObjects[idx];
            }
        } else {
            return null;
        }
    }

    /**
     * Names are returned directly. Other objects give getBytes, which is how Tj reads its string.
     * Numbers, missing and out-of-range operands give PdfKey.EMPTY, never null.
     */
    private PdfKey getNameOperand(int index) {
        if (index >= 0 && index < this.operandCount) {
            int idx = this.operandIndex(index);
            if (this.operandTypes[idx] == 2) {
                return this.operandNames[idx];
            } else {
                return this.operandTypes[idx] == 0 && this.operandObjects[idx] != null ? this.operandObjects[idx].getBytes() : PdfKey.EMPTY;
            }
        } else {
            return PdfKey.EMPTY;
        }
    }

    /**
     * Numbers come from the buffered Number, objects through getFloat, and names, empty slots and
     * out-of-range indexes read as 0, so an operator given too few operands uses zeros, for
     * example for the missing sides of re.
     */
    private float getFloatOperand(int index) {
        if (index >= 0 && index < this.operandCount) {
            int idx = this.operandIndex(index);
            if (this.operandTypes[idx] == 1) {
                return this.operandValues[idx].getFloatValue();
            } else {
                return this.operandTypes[idx] == 0 && this.operandObjects[idx] != null ? this.operandObjects[idx].getFloat() : 0.0F;
            }
        } else {
            return 0.0F;
        }
    }

    /**
     * Truncates toward zero (2.9 gives 2, -1.5 gives -1); a value outside the int range, or NaN
     * (which fails both comparisons), gives 0.
     */
    private int getIntOperand(int index) {
        float value = this.getFloatOperand(index);
        return value >= Integer.MIN_VALUE && value < Integer.MAX_VALUE ? (int)value : 0;
    }

    /**
     * pair is the index of the y value and pair+1 that of x: for l with operands 30 40,
     * getPointOperand(0) reads x 30 from index 1 and y 40 from index 0.
     */
    private PointF getPointOperand(int pair) {
        return new PointF(this.getFloatOperand(pair + 1), this.getFloatOperand(pair));
    }

    /**
     * The six newest operands in stream order become a, b, c, d, e, f, so the oldest of them
     * (index 5) is a.
     */
    private Matrix getMatrixOperand() {
        return new Matrix(this.getFloatOperand(5), this.getFloatOperand(4), this.getFloatOperand(3), this.getFloatOperand(2), this.getFloatOperand(1), this.getFloatOperand(0));
    }

    /**
     * Returns the newest count operands in stream order: after "1 0.5 0 rg", getFloatOperands(3)
     * gives [1, 0.5, 0].
     */
    private float[] getFloatOperands(int count) {
        float[] result = new float[count];

        for(int i = 0; i < count; ++i) {
            result[i] = this.getFloatOperand(count - i - 1);
        }

        return result;
    }

    /**
     * Returns every operand except the newest, in stream order: "0.2 0.4 /P1 scn" gives [0.2,
     * 0.4]. Callers must have at least one operand, or the array size is negative.
     */
    private float[] getFloatOperandsBeforeLast() {
        float[] result = new float[this.operandCount - 1];

        for(int i = 0; i < result.length; ++i) {
            result[i] = this.getFloatOperand(this.operandCount - i - 1);
        }

        return result;
    }

    /**
     * Appends one point to the current path. A move repeated at the current point after an open
     * move is dropped, and a move directly after another move replaces that move's point, so only
     * the last of a run of moves starts the subpath. A line or curve point with no segments yet
     * has no current point to start from and is ignored.
     */
    private void addPathSegment(PointF point, ContentItem.Segment.SegmentType type) {
        List<ContentItem.Segment> segments = this.currentPath.getSegments();
        if (type == ContentItem.Segment.SegmentType.MOVE && !segments.isEmpty() && !segments.get(segments.size() - 1).closed && segments.get(segments.size() - 1).type == ContentItem.Segment.SegmentType.MOVE && this.currentPoint.equals(point)) {
            return;
        }
        this.currentPoint = point;
        if (type == ContentItem.Segment.SegmentType.MOVE) {
            this.subpathStart = point;
            if (!segments.isEmpty() && segments.get(segments.size() - 1).hasType(ContentItem.Segment.SegmentType.MOVE)) {
                segments.get(segments.size() - 1).point = point;
                return;
            }
        } else if (segments.isEmpty()) {
            return;
        }

        // Each Bezier control and end point is stored as its own BEZIER segment, three per curve.
        segments.add(new ContentItem.Segment(point, type, false));
    }

    /**
     * currentPoint moves even when the path is empty, but a closing segment is only added to a
     * path that already has segments.
     */
    private void addClosingSegment(PointF point, ContentItem.Segment.SegmentType type) {
        this.currentPoint = point;
        if (!this.currentPath.getSegments().isEmpty()) {
            this.currentPath.getSegments().add(new ContentItem.Segment(point, type, true));
        }

    }

    /**
     * Example: "10 20 30 40 re" adds a move to (10,20), lines to (40,20), (40,60) and (10,60), and
     * a closing line back to (10,20); subpathStart and currentPoint both end at (10,20).
     */
    private void appendRectangle(float x, float y, float width, float height) {
        this.addPathSegment(new PointF(x, y), ContentItem.Segment.SegmentType.MOVE);
        this.addPathSegment(new PointF(x + width, y), ContentItem.Segment.SegmentType.LINE);
        this.addPathSegment(new PointF(x + width, y + height), ContentItem.Segment.SegmentType.LINE);
        this.addPathSegment(new PointF(x, y + height), ContentItem.Segment.SegmentType.LINE);
        this.addClosingSegment(new PointF(x, y), ContentItem.Segment.SegmentType.LINE);
    }

    /**
     * If the pen is away from the subpath start, a closed line back to it is added; if it is
     * already there, the last segment is only marked closed, so no zero-length line is added.
     */
    private void closeSubpath() {
        List<ContentItem.Segment> segments = this.currentPath.getSegments();
        if (!segments.isEmpty()) {
            if (!this.currentPoint.equals(this.subpathStart)) {
                this.addClosingSegment(this.subpathStart, ContentItem.Segment.SegmentType.LINE);
            } else {
                segments.get(segments.size() - 1).closed = true;
            }

        }
    }

    /**
     * Prepares a path for painting. A lone segment paints nothing unless it is a closed move with
     * round caps, which becomes a move and a closed line to the same point so a dot is drawn. A
     * trailing move is dropped, and any other path is returned unchanged.
     */
    private ContentItem finishPath(ContentItem source) {
        List<ContentItem.Segment> segments = source.getSegments();
        if (segments.size() == 1) {
            ContentItem.Segment seg = segments.get(0);
            if (seg.type == ContentItem.Segment.SegmentType.MOVE && seg.closed && this.state.strokeStyle.cap == StrokeStyle.CapStyle.ROUND) {
                // A closed lone point with round caps still paints a dot.
                ContentItem dot = new ContentItem();
                dot.addSegment(seg.point, ContentItem.Segment.SegmentType.MOVE);
                dot.addClosedSegment(seg.point, ContentItem.Segment.SegmentType.LINE);
                return dot;
            } else {
                return new ContentItem();
            }
        } else if (!segments.isEmpty() && segments.get(segments.size() - 1).hasType(ContentItem.Segment.SegmentType.MOVE)) {
            // Drop a trailing move that starts no subpath.
            ContentItem trimmed = new ContentItem();

            for(int i = 0; i < segments.size() - 1; ++i) {
                ContentItem.Segment seg = segments.get(i);
                if (seg.closed) {
                    trimmed.addClosedSegment(seg.point, seg.type);
                } else {
                    trimmed.addSegment(seg.point, seg.type);
                }
            }

            return trimmed;
        } else {
            return source;
        }
    }

    /**
     * Ends the current path as the f, S, B, b and n family do. It emits a PathObject when the
     * finished path is non-empty and either fills or strokes, then adds the path to the clip if W
     * or W* came before. The new clip entry is appended after the object is built, so it affects
     * only objects painted later.
     */
    private void paintPath(GlyphStyle.FillRule rule, boolean stroke) {
        // The path and the clip flag are taken and reset first, so the next path and the next clip
        // request start fresh even when this method returns early.
        ContentItem source = this.currentPath;
        this.currentPath = new ContentItem();
        boolean clip = this.pendingClipFlag;
        this.pendingClipFlag = false;
        if (source.getSegments().isEmpty()) {
            return;
        }
        // A clip requested on a one-segment path clips to a zero-size rectangle at identity, not
        // to the path, and nothing is painted.
        if (source.getSegments().size() == 1 && clip) {
            ContentItem zeroPath = new ContentItem();
            zeroPath.addRectangle(0.0F, 0.0F, 0.0F, 0.0F);
            this.state.clipSegments = appendEntry(this.state.clipSegments, new PageObject.Entry(zeroPath, Matrix.IDENTITY, GlyphStyle.FillRule.WINDING));
            return;
        }
        ContentItem finished = this.finishPath(source);
        if (!finished.getSegments().isEmpty() && (rule != GlyphStyle.FillRule.NO_FILL || stroke)) {
            PathObject painter = new PathObject();
            painter.path = finished;
            painter.fillType = rule;
            painter.stroke = stroke;
            // Colors pass through the current transfer function; an unused channel is left at 0.
            painter.fillColor = rule != GlyphStyle.FillRule.NO_FILL ? this.applyTransfer(this.state.fillRgb) : 0;
            painter.strokeColor = stroke ? this.applyTransfer(this.state.strokeRgb) : 0;
            // Copied because w, J, j, M, d and gs change state.strokeStyle in place, which would
            // otherwise alter objects already emitted.
            painter.strokeStyle = GraphicsState.copyStrokeStyle(this.state.strokeStyle);
            painter.matrix = this.state.ctm;
            this.attachGraphicsState(painter);
            // Pattern fill details are copied only for fill rules that paint; alpha then comes
            // from the fill alpha as a 0 to 255 byte.
            if (rule != GlyphStyle.FillRule.NO_FILL && this.state.fillIsPattern) {
                painter.fillTiling = this.state.fillTiling;
                painter.fillPatternColor = this.state.fillPatternColor;
                painter.fillShading = this.state.fillShading;
                painter.alpha = this.fillAlphaByte();
                painter.fillPatternName = this.state.fillPatternName;
            }

            if (stroke && this.state.strokeIsPattern) {
                painter.alpha = this.fillAlphaByte();
            }

            if (stroke && this.state.strokeIsPattern) {
                painter.strokeTiling = this.state.strokeTiling;
                painter.strokePatternColor = this.state.strokePatternColor;
                painter.strokeShading = this.state.strokeShading;
                painter.strokePatternName = this.state.strokePatternName;
            }

            painter.finish();
            this.objects.add(painter);
        }

        if (clip) {
            GlyphStyle.FillRule clipRule = this.evenOddClip ? GlyphStyle.FillRule.EVEN_ODD : GlyphStyle.FillRule.WINDING;
            // The clip uses the finished path with the ctm current at painting time, and the fill
            // rule chosen by the last W or W*.
            this.state.clipSegments = appendEntry(this.state.clipSegments, new PageObject.Entry(finished, this.state.ctm, clipRule));
        }
    }

    /**
     * Builds a new unmodifiable list on each change, so clip lists already attached to emitted
     * objects through attachGraphicsState never change afterwards.
     */
    private static List<PageObject.Entry> appendEntry(List<PageObject.Entry> existing, PageObject.Entry entry) {
        List<PageObject.Entry> list = new ArrayList<>(existing);
        list.add(entry);
        return List.copyOf(list);
    }

    /**
     * The TreeMap keeps keys in ascending order, which the Arrays.binarySearch in runOperator
     * needs once they are copied into operatorKeys.
     */
    private void registerOperators() {
        Map<Integer, Runnable> entries = new TreeMap<>();
        registerOperator(entries, "m", this::moveTo);
        registerOperator(entries, "l", this::lineTo);
        // Operands x1 y1 x2 y2 x3 y3 sit at indexes 5 to 0, so pairs 4, 2 and 0 give the two
        // control points and the end point in order.
        registerOperator(entries, "c", () -> {
            this.addPathSegment(this.getPointOperand(4), ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(2), ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.BEZIER);
        });
        // The current point is used as the first control point; the two operand pairs give the
        // second control point and the end point.
        registerOperator(entries, "v", () -> {
            this.addPathSegment(this.currentPoint, ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(2), ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.BEZIER);
        });
        // The end point, operand pair 0, is repeated as the second control point.
        registerOperator(entries, "y", () -> {
            this.addPathSegment(this.getPointOperand(2), ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.BEZIER);
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.BEZIER);
        });
        // Operands x y width height sit at indexes 3 to 0.
        registerOperator(entries, "re", () -> this.appendRectangle(this.getFloatOperand(3), this.getFloatOperand(2), this.getFloatOperand(1), this.getFloatOperand(0)));
        registerOperator(entries, "h", this::closeSubpath);
        // F paints exactly as f, with the nonzero winding rule.
        registerOperator(entries, "f", () -> this.paintPath(GlyphStyle.FillRule.WINDING, false));
        registerOperator(entries, "F", () -> this.paintPath(GlyphStyle.FillRule.WINDING, false));
        registerOperator(entries, "f*", () -> this.paintPath(GlyphStyle.FillRule.EVEN_ODD, false));
        registerOperator(entries, "S", () -> this.paintPath(GlyphStyle.FillRule.NO_FILL, true));
        // s, b and b* close the current subpath before painting; S, B and B* paint it as left.
        registerOperator(entries, "s", () -> {
            this.closeSubpath();
            this.paintPath(GlyphStyle.FillRule.NO_FILL, true);
        });
        registerOperator(entries, "B", () -> this.paintPath(GlyphStyle.FillRule.WINDING, true));
        registerOperator(entries, "B*", () -> this.paintPath(GlyphStyle.FillRule.EVEN_ODD, true));
        registerOperator(entries, "b", () -> {
            this.closeSubpath();
            this.paintPath(GlyphStyle.FillRule.WINDING, true);
        });
        registerOperator(entries, "b*", () -> {
            this.closeSubpath();
            this.paintPath(GlyphStyle.FillRule.EVEN_ODD, true);
        });
        // n paints nothing but still ends the path, and applies a pending clip if W or W* came
        // first.
        registerOperator(entries, "n", () -> this.paintPath(GlyphStyle.FillRule.NO_FILL, false));
        // W and W* only set flags; the clip itself is taken at the next painting operator.
        registerOperator(entries, "W", () -> {
            this.pendingClipFlag = true;
            this.evenOddClip = false;
        });
        registerOperator(entries, "W*", () -> {
            this.pendingClipFlag = true;
            this.evenOddClip = true;
        });
        // A copy is pushed and the current state stays the working one, so changes made before the
        // matching Q are discarded when it restores the copy.
        registerOperator(entries, "q", () -> this.stateStack.push(this.state.copy()));
        // A Q with no matching q is ignored.
        registerOperator(entries, "Q", () -> {
            if (!this.stateStack.isEmpty()) {
                this.state = this.stateStack.pop();
            }

        });
        // The operand matrix is combined with the existing ctm through multiply, operand matrix
        // first; the result replaces ctm for everything painted afterwards.
        registerOperator(entries, "cm", () -> this.state.ctm = this.getMatrixOperand().multiply(this.state.ctm));
        // These change the stroke style in place; emitted objects take their own copies.
        registerOperator(entries, "w", () -> this.state.strokeStyle.width = this.getFloatOperand(0));
        registerOperator(entries, "J", () -> this.state.strokeStyle.cap = toLineCap(this.getIntOperand(0)));
        registerOperator(entries, "j", () -> this.state.strokeStyle.join = toLineJoin(this.getIntOperand(0)));
        registerOperator(entries, "M", () -> this.state.strokeStyle.miterLimit = this.getFloatOperand(0));
        registerOperator(entries, "d", this::setDashPattern);
        // g and G read one operand without a count check, so a missing operand reads as 0.
        registerOperator(entries, "g", () -> this.setColor(true, DEVICE_GRAY_SPACE));
        registerOperator(entries, "G", () -> this.setColor(false, DEVICE_GRAY_SPACE));
        // rg, RG, k and K are ignored unless exactly three or four operands are buffered.
        registerOperator(entries, "rg", () -> {
            if (this.operandCount == 3) {
                this.setColor(true, DEVICE_RGB_SPACE);
            }

        });
        registerOperator(entries, "RG", () -> {
            if (this.operandCount == 3) {
                this.setColor(false, DEVICE_RGB_SPACE);
            }

        });
        registerOperator(entries, "k", () -> {
            if (this.operandCount == 4) {
                this.setColor(true, DEVICE_CMYK_SPACE);
            }

        });
        registerOperator(entries, "K", () -> {
            if (this.operandCount == 4) {
                this.setColor(false, DEVICE_CMYK_SPACE);
            }

        });
        registerOperator(entries, "cs", () -> this.setColorSpaceOperator(true));
        registerOperator(entries, "CS", () -> this.setColorSpaceOperator(false));
        // sc and SC pass at most four operands; setComponentColor ignores them if fewer than the
        // space needs.
        registerOperator(entries, "sc", () -> this.setComponentColor(true, Math.min(this.operandCount, 4)));
        registerOperator(entries, "SC", () -> this.setComponentColor(false, Math.min(this.operandCount, 4)));
        registerOperator(entries, "scn", () -> this.setPatternColor(true));
        registerOperator(entries, "SCN", () -> this.setPatternColor(false));
        // BT resets only the text and line matrices; pending text clips and other text state carry
        // over.
        registerOperator(entries, "BT", () -> {
            this.state.textMatrix = Matrix.IDENTITY;
            this.state.lineMatrix = Matrix.IDENTITY;
        });
        registerOperator(entries, "ET", this::applyTextClip);
        registerOperator(entries, "Tf", this::setFont);
        // Td moves the line start by (tx, ty) and sets the text matrix to it.
        registerOperator(entries, "Td", () -> this.translateTextMatrix(this.getFloatOperand(1), this.getFloatOperand(0)));
        registerOperator(entries, "TD", () -> {
            this.translateTextMatrix(this.getFloatOperand(1), this.getFloatOperand(0));
            // TD also sets leading to the negated ty: "0 -14 TD" gives leading 14, so a following
            // T* moves down 14 units.
            this.state.leading = -this.getFloatOperand(0);
        });
        // Tm replaces both matrices outright instead of combining with the previous line matrix.
        registerOperator(entries, "Tm", () -> {
            this.state.lineMatrix = this.getMatrixOperand();
            this.state.textMatrix = this.state.lineMatrix;
        });
        registerOperator(entries, "T*", () -> this.translateTextMatrix(0.0F, -this.state.leading));
        registerOperator(entries, "Tc", () -> this.state.charSpacing = this.getFloatOperand(0));
        registerOperator(entries, "Tw", () -> this.state.wordSpacing = this.getFloatOperand(0));
        // Tz changes the scaling only with exactly one operand, so a malformed Tz keeps the
        // previous value.
        registerOperator(entries, "Tz", () -> {
            if (this.operandCount == 1) {
                this.state.horizontalScaling = this.getFloatOperand(0);
            }

        });
        registerOperator(entries, "TL", () -> this.state.leading = this.getFloatOperand(0));
        registerOperator(entries, "Ts", () -> this.state.textRise = this.getFloatOperand(0));
        // Render modes outside 0 to 7 are ignored and leave the current mode in place.
        registerOperator(entries, "Tr", () -> {
            int mode = this.getIntOperand(0);
            if (mode >= 0 && mode <= 7) {
                this.state.renderMode = mode;
            }

        });
        registerOperator(entries, "Tj", this::showText);
        registerOperator(entries, "TJ", this::showTextArray);
        registerOperator(entries, "'", () -> {
            this.translateTextMatrix(0.0F, -this.state.leading);
            this.showText();
        });
        // For "aw ac string \"", word spacing comes from index 2 and character spacing from index
        // 1, then the line advances and the string at index 0 is shown.
        registerOperator(entries, "\"", () -> {
            this.state.wordSpacing = this.getFloatOperand(2);
            this.state.charSpacing = this.getFloatOperand(1);
            this.translateTextMatrix(0.0F, -this.state.leading);
            this.showText();
        });
        registerOperator(entries, "Do", this::paintXObject);
        registerOperator(entries, "sh", this::paintShading);
        registerOperator(entries, "gs", this::applyExtGState);
        // BI consumes the whole inline image itself; ID and EI are registered as no-ops, so stray
        // ones do nothing.
        registerOperator(entries, "BI", this::beginInlineImage);
        registerOperator(entries, "ID", () -> {
        });
        registerOperator(entries, "EI", () -> {
        });
        registerOperator(entries, "BMC", this::beginMarkedContent);
        registerOperator(entries, "BDC", this::beginMarkedContentProperties);
        registerOperator(entries, "EMC", this::endMarkedContent);
        // MP and DP are accepted and ignored; their operands are cleared as usual.
        registerOperator(entries, "MP", () -> {
        });
        registerOperator(entries, "DP", () -> {
        });
        // d0 passes two values and d1 passes six, in stream order. They are forwarded only when a
        // Type 3 glyph is set.
        registerOperator(entries, "d0", () -> this.setType3GlyphMetrics(true));
        registerOperator(entries, "d1", () -> this.setType3GlyphMetrics(false));
        // Copies the sorted entries into the two parallel arrays that runOperator searches.
        this.operatorKeys = new int[entries.size()];
        this.operatorHandlers = new Runnable[entries.size()];
        int i = 0;

        for (Map.Entry<Integer, Runnable> entry : entries.entrySet()) {
            this.operatorKeys[i] = entry.getKey();
            this.operatorHandlers[i++] = entry.getValue();
        }

    }

    /**
     * Uses the same prefixAsInt value that runOperator computes from each keyword token.
     */
    private static void registerOperator(Map<Integer, Runnable> map, String name, Runnable handler) {
        map.put(PdfName.ofAscii(name).prefixAsInt(), handler);
    }

    /**
     * lineTo and moveTo act only with exactly two operands; any other count is ignored.
     */
    private void lineTo() {
        if (this.operandCount == 2) {
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.LINE);
        }
    }

    /**
     * After the move, readCurveOperands handles the path operators that follow directly from the
     * lexer.
     */
    private void moveTo() {
        if (this.operandCount == 2) {
            this.addPathSegment(this.getPointOperand(0), ContentItem.Segment.SegmentType.MOVE);
            this.readCurveOperands();
        }
    }

    // Reads the path operators that follow a move directly from the lexer; rewinds to the last handled one.
    private void readCurveOperands() {
        float[] nums = new float[6];
        int count = 0;
        int save = this.lexer.getPosition();

        boolean matched;
        do {
            ContentLexer.TokenType type = this.lexer.nextToken();
            matched = true;
            switch (type) {
                case END_OF_DATA:
                    return;
                // Single-byte keywords are dispatched on their byte value; each branch repeats the
                // work of a registered path handler but reads coordinates from nums in stream
                // order, and resets count afterwards.
                case KEYWORD: {
                    PdfName keyword = this.lexer.getToken();
                    int keywordLen = keyword.length();
                    if (keywordLen == 1) {
                        switch (keyword.byteAt(0)) {
                            case 99:
                                this.addPathSegment(new PointF(nums[0], nums[1]), ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[2], nums[3]), ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[4], nums[5]), ContentItem.Segment.SegmentType.BEZIER);
                                count = 0;
                                break;
                            // This branch closes the subpath and needs no numbers.
                            case 104:
                                this.closeSubpath();
                                count = 0;
                                break;
                            case 108:
                                this.addPathSegment(new PointF(nums[0], nums[1]), ContentItem.Segment.SegmentType.LINE);
                                count = 0;
                                break;
                            case 109:
                                this.addPathSegment(new PointF(nums[0], nums[1]), ContentItem.Segment.SegmentType.MOVE);
                                count = 0;
                                break;
                            // This branch uses the current point as the first control point, like
                            // the v handler.
                            case 118:
                                this.addPathSegment(this.currentPoint, ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[0], nums[1]), ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[2], nums[3]), ContentItem.Segment.SegmentType.BEZIER);
                                count = 0;
                                break;
                            // This branch repeats the second pair as the second control point,
                            // like the y handler.
                            case 121:
                                this.addPathSegment(new PointF(nums[0], nums[1]), ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[2], nums[3]), ContentItem.Segment.SegmentType.BEZIER);
                                this.addPathSegment(new PointF(nums[2], nums[3]), ContentItem.Segment.SegmentType.BEZIER);
                                count = 0;
                                break;
                            // Any other single-byte keyword ends the read-ahead.
                            default:
                                matched = false;
                                break;
                        }
                    } else if (keywordLen == 2) {
                        // The only two-byte keyword handled here is the one that appends a
                        // rectangle from four numbers.
                        if (keyword.byteAt(0) == 114 && keyword.byteAt(1) == 101) {
                            this.appendRectangle(nums[0], nums[1], nums[2], nums[3]);
                            count = 0;
                        } else {
                            matched = false;
                        }
                    } else {
                        matched = false;
                    }

                    // save advances only past handled operators, so the rewind below lands right
                    // after the last path operator this method has applied.
                    if (matched) {
                        save = this.lexer.getPosition();
                    }
                    break;
                }
                case NUMBER:
                    // Numbers beyond six are skipped until the next handled operator resets count.
                    if (count == 6) {
                        break;
                    }
                    nums[count++] = new Number(this.lexer.getToken()).getFloatValue();
                    break;
                // Names, strings, arrays and other non-number tokens end the read-ahead.
                default:
                    matched = false;
                    break;
            }
        } while(matched);

        // Rewinds so the main loop rereads the unhandled keyword with its operands. Example: for
        // "10 20 m 30 40 l 1 0 0 rg", the l is applied here, 1 0 0 fill nums, rg does not match,
        // and the lexer returns to just after l, so the main loop sees "1 0 0 rg" as normal.
        this.lexer.setPosition(save);
    }

    /**
     * values always has six entries; for d0 only the first two are filled, in stream order, and
     * the remaining four stay 0.
     */
    private void setType3GlyphMetrics(boolean widthOnly) {
        if (this.type3Glyph != null) {
            float[] values = new float[6];
            int count = widthOnly ? 2 : 6;

            for(int i = 0; i < count; ++i) {
                values[i] = this.getFloatOperand(count - 1 - i);
            }

            this.type3Glyph.setWidthAndBox(widthOnly, values);
        }
    }

    /**
     * The glyph receives the metrics from d0 or d1 in the streams this processor parses.
     */
    public void setType3Glyph(Type3Glyph glyph) {
        this.type3Glyph = glyph;
    }

    /**
     * Paints the named shading resource over the clip area. Shadings that
     * ShadingPattern.isSupported rejects are skipped, as are names that do not resolve to a
     * dictionary or stream.
     */
    private void paintShading() {
        PdfKey name = this.getNameOperand(0);
        PdfObject shading = this.findShading(name);
        if (shading != null) {
            if (ShadingPattern.isSupported(shading, this.page != null ? this.page.getDocument() : null)) {
                ShadingObject painter = new ShadingObject();
                painter.resourceName = name;
                painter.shading = shading;
                painter.matrix = this.state.ctm;
                painter.fillColor = this.state.fillRgb;
                this.attachGraphicsState(painter);
                // The bounds are computed after attachGraphicsState because shadingBounds reads
                // the clip entries it attaches.
                painter.bbox = shadingBounds(painter);
                this.objects.add(painter);
            }
        }
    }

    // Intersection of the clip bounds, or a very large area without clipping.
    private static FloatRect2 shadingBounds(ShadingObject shading) {
        FloatRect2 box = null;
        for (PageObject.Entry entry : shading.entries) {
            if (entry.getContent() == null) {
                continue;
            }

            // An entry with no transform contributes its untransformed content bounds.
            FloatRect2 part = entry.getTransform() == null ? entry.getContent().getBounds() : entry.getTransform().transformRect(entry.getContent().getBounds());
            box = box == null ? part : box.intersect(part);
        }
        // MAX_BOUNDS spans from -1E06 to 1E06 on both axes and is used when no entry has content.
        return box != null ? box : MAX_BOUNDS;
    }

    private static final FloatRect2 MAX_BOUNDS = new FloatRect2(-1E06F, -1E06F, 1E06F, 1E06F);

    /**
     * Leaves pattern mode and drops every pattern reference for fill; clearStrokePattern does the
     * same for stroke.
     */
    private void clearFillPattern() {
        this.state.fillIsPattern = false;
        this.state.fillTiling = null;
        this.state.fillShading = null;
        this.state.fillPattern = null;
        this.state.fillPatternName = null;
    }

    private void clearStrokePattern() {
        this.state.strokeIsPattern = false;
        this.state.strokeTiling = null;
        this.state.strokeShading = null;
        this.state.strokePattern = null;
        this.state.strokePatternName = null;
    }

    /**
     * The name is recorded even when it does not resolve; the tiling or shading reference stays
     * null unless the pattern resolves and builds to that type.
     */
    private void setStrokePattern(PdfKey name) {
        this.state.strokeTiling = null;
        this.state.strokeShading = null;
        this.state.strokePatternName = name;
        PdfObject object = this.findPattern(name);
        if (object != null) {
            BasePattern pattern = this.getPatternPaint(object);
            if (pattern instanceof TilingPattern tiling) {
                this.state.strokeTiling = tiling;
            } else if (pattern instanceof ShadingPattern shading) {
                this.state.strokeShading = shading;
            }

        }
    }

    /**
     * Patterns are cached in the ParseState by their PdfObject, so nested forms reuse them.
     * Creation uses initialCtm, and a null result is not cached, so it is retried on the next use.
     */
    private BasePattern getPatternPaint(PdfObject object) {
        Map<PdfObject, BasePattern> cache = this.parseState.getPatternCache();
        BasePattern cached = cache.get(object);
        if (cached != null) {
            return cached;
        }
        BasePattern.Kind kind = getPatternType(object);
        if (kind == null) {
            return null;
        }
        BasePattern pattern = switch (kind) {
            case TILING -> TilingPattern.create(object.asStream(), this.initialCtm);
            case SHADING -> ShadingPattern.create(object.getDictionary(), this.initialCtm);
        };

        if (pattern != null) {
            cache.put(object, pattern);
        }

        return pattern;
    }

    /**
     * PatternType 1 is tiling and 2 is shading; any other value, or a value with no dictionary,
     * gives null.
     */
    private static BasePattern.Kind getPatternType(PdfObject object) {
        PdfDictionary dict = object.getDictionary();
        if (dict == null) {
            return null;
        } else {
            switch (dict.getInt(PATTERN_TYPE_NAME)) {
                case 1:
                    return BasePattern.Kind.TILING;
                case 2:
                    return BasePattern.Kind.SHADING;
                default:
                    return null;
            }
        }
    }

    /**
     * True only when the name resolves to a dictionary or stream with a recognized PatternType.
     */
    private boolean hasPattern(PdfKey name) {
        PdfObject object = this.findPattern(name);
        return object != null && getPatternType(object) != null;
    }

    /**
     * Only dictionary and stream resources count as patterns; anything else under the name yields
     * null.
     */
    private PdfObject findPattern(PdfKey name) {
        if (name == null) {
            return null;
        } else {
            PdfObject resource = this.findResource(PATTERN_NAME, name);
            return resource != null && (resource.isDictionary() || resource.isStream()) ? resource : null;
        }
    }

    /**
     * Fill counterpart of setStrokePattern, with the same null rules.
     */
    private void setFillPattern(PdfKey name) {
        this.state.fillTiling = null;
        this.state.fillShading = null;
        this.state.fillPatternName = name;
        PdfObject object = this.findPattern(name);
        if (object != null) {
            BasePattern pattern = this.getPatternPaint(object);
            if (pattern instanceof TilingPattern tiling) {
                this.state.fillTiling = tiling;
            } else if (pattern instanceof ShadingPattern shading) {
                this.state.fillShading = shading;
            }

        }
    }

    /**
     * Same lookup rule as findPattern, in the Shading category.
     */
    private PdfObject findShading(PdfKey name) {
        if (name == null) {
            return null;
        } else {
            PdfObject resource = this.findResource(SHADING_NAME, name);
            return resource != null && (resource.isDictionary() || resource.isStream()) ? resource : null;
        }
    }

    /**
     * Paints the named XObject: forms go to paintForm, images become ImageObjects, and other
     * subtypes, missing names and non-stream resources are ignored.
     */
    private void paintXObject() {
        PdfKey name = this.getNameOperand(0);
        PdfObject object = this.findResource(XOBJECT_NAME, name);
        PdfStream stream = object != null ? object.asStream() : null;
        if (stream != null && stream.getDictionary() != null) {
            PdfKey subtype = stream.getDictionary().getName(SUBTYPE_NAME);
            if (FORM_NAME.equals(subtype)) {
                this.paintForm(stream, name);
            } else if (IMAGE_NAME.equals(subtype)) {
                int objNum = stream.getObjectNumber();
                ObjectCache cache = this.parseState.getImageCache();
                ImageObject painter = new ImageObject();
                // Streams whose filter chain ends in an image codec keep their source stream with
                // the cache reference; others are decoded here into a Bitmap.
                if (PdfImageDecoder.endsWithImageCodecFilter(stream)) {
                    painter.setSource(stream, cache);
                } else {
                    // Decoded bitmaps are cached in the shared image cache by object number, so an
                    // image drawn several times is decoded once.
                    Bitmap cached = cache.getEntry(objNum);
                    if (cached == null) {
                        cached = new ImageLoader(stream).decode();
                        // If decoding fails, nothing is painted and nothing is cached.
                        if (cached == null) {
                            return;
                        }

                        cache.putEntry(objNum, cached);
                    }

                    painter.stream = stream;
                    painter.bitmap = cached;
                }

                painter.resourceName = name;
                painter.matrix = this.state.ctm;
                // The overprint flag follows the rules documented on overprintsImage.
                painter.overprint = this.overprintsImage(stream);
                painter.fillColor = this.applyTransfer(this.state.fillRgb);
                this.applyStrokeColorAndStyle(painter);
                this.applyFillPatternToImage(painter);
                painter.transfer = this.state.transfer;
                this.attachGraphicsState(painter);
                painter.finish();
                this.objects.add(painter);
            }

        }
    }

    /**
     * Stroke color passes through the transfer function, and the stroke style is copied so later
     * changes to the state do not reach the image.
     */
    private void applyStrokeColorAndStyle(ImageObject painter) {
        painter.strokeColor = this.applyTransfer(this.state.strokeRgb);
        painter.strokeStyle = GraphicsState.copyStrokeStyle(this.state.strokeStyle);
    }

    /**
     * Parses an inline image from the bytes after BI. Name/value pairs fill a dictionary until a
     * non-name token ends it; the image data is then read, tokens are skipped to EI, and a decoded
     * image is emitted like an image XObject.
     */
    private void beginInlineImage() {
        int start = this.lexer.getPosition();
        CoreDocument doc = this.page != null ? this.page.getDocument() : null;
        PdfDictionary dict = new PdfDictionary();

        while(true) {
            ContentLexer.TokenType type = this.lexer.nextToken();
            // A keyword other than ID inside the dictionary aborts: the lexer returns to just
            // after BI and the main loop rereads those tokens as ordinary operands.
            if (type == ContentLexer.TokenType.KEYWORD && !this.lexer.getToken().equals(INLINE_ID)) {
                this.lexer.setPosition(start);
                return;
            }
            if (type != ContentLexer.TokenType.NAME) {
                // Abbreviations are expanded first, so the color space lookup below sees
                // ColorSpace and full device names.
                expandInlineAbbreviations(dict);
                PdfObject colorSpace = null;
                // A named non-device color space is resolved from the ColorSpace resources; a
                // non-stream result is copied into the dictionary, while a stream result is only
                // passed to readInlineImage. A device name is passed as the name object.
                if (dict.containsKey(COLOR_SPACE_NAME)) {
                    colorSpace = dict.get(COLOR_SPACE_NAME);
                    if (colorSpace != null && colorSpace.isName()) {
                        PdfKey name = colorSpace.getBytes();
                        if (!DEVICE_RGB_NAME.equals(name) && !DEVICE_GRAY_NAME.equals(name) && !DEVICE_CMYK_NAME.equals(name)) {
                            colorSpace = this.findResource(COLOR_SPACE_NAME, name);
                            if (colorSpace != null && !colorSpace.isStream()) {
                                dict.put(COLOR_SPACE_NAME, colorSpace.copy());
                            }
                        }
                    }
                }

                dict.put(SUBTYPE_NAME, new PdfName(IMAGE_NAME));
                // readInlineImage gets the document, the expanded dictionary and the resolved
                // color space object.
                PdfStream stream = this.lexer.readInlineImage(doc, dict, colorSpace);

                // Tokens are skipped up to the EI keyword; reaching the end of data first drops
                // the image.
                do {
                    type = this.lexer.nextToken();
                    if (type == ContentLexer.TokenType.END_OF_DATA) {
                        return;
                    }
                } while(type != ContentLexer.TokenType.KEYWORD || !this.lexer.getToken().equals(INLINE_EI));

                // A null stream or a failed decode leaves nothing painted, though the tokens
                // through EI have already been consumed.
                if (stream == null) {
                    return;
                }

                Bitmap bitmap = new ImageLoader(stream).decode();
                if (bitmap == null) {
                    return;
                }

                ImageObject painter = new ImageObject();
                painter.bitmap = bitmap;
                painter.stream = stream;
                painter.matrix = this.state.ctm;
                painter.overprint = this.overprintsImage(stream);
                painter.fillColor = this.applyTransfer(this.state.fillRgb);
                this.applyStrokeColorAndStyle(painter);
                this.applyFillPatternToImage(painter);
                painter.transfer = this.state.transfer;
                this.attachGraphicsState(painter);
                painter.finish();
                this.objects.add(painter);
                return;
            }
            // The name token's first byte is dropped to form the key, and the value is parsed as
            // an object.
            PdfKey key = PdfKey.of(this.lexer.getToken().dropFirst(1));
            PdfObject value = this.lexer.parseObject(false, false, 0);
            // Indirect references are rebuilt against the document's object store, or with no
            // store when there is no page, keeping only the target object number.
            if (value != null && value.isReference()) {
                dict.put(key, new PdfReference(doc != null ? doc.getObjectStore() : null, value.asReference().getTargetNumber()));
                continue;
            }
            dict.put(key, value);
        }
    }

    /**
     * The fallback is tried per category, not per name: if the primary resources have a Font
     * dictionary without the wanted name, the fallback's Font dictionary is not searched.
     */
    private PdfDictionary getResourceDictionary(PdfKey category) {
        if (this.resourcesDict == null) {
            return null;
        } else {
            PdfDictionary current = this.resourcesDict.getDictionary(category);
            if (current != null) {
                return current;
            } else {
                return this.resourcesDict != this.fallbackResources && this.fallbackResources != null ? this.fallbackResources.getDictionary(category) : null;
            }
        }
    }

    /**
     * Returns the direct value under name in the category dictionary, or null when either is
     * missing.
     */
    private PdfObject findResource(PdfKey category, PdfKey name) {
        PdfDictionary dict = this.getResourceDictionary(category);
        return dict != null ? dict.getDirectValue(name) : null;
    }

    /**
     * Only pattern fills are copied onto images; alpha then comes from the fill alpha as a 0 to
     * 255 byte.
     */
    private void applyFillPatternToImage(ImageObject painter) {
        if (this.state.fillIsPattern) {
            painter.fillTiling = this.state.fillTiling;
            painter.fillPatternColor = this.state.fillPatternColor;
            painter.alpha = this.fillAlphaByte();
        }

    }

    /**
     * Builds [short, full] pairs from an even-length argument list; a trailing odd value is
     * ignored.
     */
    private static PdfKey[][] pairTable(String... values) {
        PdfKey[][] table = new PdfKey[values.length / 2][];

        for(int i = 0; i < table.length; ++i) {
            table[i] = new PdfKey[]{PdfKey.of(values[2 * i]), PdfKey.of(values[2 * i + 1])};
        }

        return table;
    }

    /**
     * Linear scan over the pairs; returns the full form, or null when the key is not listed.
     */
    private static PdfKey lookupAbbreviation(PdfKey[][] table, PdfKey key) {
        for (PdfKey[] pair : table) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }

        return null;
    }

    /**
     * Rewrites short inline-image keys and name values in place, recursing into nested
     * dictionaries and arrays; any other object is left as it is.
     */
    public static void expandInlineAbbreviations(PdfObject object) {
        PdfDictionary dict = object.asDictionary();
        if (dict != null) {
            expandDictionary(dict);
        } else {
            PdfArray arr = object.asArray();
            if (arr != null) {
                expandArray(arr);
            }
        }

    }

    /**
     * Example: for W 8, CS RGB and F [AHx Fl], W is renamed Width; for CS a rename to ColorSpace
     * is queued followed by a put of DeviceRGB under ColorSpace; the F array is expanded in place
     * to [ASCIIHexDecode FlateDecode] and F is renamed Filter.
     */
    private static void expandDictionary(PdfDictionary dict) {
        // Changes are collected first and applied after the key iteration.
        List<PdfKey[]> patches = new ArrayList<>();

        for (PdfKey key : dict.keys()) {
            PdfKey currentKey = key;
            PdfKey abbrev = lookupAbbreviation(INLINE_KEY_ABBREVS, key);
            if (abbrev != null) {
                // A rename is queued before any value patch for the same key, so the value is
                // written under the new key after the rename has run.
                patches.add(new PdfKey[]{key, key, abbrev});
                currentKey = abbrev;
            }

            // The value is read under the old key because no patch has been applied yet.
            PdfObject value = dict.getValue(key);
            if (value.isName()) {
                PdfKey filterAbbrev = lookupAbbreviation(INLINE_FILTER_ABBREVS, value.getBytes());
                if (filterAbbrev != null) {
                    patches.add(new PdfKey[]{null, currentKey, filterAbbrev});
                }
            } else {
                expandInlineAbbreviations(value);
            }
        }

        for (PdfKey[] patch : patches) {
            if (patch[0] != null) {
                dict.rename(patch[1], patch[2]);
            } else {
                dict.put(patch[1], new PdfName(patch[2]));
            }
        }
    }

    /**
     * Array names are replaced in place with the same table; other entries are expanded
     * recursively.
     */
    private static void expandArray(PdfArray arr) {
        for(int i = 0; i < arr.size(); ++i) {
            PdfObject entry = arr.getRaw(i);
            if (entry.isName()) {
                PdfKey abbrev = lookupAbbreviation(INLINE_FILTER_ABBREVS, entry.getBytes());
                if (abbrev != null) {
                    arr.set(i, new PdfName(abbrev));
                }
            } else {
                expandInlineAbbreviations(entry);
            }
        }

    }

    /**
     * The form is parsed with identity ctm, no clip and reset text state. The outer ctm and clip
     * are applied through the FormObject and attachGraphicsState instead.
     */
    private void paintForm(PdfStream formStream, PdfKey resourceName) {
        // Renders a form XObject into a FormObject. The form is parsed with a copy of the state,
        // then wrapped with the outer ctm, alpha, colors and stroke style, and the page is flagged
        // when the form uses transparency.
        CoreDocument doc = this.page != null ? this.page.getDocument() : null;
        PdfDictionary resources = this.page != null ? this.page.getResourcesDict() : this.resourcesDict;
        FormXObject form = new FormXObject(doc, resources, formStream, this.resourcesDict);
        // Color-set flags, text matrices, leading, rise, scaling, soft mask and blend mode are
        // reset for the inner parse; other state, such as the font and line style, is inherited.
        GraphicsState inner = this.state.copy();
        inner.ctm = Matrix.IDENTITY;
        inner.clipSegments = List.of();
        inner.fillColorSet = false;
        inner.strokeColorSet = false;
        inner.textMatrix = Matrix.IDENTITY;
        inner.lineMatrix = Matrix.IDENTITY;
        inner.leading = 0.0F;
        inner.textRise = 0.0F;
        inner.horizontalScaling = 100.0F;
        inner.softMask = null;
        inner.blendMode = BlendMode.NORMAL;
        // Non-group forms pass 255 here and keep their own alphas from the inherited state.
        int alpha = 255;
        if (form.getPaint().isTransparency()) {
            // The group is composited with the outer alpha; its content is drawn opaque.
            alpha = this.fillAlphaByte();
            inner.fillAlpha = 1.0F;
            inner.strokeAlpha = 1.0F;
            // Setting the top byte makes the inherited colors fully opaque while keeping their
            // RGB.
            inner.fillRgb |= 0xff000000;
            inner.strokeRgb |= 0xff000000;
        }

        // Passing the same parseState shares its pattern and image caches and its re-entry keys
        // with the nested parse.
        form.parseWith(inner, null, this.parseState);
        FormObject formObject = new FormObject(form, this.state.ctm, alpha, this.state.fillAlpha);
        formObject.resourceName = resourceName;
        formObject.fillColor = this.applyTransfer(this.state.fillRgb);
        formObject.strokeColor = this.applyTransfer(this.state.strokeRgb);
        formObject.strokeStyle = GraphicsState.copyStrokeStyle(this.state.strokeStyle);
        if (this.page != null && !this.page.hasTransparency() && form.hasTransparency()) {
            this.page.setHasTransparency(true);
        }

        formObject.finish();
        this.attachGraphicsState(formObject);
        this.objects.add(formObject);
    }

    /**
     * Translates the line matrix and copies it to the text matrix; with the line matrix at
     * translation (72, 700), "0 -14 Td" moves it to (72, 686).
     */
    private void translateTextMatrix(float tx, float ty) {
        this.state.lineMatrix = (new Matrix(1.0F, 0.0F, 0.0F, 1.0F, tx, ty)).multiply(this.state.lineMatrix);
        this.state.textMatrix = this.state.lineMatrix;
    }

    /**
     * Looks the font up in the per-instance cache, then in the Font resources. Loading goes
     * through the document resource cache when there is one.
     */
    private PdfFontBase loadFont(PdfKey name) {
        if (name == null) {
            return null;
        } else {
            PdfFontBase cached = this.fontCache.get(name);
            if (cached != null) {
                return cached;
            } else {
                PdfObject fontObj = this.findResource(FONT_NAME, name);
                PdfDictionary fontDict = fontObj != null ? fontObj.asDictionary() : null;
                CoreDocument doc = this.page != null ? this.page.getDocument() : null;
                if (fontDict == null) {
                    // An unresolvable name falls back to Helvetica, which is not cached, so it is
                    // loaded again on each use.
                    return PdfFontBase.loadFont(doc, PdfKey.of("Helvetica"));
                } else {
                    PdfResourceCache cache = PdfResourceCache.forDocument(doc);
                    PdfFontBase font = cache != null ? cache.loadFont(fontDict) : PdfFontBase.createFont(null, fontDict);
                    if (font != null) {
                        // Type 3 fonts receive this processor's resources.
                        if (font instanceof Type3Font type3Font) {
                            type3Font.setResources(this.resourcesDict);
                        }

                        this.fontCache.put(name, font);
                    }

                    return font;
                }
            }
        }
    }

    /**
     * Returns true only with both alphas at 1, fill overprint (op) set, overprint mode 0 and Normal
     * blending. The image color space must also be DeviceCMYK, Separation or DeviceN and not an
     * ICC-based space.
     */
    private boolean overprintsImage(PdfStream stream) {
        if (this.state.fillAlpha == 1.0F && this.state.strokeAlpha == 1.0F && this.state.fillOverprint && this.state.overprintMode == 0 && this.state.blendMode == BlendMode.NORMAL) {
            PdfObject csObj = stream.getDictionary().getDirectValue(COLOR_SPACE_NAME);
            if (csObj == null) {
                return false;
            } else {
                PdfResourceCache cache = PdfResourceCache.forDocument(this.page != null ? this.page.getDocument() : null);
                // A document resource cache, when present, loads the space with this processor's
                // resources; otherwise ColorSpace.parse reads the value directly.
                ColorSpace space = cache != null ? cache.loadColorSpace(csObj, this.resourcesDict) : ColorSpace.parse(csObj);
                if (space != null && !(space instanceof IccColorSpace)) {
                    ColorSpace.ColorSpaceType type = space.getType();
                    return type == ColorSpace.ColorSpaceType.DEVICE_CMYK || type == ColorSpace.ColorSpaceType.SEPARATION || type == ColorSpace.ColorSpaceType.DEVICE_N;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Maps a color space name to a ColorSpace. Pattern gives a generic pattern space, device names
     * honor DefaultGray, DefaultRGB or DefaultCMYK in the resources, and other names are looked up
     * in the ColorSpace resources; a missing resource or null name gives null.
     */
    private ColorSpace getColorSpace(PdfKey name) {
        if (name == null) {
            return null;
        } else if (PATTERN_NAME.equals(name)) {
            return ColorSpace.forType(ColorSpace.ColorSpaceType.PATTERN);
        } else if (!DEVICE_GRAY_NAME.equals(name) && !DEVICE_CMYK_NAME.equals(name) && !DEVICE_RGB_NAME.equals(name)) {
            PdfObject resource = this.findResource(COLOR_SPACE_NAME, name);
            return resource == null ? null : this.getColorSpaceFromObject(resource);
        } else {
            // Device spaces may be overridden by Default* entries in the resources.
            PdfKey defaultName = DEVICE_GRAY_NAME.equals(name) ? DEFAULT_GRAY_NAME : (DEVICE_RGB_NAME.equals(name) ? DEFAULT_RGB_NAME : DEFAULT_CMYK_NAME);
            PdfObject resource = this.findResource(COLOR_SPACE_NAME, defaultName);
            if (resource == null) {
                if (DEVICE_GRAY_NAME.equals(name)) {
                    return DEVICE_GRAY_SPACE;
                } else {
                    return DEVICE_RGB_NAME.equals(name) ? DEVICE_RGB_SPACE : DEVICE_CMYK_SPACE;
                }
            } else {
                return this.getColorSpaceFromObject(resource);
            }
        }
    }

    /**
     * Unlike overprintsImage, no resource dictionary is handed to the cache here.
     */
    private ColorSpace getColorSpaceFromObject(PdfObject source) {
        PdfResourceCache cache = PdfResourceCache.forDocument(this.page != null ? this.page.getDocument() : null);
        return cache != null ? cache.loadColorSpace(source, null) : ColorSpace.parse(source);
    }

    /**
     * Sets a device color for g, G, rg, RG, k and K: leaves pattern mode and sets the space and
     * the packed ARGB color, using the current alpha as the top byte.
     */
    private void setColor(boolean fill, ColorSpace space) {
        this.markColorSet(fill);
        float[] values = this.getFloatOperands(space.getComponentCount());
        if (fill) {
            this.clearFillPattern();
            this.state.fillColorSpace = space;
            this.state.fillRgb = colorFromComponents(space, values, this.fillAlphaByte());
        } else {
            this.clearStrokePattern();
            this.state.strokeColorSpace = space;
            this.state.strokeRgb = colorFromComponents(space, values, this.strokeAlphaByte());
        }

    }

    /**
     * Handles cs and CS. An unresolved name changes nothing, not even the color-set flag. Pattern
     * spaces enter pattern mode, and other spaces start at their default component values.
     */
    private void setColorSpaceOperator(boolean fill) {
        ColorSpace space = this.getColorSpace(this.getNameOperand(0));
        if (space != null) {
            this.markColorSet(fill);
            if (fill) {
                this.clearFillPattern();
                if (space.getType() == ColorSpace.ColorSpaceType.PATTERN) {
                    this.state.fillIsPattern = true;
                    this.state.fillRgb = 0;
                    this.state.fillPattern = (PatternColorSpace) space;
                    // -16777216 is 0xFF000000: full alpha and zero RGB, in the packing
                    // colorFromComponents builds.
                    this.state.fillPatternColor = -16777216;
                } else {
                    this.state.fillColorSpace = space;
                    this.state.fillRgb = defaultColor(space, this.fillAlphaByte());
                }
            } else {
                this.clearStrokePattern();
                if (space.getType() == ColorSpace.ColorSpaceType.PATTERN) {
                    this.state.strokeIsPattern = true;
                    this.state.strokeRgb = 0;
                    this.state.strokePattern = (PatternColorSpace) space;
                    this.state.strokePatternColor = -16777216;
                } else {
                    this.state.strokeColorSpace = space;
                    this.state.strokeRgb = defaultColor(space, this.strokeAlphaByte());
                }
            }
        }
    }

    /**
     * Handles scn and SCN. A non-name last operand is read as plain components. A name is used
     * only if it resolves to a recognized pattern, with the earlier operands as components for an
     * uncolored pattern.
     */
    private void setPatternColor(boolean fill) {
        // This call stores the last operand back as a PdfObject, so getNameOperand below reads it
        // through getBytes of that PdfName.
        PdfObject lastOperand = this.getObjectOperand(0);
        if (lastOperand != null) {
            if (!lastOperand.isName()) {
                this.setComponentColor(fill, this.operandCount);
            } else {
                PdfKey name = this.getNameOperand(0);
                if (this.hasPattern(name)) {
                    this.markColorSet(fill);
                    float[] components = this.getFloatOperandsBeforeLast();
                    // If the state is not already in pattern mode, it switches to a generic
                    // Pattern space, which this code gives no base space, so no pattern color is
                    // computed on that first switch.
                    boolean needsNewPattern = fill ? !this.state.fillIsPattern : !this.state.strokeIsPattern;
                    if (needsNewPattern) {
                        PatternColorSpace pattern = (PatternColorSpace) ColorSpace.forType(ColorSpace.ColorSpaceType.PATTERN);
                        if (fill) {
                            this.clearFillPattern();
                            this.state.fillIsPattern = true;
                            this.state.fillRgb = 0;
                            this.state.fillPattern = pattern;
                            this.state.fillPatternColor = -16777216;
                        } else {
                            this.clearStrokePattern();
                            this.state.strokeIsPattern = true;
                            this.state.strokeRgb = 0;
                            this.state.strokePattern = pattern;
                            this.state.strokePatternColor = -16777216;
                        }
                    }

                    if (fill) {
                        // Components are converted through the pattern space's base space, padded
                        // or cut to its component count, with the fill alpha byte on top.
                        if (this.state.fillPattern != null && this.state.fillPattern.getBaseSpace() != null) {
                            this.state.fillPatternColor = colorWithAlpha(this.state.fillPattern.getBaseSpace(), components, this.fillAlphaByte());
                        }

                        this.setFillPattern(name);
                    } else {
                        if (this.state.strokePattern != null && this.state.strokePattern.getBaseSpace() != null) {
                            this.state.strokePatternColor = colorWithAlpha(this.state.strokePattern.getBaseSpace(), components, this.strokeAlphaByte());
                        }

                        this.setStrokePattern(name);
                    }

                }
            }
        }
    }

    /**
     * When no color space is set, DeviceGray is assumed and stored. Fewer operands than components
     * leaves the color unchanged, though markColorSet still runs.
     */
    private void setComponentColor(boolean fill, int count) {
        this.markColorSet(fill);
        ColorSpace space = fill ? this.state.fillColorSpace : this.state.strokeColorSpace;
        if (space == null) {
            space = DEVICE_GRAY_SPACE;
            if (fill) {
                this.state.fillColorSpace = space;
            } else {
                this.state.strokeColorSpace = space;
            }
        }

        // Example: "0.5 sc" in DeviceRGB gives count 1, below 3, so the color stays as it was.
        if (count >= space.getComponentCount()) {
            float[] values = this.getFloatOperands(count);
            if (fill) {
                this.state.fillRgb = colorFromComponents(space, values, this.fillAlphaByte());
            } else {
                this.state.strokeRgb = colorFromComponents(space, values, this.strokeAlphaByte());
            }

        }
    }

    /**
     * Truncates rather than rounds: fill alpha 0.5 gives 127.5, stored as 127.
     */
    private int fillAlphaByte() {
        return (int)(this.state.fillAlpha * 255.0F);
    }

    private int strokeAlphaByte() {
        return (int)(this.state.strokeAlpha * 255.0F);
    }

    /**
     * Applies the named ExtGState dictionary key by key; a name that does not resolve to a
     * dictionary is ignored, as is any key whose value is null or not handled below.
     */
    private void applyExtGState() {
        PdfKey name = this.getNameOperand(0);
        PdfObject resource = this.findResource(EXT_GSTATE_NAME, name);
        PdfDictionary dict = resource != null ? resource.asDictionary() : null;
        if (dict == null) {
            return;
        }
        for (PdfKey key : dict.keys()) {
            PdfObject value = dict.getDirectValue(key);
            if (value == null) {
                continue;
            }

            int keyId = key.prefixAsInt();
            if (keyId == LINE_WIDTH_KEY) {
                this.state.strokeStyle.width = value.getFloat();
            } else if (keyId == LINE_CAP_KEY) {
                this.state.strokeStyle.cap = toLineCap(value.getInt());
            } else if (keyId == LINE_JOIN_KEY) {
                this.state.strokeStyle.join = toLineJoin(value.getInt());
            } else if (keyId == MITER_LIMIT_KEY) {
                this.state.strokeStyle.miterLimit = value.getFloat();
            } else if (keyId == DASH_KEY) {
                // D holds [dashArray phase]; a value without an inner array leaves the dash
                // unchanged.
                PdfArray source = value.asArray();
                PdfArray dashArr = source != null ? source.getArray(0) : null;
                if (dashArr != null) {
                    float[] pattern = new float[dashArr.size()];

                    for(int i = 0; i < dashArr.size(); ++i) {
                        pattern[i] = dashArr.getFloat(i);
                    }

                    this.state.strokeStyle.dashArray = pattern;
                    this.state.strokeStyle.dashPhase = source.getFloat(1);
                }
            } else if (keyId == FONT_ID) {
                // Font holds [font size]; fontName is cleared, so text runs shown afterwards carry
                // no resource name.
                PdfArray font = value.asArray();
                if (font != null) {
                    this.state.fontSize = font.getFloat(1);
                    this.state.font = this.loadFont(font.getName(0));
                    this.state.fontName = null;
                }
            } else if (keyId != TRANSFER_ID && keyId != TRANSFER2_ID) {
                if (keyId == BLEND_MODE_ID) {
                    this.state.blendMode = toBlendMode(value);
                    // Blend modes declared after MULTIPLY in BlendMode flag the page as using
                    // transparency.
                    if (this.page != null && this.state.blendMode.ordinal() > BlendMode.MULTIPLY.ordinal()) {
                        this.page.setHasTransparency(true);
                    }
                } else if (keyId == SOFT_MASK_ID) {
                    // A value that is not a dictionary gives null here, which clears the soft
                    // mask.
                    this.state.softMask = this.buildSoftMask(value.asDictionary());
                } else if (keyId == STROKE_ALPHA_ID) {
                    this.state.strokeAlpha = clampUnit(value.getFloat());
                    // Only the top byte of the current color changes: a fill color of 0xFFFF0000
                    // with ca 0.5 becomes 0x7FFF0000.
                    this.state.strokeRgb = this.state.strokeRgb & 0xffffff | this.strokeAlphaByte() << 24;
                } else if (keyId == FILL_ALPHA_ID) {
                    this.state.fillAlpha = clampUnit(value.getFloat());
                    this.state.fillRgb = this.state.fillRgb & 0xffffff | this.fillAlphaByte() << 24;
                } else if (keyId == OVERPRINT_STROKE_ID) {
                    // OP sets stroke overprint, and fill overprint too unless an op key is
                    // present.
                    boolean flag = value.getInt() != 0;
                    this.state.strokeOverprint = flag;
                    // OP also sets the fill overprint flag unless the same dictionary has its own op
                    // entry, which then decides that flag.
                    if (!dict.containsKey(OVERPRINT_NAME)) {
                        this.state.fillOverprint = flag;
                    }
                } else if (keyId == OVERPRINT_FILL_ID) {
                    this.state.fillOverprint = value.getInt() != 0;
                } else if (keyId == OVERPRINT_MODE_ID) {
                    this.state.overprintMode = value.getInt();
                }
            } else if (keyId != TRANSFER_ID || !dict.containsKey(TRANSFER2_KEY)) {
                // TR2 takes precedence over TR when both are present.
                this.state.transfer = toTransferFunction(value);
            }
        }
    }

    /**
     * A name value, or no value, gives null, meaning colors are used without a transfer.
     */
    private static TransferFunction toTransferFunction(PdfObject value) {
        return value != null && !value.isName() ? TransferFunction.create(value) : null;
    }

    /**
     * Applied to each color as it is copied onto an emitted object; the state colors themselves
     * stay untransformed.
     */
    private int applyTransfer(int color) {
        return this.state.transfer != null ? this.state.transfer.apply(color) : color;
    }

    /**
     * For an array the first name is used; anything unrecognized is NORMAL.
     */
    private static BlendMode toBlendMode(PdfObject value) {
        if (value == null) {
            return BlendMode.NORMAL;
        } else {
            PdfKey key;
            if (value.isArray()) {
                PdfArray array = value.asArray();
                key = array.size() > 0 ? array.getName(0) : PdfKey.EMPTY;
            } else {
                key = value.isName() ? value.getBytes() : PdfKey.EMPTY;
            }

            return BLEND_MODES.getOrDefault(key, BlendMode.NORMAL);
        }
    }

    /**
     * Builds a SoftMask from an SMask dictionary by parsing its G group as a form. A missing
     * group, or one already being parsed (refused by tryEnter), gives null, and the group key is
     * released even if parsing throws.
     */
    private SoftMask buildSoftMask(PdfDictionary dict) {
        if (dict == null) {
            return null;
        }
        PdfStream group = dict.getIndirect(FORM_GROUP_KEY);
        if (group != null && this.parseState.tryEnter(group)) {
            try {
                CoreDocument doc = this.page != null ? this.page.getDocument() : null;
                PdfDictionary resources = this.page != null ? this.page.getResourcesDict() : this.resourcesDict;
                FormXObject form = new FormXObject(doc, resources, group, this.resourcesDict);
                // The inner parse starts with identity ctm, no clip, no soft mask and fresh text
                // matrices; the outer ctm is stored on the SoftMask.
                GraphicsState inner = this.state.copy();
                inner.ctm = Matrix.IDENTITY;
                inner.clipSegments = List.of();
                inner.softMask = null;
                inner.textMatrix = Matrix.IDENTITY;
                inner.lineMatrix = Matrix.IDENTITY;
                form.parseWith(inner, null, this.parseState);
                // The mask is luminosity-based unless its S name is Alpha.
                boolean luminance = !ALPHA_VALUE.equals(dict.getName(SOFT_MASK_SUBTYPE_KEY));
                byte[] transfer = readTransferMap(dict.getDirectValue(TRANSFER_NAME));
                // The backdrop is read only for luminosity masks; alpha masks use 0.
                int backdrop = luminance ? readBackdropColor(dict, group.getDictionary()) : 0;
                return new SoftMask(form, luminance, this.state.ctm, transfer, backdrop, dict);
            } finally {
                this.parseState.exit(group);
            }
        }
        return null;
    }

    /**
     * Samples the TR function at 256 evenly spaced inputs into a byte table; for example input
     * 128/255 mapping to 0.5 stores toByte(0.5) = 128. A failed evaluation discards the table and
     * returns null.
     */
    private static byte[] readTransferMap(PdfObject tr) {
        PdfFunction function = PdfFunction.create(tr);
        if (function == null) {
            return null;
        } else {
            byte[] table = new byte[256];
            float[] output = new float[Math.max(1, function.getOutputCount())];

            for(int i = 0; i < 256; ++i) {
                if (function.evaluate(new float[]{i / 255.0F}, output) < 0) {
                    return null;
                }

                table[i] = (byte)toByte(output[0]);
            }

            return table;
        }
    }

    /**
     * Returns opaque black unless BC is present and the group has a CS that converts to RGB.
     * values has one entry per component of that space; extra BC entries are ignored and missing
     * ones stay 0.
     */
    private static int readBackdropColor(PdfDictionary dict, PdfDictionary groupDict) {
        int backdrop = -16777216;
        PdfArray bcArray = dict.getArray(BACKDROP_KEY);
        if (bcArray != null && groupDict != null) {
            PdfDictionary group = groupDict.getDictionary(GROUP_NAME);
            PdfObject csObj = group != null ? group.get(GROUP_COLOR_SPACE_KEY) : null;
            ColorSpace space = csObj != null ? ColorSpace.parse(csObj) : null;
            if (space == null) {
                return backdrop;
            } else {
                float[] values = new float[Math.max(space.getComponentCount(), 0)];
                int count = Math.min(values.length, bcArray.size());

                for(int i = 0; i < count; ++i) {
                    values[i] = bcArray.getFloat(i);
                }

                float[] rgb = space.toRgb(values);
                if (rgb == null) {
                    return backdrop;
                } else {
                    return 0xff000000 | toByte(rgb[0]) << 16 | toByte(rgb[1]) << 8 | toByte(rgb[2]);
                }
            }
        } else {
            return backdrop;
        }
    }

    /**
     * Modes 4 to 7 add the shown glyph outlines to the clip at the next ET.
     */
    private static boolean isClipMode(int renderMode) {
        return renderMode >= 4 && renderMode <= 7;
    }

    // At ET, the glyph outlines of text shown in a clipping render mode become a clip entry.
    private void applyTextClip() {
        if (this.pendingClips.isEmpty()) {
            return;
        }
        // Collects every glyph outline from the pending runs into one path; runs without a font or
        // metrics, glyphs without an id and glyphs without an outline are skipped.
        ContentItem clipPath = new ContentItem();
        for (TextObject run : this.pendingClips) {
            if (run.font != null && run.font.getMetrics() != null) {
                for(int i = 0; i < run.codes.length && i < run.xPositions.length; ++i) {
                    int glyphId = run.font.getGlyphId(run.codes[i]);
                    if (glyphId >= 0) {
                        ContentItem glyph = run.font.getMetrics().getGlyphOutlineAt(glyphId, run.font.getDisplayWidth(run.codes[i]));
                        if (glyph != null) {
                            // Each outline is shifted by the glyph's x position and then taken
                            // through the run's matrix, so the clip entry uses identity; y
                            // positions are not applied here.
                            glyph.transform((new Matrix(1.0F, 0.0F, 0.0F, 1.0F, run.xPositions[i], 0.0F)).multiply(run.matrix));
                            for (ContentItem.Segment seg : glyph.getSegments()) {
                                clipPath.addSegment(seg.point, seg.type);
                                if (seg.closed) {
                                    // The closed flag of each source segment is copied onto the
                                    // segment just added.
                                    clipPath.getSegments().get(clipPath.getSegments().size() - 1).closed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        List<TextObject> textRuns = List.copyOf(this.pendingClips);
        this.pendingClips.clear();
        List<PageObject.Entry> clips = new ArrayList<>(this.state.clipSegments);
        // The entry also keeps the text runs that produced it, and a new unmodifiable list
        // replaces the clip list, as in appendEntry.
        clips.add(new PageObject.Entry(clipPath, Matrix.IDENTITY, GlyphStyle.FillRule.WINDING, textRuns));
        this.state.clipSegments = List.copyOf(clips);
    }

    /**
     * Pushes a copy of the top list with the tag added, so lists already attached to emitted
     * objects are not changed.
     */
    private void beginMarkedContent() {
        MarkedContentList entry = this.markedContentStack.peek().copy();
        entry.addTag(this.getNameOperand(0));
        this.markedContentStack.push(entry);
    }

    /**
     * Handles BDC: the tag is operand 1 and operand 0 is a property-list name or an inline
     * dictionary. For any other operand type nothing is pushed.
     */
    private void beginMarkedContentProperties() {
        PdfObject propsObj = this.getObjectOperand(0);
        if (propsObj != null) {
            PdfKey tag = this.getNameOperand(1);
            MarkedContentList entry;
            if (propsObj.isName()) {
                PdfKey propsName = propsObj.getBytes();
                PdfDictionary dict = this.getResourceDictionary(PROPERTIES_NAME);
                // A named property list that is missing from the Properties resources pushes
                // the tag alone, so the matching EMC stays balanced.
                if (dict == null || dict.getDictionary(propsName) == null) {
                    entry = this.markedContentStack.peek().copy();
                    entry.addTag(tag);
                    this.markedContentStack.push(entry);
                    return;
                }
                entry = this.markedContentStack.peek().copy();
                entry.addTagWithResource(tag, dict, propsName);
                this.markedContentStack.push(entry);
            } else if (propsObj.isDictionary()) {
                entry = this.markedContentStack.peek().copy();
                entry.addTagWithProperties(tag, propsObj.asDictionary());
                this.markedContentStack.push(entry);
            }

        }
    }

    /**
     * The root list is never popped, so an extra EMC leaves the stack usable.
     */
    private void endMarkedContent() {
        if (this.markedContentStack.size() > 1) {
            this.markedContentStack.pop();
        }

    }

    /**
     * Objects emitted before any color operator report their color as the default through
     * attachGraphicsState.
     */
    private void markColorSet(boolean fill) {
        if (fill) {
            this.state.fillColorSet = true;
        } else {
            this.state.strokeColorSet = true;
        }

    }

    /**
     * Copies the current state onto an emitted object; the clip list and marked-content list are
     * shared references, which stays correct because both are replaced, never edited, when they
     * change.
     */
    private void attachGraphicsState(PageObject obj) {
        obj.fillColorDefault = !this.state.fillColorSet;
        obj.strokeColorDefault = !this.state.strokeColorSet;
        obj.entries = this.state.clipSegments;
        obj.softMask = this.state.softMask;
        obj.blendMode = this.state.blendMode;
        obj.fillAlpha = this.state.fillAlpha;
        obj.strokeAlpha = this.state.strokeAlpha;
        obj.markedContent = this.markedContentStack.peek();
    }

    private static float clampUnit(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Builds the packed color from each component's default value in the given space.
     */
    private static int defaultColor(ColorSpace space, int alpha) {
        float[] values = new float[space.getComponentCount()];

        for(int i = 0; i < values.length; ++i) {
            values[i] = space.getDefaultValue(i);
        }

        return colorFromComponents(space, values, alpha);
    }

    /**
     * Components are padded with zeros or cut to the space's component count before conversion.
     */
    private static int colorWithAlpha(ColorSpace space, float[] components, int alphaByte) {
        return colorFromComponents(space, Arrays.copyOf(components, Math.max(space.getComponentCount(), 0)), alphaByte);
    }

    /**
     * Packs as ARGB: alpha from the byte, channels from toRgb. RGB (1, 0.5, 0) with alpha 255
     * gives 0xFFFF8000. If toRgb returns null only the alpha is kept.
     */
    private static int colorFromComponents(ColorSpace space, float[] components, int alphaByte) {
        int alpha = alphaByte << 24;
        float[] rgb = space.toRgb(components);
        if (rgb == null) {
            return alpha;
        } else {
            int red = toByte(rgb[0]);
            int green = toByte(rgb[1]);
            int blue = toByte(rgb[2]);
            return alpha | red << 16 | green << 8 | blue;
        }
    }

    /**
     * Rounds to the nearest byte and clamps: 0.5 gives 128, 1.0 gives 255, and any negative value
     * gives 0.
     */
    private static int toByte(float value) {
        int rounded = (int)(value * 255.0F + 0.5F);
        return rounded < 0 ? 0 : (rounded > 255 ? 255 : rounded);
    }

    /**
     * Tf reads the size at index 0 and the name at index 1. The size is applied even when the font
     * cannot be loaded, in which case the previous font stays.
     */
    private void setFont() {
        this.state.fontSize = this.getFloatOperand(0);
        PdfKey name = this.getNameOperand(1);
        PdfFontBase font = this.loadFont(name);
        if (font != null) {
            this.state.font = font;
            this.state.fontName = name;
        }
    }

    /**
     * The string is read through getNameOperand, which returns the raw bytes of a string object;
     * an empty string shows nothing and does not move the text position.
     */
    private void showText() {
        PdfKey bytes = this.getNameOperand(0);
        if (!bytes.isEmpty()) {
            this.showGlyphs(List.of(bytes.toBytes()));
        }
    }

    /**
     * Handles TJ. Numbers are kept as Float adjustments and strings as byte arrays, then passed to
     * showGlyphs. Empty strings are dropped, so adjustments on both sides of one add up.
     */
    private void showTextArray() {
        PdfObject operand = this.getObjectOperand(0);
        PdfArray array = operand != null ? operand.asArray() : null;
        if (array == null) {
            return;
        }

        int size = array.size();
        int stringCount = 0;

        for (int i = 0; i < size; ++i) {
            PdfObject item = array.get(i);
            if (item != null && item.isString()) {
                ++stringCount;
            }
        }

        // An array with no strings only moves the text position, and vertical fonts are not
        // treated differently here.
        if (stringCount == 0) {
            // Only adjustments: move the text position without showing glyphs.
            for (int i = 0; i < size; ++i) {
                float adjust = array.getFloat(i);
                if (adjust != 0.0F) {
                    // Example: -500 with font size 10 and horizontal scaling 100 gives an advance
                    // of 5 units to the right.
                    float advance = -(adjust * this.state.fontSize / 1000.0F) * (this.state.horizontalScaling / 100.0F);
                    this.state.textMatrix = (new Matrix(1.0F, 0.0F, 0.0F, 1.0F, advance, 0.0F)).multiply(this.state.textMatrix);
                }
            }

            return;
        }

        List<Object> items = new ArrayList<>(size);

        for (int i = 0; i < size; ++i) {
            PdfObject item = array.get(i);
            if (item != null) {
                if (item.isString()) {
                    PdfKey current = item.getBytes();
                    if (!current.isEmpty()) {
                        items.add(current.toBytes());
                    }
                } else {
                    items.add(item.getFloat());
                }
            }
        }

        this.showGlyphs(items);
    }

    // Items are byte[] strings or Float adjustments in thousandths of a text space unit.
    private void showGlyphs(List<Object> items) {
        PdfFontBase font = this.state.font;
        float fontSize = this.state.fontSize;
        if (font == null) {
            return;
        }

        // Vertical layout applies only to composite fonts that report themselves as vertical.
        CompositeFont verticalFont = font instanceof CompositeFont composite && composite.isVertical() ? composite : null;
        List<Integer> codes = new ArrayList<>();
        List<Float> xPositions = new ArrayList<>();
        List<Float> yPositions = new ArrayList<>();
        List<Float> adjustments = new ArrayList<>();
        float textOffset = 0.0F;
        float textX = 0.0F;
        int lastCodeIndex = -1;
        float pendingGap = 0.0F;

        for (Object item : items) {
            if (item instanceof Float adjust) {
                // A TJ number moves the next glyph by -number/1000 text units and is also recorded
                // against the last glyph shown. Example: [(A) -200 (B)] moves B by 0.2 and stores
                // -200 for A.
                textOffset += -adjust / 1000.0F;
                pendingGap += adjust;
                if (lastCodeIndex >= 0) {
                    adjustments.set(lastCodeIndex, pendingGap);
                }
                continue;
            }
            if (item instanceof byte[] string) {
                int[] scan = {0};
                while (scan[0] < string.length) {
                    int code = font.readCode(string, scan);
                    codes.add(code);
                    // The extra width that TextObject.wordSpacingFor gives this code for the
                    // current word spacing; it joins character spacing in the advance.
                    float adjustedWidth = TextObject.wordSpacingFor(font, code, this.state.wordSpacing);
                    int advance;
                    if (verticalFont != null) {
                        int cid = verticalFont.mapCodeToCid(code);
                        ShortPair offsets = verticalFont.getVerticalMetrics(cid);
                        // Vertical glyphs are placed by the negated vertical metrics in
                        // thousandths, offset along the running advance.
                        xPositions.add(-offsets.getFirst() / 1000.0F);
                        yPositions.add(textOffset - offsets.getSecond() / 1000.0F);
                        advance = verticalFont.getVerticalAdvance(cid);
                    } else {
                        xPositions.add(textOffset);
                        yPositions.add(0.0F);
                        advance = font.getGlyphWidth(code);
                    }

                    adjustments.add(0.0F);
                    if (fontSize != 0.0F) {
                        // Advances are stored in text units, which are units of font size: width
                        // 500 at size 10 with Tc 1 adds 0.5 + 0.1 = 0.6.
                        textOffset += advance / 1000.0F + (this.state.charSpacing + adjustedWidth) / fontSize;
                        continue;
                    }
                    // With size 0, spacing is summed separately in textX, since dividing by the
                    // size is not possible.
                    textX += this.state.charSpacing + adjustedWidth;
                }

                if (!codes.isEmpty()) {
                    lastCodeIndex = codes.size() - 1;
                }

                // The gap resets at each string, so only adjustments that follow the last string
                // reach lastCodeIndex.
                pendingGap = 0.0F;
            }
        }

        // The last glyph never carries a trailing adjustment.
        if (!adjustments.isEmpty()) {
            adjustments.set(adjustments.size() - 1, 0.0F);
        }

        float scale = this.state.horizontalScaling / 100.0F;
        // The glyph matrix scales by the font size, horizontally also by the Tz percentage, and
        // adds the rise before the text matrix and ctm.
        Matrix glyphMatrix = (new Matrix(fontSize * scale, 0.0F, 0.0F, fontSize, 0.0F, this.state.textRise)).multiply(this.state.textMatrix).multiply(this.state.ctm);
        if (!codes.isEmpty()) {
            TextObject run = new TextObject();
            run.resourceName = this.state.fontName;
            run.font = font;
            run.fontSize = fontSize;
            run.fillColor = this.applyTransfer(this.state.fillRgb);
            run.matrix = glyphMatrix;
            // baseMatrix is the same transform without the font size.
            run.baseMatrix = (new Matrix(scale, 0.0F, 0.0F, 1.0F, 0.0F, this.state.textRise)).multiply(this.state.textMatrix).multiply(this.state.ctm);
            this.attachGraphicsState(run);
            run.renderMode = this.state.renderMode;
            run.strokeColor = this.applyTransfer(this.state.strokeRgb);
            if (this.state.fillIsPattern) {
                run.fillTiling = this.state.fillTiling;
                run.fillPatternColor = this.state.fillPatternColor;
                run.fillShading = this.state.fillShading;
                run.alpha = this.fillAlphaByte();
                run.fillPatternName = this.state.fillPatternName;
            }

            if (this.state.strokeIsPattern) {
                run.strokeTiling = this.state.strokeTiling;
                run.strokePatternColor = this.state.strokePatternColor;
                run.strokeShading = this.state.strokeShading;
                run.strokePatternName = this.state.strokePatternName;
                run.alpha = this.fillAlphaByte();
            }

            run.strokeStyle = GraphicsState.copyStrokeStyle(this.state.strokeStyle);
            run.codes = new int[codes.size()];
            run.xPositions = new float[xPositions.size()];
            run.yPositions = new float[yPositions.size()];
            run.adjustments = new float[adjustments.size()];

            for(int i = 0; i < codes.size(); ++i) {
                run.codes[i] = codes.get(i);
                run.xPositions[i] = xPositions.get(i);
                run.yPositions[i] = yPositions.get(i);
                run.adjustments[i] = adjustments.get(i);
            }

            run.charSpacing = this.state.charSpacing;
            run.wordSpacing = this.state.wordSpacing;
            boolean deviceScale = TextObject.usesDeviceScale(this.state.renderMode);
            // For render modes where TextObject.usesDeviceScale is true, the size is scaled by the
            // ctm's x-axis length and the run keeps the ctm's linear part as its text matrix;
            // otherwise the absolute font size and identity are used.
            run.unitSize = deviceScale ? Math.abs((float)Math.hypot(this.state.ctm.getScaleX(), this.state.ctm.getSkewY()) * fontSize) : Math.abs(fontSize);
            run.textMatrix = deviceScale ? new Matrix(this.state.ctm.getScaleX(), this.state.ctm.getSkewY(), this.state.ctm.getSkewX(), this.state.ctm.getScaleY(), 0.0F, 0.0F) : Matrix.IDENTITY;
            run.finish();
            this.objects.add(run);
            // Clipping render modes queue the run for applyTextClip at ET, after it has been
            // emitted for painting.
            if (isClipMode(this.state.renderMode)) {
                this.pendingClips.add(run);
            }
        }

        // Example: two glyphs of width 500 and 600 at size 10 with Tc 1 give textOffset 1.3, so
        // the text matrix moves by 13 units, multiplied by the horizontal scale unless the font is
        // vertical.
        float totalAdvance = fontSize != 0.0F ? textOffset * fontSize : textX;
        if (verticalFont != null) {
            this.state.textMatrix = (new Matrix(1.0F, 0.0F, 0.0F, 1.0F, 0.0F, totalAdvance)).multiply(this.state.textMatrix);
        } else {
            this.state.textMatrix = (new Matrix(1.0F, 0.0F, 0.0F, 1.0F, totalAdvance * scale, 0.0F)).multiply(this.state.textMatrix);
        }

    }

    /**
     * "d" takes the dash array at index 1 and the phase at index 0; a non-array operand leaves the
     * dash unchanged.
     */
    private void setDashPattern() {
        PdfObject operand = this.getObjectOperand(1);
        PdfArray array = operand != null ? operand.asArray() : null;
        if (array != null) {
            float[] pattern = new float[array.size()];

            for(int i = 0; i < array.size(); ++i) {
                pattern[i] = array.getFloat(i);
            }

            this.state.strokeStyle.dashArray = pattern;
            this.state.strokeStyle.dashPhase = this.getFloatOperand(0);
        }
    }

    /**
     * Values other than 1 and 2, including out-of-range ones, give butt caps; toLineJoin likewise
     * falls back to miter joins.
     */
    private static StrokeStyle.CapStyle toLineCap(int style) {
        switch (style) {
            case 1:
                return StrokeStyle.CapStyle.ROUND;
            case 2:
                return StrokeStyle.CapStyle.SQUARE;
            default:
                return StrokeStyle.CapStyle.BUTT;
        }
    }

    private static StrokeStyle.JoinStyle toLineJoin(int style) {
        switch (style) {
            case 1:
                return StrokeStyle.JoinStyle.ROUND;
            case 2:
                return StrokeStyle.JoinStyle.BEVEL;
            default:
                return StrokeStyle.JoinStyle.MITER;
        }
    }
}
