/*
 * The Multiple Master data of a Type 1 face, the analog of FreeType's PS_BlendRec. FontApi fills
 * it when the face opens: counts and axis names from FT_Get_Multi_Master, the weight vector from
 * FT_Get_MM_WeightVector, and the design positions and design maps from the font's
 * /BlendDesignPositions and /BlendDesignMap. Setting coordinates goes to FreeType, which blends
 * the masters; the weight vector is read back after each change.
 */
package com.daldevo.it.font;

import org.lwjgl.CLongBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FreeType;

import java.nio.IntBuffer;
import java.util.function.ToIntBiFunction;

public final class MmData {
    public int axisCount;
    public int designCount;
    public String[] axisNames;
    /** each master's position in blend space, 16.16 per axis */
    public int[][] designPositions;
    public AxisData[] axes;
    /** the current weight of each master, 16.16 */
    public int[] weightVector;
    /** the weight vector the font starts with */
    public int[] defaultWeightVector;
    private final FaceRecord face;

    MmData(FaceRecord face) {
        this.face = face;
    }

    /**
     * Turns a weight vector back into blend coordinates: on each axis, the sum of the weights of
     * the masters that sit at that axis' far end.
     */
    public int[] weightsUnmap(int[] weights) {
        int[] coords = new int[axisCount];
        for (int design = 0; design < Math.min(weights.length, designCount); design++) {
            for (int axis = 0; axis < axisCount; axis++) {
                if ((design >> axis & 1) != 0) {
                    coords[axis] += weights[design];
                }
            }
        }
        return coords;
    }

    /**
     * Maps a 16.16 blend coordinate on an axis to its design coordinate, interpolating between
     * the points of the axis' design map.
     */
    public int axisUnmap(int axis, int blend) {
        AxisData map = axes[axis];
        int[] design = map.designPoints;
        int[] blendPoints = map.blendPoints;
        if (blend <= blendPoints[0]) {
            return design[0];
        }
        for (int j = 1; j < map.count; j++) {
            if (blend <= blendPoints[j]) {
                return design[j - 1] + (int) Math.round((double) (design[j] - design[j - 1])
                        * (blend - blendPoints[j - 1]) / (blendPoints[j] - blendPoints[j - 1]));
            }
        }
        return design[map.count - 1];
    }

    /** @return whether FreeType took the design coordinates */
    public boolean setDesignCoordinates(int[] coordinates) {
        return setCoordinates(coordinates, FreeType::FT_Set_MM_Design_Coordinates);
    }

    /** @return whether FreeType took the 16.16 blend coordinates */
    public boolean setBlendCoordinates(int[] coordinates) {
        return setCoordinates(coordinates, FreeType::FT_Set_MM_Blend_Coordinates);
    }

    private boolean setCoordinates(int[] coordinates, ToIntBiFunction<FT_Face, CLongBuffer> set) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            CLongBuffer values = stack.mallocCLong(coordinates.length);
            for (int coordinate : coordinates) {
                values.put(coordinate);
            }
            int rc = set.applyAsInt(FT_Face.create(face.handle), values.flip());
            if (rc == 0) {
                weightVector = readWeightVector();
            }
            return rc == 0;
        }
    }

    int[] readWeightVector() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer length = stack.ints(designCount);
            CLongBuffer weights = stack.mallocCLong(designCount);
            if (FreeType.FT_Get_MM_WeightVector(FT_Face.create(face.handle), length, weights) != 0) {
                return null;
            }
            int[] vector = new int[length.get(0)];
            for (int i = 0; i < vector.length; i++) {
                vector[i] = (int) weights.get(i);
            }
            return vector;
        }
    }
}
