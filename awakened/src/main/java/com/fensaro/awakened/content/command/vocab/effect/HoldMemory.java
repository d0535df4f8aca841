package com.fensaro.awakened.content.command.vocab.effect;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Side-table memory of held effects, keyed by entity UUID.
 *
 * <p>Entries are <em>refcounted</em>: each hold taken on a body is counted, and the
 * record is dropped only when the last one lets go. Each entry keeps its entity by
 * <b>weak reference</b> and is identity-checked, so a UUID seen again on a
 * different instance neither bumps the count nor hands back the stored value.</p>
 */
final class HoldMemory<T> {
    private static final class Entry<T> {
        final T value;
        final WeakReference<LivingEntity> instance;
        /**
         * A new entry starts with the one hold that created it.
         */
        int holds = 1;

        Entry(final T value, final LivingEntity body) {
            this.value = value;
            this.instance = new WeakReference<LivingEntity>(body);
        }
    }

    private final Map<UUID, Entry<T>> byBody = new ConcurrentHashMap<UUID, Entry<T>>();

    /**
     * Take a hold on the body. With no record yet, records {@code fresh.get()} and
     * returns true. On a fresh application (age 0) to the same instance, bumps the
     * hold count and returns true. Otherwise changes nothing and returns false.
     */
    boolean take(final LivingEntity body, final int age, final Supplier<T> fresh) {
        final Entry<T> entry = byBody.get(body.getUUID());
        if (entry == null) {
            // fresh is called only when there is no record yet.
            byBody.put(body.getUUID(), new Entry<T>(fresh.get(), body));
            return true;
        }
        // Bumps only at age 0 and only for the same instance. A later tick of the same hold must
        // not count again, or release could never bring the count to zero.
        if (age == 0 && entry.instance.get() == body) {
            entry.holds++;
            return true;
        }
        return false;
    }

    /** The recorded value, or null if untracked. */
    @Nullable
    T get(final LivingEntity body) {
        final Entry<T> entry = byBody.get(body.getUUID());
        return entry == null ? null : entry.value;
    }

    /**
     * Let go of one hold. Returns the value only when this was the <em>last</em>
     * hold and the instance still matches; null means a hold remains, or there was
     * nothing live to restore.
     */
    @Nullable
    T release(final LivingEntity body) {
        final Entry<T> entry = byBody.get(body.getUUID());
        // A missing record returns null and changes nothing. Otherwise the count drops by one,
        // even if the instance differs.
        if (entry == null || --entry.holds > 0) {
            return null;
        }
        // The record is removed on the last release even if the entity is gone; only the returned
        // value depends on the instance.
        byBody.remove(body.getUUID());
        // A collected or different instance yields null, so the caller restores nothing.
        return entry.instance.get() == body ? entry.value : null;
    }

    /** Drop the record outright, without touching the world. */
    void forget(final UUID bodyId) {
        // Ignores the hold count.
        byBody.remove(bodyId);
    }

    /** Drop every record whose value matches {@code which}, without touching the world. */
    void forgetIf(final Predicate<T> which) {
        // Removes every matching record whatever its hold count.
        byBody.values().removeIf((final Entry<T> entry) -> which.test(entry.value));
    }

    /** Drop every record, without touching the world. */
    void clear() {
        byBody.clear();
    }
}
