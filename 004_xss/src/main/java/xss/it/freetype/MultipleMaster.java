/*
 * Wraps one MmData and exposes its axes, designs and weight vectors, checking indexes and null
 * arguments before reading mm or handing work to it. Arrays read from mm are returned as copies,
 * so callers cannot change its state through them. The setters and unmapping calls pass straight
 * to mm, and the getters read from that same object afterward.
 */
package xss.it.freetype;

import com.daldevo.it.font.AxisData;
import com.daldevo.it.font.MmData;

import java.util.Arrays;
import java.util.Optional;

/** Multiple Master information for a face. */
public final class MultipleMaster {

  /**
   * Not copied, so the getters reflect whatever mm holds when they run.
   */
  private final MmData mm;

  MultipleMaster(MmData mm) {
    this.mm = mm;
  }

  public int axisCount() {
    return mm.axisCount;
  }

  public int designCount() {
    return mm.designCount;
  }

  /** The name of the given axis, if any. */
  public Optional<String> axisName(int axis) {
    checkAxis(axis);
    return Optional.ofNullable(mm.axisNames[axis]);
  }

  /** The design coordinates for the given design index. */
  public int[] designPosition(int design) {
    // Also rejects a null entry, reporting it with the same range message.
    if (design < 0 || design >= mm.designCount || mm.designPositions[design] == null) {
      throw new FontArgumentException(
          "design " + design + " is out of range 0.." + (mm.designCount - 1));
    }
    return mm.designPositions[design].clone();
  }

  /** The design points of the given axis. */
  public int[] designPoints(int axis) {
    checkAxis(axis);
    AxisData axisData = mm.axes[axis];
    // An absent axis, absent points or a non-positive count all give an empty array; otherwise
    // exactly count values are copied, zero-padded if count exceeds the array length.
    return (axisData == null || axisData.designPoints == null || axisData.count <= 0)
        ? new int[0]
        : Arrays.copyOf(axisData.designPoints, axisData.count);
  }

  /** The blend points of the given axis. */
  public int[] blendPoints(int axis) {
    checkAxis(axis);
    AxisData axisData = mm.axes[axis];
    return (axisData == null || axisData.blendPoints == null || axisData.count <= 0)
        ? new int[0]
        : Arrays.copyOf(axisData.blendPoints, axisData.count);
  }

  /** A copy of the current weight vector, or empty if there is none. */
  public Optional<int[]> weightVector() {
    // Cloned so the caller cannot alter the vector held by mm.
    return Optional.ofNullable(mm.weightVector).map(int[]::clone);
  }

  /** A copy of the default weight vector, or empty if there is none. */
  public Optional<int[]> defaultWeightVector() {
    return Optional.ofNullable(mm.defaultWeightVector).map(int[]::clone);
  }

  /** Unmaps the given weights. */
  public int[] weightsUnmap(int[] weights) {
    // Null is rejected here with FontArgumentException instead of being passed on to mm.
    if (weights == null) {
      throw new FontArgumentException("weights is null");
    }
    return mm.weightsUnmap(weights);
  }

  /** Unmaps a blend coordinate on the given axis. */
  public int axisUnmap(int axis, int blendCoordinate) {
    checkAxis(axis);
    return mm.axisUnmap(axis, blendCoordinate);
  }

  /** Sets the design coordinates. */
  public boolean setDesignCoordinates(int... coordinates) {
    if (coordinates == null) {
      throw new FontArgumentException("coordinates is null");
    }
    return mm.setDesignCoordinates(coordinates);
  }

  /** Sets the blend coordinates. */
  public boolean setBlendCoordinates(int... coordinates) {
    if (coordinates == null) {
      throw new FontArgumentException("coordinates is null");
    }
    return mm.setBlendCoordinates(coordinates);
  }

  private void checkAxis(int axis) {
    // For axisCount 3, axis 5 gives "axis 5 is out of range 0..2"; with no axes every index fails.
    if (axis < 0 || axis >= mm.axisCount) {
      throw new FontArgumentException(
          "axis " + axis + " is out of range 0.." + (mm.axisCount - 1));
    }
  }
}
