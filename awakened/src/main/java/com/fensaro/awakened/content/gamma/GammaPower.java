package com.fensaro.awakened.content.gamma;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gamma: the rage snowball. Hits taken, hits landed and kills feed {@link Rage}, which swells the
 * body and its buffs and thins incoming damage; Thunderclap spends nothing of it but scales with it.
 * The resource bar is the rage itself.
 */
public final class GammaPower extends Power {
    private static final int SYNC_EVERY = 5;
    /** Rage last sent with the power data, per player. */
    private static final Map<UUID, Float> SYNCED = new ConcurrentHashMap<>();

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
        if (Rage.tick(player, data)) Rage.broadcast(player, data);
        // The HUD bar reads the synced fraction: resync when it drifted, at most every few ticks,
        // and at once when rage is spent.
        float rage = Rage.rage(data);
        Float synced = SYNCED.get(player.getUUID());
        boolean stale = synced == null || Math.abs(synced - rage) > 0.01f;
        if (stale && (rage == 0f || player.tickCount % SYNC_EVERY == 0)) {
            SYNCED.put(player.getUUID(), rage);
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
        SYNCED.remove(player.getUUID());
    }

    @Override public boolean hasResourceBar() { return true; }
    @Override public int resourceBarColor() { return themeColor(); }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return Rage.rage(data);
    }
}
