/*
 * Adapts the kinetic bank to the PowerResource interface, so ability costs are checked, paid and
 * refunded from the bank's meter instead of stamina. Each call reads the player's PowerData. When
 * infiniteStamina is set, every affordability check passes, while spend and refund leave the meter
 * untouched. regenTick adds nothing and no stamina bar is shown.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.power.PowerResource;

import net.minecraft.server.level.ServerPlayer;

/** Kinetic's power resource: costs are paid from the kinetic bank, not from stamina. */
public final class KineticChargeResource implements PowerResource {
    public static final KineticChargeResource INSTANCE = new KineticChargeResource();

    private KineticChargeResource() {}

    @Override
    public float current(ServerPlayer player) {
        return KineticBank.value(PowerService.data(player));
    }

    @Override
    public float max(ServerPlayer player) {
        return KineticBank.max(player);
    }

    @Override
    public boolean canAfford(ServerPlayer player, float cost) {
        PowerData data = PowerService.data(player);
        // canSpend uses >=, so a cost equal to the remaining charge is affordable.
        return data.infiniteStamina() || KineticBank.canSpend(data, cost);
    }

    @Override
    public void spend(ServerPlayer player, float cost) {
        // KineticBank.spend takes at most what the meter holds, so a cost of 30 with 20 left
        // empties it; the amount it returns is dropped.
        if (!PowerService.data(player).infiniteStamina()) KineticBank.spend(player, cost);
    }

    @Override
    public void sustain(ServerPlayer player, float cost) {
        spend(player, cost);
    }

    @Override
    public void refund(ServerPlayer player, float amount) {
        if (PowerService.data(player).infiniteStamina()) return;
        // deposit adds the amount unscaled by regen rate and clamps at the meter's max.
        KineticBank.deposit(player, amount);
    }

    @Override
    public void refuse(ServerPlayer player) {
        AbilityFeedback.fail(player, "awakened.kinetic_charger.no_charge");
    }

    @Override
    public boolean showsStaminaBar() {
        return false;
    }

    @Override
    public void regenTick(ServerPlayer player, PowerData data, float max) {}

    @Override
    public boolean affordable(Fill fill, float cost) {
        // Rebuilds the charge from a snapshot. A fraction of 0.5 with stamina max at base gives
        // 0.5 * 100 = 50, which covers a cost of 40.
        return fill.infinite()
                || fill.resourceFraction() * KineticBank.maxFrom(fill.staminaMax()) >= cost;
    }
}
