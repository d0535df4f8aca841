package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The mod's own render types, each drawn through its own pipeline ({@code awakened:pipeline/<name>}); the pipelines
 * are handed to the game by {@link #registerPipelines}. All take position + colour triangles unless noted.
 */
public final class ModRenderTypes {

    /** Every pipeline, in declaration order. Declared before the types so each type can add its own. */
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    /** Additive glow, no depth test: light seen through walls. */
    public static final RenderType ADDITIVE_NO_DEPTH = type("additive_no_depth");
    /** Translucent (alpha-blended) triangles, depth-tested, no depth write: paint. */
    public static final RenderType DARK_TRIANGLES = type("dark_triangles");
    /** Translucent triangles without a depth test: paint through walls. */
    public static final RenderType DARK_TRIANGLES_NO_DEPTH = type("dark_triangles_no_depth");
    /** Translucent triangles that also write depth: solid bodies. */
    public static final RenderType DARK_TRIANGLES_DEPTH = type("dark_triangles_depth");
    /** Shader-pack counterparts: one-to-one light and alpha-blended paint, kept in the pack's translucent pass. */
    public static final RenderType PACK_LIGHT = type("pack_light");
    public static final RenderType PACK_LIGHT_NO_DEPTH = type("pack_light_no_depth");
    public static final RenderType PACK_PAINT = type("pack_paint");
    public static final RenderType PACK_PAINT_NO_DEPTH = type("pack_paint_no_depth");
    public static final RenderType PACK_SOLID = type("pack_solid");
    /** Depth only, no colour write (see {@link FxLayers#depthStamp}). */
    static final RenderType DEPTH_STAMP = type("depth_stamp");
    /** Inverting blend (one-minus-destination colour): the negative film, depth-tested, unculled, and for models. */
    static final RenderType NEGATIVE_TRIANGLES = type("negative_triangles");
    static final RenderType NEGATIVE_TRIANGLES_NO_DEPTH = type("negative_triangles_no_depth");
    static final RenderType NEGATIVE_MODEL = type("negative_model");
    /** Lit, alpha-blended water surfaces drawn with the block atlas, and the additive foam over them. */
    public static final RenderType WATER_TRANSLUCENT = type("water_translucent");
    public static final RenderType WATER_FOAM = type("water_foam");

    private ModRenderTypes() {
    }

    private static RenderType type(String name) {
        PIPELINES.add(new RenderPipeline(AwId.of("pipeline/" + name)));
        return new RenderType(AwId.of(name).toString(), null);
    }

    /** Mod-bus listener: registers every pipeline. */
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        for (RenderPipeline pipeline : PIPELINES) {
            event.registerPipeline(pipeline);
        }
    }
}
