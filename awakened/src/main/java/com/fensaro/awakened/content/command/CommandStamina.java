package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stamina for Command's rules. Rules that are on, and pending landings, hold stamina against the same bar.
 */
public final class CommandStamina
{
    private CommandStamina () {}

    /**
     * Infinite stamina can always afford any cost.
     */
    public static boolean canAfford (PowerData data, float points)
    { return data.infiniteStamina() || data.stamina() >= points; }

    /** Spends stamina and returns how much was actually there to take. */
    public static float spend (ServerPlayer player, PowerData data, float points)
    {
        // For a non-positive cost or infinite stamina the bar and the last spend time stay
        // untouched.
        if (points <= 0f || data.infiniteStamina()) return 0f;
        // With 5 in the bar and a cost of 8, the bar drops to 0 and 5 is returned.
        float taken = Math.min(points, Math.max(0f, data.stamina()));
        data.setStamina(Math.max(0f, data.stamina() - points));
        data.setLastSpendTime(player.level().getGameTime());
        return taken;
    }

    /**
     * Holding and releasing only sync; the held amount is worked out by activeSum, not stored in
     * the bar.
     */
    public static void hold (ServerPlayer player) { PowerService.sync(player); }

    /** Stamina held by the written rules plus what pending landings paid. */
    public static float activeSum (ServerPlayer player, CommandData rules)
    {
        float total = rules.lockedTotal();
        for (Landings.Landing landing : Landings.of(player.getUUID()))
            total += landing.paid;
        return total;
    }

    public static void release (ServerPlayer player) { PowerService.sync(player); }

    /** Takes the still-held stamina out of the bar again, e.g. after respawning. */
    public static void relock (ServerPlayer player, PowerData data, CommandData rules)
    {
        // The bar is floored at 0, so a hold larger than the bar empties it without going
        // negative.
        float held = activeSum(player, rules);
        if (held <= 0f || data.infiniteStamina()) return;
        data.setStamina(Math.max(0f, data.stamina() - held));
        PowerService.sync(player);
    }
}
