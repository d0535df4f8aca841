package com.fensaro.awakened.content.gamma;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gamma: the rage snowball. Hits taken, hits landed and kills feed {@link Rage}, which swells the
 * body and its buffs and thins incoming damage; Thunderclap spends nothing of it but scales with it.
 * The resource bar is the rage itself.
 */
public final class GammaPower extends Power {
    public GammaPower() {
        super("gamma", List.of(new ThunderclapAbility()));
    }

    @Override public int themeColor() { return 0xFF54B824; }
    @Override public int signatureSlot() { return 0; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        GammaBeats.tick(player);
        // Only real rage movement re-sends the dashboard; growth easing alone does not.
        if (Rage.tick(player, data)) {
            Rage.broadcast(player, data);
            PowerService.sync(player);
        }
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        return super.onIncomingDamage(player, source, amount) * Rage.incomingMultiplier(PowerService.data(player));
    }

    @Override
    public void onDamageTaken(ServerPlayer player, DamageSource source, float amount) {
        Rage.onDamageTaken(player, PowerService.data(player), source, amount);
    }

    @Override
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim) {
        Rage.onDamageDealt(attacker, PowerService.data(attacker));
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        Rage.onKill(killer, PowerService.data(killer));
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        GammaBeats.clear(player);
        Rage.clear(player);
    }

    @Override public boolean hasResourceBar() { return true; }
    @Override public int resourceBarColor() { return themeColor(); }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return Rage.rage(data);
    }
}
