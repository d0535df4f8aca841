package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** Aerokinetic - wind. Woosh, Gale Winds, Air Cut, Tornado and Air Removal, plus the Air Cushion passive. */
public final class AeroPower extends Power {

    public static final String ID = "aerokinetic";

    public AeroPower() {
        super(ID, List.of(new WooshAbility(), new GaleWindsAbility(), new AirCutAbility(), new TornadoAbility(),
                new AirRemovalAbility()));
    }

    @Override
    public int themeColor() {
        // Packed ARGB with full alpha.
        return 0xFFBFE8FF;
    }

    /** Woosh (slot 0) is the signature ability. */
    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        // Apply the mastery-scaled Air Cushion fall reduction straight away.
        AirCushion.apply(player, PowerService.data(player));
        // Gale state is sent to the client both on awaken and on login.
        GaleControl.pushSync(player);
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        GaleControl.pushSync(player);
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // Air Cushion is re-applied on every passive tick, so a mastery change updates the fall
        // multiplier without awakening again.
        super.passiveTick(player, data);
        AirCushion.apply(player, data);
        GaleControl.tick(player, data);
        // Synced after GaleControl.tick, so the visual reflects this tick's gliding state.
        AeroVisualState.sync(player);
    }

    @Override
    public void onDeath(ServerPlayer victim, DamageSource source) {
        // Dying clears the gale state so nothing carries over past respawn.
        GaleControl.clear(victim);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Suppression strips only the fall modifier and leaves gale state untouched.
        AirCushion.clear(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        // Switched away from aerokinetic: drop the fall-damage modifier.
        AirCushion.clear(player);
    }
}
