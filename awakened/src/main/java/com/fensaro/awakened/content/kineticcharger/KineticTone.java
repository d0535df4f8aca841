/*
 * Holds the RGB color constants and the voxel sprite look that the Kinetic Charger's effects draw
 * from.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.content.vfx.VoxelSprites;

/**
 * Shared colors for the Kinetic Charger's effects.
 */
public final class KineticTone {
    public static final int THEME = 0xC77CFF;
    public static final int BODY = 0x7B2CBF;

    /**
     * Has the same value as THEME.
     */
    public static final int MID     = 0xC77CFF;

    public static final int TIP = 0xEAD6FF;
    public static final int CORE = 0xF6ECFF;

    public static final int AIR_BODY = 0xF4F4F8;
    public static final int AIR_GLOW = 0xFFFFFF;

    public static final float HUE_SPREAD = 12f;

    /**
     * Pairs the two kinetic voxel VFX kinds with the BODY and MID colors.
     */
    public static final VoxelSprites.Look LOOK =
            new VoxelSprites.Look(VfxEntity.Kind.KINETIC_VOXEL_SPRITE,
                    VfxEntity.Kind.KINETIC_VOXEL_INRUSH, BODY, MID);

    private KineticTone() {}
}
