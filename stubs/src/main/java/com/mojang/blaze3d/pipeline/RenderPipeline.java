package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

/** Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline: a shader pipeline known by its id. */
public record RenderPipeline(Identifier location) {
}
