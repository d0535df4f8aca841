package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Life Graft — a held tether from the caster's hand to an aimed living target.
 *
 * <p>While held, every few ticks a pulse moves health along the vine. Sneaking feeds the caster's
 * own health to the target (never dropping the caster below 1 HP); otherwise the graft drains the
 * target with magic damage and heals the caster by the amount actually lost. The direction follows
 * the sneak key and can flip mid-graft.
 *
 * <p>The graft drains stamina every tick and ends when stamina runs out, when the key is released,
 * or when the target dies. It snaps if the target stays beyond 12 blocks or out of sight for more
 * than 8 ticks.
 */
public final class LifeGraftAbility extends Ability {

    public static final String ID = "life_graft";

    private static final int UNLOCK = 7;
    /** No upfront stamina cost; the graft drains while held. */
    private static final float COST = 0;

    private static final double AIM_RANGE = 9;
    private static final double AIM_CONE_DEG = 8;
    /** Tether break distance. */
    private static final double BREAK_RANGE = 12;
    /** Ticks out of range or sight before the tether snaps. */
    private static final int BREAK_GRACE_TICKS = 8;

    /** Stamina drained per tick while tethered; also the minimum stamina to start or keep going. */
    private static final float DRAIN_PER_TICK = 0.3f;

    /** Per-pulse HP transferred (scaled by mastery). */
    private static final float TRANSFER_HP = 1f;
    /** Ticks between pulses. */
    private static final int TRANSFER_EVERY = 5;
    /** Feeding never takes the caster below this health. */
    private static final float MIN_SELF_HP = 1f;
    /** A fed ally below this fraction of max health counts as a clutch heal. */
    private static final float CRITICAL_FRACTION = 0.3f;

    private static final double TENDRIL_WIDTH = 0.045;
    private static final double TENDRIL_SAG = 0.09;
    /** Refire the sagging vine every other tick. */
    private static final int TENDRIL_EVERY = 2;
    private static final int TENDRIL_LIFE = 4;
    private static final double FLOW_STEP = 0.05;
    private static final int MOTES_PER_TICK = 3;
    private static final int PULSE_EVERY = 10;
    private static final int SOUND_EVERY = 14;

    private static final class Graft {
        final int targetId;
        boolean feed;
        int tick;
        int slack;
        double flowPhase;

        Graft(int targetId, boolean feed) {
            this.targetId = targetId;
            this.feed = feed;
        }
    }

    private final Map<UUID, Graft> grafts = activeState();

    public LifeGraftAbility() {
        super(ID, COST, UNLOCK);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        return COST;
    }

    @Override
    public String costLabel() {
        // This matches DRAIN_PER_TICK: 0.3 per tick × 20 ticks per second = 6 per second.
        return "6/s";
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    /** Base 1: the HP moved per pulse, scaled as healing. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().healing(1.0).build();
    }

    /** A dimension change ends the graft. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (grafts.containsKey(player.getUUID())) {
            // Pressing again while a graft is active keeps the existing target rather than
            // re-aiming, and still reports success.
            return true; // already grafted
        }
        ServerLevel level = player.level();
        LivingEntity target = AimUtil.aimedLivingSoft(player, AIM_RANGE, AIM_CONE_DEG, e -> true);
        if (target == null) {
            return fail(player, "awakened.feedback.no_graft_target");
        }
        PowerData d = PowerService.data(player);
        if (!d.infiniteStamina() && d.stamina() < DRAIN_PER_TICK) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        boolean feed = player.isShiftKeyDown();
        grafts.put(player.getUUID(), new Graft(target.getId(), feed));
        PowerService.playAnimation(player, ID);

        Vec3 tap = target.getBoundingBox().getCenter();
        PhytoFx.tautVine(level, PhytoFx.sagPath(AimUtil.handPosition(player), tap, TENDRIL_SAG),
                TENDRIL_WIDTH, TENDRIL_LIFE);
        PhytoFx.leafBurst(level, tap, 4);

        Fx.sound(level, player.position(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.6f, 1.2f);
        if (feed) {
            Fx.sound(level, tap, SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 0.6f, 1.4f);
        } else {
            Fx.sound(level, tap, SoundEvents.SPONGE_ABSORB, SoundSource.PLAYERS, 0.5f, 0.8f);
        }
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player, false);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Graft g = grafts.get(player.getUUID());
        if (g == null) {
            return;
        }
        ServerLevel level = player.level();
        // A target that is no longer found in this level, for whatever reason, or that is dead
        // ends the graft as snapped.
        if (!(level.getEntity(g.targetId) instanceof LivingEntity target) || !target.isAlive()) {
            end(player, true);
            return;
        }
        Vec3 tap = target.getBoundingBox().getCenter();
        boolean tethered = player.distanceTo(target) <= BREAK_RANGE && hasLineOfSight(player, level, tap);
        if (!tethered) {
            // The counter is incremented before the comparison, so the tether snaps on the 9th
            // consecutive untethered tick. Any tethered tick resets it to zero.
            if (++g.slack > BREAK_GRACE_TICKS) {
                end(player, true);
                return;
            }
        } else {
            g.slack = 0;
        }

        PowerData d = PowerService.data(player);
        long now = level.getGameTime();
        // Regen is suppressed every tick, even with infinite stamina, so stamina does not recover
        // while the graft is held.
        StaminaSystem.suppressRegen(d, now);
        if (!d.infiniteStamina()) {
            // The stamina check comes before the drain, so the graft ends quietly (not snapped)
            // once less than one tick's drain remains.
            if (d.stamina() < DRAIN_PER_TICK) {
                end(player, false);
                return;
            }
            StaminaSystem.drainSustained(d, now, DRAIN_PER_TICK);
        }
        // The sneak state is re-read before the pulse, so this tick's transfer already uses the
        // new direction.
        g.feed = player.isShiftKeyDown(); // flip freely mid-draw

        g.tick++;
        // During the grace ticks the vine is still drawn and stamina still drains, but no health
        // moves. The tick counter advances either way, giving 4 pulses per second.
        if (tethered && g.tick % TRANSFER_EVERY == 0) {
            transfer(player, level, g, target);
        }

        Vec3 hand = AimUtil.handPosition(player);
        List<Vec3> path = PhytoFx.sagPath(hand, tap, TENDRIL_SAG);
        if (g.tick % TENDRIL_EVERY == 0) {
            PhytoFx.tautVine(level, path, TENDRIL_WIDTH, TENDRIL_LIFE);
        }
        tickFlow(level, g, path);
        tickEndpoints(level, g, player, target);
        tickSoundBed(level, g, path);
        // Power data is resent to the client every 3 ticks instead of every tick.
        if (player.tickCount % 3 == 0) {
            PowerService.sync(player);
        }
    }

    /**
     * One pulse. Feed: moves the caster's health to the target, keeping the caster at 1 HP or more.
     * Drain: damages the target via {@link Dmg#hurtRapid} and heals the caster by the health lost.
     */
    private void transfer(ServerPlayer player, ServerLevel level, Graft g, LivingEntity target) {
        float amount = MasteryScaling.scaled(TRANSFER_HP, player);
        if (g.feed) {
            // Example: a caster at 1.4 HP can give only 0.4. Health at or below 1 gives 0.
            float available = (float) Math.max(0, player.getHealth() - MIN_SELF_HP);
            float missing = target.getMaxHealth() - target.getHealth();
            // A full-health target gives 0 moved, so no health changes and no mastery is awarded.
            float moved = Math.min(amount, Math.min(available, missing));
            // Only players count as allies. Feeding any other mob heals it but awards nothing.
            boolean ally = target instanceof Player;
            if (moved > 0) {
                // This is measured before healing, so it reflects the ally's state when the pulse
                // arrived.
                boolean clutch = target.getHealth() < target.getMaxHealth() * CRITICAL_FRACTION;
                player.setHealth(player.getHealth() - moved);
                target.heal(moved);
                if (ally) {
                    MasterySystem.award(player, MasteryReason.HIT);
                    if (clutch) {
                        // Extra reward for healing an ally who was below the critical fraction.
                        MasterySystem.award(player, MasteryReason.SURVIVAL);
                    }
                }
            }
        } else {
            float before = target.getHealth();
            if (Dmg.hurtRapid(target, level, Dmg.by(player, DamageTypes.MAGIC), amount)) {
                // The caster is healed by the target's real health drop rather than the requested
                // amount, so damage that was reduced or absorbed heals correspondingly less. The
                // value is never negative.
                float drained = Math.max(0, before - target.getHealth());
                if (drained > 0f) {
                    player.heal(drained);
                }
                // Mastery is awarded whenever the hit registers, even if no health was actually
                // lost.
                MasterySystem.award(player, MasteryReason.HIT, target);
            }
        }
    }

    /** Motes flowing along the vine in the current direction: leaves toward the target, life toward the caster. */
    private static void tickFlow(ServerLevel level, Graft g, List<Vec3> path) {
        // The phase wraps within [0, 1). At 0.05 per tick, one full cycle takes 20 ticks.
        g.flowPhase = (g.flowPhase + FLOW_STEP) % 1.0;
        for (int i = 0; i < MOTES_PER_TICK; i++) {
            // The motes are spaced a third of the path apart and move together.
            double f = (g.flowPhase + (double) i / MOTES_PER_TICK) % 1.0;
            // The path runs from hand to target, so feeding flows forward and draining flows back
            // toward the caster.
            double at = g.feed ? f : 1 - f;
            // This is a point slightly further along the flow direction, clamped to the path ends.
            // At an end it can coincide with pos, which gives a zero velocity below.
            double ahead = g.feed ? Math.min(1, f + 0.06) : Math.max(0, 1 - f - 0.06);
            Vec3 pos = PhytoFx.pointAt(path, at);
            Vec3 dir = PhytoFx.pointAt(path, ahead).subtract(pos);
            Vec3 vel = dir.lengthSqr() < 1e-6 ? Vec3.ZERO : dir.normalize().scale(0.2);
            ParticleOptions mote = g.feed
                    ? (i % 2 == 0 ? PhytoFx.LEAF_DUST : PhytoFx.POLLEN_DUST)
                    : PhytoFx.LIFE_DUST;
            // With count 0, the offset arguments act as a direction and the last argument as
            // speed, so each mote drifts along vel.
            level.sendParticles(mote, pos.x, pos.y, pos.z, 0, vel.x, vel.y, vel.z, 1);
        }
    }

    /** Bursts at both ends: on the receiving end (with an occasional heart) and under the giving end. */
    private static void tickEndpoints(ServerLevel level, Graft g, ServerPlayer player, LivingEntity target) {
        if (g.tick % PULSE_EVERY != 0) {
            return;
        }
        Vec3 casterChest = player.position().add(0, player.getBbHeight() * 0.6, 0);
        Vec3 targetChest = target.getBoundingBox().getCenter();
        Vec3 receiver = g.feed ? targetChest : casterChest;
        Vec3 source = g.feed ? casterChest : targetChest;
        Fx.burst(level, g.feed ? PhytoFx.LEAF_DUST : PhytoFx.LIFE_DUST, receiver, 4, 0.25, 0.02);
        // This sits inside the every-10-ticks branch, so a heart appears once per second.
        if (g.tick % 20 == 0) {
            Fx.burst(level, ParticleTypes.HEART, receiver.add(0, 0.5, 0), 1, 0.2, 0.0);
        }
        Fx.burst(level, g.feed ? PhytoFx.LEAF_DUST : PhytoFx.BARK_DUST, source.add(0, -0.2, 0), 3, 0.25, 0.02);
    }

    /** Periodic sounds from the middle of the tether. */
    private static void tickSoundBed(ServerLevel level, Graft g, List<Vec3> path) {
        if (g.tick % SOUND_EVERY != 0) {
            return;
        }
        Vec3 mid = PhytoFx.pointAt(path, 0.5);
        if (g.feed) {
            Fx.sound(level, mid, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, 0.5f, 1.5f);
            // Bone meal plays every 28 ticks, on every other leaf sound.
            if (g.tick % (SOUND_EVERY * 2) == 0) {
                Fx.sound(level, mid, SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 0.35f, 1.6f);
            }
        } else {
            Fx.sound(level, mid, SoundEvents.HONEY_DRINK.value(), SoundSource.PLAYERS, 0.4f, 0.7f);
        }
    }

    private static boolean hasLineOfSight(ServerPlayer player, ServerLevel level, Vec3 tap) {
        // Only block colliders obstruct the line, so fluids never break sight. MISS means nothing
        // lies between the eye and the target centre.
        return level.clip(new ClipContext(player.getEyePosition(), tap,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /** Ends the graft: leaves along the old path, plus bark and a harsher sound when it snapped. */
    private void end(ServerPlayer player, boolean snapped) {
        // Removing the graft first makes this idempotent, so a release after a snap does nothing.
        Graft g = grafts.remove(player.getUUID());
        if (g == null) {
            return;
        }
        PowerService.stopAnimation(player);
        ServerLevel level = player.level();
        Vec3 hand = AimUtil.handPosition(player);
        // If the target is gone or dead, the vine falls toward a point 2 blocks ahead of the
        // caster's gaze.
        Vec3 tap = level.getEntity(g.targetId) instanceof LivingEntity target && target.isAlive()
                ? target.getBoundingBox().getCenter()
                : hand.add(player.getLookAngle().scale(2));
        List<Vec3> path = PhytoFx.sagPath(hand, tap, TENDRIL_SAG);
        // Seven bursts are placed at fractions 0, 1/6, …, 1 along the path.
        for (int i = 0; i <= 6; i++) {
            Fx.burst(level, PhytoFx.LEAF_DUST, PhytoFx.pointAt(path, (double) i / 6), 1, 0.1, 0.02);
        }
        Vec3 mid = PhytoFx.pointAt(path, 0.5);
        if (snapped) {
            Fx.burst(level, PhytoFx.BARK_DUST, mid, 6, 0.3, 0.05);
            Fx.sound(level, mid, SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 1.1f, 0.75f);
        } else {
            Fx.sound(level, mid, SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 0.7f, 1.15f);
            Fx.sound(level, mid, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 0.6f, 1.0f);
        }
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // This drops the graft without the ending effects or a sync.
        if (grafts.remove(player.getUUID()) != null) {
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }
}
