/*
 * Tracks, per caster UUID, which bodies are locked, and decides each tick when those locks end.
 * The backing map is supplied by the caller, so all state lives there and is shared with whoever
 * owns it. lock adds an Entry unless that exact body object is already locked. tick must run once
 * per tick to age and prune entries, and release drops a body early.
 */
package com.fensaro.awakened.content.hydro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-caster locks on bodies. After an optional delay, a lock ends once the
 * body has landed after being airborne, or after GRACE ticks if it never
 * left the ground. Locks also end when the body is gone or in another level.
 */
final class LandingLock {
    /** Ticks a lock lasts on a body that never leaves the ground. */
    private static final int GRACE = 20;

    /**
     * Lists are created on the first lock and removed by tick once empty, so a missing key means
     * the caster has no locks.
     */
    private final Map<UUID, List<Entry>> locks;

    LandingLock(Map<UUID, List<Entry>> locks) {
        this.locks = locks;
    }

    boolean locked(ServerPlayer caster, Entity body) {
        List<Entry> list = locks.get(caster.getUUID());
        if (list == null) return false;
        // Bodies are compared by identity, not equals.
        for (Entry e : list) if (e.body == body) return true;
        return false;
    }

    void lock(ServerPlayer caster, Entity body, int delay) {
        if (locked(caster, body)) return;
        locks.computeIfAbsent(caster.getUUID(), k -> new ArrayList<>())
                .add(new Entry(body, delay));
    }

    void release(ServerPlayer caster, Entity body) {
        List<Entry> list = locks.get(caster.getUUID());
        if (list != null) {
            list.removeIf(e -> e.body == body);
        }
    }

    /** Advances every lock of the caster and drops the ones that are done. */
    void tick(ServerPlayer caster) {
        List<Entry> list = locks.get(caster.getUUID());
        if (list == null) return;
        // done changes entry state, so it is only called here, once per entry per tick.
        list.removeIf(e -> e.done(caster));
        if (list.isEmpty()) {
            locks.remove(caster.getUUID());
        }
    }

    private static boolean landed(Entity body) {
        // Water, riding, creative flight and climbing all count as landed, so a body in those
        // states never sets the airborne latch.
        return body.onGround() || body.isInWater() || body.isPassenger()
                || (body instanceof Player p && p.getAbilities().flying)
                || (body instanceof LivingEntity l && l.onClimbable());
    }

    /** A lock with its start delay, age, and airborne latch. */
    static final class Entry {
        private final Entity body;
        private int delay;
        private int age;
        private boolean aloft;

        private Entry(Entity body, int delay) {
            this.body = body;
            this.delay = delay;
        }

        /** @return true when the lock should end. */
        private boolean done(ServerPlayer caster) {
            // A removed, dead or off-level body ends the lock at once, even while the delay is
            // still counting.
            if (body.isRemoved() || !body.isAlive() || body.level() != caster.level()) return true;
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            if (!landed(body)) {
                aloft = true;
                return false;
            }
            // Example with delay 3: the first three ticks only count the delay down. A body that
            // stays grounded then ends at age 21. One that lifts off at age 5 and lands at age 12
            // ends at age 12.
            return aloft || age > GRACE;
        }
    }
}
