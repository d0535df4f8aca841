package com.mojang.blaze3d.vertex;

/** Stand-in for com.mojang.blaze3d.vertex.VertexFormat, the host's class of that name: only what the mod calls. */
public class VertexFormat {
}
