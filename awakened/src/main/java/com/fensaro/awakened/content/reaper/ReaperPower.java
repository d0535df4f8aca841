package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Reaper: souls reaped from kills ({@link ReaperSouls}) build a kept soul bank that raises health,
 * offense and the aura tier ({@link ReaperScaling}). Kit in unlock order: Soul Bolt, Spectral
 * Drift, Soul Tether, Wailing Souls and the Death Mark signature. The secondary key drives the aura
 * ({@link ReaperAura}) through its own packets.
 */
public final class ReaperPower extends Power {
    public ReaperPower() {
        super("reaper", List.of(
                new SoulBoltAbility(),       // 0
                new SpectralDriftAbility(),  // 3
                new SoulTetherAbility(),     // 5
                new WailingSoulsAbility(),   // 7
                new DeathMarkAbility()));    // 10
    }

    @Override public int themeColor() { return 0xFF5FC8E0; }
    @Override public int signatureSlot() { return 4; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        ReaperState.update(player, data);
        ReaperAura.tick(player, data);
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        ReaperSouls.reap(killer, victim);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 c = player.position().add(0, 1.0, 0);
        ReaperFx.milestoneIgnite(level, c, player.position().add(0, 0.1, 0));
        Fx.sound(level, player.position(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2f, 0.6f);
    }
}
