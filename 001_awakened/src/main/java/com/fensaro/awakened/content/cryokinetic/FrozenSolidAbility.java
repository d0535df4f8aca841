/*
 * Picks the living entity the player aims at within 18 blocks and refuses it if the player may not
 * control it or already holds it in this ability's IceHold. On success it encases the target for a
 * mastery-scaled time between 52 and 100 ticks, then deals 4 freeze damage scaled by mastery under
 * the ability's balance key, plays the animation and awards a hit. The IceHold is built on the
 * ability's active-state map, advanced from serverTick and emptied by clearPlayer, so held foes
 * are released when the player is cleared.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * Frozen Solid — encases one aimed foe in ice for a mastery-scaled time and deals freeze
 * damage. Built on {@link IceHold}.
 */
public final class FrozenSolidAbility extends Ability {

    private static final int UNLOCK = 5;
    private static final double RANGE = 18.0;
    /** Base freeze time, before the mastery scaling lengthens it. */
    private static final int FREEZE_TICKS = 52;
    /** Ceiling for the mastery-scaled freeze time. */
    private static final int MAX_FREEZE_TICKS = 100;
    private static final float DAMAGE = 4f;

    private final IceHold hold;

    public FrozenSolidAbility() {
        super("frozen_solid", 30f, UNLOCK);
        // The hold keeps its records in the same active-state map the base ability provides.
        this.hold = new IceHold(activeState());
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(DAMAGE).durationTicks(FREEZE_TICKS, MAX_FREEZE_TICKS).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The filter makes the aim pass over disallowed entities rather than pick one and then
        // fail.
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (target == null) return fail(player, "awakened.cryokinetic.no_target");
        // Being allowed to harm a target is separate from being allowed to control it. The second
        // check fails with its own message.
        if (!Harm.controls(player, target)) return fail(player, "awakened.feedback.pvp_control_off");
        // A target this player already holds cannot be encased again, so an active hold is never
        // refreshed or stacked.
        if (hold.holds(player, target)) {
            return fail(player, "awakened.cryokinetic.already_frozen");
        }

        ServerLevel level = player.serverLevel();
        // The encase time grows with mastery from 52 ticks but never past the 100-tick ceiling.
        hold.encase(player, level, target,
                MasteryScaling.scaledTicks(FREEZE_TICKS, MAX_FREEZE_TICKS, player));
        // Damage comes after the encase and uses the same mastery scaling as scalingInfo's
        // declared base damage.
        Dmg.hurt(target, level, Dmg.by(player, DamageTypes.FREEZE),
                MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));

        PowerService.playAnimation(player, "frozen_solid");
        // Single target: the standard hit grant.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Runs every tick whether or not the ability was just cast, so holds from earlier casts
        // keep advancing.
        hold.tick(player);
    }

    /** The foe is held, not the caster; other abilities stay open. */
    @Override
    public boolean occupiesHands(ServerPlayer player) {
        return false;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        return false;
    }

    /** The hold is cancelled on a dimension change. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Releases every foe this player holds. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Holds are released before the base clear runs.
        hold.releaseAll(player);
        super.clearPlayer(player);
    }
}
