/*
 * Decides whether a body may use its power by asking registered predicates in order, and keeps a
 * per-body attachment mark recording the last answer. Predicates are added through register; test
 * asks them directly, while update compares the live answer with the stored mark. Only when the
 * answer flips does update set or remove the mark, call the power's hooks and sync the player.
 * Messages naming the cause are deduplicated per player UUID in TOLD, which is dropped on logout.
 * release clears the mark without consulting any predicate.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tracks whether a body's power is suppressed. Every condition that can take a body's power away is a predicate
 * registered here, and a body is suppressed while any of them holds.
 */
public final class PowerSuppression {

    /**
     * One condition: the predicate that suppresses a body while it holds, and an optional
     * translation key for the message naming it.
     */
    private record Source(Predicate<LivingEntity> test, @Nullable String reasonKey) {
    }

    /**
     * Copy-on-write, so iterating in cause() never sees a registration that happens at the same
     * moment; order of registration is the order sources are asked.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    /** The reason each body was last told, so a cause that is still in force is not said again. */
    private static final Map<UUID, String> TOLD = new ConcurrentHashMap<>();

    static {
        // Dropping the entry on logout keeps the map from growing with every player who ever
        // joined, and makes a returning player hear the reason again.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> TOLD.remove(event.getEntity().getUUID()));
    }

    private PowerSuppression() {
    }

    /** @see #register(Predicate, String) */
    public static void register(Predicate<LivingEntity> source) {
        register(source, null);
    }

    /**
     * Registers one of the conditions under which a body's power cannot be used.
     *
     * @param reasonKey translation key of the message shown to the player when this cause takes hold, or {@code null}
     *                  for a cause with no message
     */
    public static void register(Predicate<LivingEntity> source, @Nullable String reasonKey) {
        SOURCES.add(new Source(source, reasonKey));
    }

    /**
     * Asks the predicates directly and does not read or change the stored mark, unlike
     * isSuppressed and update.
     */
    public static boolean test(LivingEntity body) {
        return cause(body) != null;
    }

    /** The first registered source that holds for this body, in registration order. */
    @Nullable
    private static Source cause(LivingEntity body) {
        // The first holding source wins, so when several hold, only the earliest registered one's
        // message is shown.
        for (Source source : SOURCES) {
            if (source.test().test(body)) {
                return source;
            }
        }
        return null;
    }

    /** Whether the body is marked suppressed by the last {@link #update}. */
    public static boolean isSuppressed(Entity body) {
        return body != null && Boolean.TRUE.equals(
                body.getExistingDataOrNull(AwakenedAttachments.POWER_SUPPRESSED.get()));
    }

    /**
     * Asks whether the body can use its powers and, if the answer has changed, updates the mark, notifies the power
     * and syncs the player.
     *
     * @param power the body's power, or {@code null} when it has none
     * @return whether the body is suppressed after this call
     */
    public static boolean update(ServerPlayer player, Power power, PowerData data) {
        // A dead player is treated as having no cause, so dying lifts suppression and clears the
        // told reason.
        Source cause = player.isAlive() ? cause(player) : null;
        boolean now = cause != null;
        // Read before any write below, so it is the mark from the previous update and the flip can
        // be detected.
        boolean was = isSuppressed(player);
        if (now) {
            tell(player, cause);
        } else {
            // No cause is in force, so the next one is told again.
            TOLD.remove(player.getUUID());
        }
        // No change in state: nothing is set, no hooks run and no sync is sent, so calling this
        // every tick costs only the predicate checks and a possible message.
        if (now == was) {
            return now;
        }
        if (now) {
            // The mark is written before the hooks run, so isSuppressed already answers true
            // inside onSuppressed.
            player.setData(AwakenedAttachments.POWER_SUPPRESSED.get(), Boolean.TRUE);
            if (power != null) {
                power.clearAbilityState(player);
                power.onSuppressed(player, data);
            }
            // Called only on the transition into suppression, never while it merely stays on.
            TeleportUtil.unwedge(player);
        } else {
            player.removeData(AwakenedAttachments.POWER_SUPPRESSED.get());
            if (power != null) {
                power.onUnsuppressed(player, data);
            }
        }
        // Sent once per flip in either direction, after the mark and the power's state have been
        // changed.
        PowerService.sync(player);
        return now;
    }

    /** Tells the player the cause's reason once, and again only when the reason changes. */
    private static void tell(ServerPlayer player, Source cause) {
        String key = cause.reasonKey();
        // Map.put returns the previous key, so the message is sent when none was stored or a
        // different one was; with the same cause in force on each tick, put returns that key and
        // nothing is sent.
        if (key != null && !key.equals(TOLD.put(player.getUUID(), key))) {
            player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        } else if (key == null) {
            // A cause with no message forgets the stored reason, so a messaged cause that takes
            // over afterwards is told again.
            TOLD.remove(player.getUUID());
        }
    }

    /**
     * Clears the suppressed mark without re-checking the causes, and lets the power know it is usable again.
     */
    public static void release(ServerPlayer player, Power power) {
        // Without the mark there is nothing to release, and onUnsuppressed is not called a second
        // time.
        if (!isSuppressed(player)) {
            return;
        }
        player.removeData(AwakenedAttachments.POWER_SUPPRESSED.get());
        // Forgetting the told reason means the next update that finds a cause will message the
        // player again.
        TOLD.remove(player.getUUID());
        if (power != null) {
            power.onUnsuppressed(player, PowerService.data(player));
        }
    }
}
