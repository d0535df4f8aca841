/*
 * Runs every server-side change to a player's power and keeps the client up to date. A power
 * change goes from roll to commit. rollPower picks a candidate from a given pool, or else from the
 * rollable registry with the current power and full powers filtered out. commitReroll then resets
 * quests and hands off to applyPower, which tears down the old power, assigns the new one, records
 * ownership and syncs. settlePending runs before any change, so a delayed cinematic roll or a
 * stashed offer cannot land on top of a newer power. Two UUID-keyed maps hold secondary-key
 * debounce stamps and each player's held animation clip.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.awaken.RerollOffers;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.ProgressData;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.CatalystSpinPayload;
import com.fensaro.awakened.core.net.PlayAnimationPayload;
import com.fensaro.awakened.core.net.StopAnimationPayload;
import com.fensaro.awakened.core.net.SyncPowerDataPayload;
import com.fensaro.awakened.core.net.SyncProgressPayload;
import com.fensaro.awakened.core.net.SyncRelicPayload;
import com.fensaro.awakened.core.net.SyncSkillPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.power.PassiveToggleService;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.quest.QuestTrigger;
import com.fensaro.awakened.core.skill.SkillSystem;
import com.fensaro.awakened.core.stamina.StaminaResource;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side orchestration of power state: assigning, rerolling, activating abilities, and syncing. */
public final class PowerService {

    /**
     * Static-only holder; never instantiated.
     */
    private PowerService() {}

    /**
     * Every method here reads and mutates power state through this object without writing it back,
     * so changes are made on the returned instance.
     */
    public static PowerData data(ServerPlayer player) {
        return AwakenedAttachments.get(player);
    }

    /** Syncs power data, resource bar and ability cooldowns to the client, then the progress stats. */
    public static void sync(ServerPlayer player) {
        PowerData data = data(player);
        // Stamps stamina as synced up front, because this call always sends a full payload that
        // includes stamina.
        data.markStaminaSynced();
        Power power = PowerRegistry.get(data.powerId());

        // These defaults describe an empty bar. They stay zero when the player has no power or the
        // power has no resource bar, so the payload always carries defined values.
        float resourceFraction = 0f;
        int resourceTier = 0;
        float resourceMark = 0f;
        int resourceCooldownSeconds = 0;
        if (power != null && power.hasResourceBar()) {
            resourceFraction = power.resourceBarFraction(player, data);
            resourceTier = power.resourceBarTier(player, data);
            resourceMark = power.resourceBarMark(player, data);
            resourceCooldownSeconds = power.resourceBarCooldownSeconds(player, data);
        }
        float staminaBonus = StaminaSystem.powerMaxBonus(player);
        float abilityPower = MasteryScaling.abilityPower(player);
        float staminaLocked = StaminaSystem.locked(player, data, power);
        // Remembers the locked amount that is about to be sent alongside stamina.
        data.markLockedSynced(staminaLocked);
        // With no power there are zero slots and empty cooldown arrays, so the loop never
        // dereferences the null power.
        int slots = power != null ? power.abilityCount() : 0;
        int[] cooldownLeft = new int[slots];
        int[] cooldownLength = new int[slots];
        for (int slot = 0; slot < slots; slot++) {
            var ability = power.ability(slot);
            int left = ability != null ? ability.cooldownRemainingTicks(player) : 0;
            // Slots that are not cooling keep 0 in both arrays.
            if (left > 0) {
                cooldownLeft[slot] = left;
                // The length is never shorter than the time left, so a client fraction of left
                // over length stays at or below 1. For example, 30 ticks left with a reported
                // 20-tick length sends 30 and 30.
                cooldownLength[slot] = Math.max(left, ability.cooldownLengthTicks(player));
            }
        }
        PacketDistributor.sendToPlayer(player,
                SyncPowerDataPayload.of(data, StaminaSystem.max(player), resourceFraction,
                        resourceTier, resourceMark, staminaBonus, abilityPower,
                        resourceCooldownSeconds, staminaLocked, cooldownLeft, cooldownLength));
        // Progress is pushed after the power payload on every sync, so callers of sync never need
        // a separate syncProgress.
        syncProgress(player);
    }

    /** Syncs the skill state to the client. */
    public static void syncSkill(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, SyncSkillPayload.of(AwakenedAttachments.skill(player)));
    }

    /** Syncs the equipped relics to the client. */
    public static void syncRelics(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, SyncRelicPayload.of(AwakenedAttachments.relics(player)));
    }

    /** Records the current mastery level and syncs the player's progression stats. */
    public static void syncProgress(ServerPlayer player) {
        ProgressData progress = AwakenedAttachments.progress(player);
        // Mastery is written into the progress stats before sending, so the payload carries the
        // current level.
        progress.recordMastery(data(player).masteryLevel());
        PacketDistributor.sendToPlayer(player, SyncProgressPayload.of(progress));
    }

    /** Awakens a player: rolls a power, applies it and starts the awakening cinematic.
     *  No-op if the player is already awakened or nothing is rollable. */
    public static void awaken(ServerPlayer player) {
        // Checking the rollable list here keeps rollPower from reaching its empty-registry
        // IllegalStateException.
        if (data(player).awakened() || PowerRegistry.rollable().isEmpty()) return;
        // Settles any earlier cinematic roll or offer first, so it cannot commit over this power.
        settlePending(player);
        ProgressData progress = AwakenedAttachments.progress(player);
        // The awakening counter is bumped before the first-time check below, so timesAwakened
        // reads 1 on a player's first awakening.
        progress.awakened();
        // An empty pool means the roll comes from the registry, with its anti-repeat and
        // holder-cap preferences.
        Power rolled = rollPower(player, List.of());
        applyPower(player, rolled);
        AwakeningCinematic.begin(player, rolled);
        // Only the first awakening pays the 50 skill points; awakening again after the power was
        // cleared pays nothing.
        boolean first = progress.timesAwakened() == 1;
        if (first) SkillSystem.award(player, 50.0);
        AwakenedAdvancements.grant(player, "awakened/root");
        Awakened.LOGGER.info("Player {} awakened power '{}'", player.getName().getString(), rolled.id());
    }

    /**
     * Rerolls a player into a random (different) power; quests reset for the new power.
     * Animated rolls play the catalyst spinner, others apply instantly.
     */
    public static void reroll(ServerPlayer player) {
        reroll(player, false);
    }

    public static void reroll(ServerPlayer player, boolean animated) {
        reroll(player, animated, List.of());
    }

    /**
     * Rerolls a player into a power from the given pool (or the rollable registry when empty).
     * An animated reroll for a player who already holds a power stashes the roll as an offer
     * they may take or decline; an animated roll without a current power commits once the
     * spinner's delayed cinematic lands; otherwise the change is instant.
     */
    public static void reroll(ServerPlayer player, boolean animated, List<Power> pool) {
        // Same guard as awaken: a non-empty pool or a non-empty registry is required, or rollPower
        // would throw.
        if (pool.isEmpty() && PowerRegistry.rollable().isEmpty()) return;
        // Settles any earlier cinematic roll or offer before rolling, so an older roll cannot
        // commit after this one.
        settlePending(player);
        Power rolled = rollPower(player, pool);
        // The pool ids go to the client spinner; the list is empty when rolling from the registry.
        List<String> poolIds = pool.stream().map(Power::id).toList();
        PowerData data = data(player);
        // A player who already holds a power only gets the roll stashed as an offer, and nothing
        // commits until answerOffer. The current id is sent along with the roll.
        if (animated && data.hasPower()) {
            RerollOffers.put(player, rolled);
            PacketDistributor.sendToPlayer(player, new CatalystSpinPayload(rolled.id(),
                    player.getRandom().nextLong(), poolIds, data.powerId()));
        } else if (animated) {
            PacketDistributor.sendToPlayer(player, new CatalystSpinPayload(rolled.id(),
                    player.getRandom().nextLong(), poolIds, ""));
            AwakeningCinematic.beginDelayed(player, rolled, 92, p -> commitReroll(p, rolled));
        } else {
            // Instant path: commit the power, then start the cinematic.
            commitReroll(player, rolled);
            AwakeningCinematic.begin(player, rolled);
        }
        // The reroll advancement is granted on every path, including an offer the player may later
        // decline.
        AwakenedAdvancements.grant(player, "awakened/reroll");
        Awakened.LOGGER.info("Player {} rerolled into power '{}'", player.getName().getString(), rolled.id());
    }

    /** Resolves a pending reroll offer: take the offered power (swap + cinematic) or keep. */
    public static void answerOffer(ServerPlayer player, boolean take) {
        if (player == null) return;
        // Without a stashed offer this is a no-op.
        Power rolled = RerollOffers.take(player);
        if (rolled == null) return;
        // Obtainability is checked when the answer arrives, not when the offer was made. A refused
        // take leaves the current power untouched. The message goes to the action bar because true
        // is passed.
        if (take && !PowerRegistry.obtainable(rolled)) {
            // The offered power is no longer obtainable: the current power stays, and the
            // player is told why.
            player.displayClientMessage(Component.translatable("awakened.rules.offer_disabled"), true);
        } else if (take) {
            commitReroll(player, rolled);
            AwakeningCinematic.begin(player, rolled);
            Awakened.LOGGER.info("Player {} took rolled power '{}'",
                    player.getName().getString(), rolled.id());
        } else {
            // Declining only reports the kept power; nothing is shown when the player has no
            // current power.
            Power kept = PowerRegistry.get(data(player).powerId());
            if (kept != null) player.displayClientMessage(
                    Component.translatable("awakened.spinner.kept", kept.displayName()), true);
        }
    }

    /**
     * Swaps two players' powers; quests reset and both players get the cinematic for their
     * new power. No-op unless both hold distinct powers.
     */
    public static void tradePowers(ServerPlayer a, ServerPlayer b) {
        // Both players' pending changes settle first, so neither receives a late roll on top of
        // the traded power.
        settlePending(a);
        settlePending(b);
        Power pa = PowerRegistry.get(data(a).powerId());
        Power pb = PowerRegistry.get(data(b).powerId());
        // The check compares by reference. A missing power on either side, or the same power on
        // both, aborts before any state changes.
        if (pa == null || pb == null || pa == pb) return;
        // pa and pb were captured before either commit, so changing a's power first does not
        // affect what b receives.
        commitReroll(a, pb);
        commitReroll(b, pa);
        AwakeningCinematic.begin(a, pb);
        AwakeningCinematic.begin(b, pa);
        Awakened.LOGGER.info("Players {} and {} traded powers '{}' and '{}'",
                a.getName().getString(), b.getName().getString(), pa.id(), pb.id());
    }

    /** Whether a power change is still pending: a delayed cinematic roll or an unanswered offer. */
    public static boolean powerChangePending(ServerPlayer player) {
        // True in exactly the two states that settlePending clears.
        return AwakeningCinematic.pendingPower(player.getUUID()) != null
                || RerollOffers.has(player);
    }

    /** Flushes any pending cinematic roll and drops any unanswered offer before the power changes. */
    private static void settlePending(ServerPlayer player) {
        AwakeningCinematic.flushPending(player);
        // The offer is dropped, not taken, so an unanswered offer never becomes the player's
        // power.
        RerollOffers.drop(player);
    }

    /**
     * A given pool is picked from uniformly, with no filtering for the current power or caps. Only
     * registry rolls apply those preferences. An empty registry throws IllegalStateException,
     * which every caller here guards against first.
     */
    private static Power rollPower(ServerPlayer player, List<Power> pool) {
        if (!pool.isEmpty()) {
            return pool.get(player.level().getRandom().nextInt(pool.size()));
        }
        List<Power> candidates = PowerRegistry.rollable();
        if (candidates.isEmpty()) {
            throw new IllegalStateException("No obtainable powers to roll from");
        }
        String current = data(player).powerId();
        // Try to never re-roll the same power, but fall back to it if it's the only obtainable one.
        List<Power> changed = candidates.stream().filter(p -> !p.id().equals(current)).toList();
        // For example, rollable [A, B] with current A leaves [B], while rollable [A] with current
        // A keeps [A].
        if (!changed.isEmpty()) candidates = changed;
        // Prefer powers not at their holder cap; fall back to all candidates when none remain.
        List<Power> unclaimed = unclaimed(player, candidates);
        // Caps are soft for rolls. If every candidate is full, the pick is made among all of them;
        // for example, with both B and C full, B and C are equally likely.
        List<Power> pick = unclaimed.isEmpty() ? candidates : unclaimed;
        return pick.get(player.level().getRandom().nextInt(pick.size()));
    }

    /** When unique rolls are enabled, narrows a roll pool to powers not at capacity, counting
     *  holders other than the roller (see {@link #holderCounts}). */
    public static List<Power> unclaimed(ServerPlayer roller, List<Power> candidates) {
        // A null roller skips capacity filtering entirely.
        if (roller == null) return candidates;
        var server = roller.level().getServer();
        if (!UniquePowerRoll.enabled(server)) return candidates;
        // The roller is excluded, so their own held, pending or offered power does not count
        // against them.
        var held = holderCounts(server, roller.getUUID());
        // Powers with no holders count as 0. The result may be empty, which rollPower treats as
        // "use all candidates".
        return candidates.stream()
                .filter(p -> !PowerLimits.atCapacity(p.id(), held.getOrDefault(p.id(), 0)))
                .toList();
    }

    /**
     * Holder counts per power id across online players (awakened powers, pending cinematic
     * rolls, and stashed offers) plus offline owners from the ownership registry that are not
     * yet stale, excluding one player.
     */
    public static Map<String, Integer> holderCounts(MinecraftServer server, UUID exclude) {
        Map<String, Integer> counts = new HashMap<>();
        // A null server yields an empty map.
        if (server == null) return counts;
        // Online UUIDs are collected even for the excluded player, so that player's registry entry
        // is skipped below as well.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            if (player.getUUID().equals(exclude)) continue;
            PowerData data = data(player);
            // Unawakened players count nothing for their stored power id.
            String held = data.awakened() ? data.powerId() : null;
            if (held != null) counts.merge(held, 1, Integer::sum);
            // A roll still waiting on its cinematic counts as held too.
            Power pending = AwakeningCinematic.pendingPower(player.getUUID());
            // A pending roll equal to the held power is not counted twice.
            if (pending != null && !pending.id().equals(held))
                counts.merge(pending.id(), 1, Integer::sum);
            // An offered roll holds the player's seat in limit math even before they answer.
            Power offer = RerollOffers.pending(player.getUUID());
            // Each distinct id counts once per player. For example, held A with pending B and
            // offer B counts A once and B once, while held A with offer A counts only A.
            if (offer != null && !offer.id().equals(held)
                    && (pending == null || !pending.id().equals(offer.id())))
                counts.merge(offer.id(), 1, Integer::sum);
        }
        // Offline owners come from the ownership registry, minus entries past the stale threshold.
        // Online players were already counted from live data, so their registry entries are
        // skipped here.
        PowerOwnershipRegistry.all(server, PowerOwnershipRegistry.staleAfterMillis())
                .forEach((uuid, powerId) -> {
                    if (!online.contains(uuid) && !uuid.equals(exclude))
                        counts.merge(powerId, 1, Integer::sum);
                });
        return counts;
    }

    /** The commit half of an in-place power change: quests RESET and the power made real. */
    private static void commitReroll(ServerPlayer player, Power rolled) {
        // The quest reset comes before applyPower, whose QuestSystem.sync then sends the reset
        // state for the new power. Skills are respecced last.
        QuestSystem.resetForPowerChange(player);
        applyPower(player, rolled);
        SkillSystem.respec(player);
    }

    private static void applyPower(ServerPlayer player, Power power) {
        PowerData data = data(player);
        // Teardown must run while powerId still names the old power; assigning first would tear
        // down the new power instead.
        clearPreviousPower(player);
        data.assignPower(power.id(), CatalystConfig.bankProgress());
        // The new power starts with full stamina, and the last-spend time is set to the current
        // game tick.
        data.setStamina(StaminaSystem.max(player));
        data.setLastSpendTime(player.level().getGameTime());
        // Recording ownership lets holderCounts include this player once they go offline.
        PowerOwnershipRegistry.set(player.level().getServer(), player.getUUID(), power.id());
        sync(player);
        QuestSystem.sync(player); // push the new power's quest deck.
        PassiveToggleService.sync(player);
    }

    /** Clears lingering state from the player's previous power: suppression, ability state,
     *  cooldowns, and the power's own replacement hook. */
    private static void clearPreviousPower(ServerPlayer player) {
        // A null previous power (no power, or an unknown id) still has its suppression released;
        // only the power-specific hooks are skipped.
        Power previous = PowerRegistry.get(data(player).powerId());
        PowerSuppression.release(player, previous);
        if (previous != null) {
            previous.clearAbilityState(player);
            previous.clearCooldowns(player);
            previous.onReplaced(player);
        }
    }

    /** Releases the player's current power state without replacing it. */
    public static void tearDownPower(ServerPlayer player) {
        // Unlike clearPower, this leaves powerId, pending changes and the ownership entry in
        // place.
        clearPreviousPower(player);
    }

    /**
     * Forces a specific power onto a player, bypassing the roll (including the anti-same-power
     * guard). Unlike a roll, this does not sync the player.
     */
    public static void setPower(ServerPlayer player, String powerId) {
        // The id is not looked up in the registry here. No sync, quest sync or quest reset
        // happens, so callers that need the client updated must call sync themselves. The
        // last-spend time is also left unchanged, unlike in applyPower.
        settlePending(player);
        clearPreviousPower(player);
        PowerData data = data(player);
        data.assignPower(powerId, CatalystConfig.bankProgress());
        data.setStamina(StaminaSystem.max(player));
        PowerOwnershipRegistry.set(player.level().getServer(), player.getUUID(), powerId);
        PassiveToggleService.sync(player);
    }

    /**
     * Unique mode: strips the power of an awakened player whose ownership entry is stale and
     * resets their quests. Returns whether a power was stripped.
     */
    public static boolean expireIfStale(ServerPlayer player) {
        var server = player.level().getServer();
        // A power is stripped only when the player is awakened, unique mode is on and their
        // ownership entry is stale; otherwise the method returns false with no changes.
        if (!data(player).awakened() || !UniquePowerRoll.enabled(server)
                || !PowerOwnershipRegistry.isStale(server, player.getUUID())) return false;
        // clearPower also removes the ownership entry, and no sync is sent from here.
        clearPower(player);
        QuestSystem.resetForPowerChange(player);
        return true;
    }

    /** Tears down and clears the player's power and removes their ownership entry. */
    public static void clearPower(ServerPlayer player) {
        settlePending(player);
        clearPreviousPower(player);
        // Teardown runs before the id is cleared, for the same reason as in applyPower.
        data(player).clearPower();
        PowerOwnershipRegistry.clear(player.level().getServer(), player.getUUID());
    }

    /** Activates slot {@code slot}, enforcing gating, cooldown, footing, and resource cost. */
    public static void activate(ServerPlayer player, int slot) {
        // Each refusal below returns before any cost is spent. Dead, dying and unawakened players
        // are ignored silently.
        if (player == null || player.isDeadOrDying()) return;
        PowerData data = data(player);
        if (!data.awakened()) return;
        if (player.isSpectator()) {
            AbilityFeedback.fail(player, "awakened.feedback.spectator");
            return;
        }
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return;
        Ability ability = power.ability(slot);
        if (ability == null) return;
        // A locked ability answers with feedback code 1.
        if (!ability.isUnlocked(data)) {
            feedback(player, 1);
            return;
        }
        if (refusedBySeal(player, ability)) return;
        // Report a ticking cooldown in seconds; active abilities stay pressable.
        int cooling = ability.cooldownRemainingTicks(player);
        // Cooldown only blocks abilities that refuse presses while cooling, and an active ability
        // stays pressable even while cooling.
        if (cooling > 0 && ability.refusesPressWhileCooling() && !ability.isActive(player)) {
            // Ticks are rounded up to whole seconds: 1 tick shows 1, 20 ticks show 1, and 21 ticks
            // show 2.
            AbilityFeedback.fail(player, "awakened.feedback.cooldown", (cooling + 19) / 20);
            return;
        }
        if (ability.requiresFootingWhenRealistic() && RealisticMovement.blocksAirLaunch(player)) {
            AbilityFeedback.fail(player, "awakened.feedback.no_footing");
            return;
        }
        PowerResource resource = power.resource();
        // Affordability is checked against the current power's own resource, which is not
        // necessarily stamina.
        float cost = ability.effectiveCost(player);
        if (!resource.canAfford(player, cost)) {
            resource.refuse(player); // each pool answers broke in its own voice.
            return;
        }
        // Activation tracking starts before activate, so consumeSpoken below can tell whether the
        // attempt already gave its own feedback.
        AbilityFeedback.beginActivation(player);
        boolean activated = ability.activate(player);
        if (activated) {
            // The cost is spent only after activate succeeds; a failed activation costs nothing.
            resource.spend(player, cost);
            String anim = ability.activationAnimation(player);
            if (anim != null) playAnimation(player, anim);
            AwakenedAdvancements.grant(player, "awakened/use_ability");
            MasterySystem.awardUse(player);
            // Only paid activations of the signature slot count toward quests.
            if (cost > 0f && slot == power.signatureSlot()) {
                QuestSystem.report(player, QuestTrigger.USE_SIGNATURE, 1);
            }
            // Sync only happens on success; refusals send feedback instead.
            sync(player);
        } else if (!AbilityFeedback.consumeSpoken(player)) {
            // A refusal that already gave its own feedback stays quiet.
            feedback(player, 2);
        }
    }

    /** The player's power resource: their current power's pool, or stamina when they have none. */
    public static PowerResource resource(ServerPlayer player) {
        Power power = PowerRegistry.get(data(player).powerId());
        // Falls back to stamina, so charge also works for a player with no power.
        return power != null ? power.resource() : StaminaResource.INSTANCE;
    }

    /**
     * Charges a held ability against the player's power resource. Returns {@code true} if the
     * charge was paid, {@code false} if the player can't afford it. A paid charge also reports
     * signature use for the signature ability and syncs the player.
     */
    public static boolean charge(ServerPlayer player, Ability ability, float cost) {
        // Unlike activate, this does no awakening, unlock, seal or cooldown checks. It only tests
        // affordability, and it pays with sustain rather than spend.
        PowerData data = data(player);
        Power power = PowerRegistry.get(data.powerId());
        PowerResource resource = resource(player);
        if (!resource.canAfford(player, cost)) return false;
        resource.sustain(player, cost);
        // Paid slices of the signature ability count toward quests.
        if (cost > 0f && power != null
                && power.ability(power.signatureSlot()) == ability) {
            QuestSystem.report(player, QuestTrigger.USE_SIGNATURE, 1);
        }
        // Every paid slice triggers a sync.
        sync(player);
        return true;
    }

    /** Releases the ability in {@code slot} when it is unlocked. */
    public static void release(ServerPlayer player, int slot) {
        if (player == null) return;
        PowerData data = data(player);
        if (!data.awakened()) return;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return;
        Ability ability = power.ability(slot);
        // Release is not seal-gated, so a locked-out press never stops a held ability from being
        // let go.
        if (ability != null && ability.isUnlocked(data)) ability.onRelease(player);
    }

    /** Passes a power-defined secondary action id to the unlocked ability in {@code slot},
     *  unless the ability gate refuses it. */
    public static void abilityAction(ServerPlayer player, int slot, int action) {
        if (player == null) return;
        PowerData data = data(player);
        if (!data.awakened()) return;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return;
        Ability ability = power.ability(slot);
        if (ability == null || !ability.isUnlocked(data)) return;
        // Secondary actions are seal-gated the same way as presses.
        if (refusedBySeal(player, ability)) return;
        ability.onSecondaryAction(player, action);
    }

    /** Refuses (with the shared feedback cue) while the player is power-suppressed. */
    public static boolean refusedBySuppression(ServerPlayer player) {
        // Feedback code 3 is shared with the seal refusals below.
        if (PowerSuppression.test(player)) {
            feedback(player, 3);
            return true;
        }
        return false;
    }

    /** Refuses (with the suppression feedback cue) while the ability gate seals presses, unless
     *  the ability ignores the seal while it is active. */
    public static boolean refusedBySeal(ServerPlayer player, Ability ability) {
        // A sealed press gets through only when the ability both ignores the seal while active and
        // is currently active. An active ability that does not ignore the seal is still refused.
        if (AbilityGate.refusesPress(player) && (!ability.ignoresSealWhileActive() || !ability.isActive(player))) {
            feedback(player, 3);
            return true;
        }
        return false;
    }

    /** Last accepted secondary-key game time per player. */
    private static final Map<UUID, Long> LAST_SECONDARY_KEY = new ConcurrentHashMap<>();

    /** Forgets a player's secondary-key debounce stamp. */
    public static void forgetSecondaryKey(ServerPlayer player) {
        // Removing the stamp lets the player's next secondary key pass the debounce immediately.
        LAST_SECONDARY_KEY.remove(player.getUUID());
    }

    /** Minimum gap in ticks between accepted secondary-key presses; filters duplicate packets. */
    private static final int SECONDARY_KEY_MIN_TICKS = 2;

    /** Passes the secondary key to a power that handles it, debounced and subject to the ability gate. */
    public static void secondaryKey(ServerPlayer player, boolean shift, boolean down) {
        if (player == null) return;
        PowerData data = data(player);
        if (!data.awakened()) return;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null || !power.handlesSecondaryKey()) return;
        // The debounce is measured in game ticks.
        long now = player.level().getGameTime();
        Long last = LAST_SECONDARY_KEY.get(player.getUUID());
        if (last != null) {
            long dt = now - last;
            // A stamp in the future (negative dt) does not block. For example, with the last stamp
            // at 100, a press at 101 gives dt 1 and is dropped, while a press at 102 passes.
            if (dt >= 0 && dt < SECONDARY_KEY_MIN_TICKS) return; // duplicate packet
        }
        // The stamp is updated before the gate check, so a refused press still starts the debounce
        // window.
        LAST_SECONDARY_KEY.put(player.getUUID(), now);
        // The ability gate seals this key too.
        if (AbilityGate.refusesPress(player)) {
            feedback(player, 3);
            return;
        }
        power.onSecondaryKey(player, shift, down);
    }

    /** Switches a player's active slot directly (wrapped to the power's count), releasing the
     *  outgoing ability. */
    public static void setActiveSlot(ServerPlayer player, int slot) {
        if (player == null) return;
        PowerData data = data(player);
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return;
        // The outgoing ability is released first, even when the target slot equals the current
        // one.
        Ability outgoing = power.ability(data.activeSlot());
        if (outgoing != null) outgoing.onRelease(player);
        // floorMod wraps negative and oversized indices; with 3 abilities, -1 becomes 2 and 4
        // becomes 1.
        int target = Math.floorMod(slot, power.abilityCount());
        data.setActiveSlot(target);
        sync(player); // keep the HUD in sync even though this isn't a spend.
    }

    /** Sends ability feedback to the player client-side for the given {@code reason} code. */
    public static void feedback(ServerPlayer player, int reason) {
        // Codes used here are 1 for locked, 2 for a failed activation, and 3 for suppressed or
        // sealed; the client decides what each one shows.
        PacketDistributor.sendToPlayer(player, new AbilityFeedbackPayload(reason));
    }

    /**
     * What kind of unlock happened — selects the title and chat wording, and whether the
     * ability-unlock advancement is granted.
     */
    public enum Unlock {
        /** A fresh ability: ability wording + the unlock-ability advancement. */
        ABILITY("awakened.unlock.title", "awakened.unlock.chat", true),
        /** A non-ability feature: feature wording, no advancement. */
        FEATURE("awakened.unlock.title_feature", "awakened.unlock.chat_feature", false);

        private final String titleKey;
        private final String chatKey;
        private final boolean grantsAbilityAdvancement;

        /**
         * Both keys are translation keys that the client resolves.
         */
        Unlock(String titleKey, String chatKey, boolean grantsAbilityAdvancement) {
            this.titleKey = titleKey;
            this.chatKey = chatKey;
            this.grantsAbilityAdvancement = grantsAbilityAdvancement;
        }
    }

    /** Announces the first unlock of an ability (full {@link Unlock#ABILITY} feedback). */
    public static void announceUnlock(ServerPlayer player, Component abilityName) {
        // Defaults to ABILITY, which includes the advancement.
        announceUnlock(player, abilityName, Unlock.ABILITY);
    }

    /**
     * Tells the player a power unlock {@code kind} happened: a centered title
     * ({@code kind}-worded) with {@code what} as subtitle, a chime, and a chat line. A
     * {@link Unlock#ABILITY} also grants the {@code awakened/unlock_ability} advancement.
     */
    public static void announceUnlock(ServerPlayer player, Component what, Unlock kind) {
        // Only ABILITY kinds grant the advancement; FEATURE kinds skip it.
        if (kind.grantsAbilityAdvancement) {
            AwakenedAdvancements.grant(player, "awakened/unlock_ability");
        }

        // Fade-in, hold, fade-out timings in ticks.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));

        // The title is aqua, and the subtitle carries what exactly as passed in.
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable(kind.titleKey).withStyle(ChatFormatting.AQUA)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(what));
        Fx.sound(player.level(), player.position(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.0f);

        // Passing false puts this line in chat rather than on the action bar, unlike the true used
        // in answerOffer.
        player.displayClientMessage(Component.translatable(kind.chatKey, what).withStyle(ChatFormatting.GOLD), false);
    }

    /** Tells every tracking client (including the player) to play the one-shot animation {@code clip}. */
    public static void playAnimation(ServerPlayer player, String clip) {
        playAnimation(player, clip, false);
    }

    /**
     * Plays {@code clip}; when {@code held} it is remembered server-side so it can be resent to
     * new viewers and stopped by name, otherwise any remembered held clip is forgotten.
     */
    public static void playAnimation(ServerPlayer player, String clip, boolean held) {
        // A non-held play clears the stored clip, so a later viewer is not sent a stale held clip.
        if (held) HELD_CLIPS.put(player.getUUID(), clip);
        else HELD_CLIPS.remove(player.getUUID());
        // The packet goes to every client tracking the player as well as the player's own client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PlayAnimationPayload(player.getId(), clip));
    }

    /** Stops any animation this player is playing, for every tracking client. */
    public static void stopAnimation(ServerPlayer player) {
        // The stored clip is cleared before the stop is sent, so resendHeldAnimation has nothing
        // left to replay.
        HELD_CLIPS.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new StopAnimationPayload(player.getId()));
    }

    /** Stops a HELD clip only when {@code clip} is the one the player holds. */
    public static boolean stopHeldAnimation(ServerPlayer player, String clip) {
        // Comparing against the stored value, which may be null, returns false when nothing is
        // held or a different clip is held; only a match stops playback.
        if (!clip.equals(HELD_CLIPS.get(player.getUUID()))) return false;
        stopAnimation(player);
        return true;
    }

    /** Server mirror of each player's currently held animation clip. */
    private static final Map<UUID, String> HELD_CLIPS = new ConcurrentHashMap<>();

    /**
     * Returns null when nothing is held.
     */
    public static String heldAnimation(ServerPlayer player) {
        return HELD_CLIPS.get(player.getUUID());
    }

    /** Sends the watched player's held clip, if any, to a viewer. */
    public static void resendHeldAnimation(ServerPlayer viewer, ServerPlayer watched) {
        String clip = HELD_CLIPS.get(watched.getUUID());
        // Only the one viewer receives the packet, not the other trackers.
        if (clip != null) PacketDistributor.sendToPlayer(viewer,
                new PlayAnimationPayload(watched.getId(), clip));
    }

    /** Forgets a player's held clip without sending a stop packet. */
    public static void forgetHeldAnimation(ServerPlayer player) {
        // Unlike stopAnimation, no client is told to stop; only the server-side record is dropped.
        HELD_CLIPS.remove(player.getUUID());
    }
}
