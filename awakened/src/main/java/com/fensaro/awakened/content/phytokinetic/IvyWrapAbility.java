/*
 * Roots an aimed foe: activate picks a target and stores a per-player Lash, then serverTick drives
 * two stages every tick, the lash first and the bind second. The lash winds up, builds a vine
 * path, travels along it, and on arrival damages and slows the foe and stores a Wrap in place of
 * any earlier one. The Wrap pins the foe to its impact position, shows coils until HARDEN_AT,
 * spawns two mangrove-root block entities at HARDEN_AT, and ends at its root length. releaseCage
 * discards those entities whenever a bind ends, is replaced, or the player is cleared.
 */
package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Ivy Lash. A vine lashes from the hand to the aimed foe and wraps around
 * them, rooting them in place (heavy slowness) until the bind runs out.
 */
public final class IvyWrapAbility extends Ability {

    public static final String ID = "ivy_wrap";
    private static final float COST = 12;
    private static final double RANGE = 15;
    private static final float DAMAGE = 5;
    private static final double WIDTH = 0.08;
    /**
     * lash.tick is 1 on the first tick after activate, so ticks 1 and 2 only gather leaves and the
     * vine fires on tick 3.
     */
    private static final int WINDUP_TICKS = 3;
    /** Base root duration in ticks; scaled by mastery. */
    private static final int WRAP_TICKS = 60;
    /** Tick at which the coiling vines FUSE into a solid mangrove-root cage. */
    private static final int HARDEN_AT = 18;
    /**
     * A helix spawns when wrap.tick % 5 == 1, which gives ticks 1, 6, 11 and 16 before hardening
     * at 18.
     */
    private static final int COIL_EVERY = 5;
    private static final int COIL_LIFE = 8;
    /**
     * Passed as the y component of the helix's secondary vector, with 80% of the target's height
     * as x.
     */
    private static final double COIL_TURNS = 2.6;

    /**
     * In-flight vine for one player, keyed to the target's entity id so the target is looked up
     * again at firing and at impact.
     */
    private static final class Lash {
        final int targetId;
        /**
         * Stays null through the windup; once fire sets it, tickLash switches from windup to
         * travel.
         */
        List<Vec3> path;
        /**
         * Set from the return value of PhytoFx.growVine when the vine fires.
         */
        int travelTicks;
        int tick;

        Lash(int targetId) {
            this.targetId = targetId;
        }
    }

    /** A foe currently bound by ivy. */
    private static final class Wrap {
        final int targetId;
        /**
         * Position captured at impact; tickWrap puts the target back here every tick.
         */
        final Vec3 lock;
        /** Total rooted duration at cast time (the packed slowness length). */
        final int rootTicks;
        int tick;
        /** The solid cage formed after {@link #HARDEN_AT} — freed with the bind. */
        BlockFxEntity cage;
        BlockFxEntity cageLegs;

        Wrap(int targetId, Vec3 lock, int rootTicks) {
            this.targetId = targetId;
            this.lock = lock;
            this.rootTicks = rootTicks;
        }
    }

    /**
     * Each player holds at most one lash and one wrap: a new cast replaces any lash still in
     * flight, and a new hit replaces the old wrap.
     */
    private final Map<UUID, Lash> lashes = playerState();
    private final Map<UUID, Wrap> wraps = playerState();

    public IvyWrapAbility() {
        super(ID, COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Reports the base damage and duration, before mastery scaling.
        return AbilityScaling.of().damage(DAMAGE).durationTicks(WRAP_TICKS).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        // Only entities that pass Harm.allowed for this player can be chosen.
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE,
                e -> Harm.allowed(player, e));
        if (target == null) {
            return fail(player, "awakened.feedback.ivy_wrap_no_target");
        }

        // Only the entity id is stored; the live entity is resolved again on later ticks.
        lashes.put(player.getUUID(), new Lash(target.getId()));
        Vec3 hand = AimUtil.handPosition(player);
        PhytoFx.gatherAtHand(level, hand);
        Fx.sound(level, hand, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 0.8F, 1.3F);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        ServerLevel level = player.level();
        tickLash(player, level);
        tickWrap(player, level);
    }

    private void tickLash(ServerPlayer player, ServerLevel level) {
        Lash lash = lashes.get(player.getUUID());
        if (lash == null) {
            return;
        }
        lash.tick++;

        if (lash.path == null) {
            if (lash.tick < WINDUP_TICKS) {
                PhytoFx.gatherAtHand(level, AimUtil.handPosition(player));
                return;
            }
            fire(player, level, lash);
            return;
        }

        // The firing tick sets the path, so the first travel tick has travelTick 1. With
        // travelTicks 6, t runs 1/6 to 6/6, and impact comes at lash.tick 9. If travelTicks were
        // 0, the double division gives Infinity, which min clamps to 1.0.
        int travelTick = lash.tick - WINDUP_TICKS;
        double t = Math.min(1.0, (double) travelTick / lash.travelTicks);
        PhytoFx.tipMotes(level, PhytoFx.pointAt(lash.path, t), lash.tick);
        if (travelTick < lash.travelTicks) {
            return;
        }

        // The lash is removed before impact, so its effects cannot replay on the next tick.
        lashes.remove(player.getUUID());
        impact(player, level, lash);
    }

    private void fire(ServerPlayer player, ServerLevel level, Lash lash) {
        Vec3 hand = AimUtil.handPosition(player);
        Entity target = lash.targetId >= 0 ? level.getEntity(lash.targetId) : null;
        // If the target died or vanished during the windup, the vine aims at the point in front of
        // the player instead.
        Vec3 to = target instanceof LivingEntity living && living.isAlive()
                ? living.getBoundingBox().getCenter()
                : AimUtil.aimedPosition(player, RANGE);

        lash.path = PhytoFx.whipPath(level.getRandom(), hand, to);
        lash.travelTicks = PhytoFx.growVine(level, level.getRandom(), lash.path, WIDTH);

        Fx.burst(level, PhytoFx.LEAF_DUST, hand, 8, 0.25, 0.04);
        Fx.sound(level, hand, SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    private void impact(ServerPlayer player, ServerLevel level, Lash lash) {
        // The lash ends at the last point of the path, whether or not it reached the foe.
        Vec3 impact = lash.path.get(lash.path.size() - 1);
        // Direction of travel along the last vine segments, used to orient
        // the impact crescent along the lash.
        Vec3 tangent = impact.subtract(lash.path.get(Math.max(0, lash.path.size() - 3)));
        // Gives the yaw of the tangent, for example (0,0,1) gives 0° and (-1,0,0) gives 90°; the
        // crescent takes its negation.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-tangent.x, tangent.z));
        PhytoFx.leafBurst(level, impact, 10);
        Vfx.crescent(level, impact, 1.1, 0x8CE870, 8,
                -travelYaw, 20.0F);
        PhytoFx.rootBurst(level, level.getRandom(), impact.add(0, -0.6, 0));
        Fx.sound(level, impact, SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 1.2F, 0.8F);

        // The target is resolved again here. If it is dead or gone, only the visuals and sound
        // play, with no damage, bind or mastery award.
        Entity struck = lash.targetId >= 0 ? level.getEntity(lash.targetId) : null;
        if (struck instanceof LivingEntity living && living.isAlive()) {
            Dmg.hurt(living, level, Dmg.by(player, DamageTypes.THORNS),
                    MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));

            // Mastery lengthens the root; the heavy slowness holds the foe
            // for the whole bind.
            int rootTicks = Math.round(MasteryScaling.scaled(WRAP_TICKS, player));
            // The slowness has amplifier 250 with ambient and particles off, and it lasts as long
            // as the wrap.
            Harm.effect(player, living,
                    new MobEffectInstance(MobEffects.SLOWNESS, rootTicks, 250, false, false));
            // Binding a new foe discards the old cage. The old foe is no longer pinned but keeps
            // any slowness it has left.
            Wrap previous = wraps.get(player.getUUID());
            if (previous != null) {
                releaseCage(previous);
            }
            wraps.put(player.getUUID(), new Wrap(living.getId(), living.position(), rootTicks));

            MasterySystem.award(player, MasteryReason.HIT, living);

            Fx.sound(level, impact, SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 0.9F, 1.25F);
            Fx.sound(level, impact, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.1F, 0.7F);
            Fx.burst(level, PhytoFx.LEAF_DUST, AimUtil.handPosition(player), 6, 0.2, 0.05);
            Fx.sound(level, player.position(), SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 0.7F, 1.5F);
        }
    }

    private void tickWrap(ServerPlayer player, ServerLevel level) {
        Wrap wrap = wraps.get(player.getUUID());
        if (wrap == null) {
            return;
        }
        Entity found = level.getEntity(wrap.targetId);
        // A dead entity still resolves here, so the feat can be checked before the bind is
        // released.
        if (!(found instanceof LivingEntity target) || !target.isAlive()) {
            // Target gone or dead: credit the root-kill feat if the player felled it.
            if (found instanceof LivingEntity corpse
                    && Foes.defeatedBy(corpse, player)) {
                QuestSystem.feat(player, "phyto_root_kill");
            }
            releaseCage(wrap);
            wraps.remove(player.getUUID());
            return;
        }

        // The wrap's count starts at 1 on its first tick, matching the helix schedule.
        wrap.tick++;
        // Pin the target in place every tick.
        target.setDeltaMovement(Vec3.ZERO);
        // The target is teleported back to the lock every tick. hurtMarked flags the zeroed motion
        // to be sent to clients.
        target.setPos(wrap.lock.x, wrap.lock.y, wrap.lock.z);
        target.resetFallDistance();
        target.hurtMarked = true;

        Vec3 feet = wrap.lock;
        // Example: width 0.6 gives 0.6 × 0.62 + 0.18 = 0.552.
        double radius = target.getBbWidth() * 0.62 + 0.18;

        // The early return means the end check is only reached from HARDEN_AT on, so a rootTicks
        // below 18 still pins until tick 18.
        if (wrap.tick < HARDEN_AT) {
            // Before hardening: vine coils spiral around the body.
            if (wrap.tick % COIL_EVERY == 1) {
                Vfx.effect(VfxEntity.Kind.HELIX, feet)
                        .scale(radius)
                        .secondary(new Vec3(target.getBbHeight() * 0.8, COIL_TURNS, 0))
                        .color(0x3E9C34, 0x8CE870)
                        .lifetime(13)
                        .intensity(0.9F)
                        .spawn(level);
            }
            if (wrap.tick % 3 == 0) {
                Fx.burst(level, PhytoFx.MOSS_CRUMBS,
                        feet.add(0, target.getBbHeight() * 0.5, 0), 2, 0.25, 0.03);
            }
            return;
        }

        // Runs exactly once, on the tick the count equals HARDEN_AT.
        if (wrap.tick == HARDEN_AT) {
            harden(level, wrap, target, feet, wrap.rootTicks);
        }
        if (wrap.tick % 6 == 0) {
            Fx.burst(level, PhytoFx.WOOD_CRUMBS, feet.add(0, 0.3, 0), 2, 0.3, 0.02);
        }
        // With the base 60 ticks, the bind releases at tick 60, 42 ticks after hardening.
        if (wrap.tick >= wrap.rootTicks) {
            wraps.remove(player.getUUID());
            releaseCage(wrap);
            Fx.burst(level, PhytoFx.WOOD_CRUMBS,
                    feet.add(0, target.getBbHeight() * 0.4, 0), 18, 0.45, 0.08);
            PhytoFx.leafBurst(level, feet.add(0, 0.5, 0), 4);
            Fx.sound(level, feet, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.1F, 0.7F);
            Fx.sound(level, feet, SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 0.9F, 1.0F);
        }
    }

    /** Fuse the coiling ivy into a solid mangrove-root husk hugging the body. */
    private void harden(ServerLevel level, Wrap wrap, LivingEntity target, Vec3 feet, int rootTicks) {
        // Example: width 0.6 gives w = 0.84. With rootTicks 60, cageLife is 60 − 18 + 5 = 47
        // ticks, five past the release tick, at which releaseCage discards the cage.
        double w = target.getBbWidth() * 1.15 + 0.15;
        double h = target.getBbHeight();
        int cageLife = rootTicks - HARDEN_AT + 5;
        wrap.cage = Vfx.blockState(level,
                feet.add(0, h * 0.02, 0), Blocks.MANGROVE_ROOTS.defaultBlockState(),
                w, h * 0.85, w, cageLife, target.getYRot(), 2, true);
        // A crossed second shell at the legs so stepping out of the husk reads.
        wrap.cageLegs = Vfx.blockState(level,
                feet, Blocks.MANGROVE_ROOTS.defaultBlockState(),
                w * 0.8, h * 0.4, w * 0.8, cageLife, target.getYRot() + 45.0F, 2, true);

        Fx.sound(level, feet, SoundEvents.AXE_STRIP, SoundSource.PLAYERS, 1.1F, 0.7F);
        Fx.sound(level, feet, SoundEvents.WOOD_PLACE, SoundSource.PLAYERS, 1.0F, 0.6F);
        Fx.burst(level, PhytoFx.WOOD_CRUMBS, feet.add(0, h * 0.4, 0), 16, 0.4, 0.06);
    }

    /**
     * The fields are nulled after discarding, so calling this more than once on the same wrap does
     * nothing further.
     */
    private static void releaseCage(Wrap wrap) {
        if (wrap.cage != null) {
            wrap.cage.discard();
            wrap.cage = null;
        }
        if (wrap.cageLegs != null) {
            wrap.cageLegs.discard();
            wrap.cageLegs = null;
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The cage entities are discarded before the base class handles the rest of the player's
        // state.
        Wrap wrap = wraps.get(player.getUUID());
        if (wrap != null) {
            releaseCage(wrap);
        }
        super.clearPlayer(player);
    }
}
