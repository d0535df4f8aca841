package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Rewind — return a living thing to where it stood a few seconds ago.
 *
 * <p>Aimed at an entity, it uses the oldest recorded snapshot of that entity:
 * a player who may be displaced is teleported back, and any player gets the
 * higher of current and past health and absorption restored; a mob glides back
 * to its old position over a few ticks, if it is still in the same dimension.
 *
 * <p>Shift-cast rewinds <em>yourself</em>: position (across dimensions if
 * needed), health and absorption are restored, fire and fall distance are
 * cleared and a short invulnerability window is granted. Doing so at low
 * health feeds survival mastery.
 */
public final class RewindAbility extends Ability {

    private static final float COST = 30.0f;
    private static final int UNLOCK = 7;
    /** History depth: three seconds of a thing's past. */
    private static final int HISTORY_TICKS = 60;
    private static final double AIM_RANGE = 24.0;
    /** Radius around the player within which entity histories are recorded. */
    private static final double RECORD_RADIUS = 28.0;
    /** Invulnerability granted on a self-rewind. */
    private static final int IFRAME_TICKS = 12;
    private static final float LOW_HEALTH = 6.0f;

    /** Entity id -> position/health history. */
    private final Map<Integer, Deque<Snapshot>> entityHistory = new ConcurrentHashMap<>();

    /** Entity id -> active glide-home easing (see {@link Glide}). */
    private final Map<Integer, Glide> gliding = new ConcurrentHashMap<>();
    /** Last server tick the glides advanced on, so they step at most once per tick. */
    private long lastGlideTick = Long.MIN_VALUE;

    /** Last server tick entity histories were sampled on, and the ids already sampled during it. */
    private long lastRecordTick = Long.MIN_VALUE;
    private final Set<Integer> recordedThisTick = new HashSet<>();

    /** Own history, latest last. */
    private final Map<UUID, Deque<Snapshot>> selfHistory = playerState();

    public RewindAbility() {
        super("rewind", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Sneaking always selects a self-rewind, and the aimed target is ignored.
        if (player.isShiftKeyDown()) {
            return rewindSelf(player);
        }
        LivingEntity aimed = AimUtil.aimedLivingEntity(player, AIM_RANGE);
        if (aimed == null) {
            return fail(player, "awakened.chronokinetic.rewind_no_target");
        }
        return rewindEntity(player, aimed);
    }

    private boolean rewindSelf(ServerPlayer player) {
        Deque<Snapshot> buffer = selfHistory.get(player.getUUID());
        if (buffer == null || buffer.isEmpty()) {
            return fail(player, "awakened.chronokinetic.no_past");
        }
        // The oldest entry is up to 60 ticks back. Right after joining or a previous rewind, it is
        // only as old as the history collected since.
        Snapshot past = buffer.peekFirst();
        ServerLevel level = player.level();
        // Read before the rewind restores health.
        boolean wasInDanger = player.getHealth() <= LOW_HEALTH;

        // This burst marks the departure point; the shimmer after the teleport marks the arrival.
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, player.position().add(0, 1, 0), 30, 0.4, 0.2);
        teleportToSnapshot(player, past);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        player.clearFire();
        // restoreHealth never lowers health or absorption, so healed is never negative. From 4 now
        // to 15 in the snapshot, the message shows 11.
        float before = player.getHealth() + player.getAbsorptionAmount();
        restoreHealth(player, past);
        float healed = (player.getHealth() + player.getAbsorptionAmount()) - before;
        player.invulnerableTime = Math.max(player.invulnerableTime, IFRAME_TICKS);

        // Forget the recorded history so the next rewind starts fresh.
        buffer.clear();
        ChronoSupport.shimmer(level, player.position().add(0, 1, 0), 40, 0.5);
        Fx.sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.5f);
        Fx.sound(level, player.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 0.5f);
        player.displayClientMessage(Component.translatable(
                "awakened.chronokinetic.rewound", String.format("%.0f", healed)).withStyle(ChatFormatting.GOLD), true);
        if (wasInDanger) {
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
        return true;
    }

    private boolean rewindEntity(ServerPlayer player, LivingEntity target) {
        Deque<Snapshot> buffer = entityHistory.get(target.getId());
        if (buffer == null || buffer.isEmpty()) {
            return fail(player, "awakened.chronokinetic.target_no_past");
        }
        Snapshot past = buffer.peekFirst();
        ServerLevel level = player.level();
        // A player that may not be harmed is still rewound, but only their health is restored
        // below.
        boolean mayDisplace = Harm.allowed(player, target);
        // A mob that may not be harmed is refused before any effect or history clearing happens.
        if (!mayDisplace && !(target instanceof ServerPlayer)) {
            return fail(player, "awakened.feedback.teammate");
        }

        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, target.position().add(0, target.getBbHeight() * 0.5, 0), 30, 0.4, 0.2);

        if (target instanceof ServerPlayer victim) {
            // Players who may be harmed are teleported back; every player gets
            // the health part of the window restored.
            if (mayDisplace) {
                teleportToSnapshot(victim, past);
                victim.setDeltaMovement(Vec3.ZERO);
                victim.hurtMarked = true;
                victim.resetFallDistance();
            }
            restoreHealth(victim, past);
        } else if (past.dimension.equals(target.level().dimension())) {
            // Ease a mob home over the next few ticks instead of snapping it;
            // only within its own dimension.
            gliding.put(target.getId(), new Glide(target, target.position(),
                    new Vec3(past.x, past.y, past.z)));
        }
        // Cleared on every success, including a mob in another dimension that was therefore not
        // moved.
        buffer.clear();

        ChronoSupport.shimmer(level, target.position().add(0, target.getBbHeight() * 0.5, 0), 40, 0.5);
        Fx.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.5f);
        Fx.sound(level, target.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 0.5f);
        player.displayClientMessage(Component.translatable(
                "awakened.chronokinetic.rewound_other", target.getName())
                .withStyle(ChatFormatting.GOLD), true);
        // Awarded on every successful entity rewind, whether the target was moved or only healed.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        ServerLevel level = player.level();

        // Advance any in-flight glides-home before sampling, so a rewound
        // entity records its eased position.
        advanceGlides(player);

        // Record own history, keyed by the player's UUID.
        Deque<Snapshot> self = selfHistory.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        push(self, player);

        // An entity that leaves the radius keeps its last 60 entries until the sweep below. A
        // rewind then uses a snapshot from before it left.
        // Each entity is sampled at most once per server tick, however many players are near it.
        long tick = level.getServer().getTickCount();
        if (tick != lastRecordTick) {
            lastRecordTick = tick;
            recordedThisTick.clear();
        }
        for (LivingEntity e : AimUtil.livingAround(player, player.position(), RECORD_RADIUS)) {
            if (!recordedThisTick.add(e.getId())) {
                continue;
            }
            Deque<Snapshot> buffer = entityHistory.computeIfAbsent(e.getId(), k -> new ArrayDeque<>());
            push(buffer, e);
        }

        // Runs every 40 of this player's ticks and looks ids up in every level, so histories of
        // entities in other dimensions are kept; glides are left alone.
        if (player.tickCount % 40 == 0 && !entityHistory.isEmpty()) {
            // Drop histories of entities no longer in any level.
            Set<Integer> dead = new java.util.HashSet<>();
            for (Integer id : entityHistory.keySet()) {
                if (!existsInAnyLevel(level, id)) {
                    dead.add(id);
                }
            }
            entityHistory.keySet().removeAll(dead);
        }
    }

    private static boolean existsInAnyLevel(ServerLevel level, int id) {
        for (ServerLevel l : level.getServer().getAllLevels()) {
            if (l.getEntity(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Restores health and absorption to whichever is higher, now or in the snapshot. */
    private static void restoreHealth(LivingEntity e, Snapshot past) {
        // Never lowers either value. At 12 health now and 8 in the snapshot, health stays 12.
        e.setHealth(Math.max(e.getHealth(), past.health));
        e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), past.absorption));
    }

    private static void push(Deque<Snapshot> buffer, LivingEntity e) {
        buffer.addLast(new Snapshot(e.getX(), e.getY(), e.getZ(), e.getHealth(),
                e.getAbsorptionAmount(), e.level().dimension()));
        // Keeps at most 60 entries, dropping the oldest first.
        while (buffer.size() > HISTORY_TICKS) {
            buffer.removeFirst();
        }
    }

    /**
     * Teleports a player to a snapshot's position, moving them to the snapshot's
     * dimension when it differs and that level exists; otherwise the coordinates
     * are applied in the current dimension.
     */
    private static void teleportToSnapshot(ServerPlayer entity, Snapshot past) {
        if (past.dimension.equals(entity.level().dimension())) {
            entity.teleportTo(past.x, past.y, past.z);
            return;
        }
        ServerLevel target = entity.level().getServer().getLevel(past.dimension);
        if (target == null) {
            entity.teleportTo(past.x, past.y, past.z);
            return;
        }
        // Set.of() makes the coordinates absolute, and the current yaw and pitch are kept, so only
        // position is rewound.
        entity.teleportTo(target, past.x, past.y, past.z, Set.of(), entity.getYRot(), entity.getXRot(), false);
    }

    /** An entity's recorded state at one tick: position, health, absorption and dimension. */
    private record Snapshot(double x, double y, double z, float health, float absorption, ResourceKey<Level> dimension) {
    }

    /** Ticks a rewound mob takes to glide back to its snapshot position. */
    private static final int GLIDE_TICKS = 8;

    /** One entity's ease from its rewound-away position to where it was put back. */
    private static final class Glide {
        private final LivingEntity entity;
        private final Vec3 from;
        private final Vec3 to;
        private int age;

        private Glide(LivingEntity entity, Vec3 from, Vec3 to) {
            this.entity = entity;
            this.from = from;
            this.to = to;
        }
    }

    private void advanceGlides(ServerPlayer anyPlayer) {
        if (gliding.isEmpty()) {
            return;
        }
        // serverTick runs for every player holding this ability, but gating on the server's tick
        // count steps each glide once per server tick.
        long tick = anyPlayer.level().getServer().getTickCount();
        if (tick == lastGlideTick) {
            return;
        }
        lastGlideTick = tick;

        Iterator<Glide> it = gliding.values().iterator();
        while (it.hasNext()) {
            Glide g = it.next();
            LivingEntity e = g.entity;
            // A dead or removed entity, or one not on a server level, is dropped without reaching
            // its target.
            if (e == null || !e.isAlive() || !(e.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            g.age++;
            // t is age over eight, capped at 1. Eased progress is 0.23 after tick 1, 0.75 after
            // tick 4 and 1 after tick 8.
            float t = Math.min(1f, g.age / (float) GLIDE_TICKS);
            // Ease-out: fast at first, settling at the end.
            float eased = 1f - (1f - t) * (1f - t);
            double x = g.from.x + (g.to.x - g.from.x) * eased;
            double y = g.from.y + (g.to.y - g.from.y) * eased;
            double z = g.from.z + (g.to.z - g.from.z) * eased;
            // Position is set directly with zero velocity so normal movement does not pull against
            // the ease, and hurtMarked syncs it.
            e.setPos(x, y, z);
            e.setDeltaMovement(Vec3.ZERO);
            e.hurtMarked = true;
            e.resetFallDistance();
            ChronoSupport.shimmer(level, new Vec3(x, y + e.getBbHeight() * 0.5, z), 2, 0.1);
            if (t >= 1f) {
                // Land exactly on the rewound spot.
                e.setPos(g.to.x, g.to.y, g.to.z);
                it.remove();
            }
        }
    }
}
