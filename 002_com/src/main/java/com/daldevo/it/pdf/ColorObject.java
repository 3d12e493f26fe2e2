/*
 * Defines the script object "color", whose properties return fixed colour arrays and whose methods
 * convert and compare colour arrays. register must run first: it stores the class id that every
 * getter, setter and method reads through getClassId, then attaches the accessors and the two
 * methods. Method arguments are parsed by read into a space name plus its components, then passed
 * to the static convert, which goes through RGB except for the direct gray-to-CMYK and
 * CMYK-to-gray formulas.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Script object "color": the named colour arrays ({@code ["T"]}, {@code ["G", g]},
 * {@code ["RGB", r, g, b]}, {@code ["CMYK", c, m, y, k]}, components 0 to 1), and {@code convert}
 * and {@code equal}, which convert between the spaces as PDF does for device colours.
 */
public final class ColorObject extends ScriptObjectBase {

    /**
     * Stays 0 until register stores the id from defineObject.
     */
    private static int classId;

    public ColorObject(Object target, JsRuntime document) {
        super(target, document);
    }

    public static int getClassId() {
        return classId;
    }

    /**
     * The getter builds a new array on every read, so a script that edits one result does not
     * change later reads. The setter rejects any value with kReadOnlyError.
     */
    private static AccessorSpec makeColor(ObjectRegistry registry, String name, String space, double... components) {
        return new AccessorSpec(name,
                JsBindings.createGetter(registry, name, "color", ColorObject::getClassId, ColorObject.class,
                        (self, doc) -> ScriptResult.ofValue(toArray(doc, space, components))),
                JsBindings.createSetter(registry, name, "color", ColorObject::getClassId, ColorObject.class,
                        (self, doc, value) -> ScriptResult.ofErrorCode(JsErrors.ErrorCode.kReadOnlyError)));
    }

    private static MethodSpec makeMethod(ObjectRegistry registry, String name, JsBindings.CallHandler<ColorObject> handler) {
        return new MethodSpec(name, JsBindings.createMethod(registry, name, "color",
                ColorObject::getClassId, ColorObject.class, handler));
    }

    public static void register(ObjectRegistry registry) {
        // The id must exist before the accessors and methods are applied to it.
        classId = registry.defineObject("color", JsObjectType.STATIC,
                JsBindings.constructor(ColorObject::new), JsBindings.destructor());
        applyAccessors(registry, classId, List.of(
                makeColor(registry, "transparent", "T"),
                makeColor(registry, "black", "G", 0),
                makeColor(registry, "white", "G", 1),
                makeColor(registry, "red", "RGB", 1, 0, 0),
                makeColor(registry, "green", "RGB", 0, 1, 0),
                makeColor(registry, "blue", "RGB", 0, 0, 1),
                makeColor(registry, "cyan", "CMYK", 1, 0, 0, 0),
                makeColor(registry, "magenta", "CMYK", 0, 1, 0, 0),
                makeColor(registry, "yellow", "CMYK", 0, 0, 1, 0),
                makeColor(registry, "dkGray", "G", 0.25),
                makeColor(registry, "gray", "G", 0.5),
                makeColor(registry, "ltGray", "G", 0.75)));
        applyMethods(registry, classId, List.of(
                makeMethod(registry, "convert", ColorObject::convert),
                makeMethod(registry, "equal", ColorObject::equal)));
    }

    private static Object toArray(JsRuntime doc, String space, double[] components) {
        Object array = doc.newArray();
        doc.setElement(array, 0, doc.newString(space));
        for (int i = 0; i < components.length; i++) {
            doc.setElement(array, i + 1, doc.newNumber(components[i]));
        }
        return array;
    }

    /** The space name and the components of a colour array, or {@code null} when it is none. */
    private static List<Object> read(JsRuntime doc, Object value) {
        Object array = doc.asArray(value);
        // A non-array or an empty array is not a colour.
        if (array == null || doc.arrayLength(array) == 0) {
            return null;
        }
        List<Object> color = new ArrayList<>();
        // Entry 0 is read as the space name and every later entry as a number.
        color.add(doc.toWideString(doc.getElement(array, 0)).toString());
        for (int i = 1; i < doc.arrayLength(array); i++) {
            color.add(doc.toDouble(doc.getElement(array, i)));
        }
        // needed counts the name plus its components. For example, ["RGB", 1, 0, 0, 9] is cut to
        // four entries, ["RGB", 1, 0] gives null, and so does an unknown name.
        int needed = switch ((String) color.get(0)) {
            case "T" -> 1;
            case "G" -> 2;
            case "RGB" -> 4;
            case "CMYK" -> 5;
            default -> -1;
        };
        return needed > 0 && color.size() >= needed ? color.subList(0, needed) : null;
    }

    /** The colour in {@code space}; transparent stays transparent. */
    private static double[] convert(List<Object> color, String space) {
        double[] c = new double[color.size() - 1];
        for (int i = 0; i < c.length; i++) {
            c[i] = (Double) color.get(i + 1);
        }
        String from = (String) color.get(0);
        // Transparent has no components to convert, so its empty array comes back whatever space
        // was asked for.
        if (from.equals(space) || from.equals("T")) {
            return c;
        }
        // RGB is the intermediate form. For CMYK [0.2, 0, 0, 0.5], red is 1 - min(1, 0.2 + 0.5) =
        // 0.3.
        double[] rgb = switch (from) {
            case "G" -> new double[] {c[0], c[0], c[0]};
            case "RGB" -> c;
            default -> new double[] {1 - Math.min(1, c[0] + c[3]), 1 - Math.min(1, c[1] + c[3]), 1 - Math.min(1, c[2] + c[3])};
        };
        return switch (space) {
            // CMYK goes straight to gray, with k added in: cyan [1, 0, 0, 0] gives 1 - 0.3 = 0.7.
            // Other spaces weight the RGB, so red gives 0.3.
            case "G" -> from.equals("CMYK")
                    ? new double[] {1 - Math.min(1, 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2] + c[3])}
                    : new double[] {0.3 * rgb[0] + 0.59 * rgb[1] + 0.11 * rgb[2]};
            // Gray puts all its ink in k: gray 0.25 gives [0, 0, 0, 0.75]. RGB is inverted with k
            // left at 0.
            case "CMYK" -> from.equals("G")
                    ? new double[] {0, 0, 0, 1 - c[0]}
                    : new double[] {1 - rgb[0], 1 - rgb[1], 1 - rgb[2], 0};
            // Any colour converted to transparent loses its components.
            case "T" -> new double[0];
            default -> rgb;
        };
    }

    /** convert(colorArray, cColorspace): the colour converted to "T", "G", "RGB" or "CMYK". */
    private ScriptResult convert(JsRuntime doc, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        List<Object> color = read(doc, args[0]);
        String space = doc.toWideString(args[1]).toString();
        if (color == null || !List.of("T", "G", "RGB", "CMYK").contains(space)) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
        // A transparent input keeps the name "T", to match the empty components: converting ["T"]
        // to "RGB" gives ["T"].
        return ScriptResult.ofValue(toArray(doc, color.get(0).equals("T") ? "T" : space, convert(color, space)));
    }

    /** equal(colorArray1, colorArray2): whether both are the same colour once in the first's space. */
    private ScriptResult equal(JsRuntime doc, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        List<Object> first = read(doc, args[0]);
        List<Object> second = read(doc, args[1]);
        if (first == null || second == null) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
        String space = (String) first.get(0);
        // When either side is transparent, only the names are compared. Otherwise both sides are
        // converted to the first colour's space and compared exactly. For example, ["RGB", 1, 0,
        // 0] against ["G", 1] compares [1, 0, 0] with [1, 1, 1], which is false.
        boolean same = space.equals("T") || second.get(0).equals("T")
                ? space.equals(second.get(0))
                : java.util.Arrays.equals(convert(first, space), convert(second, space));
        return ScriptResult.ofValue(doc.newBoolean(same));
    }
}
