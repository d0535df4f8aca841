package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "awakened")
public final class TickFreeze {
    /**
     * HELD and SOFT map an entity id to its freeze count. Release removes the entry once the count
     * reaches zero, so a present key always means frozen.
     */
    private static final Map<Integer, Integer> HELD = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> SOFT = new ConcurrentHashMap<>();
    /**
     * Holds every active slow divisor for an entity, duplicates included. Each unslow removes one
     * copy. The arrays are replaced, never changed in place.
     */
    private static final Map<Integer, int[]> SLOWED = new ConcurrentHashMap<>();

    private TickFreeze() {}

    public static void freeze(Entity entity) {
        freeze(entity, false);
    }

    // A freeze cancels every server tick of the entity. The default freeze also clears its hurt
    // timers each tick; keepHurtCooldown uses a separate counter whose veto leaves them untouched.
    // Freezes are counted, so each freeze needs a matching release.
    public static void freeze(Entity entity, boolean keepHurtCooldown) {
        (keepHurtCooldown ? SOFT : HELD).merge(entity.getId(), 1, Integer::sum);
    }

    public static void release(Entity entity) {
        release(entity, false);
    }

    /**
     * Only decrements the counter matching keepHurtCooldown. Releasing an entity that isn't
     * frozen, or passing the other flag, changes nothing.
     */
    public static void release(Entity entity, boolean keepHurtCooldown) {
        (keepHurtCooldown ? SOFT : HELD).computeIfPresent(
                entity.getId(),
                (id, count) -> count <= 1 ? null : count - 1
        );
    }

    public static boolean isFrozen(Entity entity) {
        return HELD.containsKey(entity.getId()) || SOFT.containsKey(entity.getId());
    }

    // Every stacked slow adds a server-tick divisor, and the entity only ticks on multiples of the
    // smallest one. Skipped ticks still count its hurt timers down. Divisors are normalized odd
    // (8 behaves as 9); anything below 2 is ignored.
    public static void slow(Entity entity, int divisor) {
        int period = period(divisor);
        if (entity == null || period < 2) {
            return;
        }
        // compute runs atomically per key, so concurrent slows on one entity don't lose a divisor.
        SLOWED.compute(entity.getId(), (id, held) -> add(held, period));
        pushSlowState(entity);
    }

    public static void unslow(Entity entity, int divisor) {
        int period = period(divisor);
        if (entity == null || period < 2) {
            return;
        }
        SLOWED.computeIfPresent(entity.getId(), (id, held) -> drop(held, period));
        pushSlowState(entity);
    }

    // Reads the divisor mirrored onto the entity's slow-state attachment; 1 when it isn't slowed.
    public static int divisorOf(Entity entity) {
        if (entity == null) {
            return 1;
        }
        SlowState state = entity.getExistingDataOrNull(AwakenedAttachments.SLOW_STATE.get());
        return state == null ? 1 : Math.max(1, state.divisor());
    }

    private static int period(int divisor) {
        // OR-ing in the low bit makes the value odd: 2 becomes 3, 8 becomes 9, and 9 stays 9.
        // Anything below 2 maps to 1, which callers ignore.
        return divisor < 2 ? 1 : divisor | 1;
    }

    private static void pushSlowState(Entity entity) {
        if (entity.level().isClientSide()) {
            return; // only the server writes the attachment
        }
        // Mirrors the smallest held divisor onto the attachment. It is written only when the value
        // changes and removed once no slow remains.
        int divisor = strongest(SLOWED.get(entity.getId()));
        SlowState current = entity.getExistingDataOrNull(AwakenedAttachments.SLOW_STATE.get());

        if (divisor > 1) {
            if (current == null || current.divisor() != divisor) {
                entity.setData(AwakenedAttachments.SLOW_STATE.get(), new SlowState(divisor));
            }
        } else if (current != null) {
            entity.removeData(AwakenedAttachments.SLOW_STATE.get());
        }
    }

    private static int[] add(int[] held, int divisor) {
        if (held == null) {
            return new int[] { divisor };
        }
        int[] next = Arrays.copyOf(held, held.length + 1);
        next[held.length] = divisor;
        return next;
    }

    /**
     * Removes only the first matching copy. An unheld divisor returns the same array. Dropping the
     * last divisor returns null, which removes the map entry.
     */
    private static int[] drop(int[] held, int divisor) {
        int at = -1;
        for (int i = 0; i < held.length; i++) {
            if (held[i] == divisor) {
                at = i;
                break;
            }
        }
        if (at < 0) {
            return held;
        }
        if (held.length == 1) {
            return null;
        }
        int[] next = new int[held.length - 1];
        System.arraycopy(held, 0, next, 0, at);
        System.arraycopy(held, at + 1, next, at, held.length - at - 1);
        return next;
    }

    /**
     * Returns the smallest held divisor, or 1 when none is held.
     */
    private static int strongest(int[] held) {
        if (held == null || held.length == 0) {
            return 1;
        }
        int best = held[0];
        for (int divisor : held) {
            best = Math.min(best, divisor);
        }
        return best;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();

        if (entity.level().isClientSide()) {
            // Client side: skip the ticks SlowMotion marks, keeping hurt timers on real time.
            if (SlowMotion.skipping(entity)) {
                hurtTimersOnRealTime(entity);
                event.setCanceled(true);
            }
            return;
        }

        // Players skip all server-side freeze and slow handling, even if they are in the maps.
        if (entity instanceof Player) {
            return; // players are never frozen or slowed here
        }

        // HELD is checked before SOFT, so an entity frozen both ways still gets its hurt timers
        // cleared.
        if (HELD.containsKey(entity.getId())) {
            // Hard freeze: clear the hurt timers so the frozen entity stays hittable.
            entity.invulnerableTime = 0;
            if (entity instanceof LivingEntity living) {
                living.hurtTime = 0;
            }
            event.setCanceled(true);
            return;
        }

        if (SOFT.containsKey(entity.getId())) {
            event.setCanceled(true);
            return;
        }

        int divisor = strongest(SLOWED.get(entity.getId()));
        // With divisor 3, only ticks where tickCount is 0, 3, 6, … run; the others are cancelled.
        if (divisor > 1 && entity.tickCount % divisor != 0) {
            hurtTimersOnRealTime(entity);
            event.setCanceled(true);
        }
    }

    // Used on skipped ticks: counts the hurt timers down by one, as a normal tick would.
    private static void hurtTimersOnRealTime(Entity entity) {
        // Guarded so the timers stop at zero instead of going negative.
        if (entity.invulnerableTime > 0) {
            entity.invulnerableTime--;
        }
        if (entity instanceof LivingEntity living && living.hurtTime > 0) {
            living.hurtTime--;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Entity ids are only meaningful within one running server, so every freeze and slow is
        // dropped when it stops.
        HELD.clear();
        SOFT.clear();
        SLOWED.clear();
    }
}
