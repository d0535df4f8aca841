/*
 * Builds resource locations in the awakened namespace from a path alone.
 */
package com.fensaro.awakened.core;

import net.minecraft.resources.ResourceLocation;

/** {@link ResourceLocation} shorthand in the {@code awakened} namespace. */
public final class AwId {

    private AwId() {}

    public static ResourceLocation of(String path) {
        return ResourceLocation.fromNamespaceAndPath("awakened", path);
    }
}
