/*
 * Builds identifiers in the fixed "awakened" namespace from a caller-given path.
 */
package com.fensaro.awakened.core;

import net.minecraft.resources.Identifier;

public final class AwId {

    private AwId() {}

    public static Identifier of(String path) {
        return Identifier.fromNamespaceAndPath("awakened", path);
    }
}
