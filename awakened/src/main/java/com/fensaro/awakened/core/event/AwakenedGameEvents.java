package com.fensaro.awakened.core.event;

import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.stamina.StaminaResource;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Game-bus event handlers: combat, ticking, player lifecycle. */
public final class AwakenedGameEvents {
    private AwakenedGameEvents() {}

    /** How often to resync stamina while it's recharging — lower = smoother, more packets. */
    private static final int STAMINA_SYNC_INTERVAL = 3;

    /**
     * Players who reached the awaken threshold while already dying — awakening is deferred
     * to their respawn.
     */
    private static final java.util.Set<UUID> PENDING_AWAKEN = new java.util.HashSet<>();

    /** Damage share passed to the ledger to decide which contributors get kill credit. */
    private static final float KILL_CREDIT_FRACTION = 0.30f;

    /**
     * Each listener's event type comes from its method parameter. A handler not registered here
     * never runs.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(AwakenedGameEvents::onLivingDamage);
        gameBus.addListener(AwakenedGameEvents::onIncomingDamage);
        gameBus.addListener(AwakenedGameEvents::onPlayerTick);
        gameBus.addListener(AwakenedGameEvents::onLogin);
        gameBus.addListener(AwakenedGameEvents::onRespawn);
        gameBus.addListener(AwakenedGameEvents::onLogout);
        gameBus.addListener(AwakenedGameEvents::onDeath);
        gameBus.addListener(AwakenedGameEvents::onBreakSpeed);
        gameBus.addListener(AwakenedGameEvents::onChangedDimension);
        // Every power's cooldowns are cleared once the server stops.
        gameBus.addListener((ServerStoppedEvent e) -> PowerRegistry.all().forEach(Power::clearAllCooldowns));
        // Entering spectator clears any held ability state.
        gameBus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, AwakenedGameEvents::onGameModeChange);
        // When a player starts tracking another player, resend that player's held animation.
        gameBus.addListener(AwakenedGameEvents::onStartTracking);
    }

    /**
     * Both the watcher and the tracked entity must be server players.
     */
    private static void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer watcher
                && e.getTarget() instanceof net.minecraft.server.level.ServerPlayer target) {
            com.fensaro.awakened.core.PowerService.resendHeldAnimation(watcher, target);
        }
    }

    private static void onChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent
            .PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        Power power = PowerRegistry.get(com.fensaro.awakened.core.data.AwakenedAttachments.get(player).powerId());
        // Players without a power return here, so their limb glow is not cleared.
        if (power == null) return;
        // getLevel() yields null when the origin dimension is not loaded, and then the power hook
        // is skipped.
        net.minecraft.server.level.ServerLevel from = player.level().getServer().getLevel(event.getFrom());
        if (from != null) power.onDimensionChange(player, from);
        // Reset the limb glow so it isn't carried into the new dimension.
        com.fensaro.awakened.core.glow.LimbGlow.clear(player);
    }

    /** Lets the player's power modify block-break speed, unless suppressed. */
    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        com.fensaro.awakened.core.data.PowerData data =
                com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        if (!data.hasPower()) return;
        var power = PowerRegistry.get(data.powerId());
        if (power == null || PowerSuppression.isSuppressed(player)) return;
        float modified = power.modifyBreakSpeed(player, event.getNewSpeed());
        // The speed is written back only when the power actually changed it.
        if (modified != event.getNewSpeed()) event.setNewSpeed(modified);
    }

    /**
     * Post-mitigation hooks: near-death awakening and the victim's power, then damage recording
     * and the attacker's power. Mob deaths are credited to every player who contributed enough
     * damage (see {@link #onDeath}), not just the finisher.
     */
    private static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim instanceof ServerPlayer player) {
            com.fensaro.awakened.core.data.PowerData data =
                    com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
            // Awaken at the health threshold; players who are already dying are queued
            // until their respawn.
            if (!data.awakened()
                    && player.getHealth() <= com.fensaro.awakened.Config.AWAKEN_HEALTH_THRESHOLD.get()
                    && com.fensaro.awakened.core.rules.AwakeningRules.mayAwaken(player, event.getSource())) {
                // Awakening a player mid-death is not attempted. The UUID waits in PENDING_AWAKEN
                // until onRespawn or onLogout removes it.
                if (player.isDeadOrDying()) PENDING_AWAKEN.add(player.getUUID());
                else com.fensaro.awakened.core.PowerService.awaken(player);
            }
            Power power = data.hasPower() ? PowerRegistry.get(data.powerId()) : null;
            // Fully absorbed hits (zero damage after mitigation) do not reach onDamageTaken.
            if (power != null && event.getNewDamage() > 0 && !PowerSuppression.isSuppressed(player)) {
                power.onDamageTaken(player, event.getSource(), event.getNewDamage());
            }
        }
        // Self-damage is excluded, so a player never records damage against or triggers
        // onDealDamage on themselves.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && attacker != victim) {
            // Record damage against non-player victims so kill rewards can be shared.
            if (!(victim instanceof Player)) {
                com.fensaro.awakened.core.DamageLedger.record(victim, attacker.getUUID(), event.getNewDamage());
            }
            var data = com.fensaro.awakened.core.data.AwakenedAttachments.get(attacker);
            if (data.hasPower() && !PowerSuppression.isSuppressed(attacker)) {
                Power power = PowerRegistry.get(data.powerId());
                if (power != null) {
                    com.fensaro.awakened.core.Dmg.ridingHit(
                            () -> power.onDealDamage(attacker, victim, event.getSource()));
                }
            }
        }
    }

    /** Pre-mitigation: lets powers see/soften hits they'd otherwise take full from. */
    private static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var data = com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        if (!data.hasPower()) return;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null || PowerSuppression.isSuppressed(player)) return;
        float reduced = power.onIncomingDamage(player, event.getSource(), event.getAmount());
        // The amount is written back only when the power changed it, and negative results are
        // clamped to 0.
        if (reduced != event.getAmount()) event.setAmount(Math.max(0f, reduced));
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // This runs for every server player, before the awakening gate below.
        com.fensaro.awakened.core.HandsBusy.syncTick(player);

        var data = com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        // Unawakened players also get no stamina regen or stamina sync.
        if (!data.awakened()) return; // every system below is gated behind the awakening

        var power0 = PowerRegistry.get(data.powerId());
        // Suppressed players get no passive tick.
        boolean suppressed = PowerSuppression.update(player, power0, data);
        // Dead, spectating or suppressed players get no passive tick. The suppression update above
        // still runs for them.
        if (power0 != null && player.isAlive() && !player.isSpectator() && !suppressed)
            power0.passiveTick(player, data);

        com.fensaro.awakened.core.RealisticMovement.trackFooting(player);

        float max = com.fensaro.awakened.core.stamina.StaminaSystem.max(player);
        float locked = StaminaSystem.locked(player, data, power0);
        // Locked stamina lowers the regeneration cap. Max 100 with 30 locked caps regen at 70. The
        // clamp keeps the cap at 0 when locked exceeds max.
        float regenMax = Math.max(0f, max - locked);
        // Regeneration pauses while an ability is active, unless stamina is infinite.
        boolean active = power0 != null && power0.hasActiveAbility(player) && !data.infiniteStamina();
        if (!active) {
            // Players without a resolvable power regenerate through the shared StaminaResource.
            PowerResource resource = power0 != null
                    ? power0.resource()
                    : StaminaResource.INSTANCE;
            resource.regenTick(player, data, regenMax);
        }

        // Sync when the value drifted, plus once more the moment it reaches full. While
        // recharging below max, only resync every few ticks to keep the packet stream small.
        boolean full = data.stamina() >= regenMax;
        boolean stale = data.staminaSyncStale() || data.lockedSyncStale(locked);
        // The packet goes out only when something changed, and then either as soon as stamina
        // reaches the cap or on every STAMINA_SYNC_INTERVAL-th tick. With an interval of 3, a
        // recharging bar syncs on ticks 3, 6, 9 and so on, but the tick it fills always syncs.
        if (stale && (full || player.tickCount % STAMINA_SYNC_INTERVAL == 0)) {
            com.fensaro.awakened.core.PowerService.sync(player);
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var data = com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        // Migrations run before the expiry check and before the power lookup, so both see migrated
        // data.
        com.fensaro.awakened.core.power.PowerMigrations.apply(player, data);
        if (com.fensaro.awakened.core.PowerService.expireIfStale(player)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("awakened.feedback.power_expired")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        Power power = PowerRegistry.get(data.powerId());
        if (power != null) power.onLogin(player, data);
        // Keep the shared ownership map current for awakened players.
        if (data.awakened())
            com.fensaro.awakened.core.PowerOwnershipRegistry.set(
                    player.level().getServer(), player.getUUID(), data.powerId());
        com.fensaro.awakened.core.skill.SkillSystem.applyAttributes(player);
        com.fensaro.awakened.core.relic.RelicSystem.refresh(player);
        com.fensaro.awakened.core.PowerService.sync(player);
        com.fensaro.awakened.core.PowerService.syncSkill(player);
        com.fensaro.awakened.core.PowerService.syncRelics(player);
        com.fensaro.awakened.core.power.PassiveToggleService.sync(player);
        // Quest state, then the rest of the client surfaces.
        com.fensaro.awakened.core.quest.QuestSystem.sync(player);
        com.fensaro.awakened.core.RealisticMovement.syncTo(player);
        com.fensaro.awakened.core.team.TeamService.refreshName(player);
        com.fensaro.awakened.core.team.TeamSync.sendToTeam(
                player.level().getServer(), com.fensaro.awakened.core.team.TeamService
                        .teamOf(player.level().getServer(), player.getUUID()));
        com.fensaro.awakened.core.team.TeamSync.send(player); // your current invites
        com.fensaro.awakened.core.DiscordAdvert.onLogin(player);
        com.fensaro.awakened.content.kineticcharger.KineticChoice.onLogin(player);
        // Outside creative/spectator, drop any leftover flight or invulnerability.
        if (!player.isCreative() && !player.isSpectator()) {
            if (player.getAbilities().mayfly) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                // 0.05 is the vanilla default flying speed. onUpdateAbilities pushes the reset to
                // the client.
                player.getAbilities().setFlyingSpeed(0.05f);
                player.onUpdateAbilities();
            }
            if (player.isInvulnerable()) player.setInvulnerable(false);
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clear ability state left over from before the death.
        clearAbilityState(player);
        com.fensaro.awakened.core.skill.SkillSystem.applyAttributes(player);
        com.fensaro.awakened.core.relic.RelicSystem.refresh(player);
        var data = com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        // Respawn refills to the full maximum, not the regen cap after locked stamina.
        data.setStamina(com.fensaro.awakened.core.stamina.StaminaSystem.max(player));
        Power respawned = PowerRegistry.get(data.powerId());
        if (respawned != null) respawned.onRespawn(player, data);
        com.fensaro.awakened.core.PowerService.sync(player);
        com.fensaro.awakened.core.PowerService.syncSkill(player);
        com.fensaro.awakened.core.PowerService.syncRelics(player);
        com.fensaro.awakened.core.quest.QuestSystem.sync(player);
        // Deferred awakening for players who reached the threshold while dying.
        if (PENDING_AWAKEN.remove(player.getUUID())
                && !com.fensaro.awakened.core.data.AwakenedAttachments.get(player).awakened()
                && com.fensaro.awakened.core.NearDeathAwaken.enabled(player.level().getServer()))
            com.fensaro.awakened.core.PowerService.awaken(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearAbilityState(player);
        // The power's onLogout runs after its ability state is cleared.
        Power leaving = PowerRegistry.get(
                com.fensaro.awakened.core.data.AwakenedAttachments.get(player).powerId());
        if (leaving != null) leaving.onLogout(player);
        // Keep the shared ownership map current, then prune per-player caches.
        var logoffData = com.fensaro.awakened.core.data.AwakenedAttachments.get(player);
        if (logoffData.awakened())
            com.fensaro.awakened.core.PowerOwnershipRegistry.set(
                    player.level().getServer(), player.getUUID(), logoffData.powerId());
        // Per-player caches are pruned so nothing stays keyed to a UUID that has left.
        com.fensaro.awakened.core.progression.MasterySystem.forget(player.getUUID());
        com.fensaro.awakened.core.PowerService.forgetHeldAnimation(player);
        com.fensaro.awakened.core.PowerService.forgetSecondaryKey(player);
        com.fensaro.awakened.core.RealisticMovement.forget(player.getUUID());
        com.fensaro.awakened.core.team.TeamActions.inviteesForget(player);
        com.fensaro.awakened.core.team.TeamFeedback.forget(player.getUUID());
        // Refresh the leaver's team for its remaining members.
        net.minecraft.server.MinecraftServer lonServer = player.level().getServer();
        java.util.UUID lonTeam = com.fensaro.awakened.core.team.TeamService
                .teamOf(lonServer, player.getUUID());
        // The server may be null, and players outside a team have no team to refresh.
        if (lonServer != null && lonTeam != null)
            lonServer.execute(() -> com.fensaro.awakened.core.team.TeamSync
                    .sendToTeam(lonServer, lonTeam));
        // A deferral that was never flushed is dropped, so the player will not awaken on the next
        // login.
        PENDING_AWAKEN.remove(player.getUUID()); // unflushed deferral is lost with the session
    }

    /** Entering spectator clears ability state and stops the held animation. */
    private static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only a transition into spectator counts; a spectator-to-spectator change does nothing.
        boolean intoSpectator = event.getNewGameMode() == net.minecraft.world.level.GameType.SPECTATOR
                && event.getCurrentGameMode() != net.minecraft.world.level.GameType.SPECTATOR;
        if (intoSpectator) {
            clearAbilityState(player);
            com.fensaro.awakened.core.PowerService.stopAnimation(player);
        }
    }

    /** Clears the player's current power's ability state, if they have a power. */
    private static void clearAbilityState(ServerPlayer player) {
        Power power = PowerRegistry.get(
                com.fensaro.awakened.core.data.AwakenedAttachments.get(player).powerId());
        if (power != null) power.clearAbilityState(player);
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        // Player deaths: notify the victim's power, clear its ability state, and fire the
        // killer's onKill.
        if (victim instanceof ServerPlayer dead) {
            Power victimPower = PowerRegistry.get(
                    com.fensaro.awakened.core.data.AwakenedAttachments.get(dead).powerId());
            if (victimPower != null) {
                victimPower.onDeath(dead, event.getSource());
                // Ability state is cleared only when the victim has a resolvable power.
                clearAbilityState(dead);
            }
            ServerPlayer credited = killCredit(event);
            // Self-inflicted deaths never fire the victim's own onKill.
            if (credited != null && credited != dead) firePowerOnKill(credited, dead);
        }

        // Mob deaths: every contributor past the credit threshold, plus the finisher, gets
        // full kill credit if they have a power. Bosses also send a damage breakdown to all
        // contributors.
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) return;
        // A fresh set lets the finisher be added without touching the ledger's result. A finisher
        // who also passed the threshold is still credited only once.
        java.util.Set<UUID> credited = new java.util.HashSet<>(
                com.fensaro.awakened.core.DamageLedger.creditedPlayers(victim, KILL_CREDIT_FRACTION));
        ServerPlayer finisher = killCredit(event);
        if (finisher != null) credited.add(finisher.getUUID());

        for (UUID id : credited) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            // Contributors who logged off before the death are skipped.
            if (player == null) continue;
            // Players without a power get no credit at all, including the quest report.
            if (!com.fensaro.awakened.core.data.AwakenedAttachments.get(player).hasPower()) continue;
            creditKill(player, victim);
        }
        // The breakdown goes out whether or not any contributor received credit.
        if (victim instanceof com.fensaro.awakened.core.AwakenedThreat threat && threat.isBoss()) {
            announceBossDamage(level, victim);
        }
    }

    /** Broadcasts the per-player damage breakdown to all contributors. */
    private static void announceBossDamage(ServerLevel level, LivingEntity victim) {
        Map<UUID, Float> dmg = com.fensaro.awakened.core.DamageLedger.contributions(victim);
        if (dmg.isEmpty()) return;
        float total = 0f;
        for (float v : dmg.values()) total += v;
        // This guard keeps the percentage division below from dividing by zero.
        if (total <= 0f) return;

        List<Map.Entry<UUID, Float>> sorted = new ArrayList<>(dmg.entrySet());
        sorted.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("awakened.boss.damage_header", victim.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        int rank = 1;
        for (Map.Entry<UUID, Float> entry : sorted) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Component name = p != null ? p.getDisplayName()
                    : Component.translatable("awakened.boss.damage_unknown");
            // Shares are rounded separately, so they need not sum to 100. Three equal shares of 40
            // out of 120 each show 33, totalling 99.
            int pct = Math.round(entry.getValue() / total * 100f);
            lines.add(Component.translatable("awakened.boss.damage_line",
                            rank++, name, (int) Math.ceil(entry.getValue()), pct)
                    .withStyle(ChatFormatting.YELLOW));
        }
        // Every contributor still online gets the breakdown, including those below the credit
        // threshold. Offline contributors still appear as ranked lines under the fallback name.
        for (UUID id : dmg.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) lines.forEach(p::sendSystemMessage);
        }
    }

    /** Calls a player's power onKill for {@code victim}, unless the player is suppressed. */
    private static void firePowerOnKill(ServerPlayer player, LivingEntity victim) {
        Power power = PowerRegistry.get(
                com.fensaro.awakened.core.data.AwakenedAttachments.get(player).powerId());
        if (power != null && !PowerSuppression.isSuppressed(player)) power.onKill(player, victim);
    }

    /** Credits one player with a mob kill (full, finisher-equivalent). Used for finisher and for
     *  contributors credited via {@link #KILL_CREDIT_FRACTION}. */
    private static void creditKill(ServerPlayer player, LivingEntity victim) {
        firePowerOnKill(player, victim);
        // The quest report comes before the countsAsKill check, so every credited kill reports
        // DEFEAT_NAMED even when it earns no mastery.
        com.fensaro.awakened.core.quest.QuestSystem.report(player,
                com.fensaro.awakened.core.quest.QuestTrigger.DEFEAT_NAMED,
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString(), 1);
        if (com.fensaro.awakened.core.Foes.countsAsKill(player, victim)) {
            com.fensaro.awakened.core.progression.MasterySystem.award(player, MasteryReason.KILL);
            com.fensaro.awakened.core.data.AwakenedAttachments.progress(player).enemyDefeated();
            com.fensaro.awakened.core.PowerService.syncProgress(player);
        }
        // Each credited player receives the full threat bonus, so bonuses scale with the number of
        // contributors.
        if (victim instanceof com.fensaro.awakened.core.AwakenedThreat threat) {
            com.fensaro.awakened.core.progression.MasterySystem.grant(player, threat.bonusMastery());
            com.fensaro.awakened.core.skill.SkillSystem.award(player, threat.bonusXp());
            player.displayClientMessage(Component.translatable("awakened.threat.defeated",
                    victim.getDisplayName(), (int) threat.bonusXp()), false);
            threat.onCreditedKill(player);
        }
    }

    /** Who a death is credited to: the direct attacker, else the victim's kill credit. */
    private static ServerPlayer killCredit(LivingDeathEvent event) {
        // getEntity() is the entity responsible for the damage, so a player's projectile credits
        // the shooter.
        if (event.getSource().getEntity() instanceof ServerPlayer direct) return direct;
        LivingEntity credited = event.getEntity().getKillCredit();
        return credited instanceof ServerPlayer p ? p : null;
    }
}
