/*
 * Classifies entities for combat rules: whether something fights back, whether it belongs to a
 * given player, and whether a player's hit or kill should count. Parts of multipart entities are
 * resolved to their parent first, and anything marked Inert never fights back.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.team.EntityOwners;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.entity.PartEntity;

public final class Foes {
    public static final int CROWD = 3;

    private Foes() {}

    @Nullable
    public static Entity whole(@Nullable Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    public static boolean fightsBack(@Nullable Entity entity) {
        Entity target = whole(entity);
        if (target instanceof Inert) return false;
        if (target instanceof Player || target instanceof Enemy || target instanceof NeutralMob) return true;
        // Other mobs count when they have a hurt-by targeting goal or a registered ANGRY_AT
        // memory.
        return target instanceof Mob mob && (retaliates(mob) || holdsAGrudge(mob));
    }

    private static boolean retaliates(Mob mob) {
        for (var wrapped : mob.targetSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof HurtByTargetGoal) return true;
        }
        return false;
    }

    private static boolean holdsAGrudge(Mob mob) {
        // REGISTERED holds when the brain has the memory slot at all, even with no current target.
        return mob.getBrain().checkMemory(MemoryModuleType.ANGRY_AT, MemoryStatus.REGISTERED);
    }

    public static boolean counts(ServerPlayer player, @Nullable Entity victim) {
        Entity target = whole(victim);
        // The player, its own pets and entities recorded as owned by it are excluded.
        return fightsBack(target) && !fightsFor(player, target);
    }

    public static boolean countsAsKill(ServerPlayer player, @Nullable Entity victim) {
        Entity target = whole(victim);
        // Players can count as foes but never as kills.
        return !(target instanceof Player) && counts(player, target);
    }

    public static boolean fightsFor(ServerPlayer player, @Nullable Entity entity) {
        if (entity == null) return false;
        if (entity == player) return true;
        if (entity instanceof OwnableEntity ownable && ownable.getOwner() == player) return true;
        // Falls back to the owner registry for entities that are not OwnableEntity or not owned by
        // this player.
        UUID owner = EntityOwners.ownerOf(entity);
        return owner != null && owner.equals(player.getUUID());
    }

    public static boolean threat(@Nullable Entity attacker, Entity self) {
        return attacker != self && fightsBack(attacker);
    }

    public static boolean threat(DamageSource source, Entity self) {
        return threat(source.getEntity(), self);
    }

    public static boolean defeatedBy(@Nullable LivingEntity foe, ServerPlayer player) {
        if (!countsAsKill(player, foe)) return false;
        // countsAsKill is false for null, so foe is non-null from here on.
        if (!foe.isDeadOrDying()) return false;
        Entity.RemovalReason reason = foe.getRemovalReason();
        // A null reason is accepted; any removal reason other than KILLED fails.
        if (reason != null && reason != Entity.RemovalReason.KILLED) return false;
        // Both the kill credit and the last attacking mob must be this player, so a kill finished
        // by someone else is not credited.
        return foe.getKillCredit() == player && foe.getLastHurtByMob() == player;
    }

    public interface Inert {}
}
