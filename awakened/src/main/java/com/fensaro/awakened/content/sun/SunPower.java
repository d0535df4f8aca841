package com.fensaro.awakened.content.sun;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The Sun: strength and size that follow sunlight ({@link Solar}), raised by Solar Ascension. The
 * resource bar shows sun power against its maximum, with the share owed to ascension steps marked.
 */
public final class SunPower extends Power {
    public SunPower() {
        super("sun", List.of(new SolarAscensionAbility()));
    }

    @Override public int themeColor() { return 0xFFFFC23D; }
    @Override public int signatureSlot() { return 0; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        Solar.update(player, data);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Fx.burst(level, AwakenedParticles.SUN_MOTE.get(), player.position().add(0, 1, 0), 60, 0.8, 0.12);
        Fx.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.2f);
    }

    // ---- HUD: sun power over MAX_POWER; the mark is the part the active steps hold up.
    @Override public boolean hasResourceBar() { return true; }
    @Override public int resourceBarColor() { return themeColor(); }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return Solar.normalized(data) / Solar.MAX_POWER;
    }

    @Override
    public float resourceBarMark(ServerPlayer player, PowerData data) {
        return Solar.ascensionMark(player, data) / Solar.MAX_POWER;
    }

    @Override
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return Solar.steps(data);
    }
}
