/*
 * Defines the Summoning power under the id "summoning", with five abilities in a fixed order. Each
 * passive tick drives the player's minions through MinionSupport, then advances the shared rise
 * animations in SummonFx. On a kill it first checks the host-kill feat, then may drop a soul orb
 * for the victim. Being replaced or suppressed recalls every minion in the player's level.
 * Awakening plays sculk-soul and soul bursts with the ritual sounds.
 */
package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Summoning ability set: [Summon]→[Recall]→[Command]→[Mass Raise]→[Possess]. */
public final class SummoningPower extends Power {

    public SummoningPower() {
        super(
                "summoning",
                List.of(
                        new SummonAbility(),
                        new RecallAbility(),
                        new CommandAbility(),
                        new MassRaiseAbility(),
                        new PossessAbility()));
    }

    @Override
    public int themeColor() {
        return 0xFF38E1C8;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        // Drive the living minions.
        MinionSupport.tick(player, data);
        // Advance the summon rise animations.
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            // tickAll returns early when the server tick count matches the last one it saw, so
            // rises advance once per server tick even when several summoners call it.
            SummonFx.tickAll(server);
        }
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        // This runs before the harvest checks, so the feat is still credited for victims that
        // yield no soul.
        reportHostKill(killer, victim);
        // Harvest rule: a non-minion mob becomes a soul.
        if (!SummonSouls.harvestable(victim) || !(killer.level() instanceof ServerLevel level)) return;
        // No soul here if the killing blow came from one of the killer's own minions.
        DamageSource last = victim.getLastDamageSource();
        // Only a minion owned by this killer blocks the drop; a blow from another player's minion
        // still lets the killer harvest.
        if (last != null
                && last.getEntity() instanceof Mob m
                && SummonAttachments.minion(m).isOwnedBy(killer.getUUID())) return;
        // The killer's UUID becomes the orb's owner; dropSoul spawns nothing if that player is
        // online and their bank is locked or the type is blacklisted.
        SummonSouls.dropSoul(level, victim, killer.getUUID());
    }

    /** Credits the host-kill feat when the victim is defeated by the killer while at least three minions are out. */
    private static void reportHostKill(ServerPlayer killer, LivingEntity victim) {
        // With only two minions out, no feat is credited.
        if (Foes.defeatedBy(victim, killer) && MinionSupport.count(killer) >= 3) {
            QuestSystem.feat(killer, "summon_host_kill");
        }
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) MinionSupport.recallAllIn(level, player);
    }

    /** Recall the host's minions when suppressed. */
    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        onReplaced(player);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            // One burst centres one block above the feet, the other sits just above the ground.
            Vec3 c = player.position().add(0, 1.0, 0);
            Fx.burst(level, ParticleTypes.SCULK_SOUL, c, 60, 0.6, 0.05);
            Fx.burst(level, ParticleTypes.SOUL, player.position().add(0, 0.1, 0), 30, 0.5, 0.1);
            Fx.sound(
                    level,
                    player.position(),
                    SoundEvents.SOUL_ESCAPE.value(),
                    SoundSource.PLAYERS,
                    1.0F,
                    0.4F);
            Fx.sound(
                    level,
                    player.position(),
                    SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS,
                    1.0F,
                    0.6F);
        }
    }
}
