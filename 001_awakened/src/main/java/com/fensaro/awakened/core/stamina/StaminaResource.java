/*
 * Exposes the stamina held in a player's PowerData through the PowerResource interface, as one
 * shared instance. Reads, spends, sustained drains, refunds and regeneration go through
 * PowerService and StaminaSystem. The maximum and regen rates come from StaminaSystem, which sums
 * the base value with skill, relic and power bonuses.
 */
package com.fensaro.awakened.core.stamina;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PowerResource;

import net.minecraft.server.level.ServerPlayer;

public final class StaminaResource implements PowerResource {

    public static final StaminaResource INSTANCE = new StaminaResource();

    private StaminaResource() {}

    @Override
    public float current(ServerPlayer player) {
        return PowerService.data(player).stamina();
    }

    @Override
    public float max(ServerPlayer player) {
        return StaminaSystem.max(player);
    }

    @Override
    public boolean canAfford(ServerPlayer player, float cost) {
        return StaminaSystem.canAfford(PowerService.data(player), cost);
    }

    @Override
    public void spend(ServerPlayer player, float cost) {
        PowerData data = PowerService.data(player);
        // Infinite stamina skips only the deduction. A positive cost still stamps the spend time,
        // which holds off regeneration for the delay that regenStep checks.
        if (!data.infiniteStamina()) data.setStamina(data.stamina() - cost);
        if (cost > 0) data.setLastSpendTime(player.serverLevel().getGameTime());
    }

    @Override
    public void sustain(ServerPlayer player, float cost) {
        // Unlike spend, the sustained drain goes through drainSustained, which floors stamina at
        // zero and stamps the spend time even when infinite stamina is off and the cost is zero.
        StaminaSystem.drainSustained(PowerService.data(player), player.serverLevel().getGameTime(), cost);
    }

    @Override
    public void refund(ServerPlayer player, float amount) {
        if (amount <= 0.0F) return;
        PowerData data = PowerService.data(player);
        float max = StaminaSystem.max(player);
        // At or above max the refund is dropped and no sync is sent. Otherwise the sum is capped,
        // so refunding 5 at 48 of 50 gives 50.
        if (data.stamina() >= max) return;
        data.setStamina(Math.min(max, data.stamina() + amount));
        PowerService.sync(player);
    }

    @Override
    public void refuse(ServerPlayer player) {
        PowerService.feedback(player, 0);
    }

    @Override
    public boolean showsStaminaBar() {
        return true;
    }

    @Override
    public void regenTick(ServerPlayer player, PowerData data, float max) {
        StaminaSystem.regenTick(data, player.serverLevel().getGameTime(), max,
                StaminaSystem.regenPerSecond(player));
    }

    @Override
    public boolean affordable(PowerResource.Fill read, float cost) {
        // Reads a Fill snapshot instead of live PowerData, but applies the same rule as canAfford:
        // infinite passes, otherwise stamina must cover the cost.
        return read.infinite() || read.stamina() >= cost;
    }
}
