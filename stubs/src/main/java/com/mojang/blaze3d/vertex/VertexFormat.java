package com.mojang.blaze3d.vertex;

import java.util.List;

/** Stand-in for com.mojang.blaze3d.vertex.VertexFormat: an ordered list of elements with byte offsets. */
public class VertexFormat {
    private final List<VertexFormatElement> elements;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public int getOffset(VertexFormatElement element) {
        int off = 0;
        for (VertexFormatElement e : elements) {
            if (e == element) return off;
            off += e.byteSize();
        }
        return -1;
    }

    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement e : elements) size += e.byteSize();
        return size;
    }
}
