package com.fensaro.awakened.content.scaler;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The seven discrete size stages the Scaler shifts between. The power keeps a
 * <em>current stage</em>; the player's <em>visible & mechanical scale</em> eases
 * toward the target scale of that stage (see {@link Scaling}).
 *
 * <p>Each stage defines its own <b>coupling profile</b> — damage, speed, knockback,
 * stamina drain and step height. Most of these are read back into vanilla
 * attributes by {@link Scaling}.
 *
 * @param scale               absolute target render/hitbox scale (1.0 = normal)
 * @param damageDealtMult     multiplier on melee damage dealt (bigger hits harder)
 * @param damageTakenMult     multiplier on damage taken
 * @param speedMult           movement-speed multiplier
 * @param attackKnockbackBonus flat bonus to melee knockback (mass)
 * @param knockbackResist     0–1 resistance to being knocked back
 * @param knockbackTakenMult  multiplier on knockback you suffer
 * @param drainPerTick        passive stamina burn while held sustained
 * @param stepHeightBonus     extra blocks you can step up
 * @param unlockDistance      shift range that must be unlocked to enter it (0–3)
 */
public enum SizeStage {
    /**
     * Declaration order is load-bearing. Ordinals are what get stored, shifted, clamped and folded
     * into the attribute cache key, and NORMAL must stay between the small and large stages for
     * towardNormal to work.
     */
    SPECK("speck", 0.10F, 0.10F, 2.0F, 0.60F, -1.0, 0.0, 2.5F, 0.110F, 0.0, 3),
    MITE("mite", 0.25F, 0.30F, 1.6F, 0.85F, -0.75, 0.0, 1.8F, 0.050F, 0.0, 2),
    SMALL("small", 0.50F, 0.70F, 1.25F, 1.10F, -0.5, 0.0, 1.3F, 0.015F, 0.0, 1),
    /**
     * NORMAL's unlock distance of 0 keeps it reachable at any mastery, since maxUnlockedDistance
     * never returns less than 1.
     */
    NORMAL("normal", 1.00F, 1.00F, 1.00F, 1.00F, 0.0, 0.0, 1.0F, 0.000F, 0.0, 0),
    BRUTE("brute", 2.00F, 1.40F, 0.85F, 0.95F, 0.5, 0.3, 1.0F, 0.015F, 0.4, 1),
    TITAN("titan", 3.00F, 1.90F, 0.75F, 0.85F, 1.0, 0.6, 1.0F, 0.050F, 0.9, 2),
    COLOSSUS("colossus", 5.00F, 2.80F, 0.65F, 0.75F, 2.0, 0.95, 1.0F, 0.110F, 1.4, 3);

    private static final SizeStage[] VALUES = values();

    private final String key;
    private final float scale;
    private final float damageDealtMult;
    private final float damageTakenMult;
    private final float speedMult;
    private final double attackKnockbackBonus;
    private final double knockbackResist;
    private final float knockbackTakenMult;
    private final float drainPerTick;
    private final double stepHeightBonus;
    private final int unlockDistance;

    SizeStage(String key, float scale, float damageDealtMult, float damageTakenMult, float speedMult,
              double attackKnockbackBonus, double knockbackResist, float knockbackTakenMult,
              float drainPerTick, double stepHeightBonus, int unlockDistance) {
        this.key = key;
        this.scale = scale;
        this.damageDealtMult = damageDealtMult;
        this.damageTakenMult = damageTakenMult;
        this.speedMult = speedMult;
        this.attackKnockbackBonus = attackKnockbackBonus;
        this.knockbackResist = knockbackResist;
        this.knockbackTakenMult = knockbackTakenMult;
        this.drainPerTick = drainPerTick;
        this.stepHeightBonus = stepHeightBonus;
        this.unlockDistance = unlockDistance;
    }

    public float scale() {
        return scale;
    }

    public float damageDealtMult() {
        return damageDealtMult;
    }

    public float damageTakenMult() {
        return damageTakenMult;
    }

    public float speedMult() {
        return speedMult;
    }

    public double attackKnockbackBonus() {
        return attackKnockbackBonus;
    }

    public double knockbackResist() {
        return knockbackResist;
    }

    public float knockbackTakenMult() {
        return knockbackTakenMult;
    }

    public float drainPerTick() {
        return drainPerTick;
    }

    public double stepHeightBonus() {
        return stepHeightBonus;
    }

    public int unlockDistance() {
        return unlockDistance;
    }

    public Component displayName() {
        return Component.translatable("awakened.scaler.stage." + key);
    }

    /** The stage one size-step in {@code dir} (+1 taller, -1 smaller); clipped to bounds. */
    public SizeStage shifted(int dir) {
        // Out-of-range steps clamp. For example, COLOSSUS.shifted(1) is COLOSSUS and
        // SPECK.shifted(-1) is SPECK.
        return byOrdinal(this.ordinal() + dir);
    }

    /** The stage one step back toward {@link #NORMAL} (used by the safety collapses). */
    public SizeStage towardNormal() {
        if (this == NORMAL) return this;
        // Stages below NORMAL step up and stages above it step down. For example, SPECK becomes
        // MITE and COLOSSUS becomes TITAN.
        return VALUES[this.ordinal() + (this.ordinal() < NORMAL.ordinal() ? 1 : -1)];
    }

    public static SizeStage byOrdinal(int ordinal) {
        // Any ordinal is accepted: -1 maps to SPECK and 99 maps to COLOSSUS.
        return VALUES[Mth.clamp(ordinal, 0, VALUES.length - 1)];
    }

    public static int count() {
        return VALUES.length;
    }
}
