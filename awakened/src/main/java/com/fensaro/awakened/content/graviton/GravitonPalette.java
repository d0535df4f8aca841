package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.DustParticleOptions;

/**
 * Named event-horizon colours for the shared {@link com.fensaro.awakened.core.Fx} helpers: a
 * white-hot source, a pale core, the hot rim, a dark body and the ember that follows.
 */
public final class GravitonPalette {

    /** 0xFF8A3D: the hot rim. */
    public static final int WARM = 0xFF8A3D;
    /** 0xFFE2C4: the pale core. */
    public static final int PALE = 0xFFE2C4;
    /** 0x1E1512: the dark body of the hole. */
    public static final int DARK = 0x1E1512;
    /** 0xFFF6E8: the white-hot climax. */
    public static final int WHITE_HOT = 0xFFF6E8;
    /** 0xC2461C: the dying-down ember after the flash. */
    public static final int EMBER = 0xC2461C;

    /**
     * Dust options are built once, when the class loads, from the colours above, all at scale 1.0.
     */
    public static final DustParticleOptions WARM_DUST = Fx.dust(WARM, 1.0F);
    public static final DustParticleOptions PALE_DUST = Fx.dust(PALE, 1.0F);
    public static final DustParticleOptions DARK_DUST = Fx.dust(DARK, 1.0F);
    public static final DustParticleOptions WHITE_HOT_DUST = Fx.dust(WHITE_HOT, 1.0F);
    public static final DustParticleOptions EMBER_DUST = Fx.dust(EMBER, 1.0F);

    private GravitonPalette() {
    }
}
