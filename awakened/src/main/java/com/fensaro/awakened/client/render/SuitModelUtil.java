/*
 * Swaps the texture between the top and bottom faces of baked model cubes by reflecting into
 * private model fields. applyThrusterUnderside applies this to the first cube of both gauntlets
 * and both boots, and only while the constant flag is set. swapUpDownFaceUv finds the two faces by
 * their normal, and swapPolygonUv exchanges their UVs vertex by vertex. Each reflective field or
 * method is looked up on first use, from the runtime class of the first object passed in, and kept
 * in a static. Reflection failures are rethrown as IllegalStateException.
 */
package com.fensaro.awakened.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3fc;

public final class SuitModelUtil {
    /**
     * When false, applyThrusterUnderside returns without touching the model.
     */
    public static final boolean THRUSTER_FACES_TO_UNDERSIDE = true;

    /**
     * Lazily filled reflection handles, shared by every later call; a null value means the handle
     * has not been looked up yet.
     */
    private static Field cubesField;
    private static Field polygonsField;
    private static Field verticesField;
    private static Field normalField;
    private static Field uField;
    private static Field vField;
    private static Method remapMethod;

    private SuitModelUtil() {}

    public static void applyThrusterUnderside(ModelPart root) {
        if (!THRUSTER_FACES_TO_UNDERSIDE) {
            return;
        }
        // The gauntlets are grandchildren under a "Gauntlets" group, while the boots hang directly
        // off the root; cube 0 is swapped in each.
        ModelPart gauntlets = root.getChild("Gauntlets");
        swapUpDownFaceUv(gauntlets.getChild("LeftGauntlet"), 0);
        swapUpDownFaceUv(gauntlets.getChild("RightGauntlet"), 0);
        swapUpDownFaceUv(root.getChild("LeftBoot"), 0);
        swapUpDownFaceUv(root.getChild("RightBoot"), 0);
    }

    // Swap the UP/DOWN face UV rectangles of a baked cube in place. Geometry is
    // untouched; each UP-face corner takes the DOWN-face corner's UV and vice versa,
    // so the texels appear on the opposite face.
    public static void swapUpDownFaceUv(ModelPart part, int cubeIndex) {
        try {
            List<?> cubes = cubes(part);
            // The explicit range check reports the index together with the cube count instead of
            // failing inside List.get.
            if (cubeIndex < 0 || cubeIndex >= cubes.size()) {
                throw new IllegalArgumentException(
                        "cube index " + cubeIndex + " out of range (" + cubes.size() + ")");
            }
            Object[] polygons = polygons(cubes.get(cubeIndex));
            Object up = null;
            Object down = null;
            // Faces are classified by normal Y beyond ±0.5, so side faces are ignored; if several
            // faces qualify, the last one seen wins.
            for (Object polygon : polygons) {
                float ny = normalY(polygon);
                if (ny > 0.5f) {
                    up = polygon;
                } else if (ny < -0.5f) {
                    down = polygon;
                }
            }
            // Both faces are required, since a swap with only one side would lose UVs.
            if (up == null || down == null) {
                throw new IllegalStateException("Cube has no UP or DOWN face to swap");
            }
            // The swap writes into the polygons' own vertex arrays, so the change persists in the
            // baked part for all later renders.
            swapPolygonUv(up, down);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to swap up/down face UVs", e);
        }
    }

    /**
     * Vertex i of the top face is paired with vertex i of the bottom face; n is the shorter
     * length, so extra vertices are left alone.
     */
    private static void swapPolygonUv(Object up, Object down) throws ReflectiveOperationException {
        Object[] upV = vertices(up);
        Object[] downV = vertices(down);
        int n = Math.min(upV.length, downV.length);
        for (int i = 0; i < n; i++) {
            // All four UV values are read before either slot is rewritten, so neither face reads a
            // value that has already been swapped.
            float upU = u(upV[i]);
            float upVv = v(upV[i]);
            float dnU = u(downV[i]);
            float dnVv = v(downV[i]);
            // remap's result is stored back into the array slot; the stored object, not the old
            // one, is what the polygon keeps.
            upV[i] = remap(upV[i], dnU, dnVv);
            downV[i] = remap(downV[i], upU, upVv);
        }
    }

    private static List<?> cubes(ModelPart part) throws ReflectiveOperationException {
        if (cubesField == null) {
            // Only this lookup uses ModelPart.class directly; the other fields are found on the
            // runtime class of the object passed in.
            cubesField = ModelPart.class.getDeclaredField("cubes");
            cubesField.setAccessible(true);
        }
        return (List<?>) cubesField.get(part);
    }

    private static Object[] polygons(Object cube) throws ReflectiveOperationException {
        if (polygonsField == null) {
            polygonsField = cube.getClass().getDeclaredField("polygons");
            polygonsField.setAccessible(true);
        }
        return (Object[]) polygonsField.get(cube);
    }

    private static Object[] vertices(Object polygon) throws ReflectiveOperationException {
        if (verticesField == null) {
            verticesField = polygon.getClass().getDeclaredField("vertices");
            verticesField.setAccessible(true);
        }
        return (Object[]) verticesField.get(polygon);
    }

    private static float normalY(Object polygon) throws ReflectiveOperationException {
        if (normalField == null) {
            normalField = polygon.getClass().getDeclaredField("normal");
            normalField.setAccessible(true);
        }
        // The normal is read through the read-only Vector3fc view; only its Y component is used.
        return ((Vector3fc) normalField.get(polygon)).y();
    }

    private static float u(Object vertex) throws ReflectiveOperationException {
        if (uField == null) {
            uField = vertex.getClass().getDeclaredField("u");
            uField.setAccessible(true);
        }
        return uField.getFloat(vertex);
    }

    private static float v(Object vertex) throws ReflectiveOperationException {
        if (vField == null) {
            vField = vertex.getClass().getDeclaredField("v");
            vField.setAccessible(true);
        }
        return vField.getFloat(vertex);
    }

    private static Object remap(Object vertex, float u, float v) throws ReflectiveOperationException {
        if (remapMethod == null) {
            // Looked up by its (float, float) signature on the vertex's own class.
            remapMethod = vertex.getClass().getDeclaredMethod("remap", float.class, float.class);
            remapMethod.setAccessible(true);
        }
        return remapMethod.invoke(vertex, u, v);
    }
}
