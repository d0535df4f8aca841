package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Render-destination layers for effect geometry: which render type a layer of geometry is drawn with, plus whether it
 * is a light (additive glow) layer.
 *
 * <ul>
 *   <li>{@link #LIGHT} / {@link #LIGHT_THROUGH_WALLS}: glow, either with the dragon-rays type or the additive
 *       no-depth type.
 *   <li>{@link #PAINT} / {@link #PAINT_THROUGH_WALLS}: dark triangles, either depth-tested or drawn through walls.
 *   <li>{@link #SOLID}: dark triangles with depth.
 * </ul>
 * {@link #underPack} gives each layer's counterpart for the first-person pack family.
 */
public enum FxLayer {
    LIGHT(true),
    LIGHT_THROUGH_WALLS(true),
    PAINT(false),
    PAINT_THROUGH_WALLS(false),
    SOLID(false);

    /**
     * True only for LIGHT and LIGHT_THROUGH_WALLS, as given by each constant's argument.
     */
    final boolean light;

    FxLayer(boolean light) {
        this.light = light;
    }

    /** The {@link RenderType} this layer draws with in the world. */
    RenderType vanilla() {
        // An enum switch expression with no default must cover every constant, so a new layer
        // fails to compile until it gets a case here and in underPack.
        return switch (this) {
            // LIGHT is the only layer drawn with a vanilla type; every other layer, and every pack
            // counterpart, uses ModRenderTypes.
            case LIGHT -> dragonRays();
            case LIGHT_THROUGH_WALLS -> ModRenderTypes.ADDITIVE_NO_DEPTH;
            case PAINT -> ModRenderTypes.DARK_TRIANGLES;
            case PAINT_THROUGH_WALLS -> ModRenderTypes.DARK_TRIANGLES_NO_DEPTH;
            case SOLID -> ModRenderTypes.DARK_TRIANGLES_DEPTH;
        };
    }

    /** The {@link RenderType} for the same destination in the first-person pack family. */
    RenderType underPack() {
        return switch (this) {
            case LIGHT -> ModRenderTypes.PACK_LIGHT;
            case LIGHT_THROUGH_WALLS -> ModRenderTypes.PACK_LIGHT_NO_DEPTH;
            case PAINT -> ModRenderTypes.PACK_PAINT;
            case PAINT_THROUGH_WALLS -> ModRenderTypes.PACK_PAINT_NO_DEPTH;
            case SOLID -> ModRenderTypes.PACK_SOLID;
        };
    }

    /** The vanilla dragon-rays render type. */
    private static RenderType dragonRays() {
        return RenderTypes.dragonRays();
    }
}
