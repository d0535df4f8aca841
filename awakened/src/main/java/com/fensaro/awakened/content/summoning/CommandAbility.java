/*
 * Turns the player's aim into an order for all of their minions. If an allowed living target lies
 * inside the aiming cone, every minion drops its hold and the ones able to press an attack take it
 * as their target. Otherwise every minion clears its target and holds at the aimed ground spot.
 * The order is also stored through SummonOrders and shown with particles and a sound, and
 * clearPlayer drops the stored orders before the base cleanup.
 */
package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class CommandAbility extends Ability {

    private static final double AIM_RANGE = 40;
    private static final double FOE_CONE_DEG = 12;

    public CommandAbility() {
        super("command", 6, 3);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        List<Mob> minions = MinionSupport.minionsOf(player);
        if (minions.isEmpty()) return fail(player, "awakened.summon.no_minions");
        ServerLevel level = player.level();

        // The filter keeps out the player, anything Harm forbids hitting and the player's own
        // minions, so aiming at a friendly minion can never make it the attack target.
        LivingEntity foe = AimUtil.aimedLivingCone(player, AIM_RANGE, FOE_CONE_DEG,
                e -> e != player && Harm.allowed(player, e)
                        && !(e instanceof Mob m && SummonAttachments.minion(m).isOwnedBy(player.getUUID())));
        if (foe != null) {
            for (Mob m : minions) {
                // Every minion's hold is cleared, even one that can't attack right now, so the
                // attack order replaces any earlier hold for the whole group.
                MinionSupport.setHolding(m, false);
                if (MinionSupport.canPressAttack(m)) m.setTarget(foe);
            }
            SummonOrders.attack(player, foe);
            marker(level, foe.position().add(0, foe.getBbHeight() * 0.5, 0), true);
            Fx.sound(level, player.position(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.4f, 1.6f);
        } else {
            Vec3 spot = MinionSupport.groundSpot(player, AIM_RANGE);
            for (Mob m : minions) {
                // A live target stops MinionFollowGoal from running, so clearing the target first
                // lets the hold order take over movement.
                m.setTarget(null);
                MinionSupport.setHolding(m, spot);
            }
            SummonOrders.hold(player, spot);
            marker(level, spot.add(0, 0.1, 0), false);
            Fx.sound(level, player.position(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                    SoundSource.PLAYERS, 0.6f, 0.6f);
        }
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        SummonOrders.clear(player);
        super.clearPlayer(player);
    }

    private void marker(ServerLevel level, Vec3 at, boolean attack) {
        if (attack) {
            Fx.burst(level, ParticleTypes.SCULK_SOUL, at, 16, 0.3, 0.02);
            Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, at, 8, 0.25, 0.02);
        } else {
            Fx.disk(level, ParticleTypes.SCULK_SOUL, at, 1.4);
        }
    }
}
