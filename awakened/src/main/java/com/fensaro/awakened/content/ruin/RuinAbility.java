package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;

/**
 * Shared plumbing for the ruin kit: scaled magnitudes, the busy check, and the per-tick stamina
 * drain for held lines.
 */
abstract class RuinAbility extends Ability {

    protected RuinAbility(String id, float staminaCost, int unlockLevel) {
        super(id, staminaCost, unlockLevel);
    }

    /** Any number the kit reads, scaled by the player's ability power. */
    protected static double powered(AbilityScaling.Entry tuning, ServerPlayer player) {
        // The entry maps the player's ability power to this tuning value, so every magnitude in
        // the kit grows with the same stat.
        return tuning.perPointValue(MasteryScaling.abilityPower(player));
    }

    /** The same, rounded for things counted in blocks, charges, or ticks. */
    protected static int poweredCount(AbilityScaling.Entry tuning, ServerPlayer player) {
        // Math.round on a double gives a long, rounding half up, so 2.5 becomes 3 and 2.4 becomes
        // 2.
        return (int) Math.round(powered(tuning, player));
    }

    /**
     * Whether any ruin ability is currently active for the player. Abilities that answer
     * {@code true} from {@link #yieldToPress} do not count as busy.
     */
    protected static boolean busy(ServerPlayer player) {
        Power ruin = PowerRegistry.get("ruin");
        // With no ruin power registered there is nothing that could be active.
        if (ruin == null) {
            return false;
        }
        for (Ability ability : ruin.abilities()) {
            // Abilities that are not RuinAbility always count as busy while active; only ruin
            // abilities can opt out through yieldToPress.
            if (ability.isActive(player)
                    && !(ability instanceof RuinAbility run && run.yieldToPress(player))) {
                return true;
            }
        }
        return false;
    }

    /** Whether this ability, while active, lets another press go through. */
    protected boolean yieldToPress(ServerPlayer player) {
        return false;
    }

    /**
     * Pays one tick of a held line's upkeep. Returns {@code false} without draining when the
     * player cannot afford it; infinite stamina always passes. Syncs every third tick.
     */
    protected static boolean drainTick(ServerPlayer player, float cost, int tickCount) {
        PowerData data = PowerService.data(player);
        if (data.infiniteStamina()) {
            return true;
        }
        // Stamina exactly equal to the cost still pays.
        if (data.stamina() < cost) {
            return false;
        }
        StaminaSystem.drainSustained(data, player.level().getGameTime(), cost);
        // Ticks 0, 3, 6 and so on sync; drains in between reach the client on the next synced
        // tick.
        if (tickCount % 3 == 0) {
            PowerService.sync(player);
        }
        return true;
    }

    /** The close beat of {@link #drainTick}: the line was released because there was nothing left. */
    protected static void ranDry(ServerPlayer player) {
        PowerService.feedback(player, 0);
        PowerService.sync(player);
    }

    /** How a held line's two numbers are shown together. */
    protected static String holdCostLabel(float press, float perTick) {
        // Per-tick upkeep is shown per second at 20 ticks a second: press 12.4 and 0.25 per tick
        // show as "12 + 5/s".
        return Math.round(press) + " + " + Math.round(perTick * 20f) + "/s";
    }
}
