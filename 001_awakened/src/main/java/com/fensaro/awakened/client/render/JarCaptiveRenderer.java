/*
 * An empty holder with a private constructor and no members.
 */
package com.fensaro.awakened.client.render;

public final class JarCaptiveRenderer {
    private JarCaptiveRenderer() {}
}
