package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.RenderPipelines: the vanilla pipelines the mod names. */
public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"));
    public static final RenderPipeline VIGNETTE = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/vignette"));
}
