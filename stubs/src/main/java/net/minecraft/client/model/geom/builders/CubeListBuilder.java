package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder: collects a part's boxes. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        // The cube is built at once with its grown bounds, while the real builder keeps a cube
        // definition and bakes it later with the texture size.
        cubes.add(new ModelPart.Cube(u, v, x - grow.growX(), y - grow.growY(), z - grow.growZ(),
                x + w + grow.growX(), y + h + grow.growY(), z + d + grow.growZ(), w, h, d, mirror));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return cubes;
    }
}
