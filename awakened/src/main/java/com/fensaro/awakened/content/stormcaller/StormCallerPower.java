package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** The Storm Caller: the five Storm abilities as one power. */
public final class StormCallerPower extends Power {

    public StormCallerPower() {
        // List order sets the slots; signatureSlot 1 refers to the second entry, so reordering
        // changes which ability is the signature.
        super("storm_caller", List.of(
                new LightningStrikeAbility(),
                new TeslaBeamAbility(),
                new UpdraftAbility(),
                new ThunderfallAbility(),
                new TempestAbility()));
    }

    /** Storm Caller theme color. */
    @Override
    public int themeColor() {
        // ARGB with full alpha.
        return 0xFF8FB4FF;
    }

    @Override
    public int signatureSlot() {
        return 1; // Tesla Beam
    }

    /** First acquisition: a harmless lightning bolt on the player plus thunder. */
    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // Zero damage and zero radius: purely visual.
        StormSupport.strike(level, player, player.position(), 0f, 0.0);
        Fx.sound(level, player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1f, 1f);
    }
}
