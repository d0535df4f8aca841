package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Opens a devouring zone at the aimed ground that SCALES WITH THE DARK: in bright light it is a
 * small, short-lived circle; in full darkness it grows wider and lasts longer. The radius also
 * scales with the caster's Ability Power (mastery).
 *
 * <p>Darkness is sampled AT THE AIMED GROUND (not at the player), so lit ground stays modest even
 * if the caster stands in the dark. Aim range is at most 28 blocks.
 */
public final class DevourAbility extends Ability {
    private static final float COST = 80f;
    private static final int UNLOCK = 10;
    private static final double AIM_RANGE = 28.0;

    /** Devoured-circle radius in a lit field vs. at full dark. */
    private static final double RADIUS_DIM = 3.5, RADIUS_DARK = 7.0;
    /** Working time in a lit field vs. at full dark. */
    private static final int TICKS_DIM = 80, TICKS_DARK = 160;
    /** Damage value handed to the zone. */
    private static final float DPS_DARK = 3.5f;

    public DevourAbility() { super("devour", COST, UNLOCK); }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().boostsRadius().build();
    }

    /**
     * Radius and duration are read once here and handed to the zone, so later light changes or
     * mastery gains do not alter an open zone.
     */
    @Override public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 aim = AimUtil.aimedPosition(player, AIM_RANGE);
        if (aim == null) return false;        // nothing aimed at
        float dark = ShadowDark.darkness(level, aim);
        // Ability Power adds on top of 1, so a caster with no mastery keeps the base radius. At
        // darkness 0.5 the base is 5.25 blocks, and with ap 1.4 that becomes 7.35.
        float ap = 1f + MasteryScaling.abilityPower(player);
        // The spot you AIM at sets radius and duration; mastery multiplies the radius
        // (snapshotted here for the zone's whole life).
        double radius = Mth.lerp(dark, RADIUS_DIM, RADIUS_DARK) * ap;
        // The cast truncates toward zero, e.g. darkness 0.33 gives 80 + 26.4 = 106 ticks.
        int ticks = (int) Mth.lerp(dark, TICKS_DIM, TICKS_DARK);
        // Darkness has already been read at the unraised aim point. Only the zone centre gets the
        // 0.2 lift.
        Vec3 base = aim.add(0, 0.2, 0);
        ShadowZones.open(player, level, base, radius, ticks, DPS_DARK,
                true, true, true, balanceKey());
        return true;
    }

}
