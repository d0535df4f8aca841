package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The runtime landings: which body each running rule currently holds, and how many ticks it has left to hold
 * it. Runtime only: nothing here is saved.
 *
 * <p>Keyed by the caster. The landing's slot is kept alongside the body it holds.
 */
public final class Landings {

    /**
     * One held body. {@code entityId} starts at -1.
     */
    public static final class Landing {
        public final int slot;
        public final UUID target;
        public final Rule rule;
        public final float paid;
        public boolean masteryPaid;
        public int ticksLeft;
        /** How many ticks this landing has held. */
        public int age;
        public int entityId = -1;
        public long lastAward = Long.MIN_VALUE;

        Landing(int slot, UUID target, Rule rule, int ticksLeft, float paid) {
            this.slot = slot;
            this.target = target;
            this.rule = rule;
            this.ticksLeft = ticksLeft;
            this.paid = paid;
        }

        /** A landing with negative ticks left is bound rather than timed. */
        public boolean bound() {
            return ticksLeft < 0;
        }
    }

    /**
     * Each caster's list is a synchronized list, made on the first add. drop removes a list once
     * it is empty.
     */
    private static final Map<UUID, List<Landing>> BY_CASTER = new ConcurrentHashMap<>();

    /**
     * Bound targets with a live landing: a count, because several landings can bind the same body and the
     * first to end must not free it while another still holds it.
     */
    private static final Map<UUID, Integer> BOUND_TARGETS = new ConcurrentHashMap<>();

    private Landings() {
    }

    /** The landings a caster currently holds. Never null. */
    public static List<Landing> of(UUID casterId) {
        List<Landing> list = BY_CASTER.get(casterId);
        // This returns the live list, not a copy, so later adds and drops show through it. A
        // caster with no landings gets the shared immutable empty list.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Record a new landing for this caster; a bound landing also counts its target as bound.
     */
    public static Landing add(UUID casterId, int slot, UUID target, Rule rule, int ticksLeft, float paid) {
        Landing landing = new Landing(slot, target, rule, ticksLeft, paid);
        BY_CASTER.computeIfAbsent(casterId, id -> Collections.synchronizedList(new ArrayList<>(4))).add(landing);
        if (landing.bound()) {
            // Each bound landing adds one to its target's count. For example, two rules binding
            // the same body leave a count of 2.
            BOUND_TARGETS.merge(target, 1, Integer::sum);
        }
        return landing;
    }

    /**
     * Whether this caster still holds this body on this slot.
     */
    public static boolean holds(UUID casterId, int slot, UUID target) {
        for (Landing landing : of(casterId)) {
            // Both the slot and the body must match. The same body held through another slot does
            // not count.
            if (landing.slot == slot && landing.target.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undo whatever an ended landing's effect did to its body: released on a loaded living body, otherwise
     * forgotten by id.
     */
    public static void expire(@Nullable MinecraftServer server, Landing landing) {
        Effect effect = landing.rule.effect();
        Entity body = CommandSupport.byUuid(server, landing.target);
        // With no effect, nothing is released or forgotten.
        if (effect != null && body instanceof LivingEntity living) {
            effect.release(living);
        } else if (effect != null) {
            // the body is not a loaded living entity, so the effect forgets it by id
            effect.forget(landing.target);
        }
    }

    /**
     * Release all of one caster's held bodies at once, expiring each landing.
     */
    public static void clearCaster(@Nullable MinecraftServer server, UUID casterId) {
        // The caster's list leaves the map before any effect is undone.
        List<Landing> list = BY_CASTER.remove(casterId);
        if (list == null) {
            return;
        }
        // Iterate a copy, so a change to the list while effects expire cannot disturb the loop.
        for (Landing landing : List.copyOf(list)) {
            unbind(landing);
            expire(server, landing);
        }
    }

    /** Cheap guard: anyone holding any landing at all? */
    public static boolean any() {
        for (List<Landing> list : BY_CASTER.values()) {
            if (!list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is this body bound by any live landing?
     */
    public static boolean isBoundTarget(UUID target) {
        // A key with a zero count is never stored, because unbind removes the key instead of
        // writing 0.
        return BOUND_TARGETS.containsKey(target);
    }

    /**
     * Forget a landing without undoing its effect.
     */
    static void drop(UUID casterId, Landing landing) {
        // The binding count is released even when the caster has no list left.
        unbind(landing);
        List<Landing> list = BY_CASTER.get(casterId);
        if (list == null) {
            return;
        }
        list.remove(landing);
        if (list.isEmpty()) {
            BY_CASTER.remove(casterId);
        }
    }

    private static void unbind(Landing landing) {
        if (landing.bound()) {
            // Counting down from 2 goes 2 → 1 → key removed. A target with no count is left
            // untouched.
            BOUND_TARGETS.computeIfPresent(landing.target, (id, n) -> n > 1 ? n - 1 : null);
        }
    }

    /** Clear every caster's landings, expiring each one. */
    public static void clearAll(@Nullable MinecraftServer server) {
        // Copy the keys, because clearCaster removes entries from the map while this loop runs.
        for (UUID casterId : List.copyOf(BY_CASTER.keySet())) {
            clearCaster(server, casterId);
        }
        // Both maps end empty, including anything added while the loop ran.
        BY_CASTER.clear();
        BOUND_TARGETS.clear();
    }
}
