/*
 * Records position and health snapshots every server tick for each caster and for every living
 * entity within range of them, then spends one of those histories on a cast. A sneak-cast sends
 * the caster back to its oldest snapshot. A normal cast rewinds the aimed entity: a player target
 * is teleported, while any other mob glides back over several ticks. serverTick must run every
 * tick to keep the histories filled, to advance gliding mobs and to prune histories of vanished
 * entities. The entity histories and the glide map are shared by all casters rather than kept per
 * player.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Time Rewind (chronokinetic).
 *
 * <p>Sneak-cast to rewind yourself to your oldest recorded position and health, or cast at an aimed
 * target to rewind it. Per-entity histories are recorded for every living thing near you, so a
 * target can be pulled back to where it was up to three seconds ago.
 */
public final class RewindAbility extends Ability
{
    private static final float COST = 30.0f;
    private static final int UNLOCK = 7;
    /** How many history beats are kept — three seconds. */
    private static final int HISTORY_TICKS = 60;
    private static final double AIM_RANGE = 24.0;
    /** Who is recorded / can be rewound. */
    private static final double RECORD_RADIUS = 28.0;
    /** Brief invulnerability after being pulled back, so the old blow doesn't catch up on you. */
    private static final int IFRAME_TICKS = 12;
    /**
     * A caster at or below this health when the self-rewind starts earns the survival mastery
     * award.
     */
    private static final float LOW_HEALTH = 6.0f;
    /**
     * Pruning runs when the caster's tickCount is a multiple of this, so once every 40 of that
     * player's ticks.
     */
    private static final int PRUNE_INTERVAL = 40;
    /** Ticks a rewound-but-alive entity glides back over, so the displacement is visible. */
    private static final int GLIDE_TICKS = 8;

    /** Per-player: own-position history (self rewind). */
    private final Map<UUID, Deque<Snapshot>> selfHistory = playerState();
    /** Per-entity: position + health history (other rewind). */
    private final Map<Integer, Deque<Snapshot>> entityHistory = new ConcurrentHashMap<>();
    /** Mobs being eased back to a rewound position, keyed by entity id. */
    private final Map<Integer, Glide> gliding = new ConcurrentHashMap<>();
    /** Game tick each entity was last recorded on, so several nearby casters record it only once. */
    private final Map<Integer, Long> recordedTick = new ConcurrentHashMap<>();
    /** Game tick the gliders were last advanced — only advance once per tick, even with two owners. */
    private long lastGlideTick = Long.MIN_VALUE;

    /** One recorded beat: position, health, absorption and dimension. */
    private record Snapshot(double x, double y, double z,
        float health, float absorption, net.minecraft.resources.ResourceKey<Level> dimension)
    {
    }

    /** An in-flight "glide home" for a rewound entity. */
    private static final class Glide
    {
        private final net.minecraft.world.entity.LivingEntity entity;
        private final net.minecraft.world.phys.Vec3 from;
        private final net.minecraft.world.phys.Vec3 to;
        private int age;

        private Glide(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.phys.Vec3 from,
            net.minecraft.world.phys.Vec3 to)
        {
            this.entity = entity;
            this.from = from;
            this.to = to;
        }
    }

    public RewindAbility()
    {
        super("rewind", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player)
    {
        if (player.isShiftKeyDown())
        {
            return rewindSelf(player);
        }

        LivingEntity aimed = AimUtil.aimedLivingEntity(player, AIM_RANGE);
        if (aimed == null)
        {
            return this.fail(player, "awakened.chronokinetic.rewind_no_target");
        }
        return rewindEntity(player, aimed);
    }

    /**
     * Sends the caster to the oldest snapshot, raises health to that snapshot's values, grants
     * brief invulnerability, and then empties the caster's history.
     */
    private boolean rewindSelf(ServerPlayer player)
    {
        Deque<Snapshot> buffer = this.selfHistory.get(player.getUUID());
        if (buffer == null || buffer.isEmpty())
        {
            return this.fail(player, "awakened.chronokinetic.no_past");
        }
        // The head of the deque is the oldest snapshot, so the caster returns as far back as the
        // buffer reaches.
        Snapshot past = buffer.peekFirst();

        ServerLevel level = player.level();
        // This is read before restoreHealth, so the survival award is based on health at the
        // moment of casting.
        boolean wasInDanger = player.getHealth() <= LOW_HEALTH;
        // The trail is built before the teleport, so its first point is where the caster stood at
        // the cast.
        java.util.List<net.minecraft.world.phys.Vec3> path = pathOf(buffer, player.position());
        teleportToSnapshot(player, past);
        ChronoFx.rewind(player.level(), player, player.position(), 0, path);
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.hurtMarked = true;
        player.resetFallDistance();
        player.clearFire();

        // healed is the rise in health plus absorption. For example, 4 health and 0 absorption
        // before, with a snapshot of 15 and 2, gives 13, which the message shows as "13" through
        // the %.0f format.
        float before = player.getHealth() + player.getAbsorptionAmount();
        restoreHealth(player, past);
        float healed = player.getHealth() + player.getAbsorptionAmount() - before;
        // Math.max keeps any longer invulnerability the player already has instead of shortening
        // it.
        player.invulnerableTime = Math.max(player.invulnerableTime, IFRAME_TICKS);

        // The history is consumed so the rewind can't be chained for infinite regression.
        buffer.clear();
        ChronoSounds.rewind().play(player.level(), player.position());
        player.displayClientMessage(Component.translatable("awakened.chronokinetic.rewound",
            String.format("%.0f", healed)).withStyle(ChatFormatting.GOLD), true);
        if (wasInDanger)
        {
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
        return true;
    }

    private boolean rewindEntity(ServerPlayer player, LivingEntity target)
    {
        Deque<Snapshot> buffer = this.entityHistory.get(target.getId());
        if (buffer == null || buffer.isEmpty())
        {
            return this.fail(player, "awakened.chronokinetic.target_no_past");
        }
        // This is the target's oldest snapshot, taken from the shared per-entity history that
        // every nearby caster feeds.
        Snapshot past = buffer.peekFirst();

        ServerLevel level = player.level();
        // If harm is not allowed, a player target gets a health-only rewind and any other target
        // is refused just below.
        boolean mayDisplace = com.fensaro.awakened.core.Harm.allowed(player, target);

        // A player that may not be harmed still gets its health rewound, but is not moved;
        // any other target that may not be harmed is refused.
        if (!mayDisplace && !(target instanceof ServerPlayer))
        {
            return this.fail(player, "awakened.feedback.teammate");
        }

        java.util.List<net.minecraft.world.phys.Vec3> path = pathOf(buffer, target.position());
        if (target instanceof ServerPlayer victim)
        {
            if (mayDisplace)
            {
                // The player target is moved, across dimensions if needed, only when harm is
                // allowed; its momentum and fall distance are reset so it lands still.
                teleportToSnapshot(victim, past);
                victim.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                victim.hurtMarked = true;
                victim.resetFallDistance();
            }
            // Health only rises back to the recorded values, never drops.
            restoreHealth(victim, past);
            if (mayDisplace)
            {
                ChronoFx.rewind(com.fensaro.awakened.core.Dmg.serverLevel(victim), victim,
                    victim.position(), 0, path);
            }
        }
        else if (past.dimension.equals(target.level().dimension()))
        {
            // Rewind the foe to where it was seconds ago, easing it back over a few ticks so the
            // displacement is visible rather than popping in place. Its health is left alone.
            net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(past.x, past.y, past.z);
            // The starting point is the target's current position. advanceGlides eases the mob
            // from there to the snapshot, not the caster.
            this.gliding.put(target.getId(), new Glide(target, target.position(), to));
            ChronoFx.rewind(level, target, to, GLIDE_TICKS, path);
        }
        // Cross-dimension: a non-player target is left untouched.

        // The target's recorded past is consumed.
        buffer.clear();
        ChronoSounds.rewind().play(level, target.position());
        player.displayClientMessage(Component.translatable("awakened.chronokinetic.rewound_other",
            target.getName()).withStyle(ChatFormatting.GOLD), true);
        // The hit mastery award is given whenever the cast succeeds, including health-only and
        // cross-dimension rewinds.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player)
    {
        ServerLevel level = player.level();

        // Shared: ease any rewound-but-alive mob back to its earlier spot.
        this.advanceGlides(player);

        // Own-position history.
        Deque<Snapshot> self = this.selfHistory.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        // The caster's own snapshot is pushed every tick, so a self-rewind needs at least one tick
        // of recording after the last buffer clear.
        push(self, player);

        // Per-entity history for everyone near.
        long now = level.getServer().getTickCount();
        for (LivingEntity e : AimUtil.livingAround(player, player.position(), RECORD_RADIUS))
        {
            Long last = this.recordedTick.put(e.getId(), now);
            if (last != null && last == now)
            {
                continue;
            }
            push(this.entityHistory.computeIfAbsent(e.getId(), id -> new ArrayDeque<>()), e);
        }

        // Periodically drop histories of entities that no longer exist.
        if (player.tickCount % PRUNE_INTERVAL == 0 && !this.entityHistory.isEmpty())
        {
            java.util.Set<Integer> dead = new java.util.HashSet<>();
            for (Integer id : this.entityHistory.keySet())
            {
                if (!existsInAnyLevel(level, id))
                {
                    dead.add(id);
                }
            }
            this.entityHistory.keySet().removeAll(dead);
            this.recordedTick.keySet().removeAll(dead);
        }
    }

    private static boolean existsInAnyLevel(ServerLevel level, int id)
    {
        for (ServerLevel l : level.getServer().getAllLevels())
        {
            if (l.getEntity(id) != null)
            {
                return true;
            }
        }
        return false;
    }

    /** Health and absorption rise back to the snapshot's values but never drop below the current ones. */
    private static void restoreHealth(LivingEntity e, Snapshot past)
    {
        // Math.max lets a rewind only raise values. For example, current health 12 with a snapshot
        // of 8 stays 12.
        e.setHealth(Math.max(e.getHealth(), past.health));
        e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), past.absorption));
    }

    /**
     * The chain of positions that was rewound through (now → oldest), for the ethereal-trail FX.
     * Stops at a dimension change. Only computed when a rewind actually happens (cheap enough).
     */
    private static java.util.List<net.minecraft.world.phys.Vec3> pathOf(Deque<Snapshot> buffer,
        net.minecraft.world.phys.Vec3 now)
    {
        // The list holds the current position followed by snapshots from newest to oldest.
        // Capacity is one more than the buffer size for that leading point.
        java.util.List<net.minecraft.world.phys.Vec3> path = new java.util.ArrayList<>(buffer.size() + 1);
        path.add(now);
        net.minecraft.resources.ResourceKey<Level> dim =
            buffer.peekLast() != null ? buffer.peekLast().dimension : null;
        java.util.Iterator<Snapshot> it = buffer.descendingIterator();
        while (it.hasNext())
        {
            Snapshot s = it.next();
            // The walk stops at the first snapshot recorded in another dimension, so the trail
            // never joins points from different levels.
            if (!s.dimension.equals(dim))
            {
                break;
            }
            path.add(new net.minecraft.world.phys.Vec3(s.x, s.y, s.z));
        }
        return path;
    }

    private static void push(Deque<Snapshot> buffer, LivingEntity e)
    {
        // New snapshots go on the tail, and the while loop then trims from the head until at most
        // HISTORY_TICKS remain, so the oldest beats drop first.
        buffer.addLast(new Snapshot(e.getX(), e.getY(), e.getZ(),
            e.getHealth(), e.getAbsorptionAmount(), e.level().dimension()));
        while (buffer.size() > HISTORY_TICKS)
        {
            buffer.removeFirst();
        }
    }

    /** Teleport a player to a snapshot, crossing dimensions if the past is in another one. */
    private static void teleportToSnapshot(ServerPlayer entity, Snapshot past)
    {
        if (past.dimension.equals(entity.level().dimension()))
        {
            entity.teleportTo(past.x, past.y, past.z);
            return;
        }
        // If the recorded level cannot be looked up, the player is teleported to the same
        // coordinates in its current level instead.
        ServerLevel target = entity.level().getServer().getLevel(past.dimension);
        if (target == null)
        {
            entity.teleportTo(past.x, past.y, past.z);
            return;
        }
        // The empty relative set makes the coordinates absolute, and the player's current yaw and
        // pitch are kept across the level change.
        entity.teleportTo(target, past.x, past.y, past.z, java.util.Set.of(),
            entity.getYRot(), entity.getXRot(), false);
    }

    /**
     * Advances every in-flight glide toward its destination (once per tick), holding the
     * displaced mob still at each step and freezing momentum so the old blow can't win.
     */
    private void advanceGlides(ServerPlayer anyPlayer)
    {
        if (this.gliding.isEmpty())
        {
            return;
        }
        long tick = anyPlayer.level().getServer().getTickCount();
        if (tick == this.lastGlideTick)
        {
            return;
        }
        this.lastGlideTick = tick;
        java.util.Iterator<Glide> it = this.gliding.values().iterator();
        while (it.hasNext())
        {
            Glide g = it.next();
            LivingEntity e = g.entity;
            // A glide is discarded if its mob has died or is not in a server level, without moving
            // it.
            if (e == null || !e.isAlive() || !(e.level() instanceof ServerLevel level))
            {
                it.remove();
                continue;
            }
            g.age++;
            // For example, with GLIDE_TICKS 8, age 4 gives t = 0.5 and eased = 1 - 0.25 = 0.75, so
            // the mob has covered three quarters of the distance halfway through the glide.
            float t = Math.min(1.0f, g.age / (float) GLIDE_TICKS);
            // Ease-out so it settles into place rather than popping on the last tick.
            float eased = 1.0f - (1.0f - t) * (1.0f - t);
            double x = g.from.x + (g.to.x - g.from.x) * eased;
            double y = g.from.y + (g.to.y - g.from.y) * eased;
            double z = g.from.z + (g.to.z - g.from.z) * eased;
            e.setPos(x, y, z);
            // Zeroing velocity on every step stops knockback or movement AI from pulling the mob
            // off the interpolated line while it glides.
            e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            e.hurtMarked = true;
            e.resetFallDistance();
            // t reaches 1 at age GLIDE_TICKS; the mob is set exactly on the target and the glide
            // is removed.
            if (t >= 1.0f)
            {
                e.setPos(g.to.x, g.to.y, g.to.z);
                it.remove();
            }
        }
    }
}
