package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The shared FOLLOW-UP queue: apply a {@link Mark} to a target after a scheduled delay. While the
 * target is still settling the delay is re-armed.
 *
 * <p>Server thread, ticked from {@code ServerTickEvent.Post} after {@link Marks}. Entries are dropped
 * when the target dies, is removed or is in another level than the owner; an owner's whole queue is
 * dropped when the owner is offline.
 */
public final class BrawlerFollowUp {

    private static final class Pending {
        final LivingEntity target;
        long at;
        final int delayTicks;
        final Mark mark;
        final int baseTicks;
        final Mark.Flavour flavour;
        final String abilityId;

        Pending(LivingEntity target, long at, int delayTicks, Mark mark, int baseTicks,
                Mark.Flavour flavour, String abilityId) {
            this.target = target;
            this.at = at;
            this.delayTicks = delayTicks;
            this.mark = mark;
            this.baseTicks = baseTicks;
            this.flavour = flavour;
            this.abilityId = abilityId;
        }
    }

    private static final Map<UUID, List<Pending>> QUEUES = new ConcurrentHashMap<>();
    /**
     * Compared with the server tick count, so a second tickAll call within one tick is ignored.
     */
    private static int lastTick = -1;   // same-tick double-fire guard

    private BrawlerFollowUp() {}

    /**
     * SHOVE-class cast: release the target, push it, and queue the mark after {@code airTicks}.
     */
    static void shove(ServerPlayer owner, LivingEntity target, Vec3 velocity, int airTicks,
            Mark mark, int baseTicks, Mark.Flavour flavour, String abilityId) {
        Marks.release(target);
        BrawlerHitStop.moving(target, airTicks);
        Harm.setMotion(owner, target, velocity);
        schedule(owner, target, airTicks, mark, baseTicks, flavour, abilityId);
    }

    /** Queue a standard mark. {@code delayTicks <= 0} applies now. */
    static void schedule(ServerPlayer owner, LivingEntity target, int delayTicks,
            Mark mark, int baseTicks, Mark.Flavour flavour, String abilityId) {
        // Dead or removed targets are never queued, even for an immediate mark.
        if (target == null || !target.isAlive() || target.isRemoved()) return;
        if (delayTicks <= 0) {
            Marks.apply(owner, target, mark, baseTicks, flavour, abilityId);
            return;
        }
        // Due tick is the owner level's game time plus the delay, e.g. 1000 + 8 = 1008.
        QUEUES.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>())
                .add(new Pending(target, owner.level().getGameTime() + delayTicks, delayTicks,
                        mark, baseTicks, flavour, abilityId));
    }

    /** The one server tick's entry ({@code ServerTickEvent.Post}, after {@link Marks#tickAll}). */
    static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        if (now == lastTick || QUEUES.isEmpty()) return;   // same-tick guard / nothing queued
        lastTick = now;
        Iterator<Map.Entry<UUID, List<Pending>>> outer = QUEUES.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<UUID, List<Pending>> entry = outer.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            // An offline owner loses the whole queue, not just the due entries.
            if (owner == null) { outer.remove(); continue; }   // owner offline — queue dropped
            List<Pending> list = entry.getValue();
            Iterator<Pending> it = list.iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                LivingEntity target = pending.target;
                if (!target.isAlive() || target.isRemoved() || target.level() != owner.level()) {
                    it.remove();
                    continue;
                }
                long gameTime = owner.level().getGameTime();
                // While the target settles, the full delay restarts from now. With delay 8,
                // settling at tick 1010 pushes the mark to 1018 at the earliest.
                if (Marks.settling(target)) {
                    pending.at = gameTime + pending.delayTicks;
                    continue;
                }
                if (gameTime >= pending.at) {
                    // The entry is removed before applying, so the mark is applied only once.
                    it.remove();
                    Marks.apply(owner, target, pending.mark, pending.baseTicks, pending.flavour, pending.abilityId);
                }
            }
            // Empty lists are dropped so the QUEUES.isEmpty() shortcut keeps working.
            if (list.isEmpty()) outer.remove();
        }
    }

    /** Logout/dimension cleanup. */
    public static void clearPlayer(ServerPlayer player) {
        QUEUES.remove(player.getUUID());
    }

    /** Server-stopped reset. */
    static void clearAll() {
        QUEUES.clear();
        // Reset so a new server's first ticks are not mistaken for an already-processed tick.
        lastTick = -1;
    }
}
