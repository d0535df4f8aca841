package com.mojang.blaze3d.vertex;

/** Stand-in for com.mojang.blaze3d.vertex.VertexConsumer, the host's class of that name: only what the mod calls. */
public interface VertexConsumer {
}
