package com.mojang.blaze3d.vertex;

/** Stand-in for com.mojang.blaze3d.vertex.VertexFormatElement: a named vertex attribute of a byte size. */
public record VertexFormatElement(String name, int byteSize) {
    public static final VertexFormatElement COLOR = new VertexFormatElement("Color", 4);
}
