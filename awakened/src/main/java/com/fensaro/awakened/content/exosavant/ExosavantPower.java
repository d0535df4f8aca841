package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Exo-Savant: a built suit of exo pieces ({@link ExoPiece}) summoned by the chip. The suit flies
 * ({@link ExoFlight}), analyses and tags foes ({@link ExoAnalysis}, {@link ExoTags}) and carries a
 * once-per-recharge failsafe ({@link Failsafe}). Kit in unlock order: Chest Beam and the Artillery
 * Barrage signature. The secondary key opens the exo wheel on the client.
 */
public final class ExosavantPower extends Power {
    public ExosavantPower() {
        super("exosavant", List.of(
                new ChestBeamAbility(),          // 5
                new ArtilleryBarrageAbility())); // 13
    }

    @Override public int themeColor() { return 0xFF4FC3F7; }
    @Override public int signatureSlot() { return 1; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        ExoSuit.update(player, data);
        ExoFlight.tick(player, data);
        ExoAnalysis.tick(player, data);
        ExoTags.tick(player);
        ExoVisualState.sync(player, data);
    }

    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        return Failsafe.intercept(player, super.onIncomingDamage(player, source, amount));
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        ExoFlight.syncPref(player, data);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        Fx.sphereShell(player.level(), ExoFx.dust(), player.position().add(0, 1, 0), 1.2, 40);
        Fx.sound(player.level(), player.position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1.6f);
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        ExoFlight.land(player);
        ExoSuit.dropPerks(player);
        ExoAnalysis.clear(player);
        ExoDeploy.clear(player);
        ExoTags.clear(player);
        ExoVisualState.clear(player);
    }
}
