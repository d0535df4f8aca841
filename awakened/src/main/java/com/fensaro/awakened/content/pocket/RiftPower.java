/*
 * Bundles the Rift abilities under the id "pocket" and, at construction, registers a
 * power-suppression check and a teleport guard, both from DomainManager. A kill counts as the
 * "rift_exile" feat only when the victim was exiled by that killer, and awakening plays portal
 * particles and sounds at the player.
 */
package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.TeleportGuard;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The pocket-dimension power: the rift, the blink, the recursive drop, the
 * surfacing and the domain expansion.
 */
public final class RiftPower extends Power {

    public RiftPower() {
        super("pocket", List.of(
            new RiftAbility(),
            new RiftBlinkAbility(),
            new RecursiveDropAbility(),
            new SurfaceAbility(),
            new DomainExpansionAbility()
        ));
        // These registrations run inside the constructor, so the suppression check and dome-shell
        // guard only take effect once a RiftPower has been built.
        PowerSuppression.register(DomainManager::isSealedByForeignDome);
        // Teleports may not cross a domain dome's shell.
        TeleportGuard.register(DomainManager::crossesDomeShell);
    }

    /**
     * The same violet as RiftFx's RIFT_VIOLET (0x8A4FFF), with a full alpha byte in front.
     */
    @Override public int themeColor()     { return 0xFF8A4FFF; }
    @Override public int signatureSlot()  { return 0; }

    /**
     * Both checks must pass: RiftSpace must record this killer's UUID as the victim's exiler, and
     * Foes must credit the defeat to them.
     */
    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        // Slaying a creature this killer exiled into the rift counts as a feat.
        if (RiftSpace.isExiledBy(victim, killer.getUUID()) && Foes.defeatedBy(victim, killer)) {
            QuestSystem.feat(killer, "rift_exile");
        }
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // One block above the feet, a point used for the reverse-portal burst and both sounds,
        // while the denser portal burst starts at the eyes.
        Vec3 at = player.position().add(0, 1, 0);
        Fx.burst(level, ParticleTypes.PORTAL, player.getEyePosition(), 120, 1.0, 0.8);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, at, 40, 0.8, 0.3);
        Fx.sound(level, at, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.45f, 0.7f);
        Fx.sound(level, at, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 0.8f);
    }
}
