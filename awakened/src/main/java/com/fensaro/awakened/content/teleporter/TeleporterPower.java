package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** The power definition — the teleporter's abilities in slot order, colour and awakening effect. */
public final class TeleporterPower extends Power {
    public TeleporterPower() {
        // List order is slot order; signatureSlot 0 depends on Blink staying first.
        super("teleporter", List.of(
                new BlinkAbility(),
                new PhaseStrikeAbility(),
                new SmokeVeilAbility(),
                new VanishingDropAbility(),
                new PhantomFlurryAbility()
        ));
    }

    @Override
    public int themeColor() {
        // ARGB form of TeleFx.VOID (0xB07AFF) with full alpha, keeping the power's colour on the
        // same tint.
        return 0xFFB07AFF;
    }

    // Blink is the teleporter's signature.
    @Override public int signatureSlot() { return 0; }

    // Never handed out by a random roll.
    @Override public boolean rollable() { return false; }

    /** The awakening moment: a burst of portal and witch particles with a teleport sound. */
    @Override
    public void onAwaken(net.minecraft.server.level.ServerPlayer player) {
        // Purely cosmetic; it grants nothing and does not move the player.
        ServerLevel level = player.level();
        Fx.burst(level, net.minecraft.core.particles.ParticleTypes.PORTAL,
                player.getEyePosition(), 90, 0.9, 0.6);
        Fx.burst(level, net.minecraft.core.particles.ParticleTypes.WITCH,
                player.position().add(0, 1, 0), 25, 0.6, 0.2);
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.8f);
    }
}
