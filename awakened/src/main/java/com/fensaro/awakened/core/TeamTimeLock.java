package com.fensaro.awakened.core;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Side checks for a player's time lock: whether it catches an opposed player,
 * and which caught entities flow with the caster instead of holding.
 */
public final class TeamTimeLock {

    private TeamTimeLock() {
    }

    /**
     * Would this lock catch anyone: a living player other than the caster, in
     * the fight and not on the caster's side.
     */
    public static boolean engaged(ServerPlayer caster, Iterable<? extends Entity> caught) {
        for (Entity entity : caught) {
            // A player counts only if alive, not the caster, in creative or spectator mode
            // neither, and not on the caster's side.
            if (!(entity instanceof Player target) || target == caster || !target.isAlive()
                    || !inFight(target) || sameSide(caster, target)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * A living entity, other than the caster and anything carrying the caster,
     * that is on the caster's side. Players only count while in the fight.
     */
    public static boolean allied(ServerPlayer caster, Entity entity) {
        // Anything carrying the caster, at any depth of stacking, is excluded, so the caster's own
        // mount never counts as allied.
        if (entity == caster || !(entity instanceof LivingEntity) || !entity.isAlive()
                || entity.hasIndirectPassenger(caster)) {
            return false;
        }
        // A creative or spectator player is never allied, even on the caster's team.
        if (entity instanceof Player target && !inFight(target)) {
            return false;
        }
        return sameSide(caster, entity);
    }

    /**
     * Same side when the caster may not harm the entity, or the entity fights
     * for the caster.
     */
    public static boolean sameSide(ServerPlayer caster, Entity entity) {
        // Any entity the caster may not harm counts as the same side, whether or not it fights for
        // the caster.
        return !Harm.allowed(caster, entity) || Foes.fightsFor(caster, entity);
    }

    /** Shows a teammate player the message {@code key}, naming the caster, on the action bar. */
    public static void tellHeld(ServerPlayer caster, Entity ally, String key) {
        if (ally instanceof ServerPlayer teammate) {
            // true sends the message to the action bar. Non-player allies are ignored.
            teammate.displayClientMessage(Component.translatable(key, caster.getDisplayName()), true);
        }
    }

    private static boolean inFight(Player player) {
        return !player.isSpectator() && !player.isCreative();
    }
}
