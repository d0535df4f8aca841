/*
 * Ties command rule costs to the player's power data. canAfford and spend charge a price,
 * activeSum totals what active rules and landings hold, and relock takes that total off the bar
 * again. hold and release only sync the data.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stamina bookkeeping for command rules: paying a rule's price, summing
 * the stamina held by active rules and landings, and removing that held
 * amount from the bar again after an outside change.
 */
public final class CommandStamina {

    private CommandStamina() {}

    /** True when the bar covers {@code points} or the player has
     *  infinite stamina. */
    public static boolean canAfford(PowerData data, float points) {
        // Infinite stamina always affords the price; otherwise a bar exactly equal to the price is
        // enough.
        return data.infiniteStamina() || data.stamina() >= points;
    }

    /**
     * Debits {@code points} from the stamina bar.
     *
     * <p>Returns the amount actually taken: a short bar pays what it has.
     * Nothing is taken for a non-positive price or with infinite stamina.
     * The last spend time is refreshed.</p>
     */
    public static float spend(ServerPlayer player, PowerData data, float points) {
        if (points <= 0f || data.infiniteStamina()) return 0f;
        // Example: a bar of 30 and a price of 50 returns 30 and leaves the bar at 0. A negative
        // bar counts as 0 taken.
        float take = Math.min(points, Math.max(0f, data.stamina()));

        data.setStamina(Math.max(0f, data.stamina() - points));

        // The spend time is only refreshed when the early return was not taken.
        data.setLastSpendTime(player.serverLevel().getGameTime());
        return take;
    }

    /** Syncs the player's power data after stamina was locked. */
    public static void hold(ServerPlayer player) {
        PowerService.sync(player);
    }

    /** Total still held by the rules and the player's landings. */
    public static float activeSum(ServerPlayer player, CommandData rules) {
        // The paid amounts of the player's landings are added on top of the rules' locked total.
        float sum = rules.lockedTotal();
        for (Landings.Landing landing : Landings.of(player.getUUID())) {
            sum += landing.paid;
        }
        return sum;
    }

    /** Syncs the player's power data after held stamina was released. */
    public static void release(ServerPlayer player) {
        PowerService.sync(player);
    }

    /** Subtracts the held amount from the bar again, for example after an
     *  outside stamina change, and syncs. */
    public static void relock(ServerPlayer player, PowerData data, CommandData rules) {
        float held = activeSum(player, rules);
        if (held <= 0f || data.infiniteStamina()) return;

        // Example: a bar of 80 with 30 held leaves 50. A held sum larger than the bar clamps it at
        // 0.
        data.setStamina(Math.max(0f, data.stamina() - held));
        PowerService.sync(player);
    }
}
