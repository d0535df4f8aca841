package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Ability;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;

/**
 * Possession: take control of the aimed minion, or the nearest one when none is aimed (see {@link PossessControl}).
 * Active while the player is piloting; clearing the player ends the possession.
 */
public final class PossessAbility extends Ability {
    /**
     * Range for the aimed pick only; the nearest-minion fallback is limited by the query box
     * instead.
     */
    private static final double AIM_RANGE = 48.0;

    public PossessAbility() { super("possess", 25F, 10); }

    @Override public boolean activate(ServerPlayer player) {
        // One possession at a time: a second activation fails instead of switching bodies.
        if (PossessControl.isPiloting(player)) return fail(player, "awakened.fail.busy");
        Mob minion = MinionSupport.aimedMinion(player, AIM_RANGE);
        // The fallback prefers a raised minion over a closer conjured one.
        if (minion == null) minion = MinionSupport.nearestMinion(player); // nothing aimed — fall back to the nearest minion.
        if (minion == null) return fail(player, "awakened.summon.no_minions");
        if (player.level() instanceof ServerLevel sl) {
            Fx.burst(sl, ParticleTypes.SCULK_SOUL, player.position().add(0, 1.0, 0), 14, 0.3, 0.02);
            Fx.sound(sl, player.position(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.7F, 0.9F);
        }
        // The effects play at the player's position before control passes to the minion.
        PossessControl.begin(player, minion);
        return true;
    }

    @Override public void serverTick(ServerPlayer player) { PossessControl.tick(player); }
    @Override public boolean isActive(ServerPlayer player) { return PossessControl.isPiloting(player); }
    /**
     * Possession is ended before the base ability state is cleared.
     */
    @Override public void clearPlayer(ServerPlayer player) { PossessControl.end(player, true); super.clearPlayer(player); }
}
