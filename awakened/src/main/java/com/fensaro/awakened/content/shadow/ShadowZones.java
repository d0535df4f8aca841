package com.fensaro.awakened.content.shadow;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Lingering shadow zones. While active a zone can slow and weaken foes
 * standing in it (trap), <b>drag non-player foes down below the floor</b>
 * (pull), and deals periodic magic damage whose strength follows
 * {@link ShadowDark}'s dim-vs-dark scale.
 */
public final class ShadowZones {

    private ShadowZones() {}

    /**
     * Registers the zone, then adds visuals only. A devour zone spawns a disc entity configured
     * for the same number of ticks as the zone. Otherwise a murk burst scales with radius: radius
     * 3 passes (int)(16 + 3 × 6) = 34 and 3 × 0.6 = 1.8.
     */
    public static void open(ServerPlayer owner, ServerLevel lvl, Vec3 at, double radius, int ticks,
                            float dmgPerSecond, boolean pull, boolean trap, boolean devourStyle,
                            String sourceAbility) {
        ZONES.add(new Zone(owner, lvl, at, radius, ticks, dmgPerSecond, pull, trap, devourStyle,
                sourceAbility));
        if (devourStyle) {
            // The lake opens: burst of black waters across the zone surface.
            ShadowFx.devourOpen(lvl, at, radius);
            // a dark circular disc that lasts as long as the zone — the 3D lake.
            com.fensaro.awakened.content.shadow.ShadowShapeEntity lake =
                    new com.fensaro.awakened.content.shadow.ShadowShapeEntity(
                            com.fensaro.awakened.content.AwakenedEntities.SHADOW_SHAPE.get(), lvl);
            lake.configure(com.fensaro.awakened.content.shadow.ShadowShapeEntity.Shape.DISC,
                    (float) radius, 0x0C0814, 0xFC, ticks);
            // The disc sits 0.05 above the zone centre rather than exactly at it.
            lake.setPos(at.x, at.y + 0.05, at.z);
            lvl.addFreshEntity(lake);
        } else ShadowFx.murk(lvl, at, (int) (16.0 + radius * 6.0), radius * 0.6);
    }

    /**
     * Guarded by overworld game time, so extra calls within the same tick do nothing. lastTick
     * starts at Long.MIN_VALUE, so the first call always runs.
     */
    public static void tickAll(MinecraftServer server) {
        long g = server.overworld().getGameTime();
        if (g == lastTick) return;
        lastTick = g;
        // The copy-on-write list lets zones be removed while iterating. A zone opened during this
        // loop is first ticked on the next call.
        for (Zone z : ZONES) if (!z.tick()) ZONES.remove(z);
    }

    /**
     * Releases every held foe so none is left with noPhysics set after the zone ends.
     */
    private static void finish(Zone z) {
        for (LivingEntity e : z.sunk) z.release(e);
        z.sunk.clear();
        ShadowFx.murk(z.level, z.center, 30, z.radius * 0.6);
    }

    private static final List<Zone> ZONES = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static long lastTick = Long.MIN_VALUE;

    private static final int DOT_INTERVAL = 10;
    private static final float DMG_DIM = 0.6F;
    private static final float DMG_DARK = 1.0F;
    /** How far below the floor the lake pulls a foe — under the block,
     dragged into the dark waters, not floating over them. */
    private static final double SINK_DEPTH = 1.35;

    private static final class Zone {
        private final ServerPlayer owner;
        private final ServerLevel level;
        private final Vec3 center;
        private final double radius;
        private final float dmgPerSecond;
        private final boolean pull, trap, pit;
        private final String abilityKey;
        private int ticksLeft;
        private long age;
        private int dotTimer;
        /** Foes caught and held in the lake. */
        private final java.util.Set<LivingEntity> sunk = new java.util.HashSet<>();

        private Zone(ServerPlayer owner, ServerLevel level, Vec3 center, double radius, int ticks,
                     float dmgPerSecond, boolean pull, boolean trap, boolean pit, String abilityKey) {
            this.owner = owner;
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.ticksLeft = ticks;
            this.dmgPerSecond = dmgPerSecond;
            this.pull = pull;
            this.trap = trap;
            this.pit = pit;
            this.abilityKey = abilityKey;
        }

        /** Returns false when this zone should be removed. */
        private boolean tick() {
            // Post-decrement: a zone opened with N ticks runs N active ticks and is finished on
            // call N+1. A zone with 0 ticks finishes on its first call.
            if (ticksLeft-- <= 0) { finish(this); return false; }
            age++;
            // paint the spiraling lake every tick
            if (pit) ShadowFx.devourTick(level, center, radius, age);
            // Damage lands on every 10th tick, twice a second. At 4 per second with a darkness
            // scale of 1.0, each hit is 4 × 1.0 × 0.5 = 2 before mastery.
            boolean dealDot = (++dotTimer) >= DOT_INTERVAL;
            if (dealDot) dotTimer = 0;
            // Per-hit damage: half the per-second rate (a hit every DOT_INTERVAL
            // ticks), scaled by how dark the zone's center is.
            float perHit = dmgPerSecond * ShadowDark.scaleAt(level, center, DMG_DIM, DMG_DARK) * 0.5F;
            boolean ownerValid = owner != null && owner.isAlive() && !owner.isRemoved();
            // Scale through the owner's mastery. A dead or disconnected owner
            // skips scaling, and the zone then deals unattributed magic damage.
            if (ownerValid) perHit = com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(perHit, owner, abilityKey);
            // The box reaches SINK_DEPTH + 1 below the centre so foes already held under the floor
            // are still found. The circle test itself is horizontal only.
            double r2 = radius * radius;
            net.minecraft.world.phys.AABB aabb = new net.minecraft.world.phys.AABB(
                    center.x - radius, center.y - SINK_DEPTH - 1.0, center.z - radius,
                    center.x + radius, center.y + 2.0, center.z + radius);
            // Starts as every held foe. Foes caught again this tick are removed from it, and
            // whatever is left has stopped qualifying and is released after the loop.
            java.util.Set<LivingEntity> toRelease = new java.util.HashSet<>(sunk);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, aabb,
                    le -> le != owner && le.isAlive() && com.fensaro.awakened.core.Harm.allowed(owner, le)
                            && (le.getX() - center.x) * (le.getX() - center.x)
                            + (le.getZ() - center.z) * (le.getZ() - center.z) <= r2)) {
                // Players are never sunk, but they still take trap effects and damage.
                boolean sinkable = !(e instanceof Player);
                if (pull && sinkable) {
                    // hold the body just under the floor — no gravity, so they
                    // hang below the block instead of falling through it
                    e.noPhysics = true;
                    sunk.add(e);
                    toRelease.remove(e);
                    net.minecraft.world.phys.Vec3 v = e.getDeltaMovement();
                    double targetY = center.y - SINK_DEPTH;
                    // Vertical speed is half the gap to the target, clamped to [-0.5, 0.15]. A foe
                    // 2 above the target gets -0.5 (clamped from -1.0); one 0.1 below it rises at
                    // 0.05.
                    double vy = Math.max(-0.5, Math.min(0.15, (targetY - e.getY()) * 0.5));
                    e.setDeltaMovement(v.x * 0.5, vy, v.z * 0.5);
                    // Flags the entity so the changed motion is sent to clients.
                    e.hurtMarked = true;
                    e.resetFallDistance();
                    if (e instanceof net.minecraft.world.entity.Mob mob)
                        mob.getNavigation().stop();
                    ShadowFx.devourDrag(level, e.position(), e.getBbWidth());
                }
                if (trap) {
                    // These 10-tick effects are renewed every tick while inside, so they lapse
                    // within half a second of leaving.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 250, false, false));
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 4, false, false));
                    e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 10, 9, false, false));
                }
                if (dealDot) {
                    if (ownerValid) {
                        // Mastery and the quest feat are awarded only when this hit takes the foe
                        // from alive to dead.
                        boolean aliveBefore = e.isAlive();
                        com.fensaro.awakened.core.Dmg.hurt(e, level,
                                com.fensaro.awakened.core.Dmg.by(owner, DamageTypes.MAGIC), perHit);
                        if (aliveBefore && !e.isAlive()) {
                            com.fensaro.awakened.core.progression.MasterySystem
                                    .award(owner, com.fensaro.awakened.core.progression.MasteryReason.KILL);
                            // a devour kill counts as a quest feat only when the
                            // owner is credited with the defeat.
                            if (pit && com.fensaro.awakened.core.Foes.defeatedBy(e, owner))
                                com.fensaro.awakened.core.quest.QuestSystem
                                        .feat(owner, "shadow_devour_kill");
                        }
                    } else {
                        // With no valid owner, damage is unattributed and nothing is awarded.
                        com.fensaro.awakened.core.Dmg.hurt(e, level, level.damageSources().magic(), perHit);
                    }
                }
            }
            // Released foes fall under physics again; a dead or removed one is still dropped from
            // the set.
            for (LivingEntity e : toRelease) { release(e); sunk.remove(e); }
            return true;
        }

        private void release(LivingEntity e) {
            if (!e.isAlive() || e.isRemoved()) return;
            e.noPhysics = false;
            // the floor returns them: snap up out of the lake, free to fall
            if (e.getY() < center.y) e.setPos(e.getX(), center.y, e.getZ());
            e.setDeltaMovement(0, 0, 0);
            e.resetFallDistance();
            e.hurtMarked = true;
        }
    }
}
