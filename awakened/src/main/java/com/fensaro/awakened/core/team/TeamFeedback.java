package com.fensaro.awakened.core.team;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.AbilityFeedback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Proof to the attacker that the hit did not land. Without it, a blocked attack looks broken to the person who threw
 * it: no effect, no sound, no message. The message goes to the owner, not to whatever entity connected.
 */
public final class TeamFeedback {
    private TeamFeedback() {}

    /** At most one message a second per owner. */
    private static final long COOLDOWN_TICKS = 20;
    /**
     * Maps each owner to the game tick when their quiet period ends. Entries stay until forget
     * removes them.
     */
    private static final Map<UUID, Long> SPOKEN = new ConcurrentHashMap<>();

    public static void blocked(Entity attacker, Entity victim) {
        // Runs only in a server level, so nothing happens on a client.
        if (!(victim.level() instanceof ServerLevel level)) return;
        // A summon's or projectile's block is credited to its player. With no owner, there is no
        // sound, burst or message.
        UUID ownerId = EntityOwners.ownerOf(attacker);
        if (ownerId == null) return;

        long now = level.getGameTime();
        Long quietUntil = SPOKEN.get(ownerId);
        // A message at tick 1000 sets quiet until 1020. A block at 1019 does nothing, while one at
        // 1020 speaks again. The sound and particles are gated too.
        if (quietUntil != null && now < quietUntil) return;
        SPOKEN.put(ownerId, now + COOLDOWN_TICKS);

        // A sound and a flicker where it broke, so the player sees it was blocked.
        Fx.sound(level, victim.position(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.5F, 1.5F);
        Fx.burst(level, ParticleTypes.CRIT, victim.position().add(0, victim.getBbHeight() * 0.6, 0), 4, 0.25, 0.02);

        // If the owner is offline, the sound and burst still play, but nobody gets a message.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) AbilityFeedback.fail(owner, "awakened.feedback.teammate");
    }

    /** Drops the player's message cooldown. */
    public static void forget(UUID player) {
        SPOKEN.remove(player);
    }
}
