package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.stamina.StaminaSystem;

/**
 * The NPC's stamina. Spending records the game time, so regeneration knows
 * how long it has been since the last spend.
 */
public final class NpcStamina {
    private float stamina = StaminaSystem.baseMax();
    /**
     * Far in the past but halved, so subtracting it from a game time stays within long range.
     */
    private long lastSpendTime = Long.MIN_VALUE / 2;

    public float current() {
        return stamina;
    }

    public float max() {
        return StaminaSystem.baseMax();
    }

    public float fraction() {
        float max = max();
        return max <= 0 ? 0 : stamina / max;
    }

    /** What the brain asks before picking a move it cannot pay for. */
    public boolean canAfford(float rawCost, String balanceKey) {
        // Uses the same effective cost as spend, so a true answer means spend succeeds if nothing
        // changes in between.
        return stamina >= StaminaSystem.effectiveCost(rawCost, balanceKey);
    }

    public boolean spend(float rawCost, String balanceKey, long gameTime) {
        float cost = StaminaSystem.effectiveCost(rawCost, balanceKey);
        if (stamina < cost) {
            return false;
        }
        stamina -= cost;
        // A zero-cost spend does not reset the regeneration clock, but drain always resets it,
        // even at zero cost.
        if (cost > 0) {
            lastSpendTime = gameTime;
        }
        return true;
    }

    /** Per-tick cost of a held power. */
    public boolean drain(float rawPerTick, String balanceKey, long gameTime) {
        float cost = StaminaSystem.effectiveCost(rawPerTick, balanceKey);
        if (stamina < cost) {
            return false;
        }
        stamina -= cost;
        lastSpendTime = gameTime;
        return true;
    }

    public void regenTick(long gameTime) {
        stamina = StaminaSystem.regenStep(stamina, lastSpendTime, gameTime, max(), StaminaSystem.baseRegenPerSecond());
    }

    public void load(float value) {
        // Clamps the loaded value to between 0 and max.
        stamina = Math.max(0, Math.min(max(), value));
    }
}
