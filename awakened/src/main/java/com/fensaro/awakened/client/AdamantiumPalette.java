/*
 * Two fully opaque ARGB colour constants, a silver and a dim tone.
 */
package com.fensaro.awakened.client;

public final class AdamantiumPalette {
    public static final int SILVER = 0xFFCBD8E6;
    public static final int DIM = 0xFF566776;

    private AdamantiumPalette() {
    }
}
