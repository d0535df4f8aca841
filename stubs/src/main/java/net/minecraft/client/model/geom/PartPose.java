package net.minecraft.client.model.geom;

/** Stand-in for net.minecraft.client.model.geom.PartPose: a part's offset, rotation and scale. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot,
        float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0, 0, 0);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1, 1, 1);
    }
}
