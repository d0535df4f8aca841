package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for net.minecraft.client.model.geom.ModelPart: pose fields, boxes and named children; drawing is a no-op. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose p) {
        x = p.x();
        y = p.y();
        z = p.z();
        xRot = p.xRot();
        yRot = p.yRot();
        zRot = p.zRot();
        xScale = p.xScale();
        yScale = p.yScale();
        zScale = p.zScale();
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    /** This part and every descendant, parent first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart c : children.values()) out.addAll(c.getAllParts());
        return out;
    }

    public void translateAndRotate(PoseStack ps) {
        ps.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) ps.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) ps.scale(xScale, yScale, zScale);
    }

    public void visit(PoseStack ps, Visitor visitor) {
        visit(ps, visitor, "");
    }

    private void visit(PoseStack ps, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        ps.pushPose();
        translateAndRotate(ps);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(ps.last(), path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(ps, visitor, prefix + name));
        ps.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /** The six faces as the game bakes them from the texture offset (u, v) and the box size (w, h, d, before growing); UVs stay in texels. */
        public Cube(int u, int v, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float w, float h, float d, boolean mirror) {
            // All six faces are always built here, where the game's cube can leave out faces not
            // marked visible.
            float x0 = mirror ? maxX : minX, x1 = mirror ? minX : maxX;
            Vertex a = new Vertex(new Vector3f(x0, minY, minZ), 0, 0), b = new Vertex(new Vector3f(x1, minY, minZ), 0, 0);
            Vertex c = new Vertex(new Vector3f(x1, maxY, minZ), 0, 0), e = new Vertex(new Vector3f(x0, maxY, minZ), 0, 0);
            Vertex f = new Vertex(new Vector3f(x0, minY, maxZ), 0, 0), g = new Vertex(new Vector3f(x1, minY, maxZ), 0, 0);
            Vertex i = new Vertex(new Vector3f(x1, maxY, maxZ), 0, 0), j = new Vertex(new Vector3f(x0, maxY, maxZ), 0, 0);
            float u1 = u + d, u2 = u1 + w, u3 = u2 + w, u4 = u2 + d, u5 = u4 + w, v1 = v + d, v2 = v1 + h;
            polygons = new Polygon[] {Polygon.of(new Vertex[] {g, f, a, b}, u1, v, u2, v1, mirror, 0, -1, 0),
                    Polygon.of(new Vertex[] {c, e, j, i}, u2, v1, u3, v, mirror, 0, 1, 0), Polygon.of(new Vertex[] {a, f, j, e}, u, v1, u1, v2, mirror, -1, 0, 0),
                    Polygon.of(new Vertex[] {b, a, e, c}, u1, v1, u2, v2, mirror, 0, 0, -1), Polygon.of(new Vertex[] {g, b, c, i}, u2, v1, u4, v2, mirror, 1, 0, 0),
                    Polygon.of(new Vertex[] {f, g, i, j}, u4, v1, u5, v2, mirror, 0, 0, 1)};
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /** One face of a cube: four corners and the direction it faces. */
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        static Polygon of(Vertex[] v, float u1, float v1, float u2, float v2, boolean mirror, float nx, float ny, float nz) {
            v[0] = v[0].remap(u2, v1);
            v[1] = v[1].remap(u1, v1);
            v[2] = v[2].remap(u1, v2);
            v[3] = v[3].remap(u2, v2);
            if (mirror) java.util.Collections.reverse(java.util.Arrays.asList(v));
            return new Polygon(v, new Vector3f(mirror ? -nx : nx, ny, nz));
        }
    }

    /** A cube corner with its texture coordinate. */
    public record Vertex(Vector3fc pos, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(pos, u, v);
        }
    }
}
