package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes: the vanilla render types the mod draws with. */
public class RenderTypes {
    private static final RenderType DRAGON_RAYS = new RenderType("dragon_rays", null);
    private static final RenderType CUTOUT_MOVING_BLOCK = new RenderType("cutout_moving_block", null);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = new RenderType("translucent_moving_block", null);

    /**
     * This stub builds a new value-equal instance on each call, while the real factory memoizes
     * one instance per texture.
     */
    public static RenderType entityCutoutNoCull(Identifier texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }
}
