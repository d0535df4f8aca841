package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Reaper — Soul Tether. While active, the wielder locks onto one target with a tether of souls:
 * the target is held in place ({@link com.fensaro.awakened.core.TickFreeze}) for the duration
 * and is drained for steady damage, leaking part of the drained life back into the wielder. It is
 * upkeep, not a burst: it plays the {@code soul_tether} animation and snaps when the target dies,
 * leaves reach or line of sight, the time runs out, the wielder runs out of stamina, or the key is
 * released.
 */
public final class SoulTetherAbility extends Ability {
    private static final float COST = 20f;
    private static final int UNLOCK = 5;

    /** Tether reach. */
    private static final double ACQUIRE_RANGE = 12.0;

    /**
     * Kept equal to ACQUIRE_RANGE, so a target caught at the edge of reach snaps as soon as it
     * moves any farther away. It is compared squared against distanceToSqr.
     */
    private static final double BREAK_RANGE = 12.0;

    private static final int DURATION_TICKS = 100; // 5s
    /** Health drained per second from the tethered target. */
    private static final float DRAIN_PER_SECOND = 2.0f;
    /**
     * One drain pulse every 10 ticks. Before scaling each pulse is 2.0 * 10 / 20 = 1.0 health, at
     * two pulses a second.
     */
    private static final int DRAIN_INTERVAL = 10;

    /** Fraction of the drained health the wielder takes back. */
    private static final float LIFESTEAL = 0.60f;

    /** Stamina upkeep per tick while locked on. */
    private static final float DRAIN_STAMINA_PER_TICK = 0.8f;

    /** Per-tick advance of the drain mist along the strand, in normalised progress units. */
    private static final float DRAIN_PHASE_STEP = 0.12f;

    /**
     * One tether per wielder UUID; an entry in this map is what makes the tether active.
     */
    private final Map<UUID, Tether> tethers = activeState();

    public SoulTetherAbility() {
        super("soul_tether", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build(); // lifesteal follows the drained HP
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second press while tethered is refused rather than retargeted, so the first target
        // stays frozen.
        if (tethers.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        LivingEntity target = AimUtil.aimedLivingEntity(player, ACQUIRE_RANGE, e -> e != player && Harm.allowed(player, e));
        if (target == null) return fail(player, "awakened.reaper.tether_no_target");

        tethers.put(player.getUUID(), new Tether(target));
        // The freeze comes after the entry is stored, so end() can always find the tether and
        // release it.
        TickFreeze.freeze(target);
        ReaperFx.tetherSnap(player.level(), targetCenter(target), true);
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    /**
     * Drain the tethered soul. See {@link #DRAIN_PER_SECOND}.
     */
    @Override
    public void serverTick(ServerPlayer player) {
        Tether t = tethers.get(player.getUUID());
        if (t == null) return;
        ServerLevel level = player.level();
        LivingEntity target = t.target;

        // Broken / out of reach / out of sight / time up — the tether snaps.
        if (!target.isAlive() || target.isRemoved() || player.distanceToSqr(target) > BREAK_RANGE * BREAK_RANGE ||
                !hasLineOfSight(player, target) || ++t.ticks > DURATION_TICKS) {
            // ticks is only counted once the other checks pass. The 101st counted tick snaps the
            // tether, so at most 100 upkeep ticks run.
            end(player, t);
            return;
        }

        // Sustained stamina upkeep; the tether snaps when stamina runs out.
        PowerData data = PowerService.data(player);
        long tick = level.getGameTime();
        // Regen is held off every tick, even with infinite stamina.
        StaminaSystem.suppressRegen(data, tick);
        if (!data.infiniteStamina()) {
            // Checked before draining, so upkeep never pulls stamina below zero. With less than
            // 0.8 left, the tether snaps.
            if (data.stamina() < DRAIN_STAMINA_PER_TICK) {
                end(player, t);
                return;
            }
            StaminaSystem.drainSustained(data, tick, DRAIN_STAMINA_PER_TICK);
            // Syncs only every third tick to limit packets, so the client's stamina can trail by
            // up to two ticks.
            if (player.tickCount % 3 == 0) PowerService.sync(player);
        }

        // A thin strand from the wielder's hand to the target.
        Vec3 hand = AimUtil.handPosition(player);
        Vec3 center = targetCenter(target);
        ReaperFx.tetherBeam(level, hand, center);
        // Wraps into [0, 1). At 0.12 per tick, the mist completes a cycle about every 8.3 ticks.
        t.phase = (t.phase + DRAIN_PHASE_STEP) % 1f;
        // Mist travelling along the strand from the target to the wielder's hand.
        ReaperFx.tetherDrain(level, center, hand, t.phase);

        if (++t.drainTimer >= DRAIN_INTERVAL) {
            t.drainTimer = 0;
            // Stored souls raise the damage of each pulse.
            long souls = ReaperAttachments.souls(player).souls();
            float perPulse = DRAIN_PER_SECOND * DRAIN_INTERVAL / 20f;
            // The soul factor is passed as offense minus one, so a factor of exactly 1 adds
            // nothing to the bite.
            float bite = MasteryScaling.scaledDamage(perPulse, player, balanceKey(),
                    (float) ReaperScaling.offense(souls) - 1f);
            // Captured before the hit, so the kill is credited only on the pulse that takes the
            // target from alive to dead.
            boolean aliveBefore = target.isAlive();
            float before = target.getHealth();
            Dmg.hurt(target, level, Dmg.by(player, DamageTypes.MAGIC), bite);
            // Lifesteal on what was actually taken (resist/absorption), never more than the bite.
            float drained = Math.min(Math.max(0f, before - target.getHealth()), bite);
            // For example, a 1.0 bite taken in full heals 0.6.
            if (drained > 0f) player.heal(LIFESTEAL * drained);

            if (aliveBefore && !target.isAlive()) {
                MasterySystem.award(player, MasteryReason.KILL);
                if (Foes.countsAsKill(player, target)) QuestSystem.feat(player, "reaper_drain");
            }
        }
        // Replayed on every tick the tether holds.
        PowerService.playAnimation(player, "soul_tether");
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Tether t = tethers.get(player.getUUID());
        if (t != null) end(player, t);
    }

    private void end(ServerPlayer player, Tether t) {
        // Removing first makes end() idempotent, so release, snap and clear can all call it
        // safely.
        if (tethers.remove(player.getUUID()) == null) return;
        if (t.target != null) TickFreeze.release(t.target);
        if (player.level() instanceof ServerLevel level && t.target != null) {
            ReaperFx.tetherSnap(level, targetCenter(t.target), false);
        }
        PowerService.stopAnimation(player);
    }

    private static Vec3 targetCenter(LivingEntity target) {
        // Half the bounding-box height above the feet; used for both the effects and the sight
        // line.
        return target.position().add(0, target.getBbHeight() * 0.5, 0);
    }

    private static boolean hasLineOfSight(ServerPlayer player, LivingEntity target) {
        Vec3 from = player.getEyePosition();
        Vec3 to = targetCenter(target);
        // Only block colliders count; fluids are ignored, and entities in between do not block the
        // sight line.
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        return player.level().clip(ctx).getType() != HitResult.Type.BLOCK;
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        // Changing dimension cancels the tether.
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Tether t = tethers.get(player.getUUID());
        if (t != null) end(player, t); // releases the target's frozen motion
        // end() runs first, while the tether entry is still in the map.
        super.clearPlayer(player);
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return "soul_tether";
    }

    /**
     * Per-tether state: ticks counts the ticks held, drainTimer counts up to DRAIN_INTERVAL, and
     * phase stays in [0, 1).
     */
    private static final class Tether {
        private final LivingEntity target;
        private int ticks;
        private int drainTimer;
        private float phase;

        private Tether(LivingEntity target) {
            this.target = target;
        }
    }
}
