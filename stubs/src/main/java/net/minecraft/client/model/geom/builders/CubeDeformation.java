package net.minecraft.client.model.geom.builders;

/** Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation: how far a box grows on each side. */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
