package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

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
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
