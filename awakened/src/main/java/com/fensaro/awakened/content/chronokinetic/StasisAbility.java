/*
 * Freezes an aimed living target and pins it to the position it had when struck, counting down a
 * mastery-scaled number of ticks before it is released. activate checks harm, control, existing
 * freeze and the caster's target cap, then records a Held entry. The caster's serverTick re-pins
 * each target, counts its ticks down and releases it when time runs out or it dies. Releasing a
 * player target records a regen-lock expiry under the caster's UUID, lasting as long as the hold
 * did. clearPlayer releases everything a caster still holds.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.skill.Stat;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Time Stasis (chronokinetic).
 *
 * <p>Suspends your aimed living target in time — it is frozen and held at the spot where it was
 * struck for a mastery-scaled duration, then released. A target already frozen
 * ({@link TickFreeze}) cannot be suspended again.
 */
public final class StasisAbility extends Ability
{
    private static final float COST = 35.0f;
    private static final int UNLOCK = 5;
    private static final double AIM_RANGE = 24.0;

    /** How long a suspended target is held, base, in ticks (~2.6s), scaled by mastery. */
    private static final int DURATION_TICKS = 52;
    /**
     * This upper bound is passed together with the base duration to both the scaling info and
     * scaledTicks.
     */
    private static final int MAX_DURATION_TICKS = 100;
    /** Suspended targets allowed at once; ability power adds more. */
    private static final int BASE_TARGETS = 1;

    /**
     * Lists the caster's current suspensions by caster UUID; its size is compared with maxTargets
     * when a new cast is made.
     */
    private final Map<java.util.UUID, java.util.List<Held>> held = activeState();
    /**
     * Caster UUID → game time until which the regen lock lasts. Set when a suspended player target
     * is released, for as long as the stasis held.
     */
    private final Map<java.util.UUID, Long> regenLock = activeState();

    /** One live suspension of a target by its caster. */
    private static final class Held
    {
        private final LivingEntity target;
        private final net.minecraft.world.phys.Vec3 anchor;
        /**
         * The original tick count is kept so lockRegenAfter can work out how long the hold
         * actually lasted, even if it ended early.
         */
        private final int duration;
        private int ticksLeft;

        private Held(LivingEntity target, net.minecraft.world.phys.Vec3 anchor, int ticksLeft)
        {
            this.target = target;
            this.anchor = anchor;
            this.duration = ticksLeft;
            this.ticksLeft = ticksLeft;
        }
    }

    public StasisAbility()
    {
        super("stasis", COST, UNLOCK);
    }

    @Override
    public com.fensaro.awakened.core.progression.AbilityScaling scalingInfo()
    {
        return com.fensaro.awakened.core.progression.AbilityScaling.of()
            .durationTicks(DURATION_TICKS, MAX_DURATION_TICKS).targets(BASE_TARGETS, 0).build();
    }

    @Override
    public boolean activate(ServerPlayer player)
    {
        // The aim filter skips entities the caster may not harm, so they cannot block the ray to
        // an allowed target behind them.
        LivingEntity target = AimUtil.aimedLivingEntity(player, AIM_RANGE,
            e -> com.fensaro.awakened.core.Harm.allowed(player, e));
        if (target == null)
        {
            return this.fail(player, "awakened.chronokinetic.stasis_no_target");
        }
        // The caster must be allowed to control the target.
        if (!com.fensaro.awakened.core.Harm.controls(player, target))
        {
            return this.fail(player, "awakened.feedback.pvp_control_off");
        }
        // A target frozen by any other source is refused, so two suspensions never overlap on the
        // same entity.
        if (TickFreeze.isFrozen(target))
        {
            return this.fail(player, "awakened.chronokinetic.stasis_already");
        }
        java.util.List<Held> list = this.held.computeIfAbsent(player.getUUID(),
            id -> new java.util.ArrayList<>());
        // The cap is recomputed on every cast, so a change in ability power takes effect on the
        // next cast.
        if (list.size() >= maxTargets(player))
        {
            return this.fail(player, "awakened.chronokinetic.stasis_full");
        }

        ServerLevel level = player.level();
        ChronoSupport.freeze(target);
        int ticks = com.fensaro.awakened.core.progression.MasteryScaling.scaledTicks(
            DURATION_TICKS, MAX_DURATION_TICKS, player);
        // The anchor is the target's position at cast time, and serverTick pins the target back to
        // it on every tick.
        list.add(new Held(target, target.position(), ticks));

        // No sound; the lock effect marks the target for the stasis duration.
        ChronoFx.stasisLock(level, target, ticks);

        this.castFeedback(level, player, target);
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    /** How many targets may be suspended at once. */
    private static int maxTargets(ServerPlayer player)
    {
        // Each full perPoint of ability power adds one target. For example, 2.4 points' worth
        // rounds to 2, giving 3 targets, and a negative bonus is clamped to 0.
        int bonus = Math.round(com.fensaro.awakened.core.progression.MasteryScaling
            .abilityPower(player) / Stat.ABILITY_POWER.perPoint());
        return BASE_TARGETS + Math.max(0, bonus);
    }

    private void castFeedback(ServerLevel level, ServerPlayer player, LivingEntity target)
    {
        player.displayClientMessage(Component.translatable("awakened.chronokinetic.suspended")
            .withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public void serverTick(ServerPlayer player)
    {
        // Lift an expired post-stasis regen lockout.
        Long lockedUntil = this.regenLock.get(player.getUUID());
        // The expiry check runs before the early return below, so a lock is lifted even for a
        // caster holding nothing.
        if (lockedUntil != null && player.level().getGameTime() >= lockedUntil)
        {
            this.regenLock.remove(player.getUUID());
        }

        java.util.List<Held> list = this.held.get(player.getUUID());
        if (list == null || list.isEmpty())
        {
            return;
        }
        java.util.Iterator<Held> it = list.iterator();
        while (it.hasNext())
        {
            Held h = it.next();
            if (h.target == null || !h.target.isAlive())
            {
                // Target died or vanished — end the effect and release any hold.
                if (h.target != null)
                {
                    // A target defeated by the caster mid-stasis counts toward the quest feat.
                    if (com.fensaro.awakened.core.Foes.defeatedBy(h.target, player))
                    {
                        com.fensaro.awakened.core.quest.QuestSystem.feat(player, "chrono_stasis_kill");
                    }
                    ChronoSupport.release(h.target);
                    ChronoFx.stasisRelease(player.level(), h.target);
                    // A target that dies mid-hold still gets a regen lock for the ticks it was
                    // actually held.
                    this.lockRegenAfter(player, h);
                }
                it.remove();
                continue;
            }

            // Keep the target pinned in place for this beat.
            ChronoSupport.hold(h.target, h.anchor);

            // The pin is applied before the countdown, so a 52-tick hold re-pins the target 52
            // times and releases it on the 52nd beat.
            if (--h.ticksLeft <= 0)
            {
                this.release(player.level(), h.target);
                this.lockRegenAfter(player, h);
                it.remove();
            }
        }
        // An emptied list is removed so that the map holds only casters with live suspensions.
        if (list.isEmpty())
        {
            this.held.remove(player.getUUID());
        }
    }

    /**
     * For a player target, records a regen lock under the caster's UUID lasting as long as the
     * stasis held (no effect for non-player targets).
     */
    private void lockRegenAfter(ServerPlayer player, Held h)
    {
        if (h.target instanceof net.minecraft.world.entity.player.Player)
        {
            // For example, a 52-tick hold that ended with 30 ticks left locks for 22 ticks. The
            // max against 0 keeps an overrun counter from lengthening the lock.
            long heldFor = h.duration - Math.max(0, h.ticksLeft);
            long until = player.level().getGameTime() + heldFor;
            // merge with Math::max keeps the later expiry when the caster already has a lock
            // running.
            this.regenLock.merge(player.getUUID(), until, Math::max);
        }
    }

    private void release(ServerLevel level, LivingEntity target)
    {
        ChronoSupport.release(target);
        ChronoFx.stasisRelease(level, target);
    }

    @Override
    public boolean occupiesHands(ServerPlayer player)
    {
        return false; // a bolt of stasis — keep swinging or casting other things
    }

    @Override
    public boolean ownsBody(ServerPlayer player)
    {
        return false; // fires a suspension at your target; your body stays yours
    }

    @Override
    protected boolean cancelsOnDimensionChange()
    {
        // Suspension is per-level, so it is cancelled when the caster changes dimension.
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player)
    {
        // Release every target still held for this player.
        java.util.List<Held> list = this.held.remove(player.getUUID());
        if (list != null)
        {
            for (Held h : list)
            {
                if (h.target != null)
                {
                    ChronoSupport.release(h.target);
                    // The release effect is only played for a target that is in a server level,
                    // but the freeze is released either way.
                    if (h.target.level() instanceof ServerLevel level)
                    {
                        ChronoFx.stasisRelease(level, h.target);
                    }
                }
            }
        }
        super.clearPlayer(player);
    }
}
