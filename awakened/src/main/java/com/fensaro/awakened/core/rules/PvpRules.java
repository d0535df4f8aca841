/*
 * Holds the player-versus-player policy. An incoming-damage listener multiplies ability damage
 * between two different players by the pvpDamage rule. Static checks let other code ask whether a
 * control or harmful effect from a source may land on a player, and whether damage came from
 * another player. Ownership is resolved through EntityOwners, so an owned mob counts as its owner.
 */
package com.fensaro.awakened.core.rules;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.team.EntityOwners;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Player-vs-player policy: damage scaling and hostile effects are separate knobs.
 */
public final class PvpRules {
    private PvpRules() { }

    /** Hooked from {@link ServerRuleEvents}, which owns the game bus for the whole group. */
    static void register(IEventBus gameBus) {
        gameBus.addListener(PvpRules::onIncomingDamage);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Every incoming hit passes through scaled, which returns the amount unchanged whenever
        // the rule does not apply.
        event.setAmount(scaled(event.getEntity(), event.getSource(), event.getAmount()));
    }

    /**
     * Scales only Awakened damage: an ability hit marked by {@link Dmg}, dealt by one player
     * to another. All other damage is returned unchanged.
     */
    public static float scaled(Entity victim, DamageSource source, float amount) {
        double pvp = ServerRules.pvpDamage();
        // Scaling applies only to a marked ability hit by one player on a different player.
        // Example: pvpDamage 0.5 turns 10 into 5, while a self-hit stays 10.
        if (pvp == 1.0 || !(victim instanceof Player) || !Dmg.inAbilityHit()
                || !(source.getEntity() instanceof Player attacker) || attacker == victim) {
            return amount;
        }
        return (float) (amount * pvp);
    }

    /**
     * Should control from this source on this target be blocked? Only when hostile PvP effects
     * are off and the target is a player; then a source owned by someone else is blocked, and
     * a source owned by the target itself or by no one is allowed.
     */
    public static boolean blocksControl(@Nullable Entity source, Entity target) {
        // With hostile effects allowed, or a target that is not a player, nothing is blocked.
        if (ServerRules.pvpHostileEffects() || !(target instanceof Player)) return false;
        if (source == null) return true; // no known source: never a known ally
        // An owner of null counts as no one, so control from an unowned source is allowed.
        UUID owner = EntityOwners.ownerOf(source);
        return owner != null && !owner.equals(target.getUUID());
    }

    /** {@link #blocksControl} with the harmful/helpful split built in. */
    public static boolean blocksEffect(
            @Nullable Entity source, Entity target, MobEffectInstance effect) {
        // Helpful and neutral effects always pass. Only a HARMFUL effect goes through
        // blocksControl.
        return effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && blocksControl(source, target);
    }

    /** Did another player deal this damage? Owned mobs count as the player behind them. */
    public static boolean byAnotherPlayer(@Nullable Entity attacker, Player victim) {
        // A null or unowned attacker, or one owned by the victim, gives false.
        UUID owner = attacker == null ? null : EntityOwners.ownerOf(attacker);
        return owner != null && !owner.equals(victim.getUUID());
    }
}
