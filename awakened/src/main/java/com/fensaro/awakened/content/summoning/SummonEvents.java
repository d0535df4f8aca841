/*
 * Connects summoned minions to game events through listeners on the game bus, and also brings in
 * SummonChain and SummonMounts and a "summoning" allegiance lookup. Targeting, damage and harmful
 * effects all ask MinionSupport.alliedSummonForbidden, and a blocked case is cancelled or refused.
 * Minion state is read through SummonAttachments.minion, so a mob without the attachment counts as
 * not a minion. A harvestable non-player killed by a minion drops a soul for the minion's owner,
 * unless that owner is online and suppressed. If the owner was piloting the killer, a quest feat
 * is also recorded.
 */
package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.team.EntityOwners;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Game-bus event handlers for summoned minions: ally rules, damage scaling, the spawn chain,
 * conversions, dimension changes and soul drops.
 */
public final class SummonEvents {

    private SummonEvents() {
    }

    /**
     * Must be called on the game bus, not the mod bus, because every listener here handles a
     * game-bus event.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(SummonEvents::onJoin);
        gameBus.addListener(SummonEvents::onChangeTarget);
        gameBus.addListener(SummonEvents::onDeath);
        gameBus.addListener(SummonEvents::onIncomingDamage);
        gameBus.addListener(SummonEvents::onEffectApplicable);
        gameBus.addListener(SummonEvents::onMobGriefing);
        gameBus.addListener(SummonEvents::onConverted);
        gameBus.addListener(SummonEvents::onChangedDimension);
        // Shears cannot be used on minions.
        gameBus.addListener(SummonEvents::onEntityInteractSpecific);
        gameBus.addListener(SummonEvents::onEntityInteract);
        // SummonChain's pre-tick and post-tick window is what decides who adopts a mob in onJoin.
        SummonChain.register(gameBus);
        SummonMounts.register(gameBus);
        // The shared "who's on my team" lookup for summoned allies.
        EntityOwners.register("summoning",
                e -> e instanceof Mob mob ? MinionSupport.allegianceOwner(mob) : null);
    }

    /** Minions left in the previous dimension are recalled. */
    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // getLevel can return null for the dimension left behind. A null level and a recall of
        // zero minions both end here without a message.
        ServerLevel from = player.level().getServer().getLevel(event.getFrom());
        if (from == null || MinionSupport.recallAllIn(from, player) == 0) {
            return; // nothing was left behind
        }
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(
                Component.translatable("awakened.summon.dimension_recall"), true);
    }

    private static boolean isMinion(Entity target) {
        return target instanceof Mob mob && SummonAttachments.minion(mob).isMinion();
    }

    /** Shearing a minion is cancelled. */
    private static void onEntityInteractSpecific(
            PlayerInteractEvent.EntityInteractSpecific event) {
        // Shears can reach an entity through both interact events, so each one is cancelled
        // separately.
        if (event.getItemStack().is(Items.SHEARS) && isMinion(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** Shearing a minion is cancelled. */
    private static void onEntityInteract(
            PlayerInteractEvent.EntityInteract event) {
        if (event.getItemStack().is(Items.SHEARS) && isMinion(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins and entities that are not mobs are ignored.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (SummonAttachments.minion(mob).isMinion()) {
            // Ally goals are checked every time a minion joins, including after it loads from
            // disk.
            MinionSupport.ensureAllyGoals(mob);
            return;
        }
        // Only fresh spawns can be adopted; a mob loaded from disk keeps its allegiance.
        if (!event.loadedFromDisk()) {
            SummonChain.adoptIfSummonedByMinion(mob);
        }
    }

    private static void onChangeTarget(LivingChangeTargetEvent event) {
        // Cancelling keeps the mob's current target, so an allied summon never switches to a
        // target it is forbidden to attack.
        if (event.getEntity() instanceof Mob mob
                && MinionSupport.alliedSummonForbidden(mob, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        if (!SummonSouls.harvestable(victim)) {
            return; // no soul to harvest
        }
        // Only deaths whose causing entity is a minion mob count. A mob that is not a minion drops
        // nothing.
        if (event.getSource().getEntity() instanceof Mob killer
                && SummonAttachments.minion(killer).isMinion()) {
            UUID ownerId = SummonAttachments.minion(killer).owner();
            // With no owner UUID, or with the owner offline, owner is null and the soul still
            // drops. Only an online, suppressed owner gets nothing.
            ServerPlayer owner = ownerId == null ? null
                    : level.getServer().getPlayerList().getPlayer(ownerId);
            // A suppressed owner harvests nothing.
            if (owner == null || !PowerSuppression.isSuppressed(owner)) {
                // The orb receives the owner's UUID, so it homes to that owner whenever they come
                // within range.
                SummonSouls.dropSoul(level, victim, ownerId);
                reportPilotKill(level, killer, ownerId, victim);
            }
        }
    }

    /** Quest feat when the owner's piloted minion kills one of the owner's foes. */
    private static void reportPilotKill(ServerLevel level, Mob killer, UUID ownerId,
                                        LivingEntity victim) {
        // Looks the owner up again and leaves when they are offline or the victim does not count
        // as their foe.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null || !Foes.countsAsKill(owner, victim)) {
            return;
        }
        // Compared by identity: only the exact minion the owner is piloting earns the feat.
        if (PossessControl.piloted(owner) == killer) {
            QuestSystem.feat(owner, "summon_pilot_kill");
        }
    }

    /** Allied summons cannot apply harmful effects to targets they may not attack. */
    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Effects that are not harmful pass without any allegiance check.
        if (event.getEffectInstance().getEffect().value()
                .getCategory() != MobEffectCategory.HARMFUL) {
            return;
        }
        // Covers effects applied directly by an allied mob and those applied by something it owns,
        // such as a projectile.
        Mob summon = alliedSummonBehind(event.getEffectSource());
        if (summon != null && MinionSupport.alliedSummonForbidden(summon, event.getEntity())) {
            event.setResult(MobEffectEvent.Applicable
                    .Result.DO_NOT_APPLY);
        }
    }

    /** The allied summon behind an entity: the entity itself or the mob that owns it, else null. */
    private static Mob alliedSummonBehind(Entity entity) {
        // A non-null allegiance owner is what marks an allied summon. The mob itself is checked
        // before its owner.
        if (entity instanceof Mob mob && MinionSupport.allegianceOwner(mob) != null) {
            return mob;
        }
        if (entity instanceof TraceableEntity traceable
                && traceable.getOwner() instanceof Mob shooter
                && MinionSupport.allegianceOwner(shooter) != null) {
            return shooter;
        }
        return null;
    }

    /** Allied summons and what they own do not grief. */
    private static void onMobGriefing(EntityMobGriefingEvent event) {
        // Only switches griefing off when it was allowed, and never switches it on.
        if (event.canGrief() && alliedSummonBehind(event.getEntity()) != null) {
            event.setCanGrief(false);
        }
    }

    /** A converted minion keeps its minion state. */
    private static void onConverted(LivingConversionEvent.Post event) {
        if (event.getEntity() instanceof Mob original
                && event.getOutcome() instanceof Mob outcome) {
            MinionData data = SummonAttachments.minion(original);
            if (data.isMinion()) {
                // The outcome is a new entity, so the minion data is copied onto it. It is made
                // persistent, and its stored scaling and ally goals are applied again.
                outcome.setData(SummonAttachments.MINION, data);
                outcome.setPersistenceRequired();
                MinionSupport.applyStoredScaling(outcome);
                MinionSupport.ensureAllyGoals(outcome);
            }
        }
    }

    /** Allied summons cannot hurt forbidden targets; otherwise their damage gets the power bonus. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof Mob source)) {
            return;
        }
        // The forbidden check runs first, so a blocked hit never reaches the bonus.
        if (MinionSupport.alliedSummonForbidden(source, event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        float bonus = SummonAttachments.minion(source).powerBonus();
        // The small threshold skips a near-zero bonus. With a bonus of 0.25, an 8-point hit
        // becomes 10.
        if (bonus > 0.0001F) {
            event.setAmount(event.getAmount() * (1.0F + bonus));
        }
    }
}
