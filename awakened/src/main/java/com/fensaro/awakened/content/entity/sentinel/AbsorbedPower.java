package com.fensaro.awakened.content.entity.sentinel;

import javax.annotation.Nullable;

/**
 * The powers a Sentinel can absorb from the ability hits it takes. Each owns one bit of the
 * synced absorbed mask, a glow colour for the body and the HUD, and the ability whose icon
 * stands for it.
 */
public enum AbsorbedPower {
    PYROKINETIC("pyrokinetic", "fireball", 0xFF6A16),
    CRYOKINETIC("cryokinetic", "ice_shard", 0x7FDBFF),
    GEOKINETIC("geokinetic", "rock_throw", 0xB08050),
    STORM_CALLER("storm_caller", "lightning_strike", 0xFFE45C),
    SHADOW("shadow", "shadow_blade", 0x7B3FE4),
    NUCLEAR("nuclear", "cluster_burst", 0x8CFF3A);

    private final String powerId;
    private final String iconAbilityId;
    private final int glowColor;

    AbsorbedPower(String powerId, String iconAbilityId, int glowColor) {
        this.powerId = powerId;
        this.iconAbilityId = iconAbilityId;
        this.glowColor = glowColor;
    }

    /** This power's bit in the absorbed mask. */
    public int bit() {
        return 1 << ordinal();
    }

    public String powerId() {
        return powerId;
    }

    public String iconAbilityId() {
        return iconAbilityId;
    }

    /** 0xRRGGBB. */
    public int glowColor() {
        return glowColor;
    }

    /** The absorbable power with this id, or null. */
    @Nullable
    public static AbsorbedPower of(String powerId) {
        for (AbsorbedPower power : values()) {
            if (power.powerId.equals(powerId)) {
                return power;
            }
        }
        return null;
    }
}
