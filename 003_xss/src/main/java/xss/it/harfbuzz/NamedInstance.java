/*
 * Describes one named instance of a variable font.
 */
package xss.it.harfbuzz;

import java.util.OptionalInt;

/**
 * A named instance of a variable font: its index, its subfamily and PostScript
 * name IDs, and its coordinate vector.
 */
public final class NamedInstance {

    private final int index;
    private final int subfamilyNameId;
    private final int postScriptNameId;
    /**
     * Held as given by the constructor; only the getter clones it.
     */
    private final float[] coordinates;

    NamedInstance(int index, int subfamilyNameId, int postScriptNameId, float[] coordinates) {
        this.index = index;
        this.subfamilyNameId = subfamilyNameId;
        this.postScriptNameId = postScriptNameId;
        this.coordinates = coordinates;
    }

    public int index() {
        return index;
    }

    public int subfamilyNameId() {
        return subfamilyNameId;
    }

    /** The PostScript name ID, empty when the instance has none (0xFFFF). */
    public OptionalInt postScriptNameId() {
        // The raw value 0xFFFF maps to empty, and any other value is wrapped; e.g. 261 gives
        // OptionalInt.of(261).
        return postScriptNameId == 0xFFFF ? OptionalInt.empty() : OptionalInt.of(postScriptNameId);
    }

    /** A copy of the coordinate vector. */
    public float[] coordinates() {
        // Cloned on every call, so callers cannot change the stored vector.
        return coordinates.clone();
    }

    @Override
    public String toString() {
        // E.g. index 2 with coordinates {400.0, 100.0} prints NamedInstance[2: 400.0 100.0].
        StringBuilder sb = new StringBuilder("NamedInstance[").append(index).append(':');
        for (float c : coordinates) {
            sb.append(' ').append(c);
        }
        return sb.append(']').toString();
    }
}
