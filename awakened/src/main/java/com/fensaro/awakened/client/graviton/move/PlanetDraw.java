package com.fensaro.awakened.client.graviton.move;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Textured voxel drawing for the planet models: each cube face carries a block-atlas sprite, all on one
 * cutout {@link RenderType}.
 */
final class PlanetDraw {

    /** Faces lit by a fixed key light - stable shading across the tumble. */
    private static final Vector3f SUN = new Vector3f(0.35F, 0.9F, 0.25F).normalize();

    /**
     * Packed light value. cube compares against it to use a flatter, brighter shading range.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    private PlanetDraw() {}

    /** Render layer for textured planet cubes. */
    static RenderType layer() {
        return RenderTypes.cutoutMovingBlock();
    }

    static TextureAtlasSprite sprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(id);
    }

    static TextureAtlasSprite sprite(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(state).particleIcon();
    }

    /** An authored sprite wins over the block's particle texture. */
    static TextureAtlasSprite sprite(PlanetModel.Mat mat) {
        return mat.sprite() != null ? sprite(mat.sprite()) : sprite(mat.state());
    }

    /**
     * One planet-local cube under {@code rot}: draws the faces selected by the {@code faces} bitmask,
     * textured with {@code sprite} and shaded per face against a fixed light direction.
     */
    static void cube(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Quaternionf rot,
            float cx,
            float cy,
            float cz,
            float half,
            int faces,
            TextureAtlasSprite sprite,
            int tint,
            int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        var n = new Vector3f();
        for (int f = 0; f < 6; f++) {
            // Bit f selects face f, whose normal is DX/DY/DZ at index f.
            if ((faces & (1 << f)) == 0) continue;
            int dx = PlanetModel.DX[f], dy = PlanetModel.DY[f], dz = PlanetModel.DZ[f];
            // The face normal is rotated by rot, so shading follows the tumble while SUN stays
            // fixed.
            rot.transform(n.set(dx, dy, dz));
            // Example: a face toward SUN (dot 1) gives 1.15, clamped to 1. A face directly away
            // (dot -1) gives -0.05, clamped to 0.
            float lit = Mth.clamp(0.55F + 0.6F * n.dot(SUN), 0F, 1F);
            // Full-bright cubes shade within 0.8..1, others within 0.5..1, so unlit faces stay
            // visible either way.
            float shade = light == FULL_BRIGHT ? 0.8F + 0.2F * lit : 0.5F + 0.5F * lit;
            // Alpha is forced opaque; the tint's own alpha bits are dropped by scale.
            int color = 0xFF000000 | scale(tint, shade);
            // in-face tangent frame: a along u, b along v
            float ax, ay, az, bx, by, bz;
            // Vertices go -a-b, +a-b, +a+b, -a+b with u along a and v0 at +b. The sign of b, and
            // of a on side faces, follows the face direction to keep the sprite's orientation per
            // face.
            if (dy != 0) { ax = half; ay = 0; az = 0; bx = 0; by = 0; bz = -half * dy; }
            else if (dz != 0) { ax = half * dz; ay = 0; az = 0; bx = 0; by = half; bz = 0; }
            else { ax = 0; ay = 0; az = -half * dx; bx = 0; by = half; bz = 0; }
            // The face centre sits half a cube out from the cube centre along the face normal.
            float fx = cx + dx * half, fy = cy + dy * half, fz = cz + dz * half;
            vertex(pose, vc, fx - ax - bx, fy - ay - by, fz - az - bz, u0, v1, color, light, dx, dy, dz);
            vertex(pose, vc, fx + ax - bx, fy + ay - by, fz + az - bz, u1, v1, color, light, dx, dy, dz);
            vertex(pose, vc, fx + ax + bx, fy + ay + by, fz + az + bz, u1, v0, color, light, dx, dy, dz);
            vertex(pose, vc, fx - ax + bx, fy - ay + by, fz - az + bz, u0, v0, color, light, dx, dy, dz);
        }
    }

    private static void vertex(
            PoseStack.Pose pose,
            VertexConsumer vc,
            float x,
            float y,
            float z,
            float u,
            float v,
            int color,
            int light,
            int nx,
            int ny,
            int nz) {
        vc.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    private static int scale(int rgb, float k) {
        // Math.min keeps each channel within 255 even for k above 1.
        int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * k));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return r << 16 | g << 8 | b;
    }
}
