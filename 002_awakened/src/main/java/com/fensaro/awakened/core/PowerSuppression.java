package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The shared rule behind power suppression: while any registered source contains a body, that body's
 * power is flagged as suppressed, and the flag is cleared once no source contains it any more.
 */
public final class PowerSuppression {

    /**
     * Copy-on-write, so a source can be registered while another thread is iterating in test();
     * that loop then sees the list as it was when it began. This class only ever adds sources.
     */
    private static final List<Predicate<LivingEntity>> SOURCES = new CopyOnWriteArrayList<>();

    private PowerSuppression() {
    }

    /**
     * Adds a source that reports whether it currently contains a body. A body stops being contained
     * simply by no source reporting it.
     */
    public static void register(Predicate<LivingEntity> source) {
        SOURCES.add(source);
    }

    /** True while any source contains this body. */
    public static boolean test(LivingEntity body) {
        for (Predicate<LivingEntity> source : SOURCES) {
            // The first source that reports the body wins and later sources are not asked. With no
            // sources registered, nobody is ever contained.
            if (source.test(body))
                return true;
        }
        return false;
    }

    /** Whether this body currently carries the power-suppressed flag. */
    public static boolean isSuppressed(Entity body) {
        return body != null && Boolean.TRUE.equals(body.getExistingDataOrNull(AwakenedAttachments.POWER_SUPPRESSED.get()));
    }

    /**
     * Brings a player's suppression flag in line with the registered sources. Safe to call every tick:
     * nothing happens unless the state changes. On entering suppression the power's ability state is
     * cleared and it is notified; on leaving, it is notified again. Either change is synced.
     *
     * @return whether the player is suppressed now
     */
    public static boolean update(ServerPlayer player, Power power, PowerData data) {
        // A dead player never counts as suppressed, so dying clears the flag on the next update.
        boolean now = player.isAlive() && test(player);
        boolean was = isSuppressed(player);
        if (now == was)
            return now;

        if (now) {
            // The flag is set before the callbacks run, so isSuppressed already reads true inside
            // them. Ability state is cleared before onSuppressed is notified.
            player.setData(AwakenedAttachments.POWER_SUPPRESSED.get(), true);
            if (power != null) {
                power.clearAbilityState(player);
                power.onSuppressed(player, data);
            }
            // Lift the player out of any block they are wedged in.
            TeleportUtil.unwedge(player);
        } else {
            // The attachment is removed rather than set to false; isSuppressed treats a missing
            // value as not suppressed.
            player.removeData(AwakenedAttachments.POWER_SUPPRESSED.get());
            if (power != null)
                power.onUnsuppressed(player, data);
        }

        // Push the changed flag to the client.
        PowerService.sync(player);
        return now;
    }
}
