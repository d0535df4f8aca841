/*
 * Defines the Chronokinetic power. The constructor hands the base class its five time abilities
 * and registers the tick-freeze check with the ability gate. Awakening plays a large shimmer burst
 * and two sounds around the player's body.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AbilityGate;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** The Chronokinetic power and its five time abilities. */
public final class ChronokineticPower extends Power {

    public ChronokineticPower() {
        // RewindAbility keeps its histories and glides in instance fields, so they belong to the
        // instance created here.
        super("chronokinetic", List.of(
                new TimeShiftAbility(),
                new FlickerAbility(),
                new StasisAbility(),
                new RewindAbility(),
                new TimeStopAbility()
        ));
        // Register the frozen state with the ability gate.
        AbilityGate.register(TickFreeze::isFrozen);
    }

    @Override
    public int themeColor() {
        return 0xFFE6C34A;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // Raised one block so the burst and sounds centre on the body rather than the feet.
        Vec3 pos = player.position().add(0, 1, 0);
        // At 90 particles with spread 1.0, this is wider than the 30 to 40 particle bursts the
        // abilities use.
        ChronoSupport.shimmer(level, pos, 90, 1.0);
        Fx.sound(level, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.4f);
        Fx.sound(level, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.8f);
    }
}
