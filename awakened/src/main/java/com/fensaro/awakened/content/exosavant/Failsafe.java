package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The chip's emergency failsafe: while enabled, armed (chip worn, mastery {@value #UNLOCK}) and
 * charged, a hit that would kill leaves the wearer at one heart instead, then it recharges for
 * {@value #RECHARGE_TICKS} ticks (the HUD's 90 s stripe).
 */
public final class Failsafe {
    private Failsafe() {}

    private static final String K_ENABLED = "exo_failsafe";
    public static final int UNLOCK = 13;
    private static final int RECHARGE_TICKS = 1800;
    private static final float LEFT_HEALTH = 2f;
    /** Game time until which each player's failsafe is recharging. */
    private static final Map<UUID, Long> RECHARGING = new ConcurrentHashMap<>();

    public static boolean enabled(PowerData data) {
        return data.var(K_ENABLED, 0f) > 0.5f;
    }

    public static void setEnabled(ServerPlayer player, boolean on) {
        PowerData data = PowerService.data(player);
        data.setVar(K_ENABLED, on ? 1f : 0f);
        ExoVisualState.sync(player, data);
        PowerService.sync(player);
    }

    /** The wheel's switch: needs the chip and mastery {@value #UNLOCK}. */
    public static void toggle(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        if (!ExoLoadout.hasPiece(player, ExoPiece.CHIP)) {
            ExoLoadout.refuse(player, "awakened.exo_wheel.need_chip");
            return;
        }
        if (data.masteryLevel() < UNLOCK) return;
        setEnabled(player, !enabled(data));
    }

    /** Enabled, with the chip worn and the mastery to run it. */
    public static boolean armed(ServerPlayer player, PowerData data) {
        return enabled(data) && data.masteryLevel() >= UNLOCK && ExoLoadout.hasPiece(player, ExoPiece.CHIP);
    }

    public static boolean ready(ServerPlayer player) {
        Long until = RECHARGING.get(player.getUUID());
        return until == null || player.level().getGameTime() >= until;
    }

    /** Caps a lethal hit so the wearer survives, when armed and charged; returns the damage to apply. */
    public static float intercept(ServerPlayer player, float amount) {
        float pool = player.getHealth() + player.getAbsorptionAmount();
        if (amount < pool || !armed(player, PowerService.data(player)) || !ready(player)) return amount;
        RECHARGING.put(player.getUUID(), player.level().getGameTime() + RECHARGE_TICKS);
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 3, false, false, true));
        Fx.burst(player.level(), ParticleTypes.TOTEM_OF_UNDYING, player.position().add(0, 1, 0), 40, 0.6, 0.3);
        Fx.sound(player.level(), player.position(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 1.4f);
        return Math.max(0f, pool - LEFT_HEALTH);
    }
}
