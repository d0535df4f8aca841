package com.mojang.blaze3d.vertex;

/** Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement, the host's class of that name: only what the mod calls. */
public class VertexFormatElement {
}
