package com.fensaro.awakened.core;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.awaken.AwakeningCinematic;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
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

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side operations on a player's power: awaken, reroll, activate.
 */
public final class PowerService {

    private PowerService() {}

    public static PowerData data(ServerPlayer player) {
        return AwakenedAttachments.get(player);
    }

    /** Pushes the player's full power state to their client. */
    public static void sync(ServerPlayer player) {
        PowerData data = data(player);
        data.markStaminaSynced();

        // The power's own resource bar: fraction, tier, mark and cooldown.
        Power power = PowerRegistry.get(data.powerId());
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
        // Record the locked amount sent with this sync.
        data.markLockedSynced(staminaLocked);

        // Every ability's cooldown as (remaining, length) ticks.
        int slots = power != null ? power.abilityCount() : 0;
        // Arrays are sized to the power's ability count. A slot that is not cooling, or has no
        // ability, is sent as 0 remaining and 0 length.
        int[] cooldownLeft = new int[slots];
        int[] cooldownLength = new int[slots];
        for (int slot = 0; slot < slots; slot++) {
            var ability = power.ability(slot);
            int left = ability != null ? ability.cooldownRemainingTicks(player) : 0;
            if (left > 0) {
                cooldownLeft[slot] = left;
                // The length is never less than the remaining ticks, so remaining over length
                // stays within 1. For example, 60 ticks left against a 40-tick length is sent as
                // 60/60.
                cooldownLength[slot] = Math.max(left, ability.cooldownLengthTicks(player));
            }
        }

        PacketDistributor.sendToPlayer(player, SyncPowerDataPayload.of(
                data, StaminaSystem.max(player), resourceFraction, resourceTier, resourceMark, staminaBonus,
                abilityPower, resourceCooldownSeconds, staminaLocked, cooldownLeft, cooldownLength));
        // Every full sync also pushes progress, after the power payload.
        syncProgress(player);
    }

    public static void syncSkill(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, SyncSkillPayload.of(AwakenedAttachments.skill(player)));
    }

    public static void syncRelics(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, SyncRelicPayload.of(AwakenedAttachments.relics(player)));
    }

    public static void syncProgress(ServerPlayer player) {
        var progress = AwakenedAttachments.progress(player);
        // The current mastery level is recorded into progress before it is sent.
        progress.recordMastery(data(player).masteryLevel());
        PacketDistributor.sendToPlayer(player, SyncProgressPayload.of(progress));
    }

    /** First awakening ceremony. No-op if already awakened or no powers are registered. */
    public static void awaken(ServerPlayer player) {
        PowerData data = data(player);
        if (data.awakened() || PowerRegistry.isEmpty()) {
            return;
        }
        // Settle any pending reveal first, so it cannot commit over this power.
        AwakeningCinematic.flushPending(player);
        // Progress is marked awakened before the power is rolled and applied.
        AwakenedAttachments.progress(player).awakened();
        Power power = rollPower(player, java.util.List.of());
        applyPower(player, power);
        AwakeningCinematic.begin(player, power);
        // Initial awakening grants starting skill points.
        SkillSystem.award(player, 50.0);
        AwakenedAdvancements.grant(player, "awakened/root");
        Awakened.LOGGER.info("Player {} awakened power '{}'", player.getName().getString(), power.id());
    }

    /** Rerolls to a different random power, silently respeccing. */
    public static void reroll(ServerPlayer player) {
        reroll(player, false);
    }

    public static void reroll(ServerPlayer player, boolean spinner) {
        reroll(player, spinner, java.util.List.of());
    }

    public static void reroll(ServerPlayer player, boolean spinner, java.util.List<Power> pool) {
        if (PowerRegistry.isEmpty()) {
            return;
        }
        // Settle any pending reveal before rolling again.
        AwakeningCinematic.flushPending(player);
        Power power = rollPower(player, pool);
        if (spinner) {
            // Slot-machine reveal: the client spins the wheel, and the power is committed
            // once the delayed reveal lands (92 ticks, ~4.6s).
            PacketDistributor.sendToPlayer(player, new CatalystSpinPayload(
                    power.id(), player.getRandom().nextLong(), pool.stream().map(Power::id).toList()));
            // At 20 ticks per second, 92 ticks is 4.6 s. The commit uses the player handed to the
            // callback, not the one captured here.
            AwakeningCinematic.beginDelayed(player, power, 92,
                    revealed -> commitReroll(revealed, power));
        } else {
            commitReroll(player, power);
            AwakeningCinematic.begin(player, power);
        }
        // In spinner mode the advancement and log happen at request time, before the delayed
        // commit has applied the power.
        AwakenedAdvancements.grant(player, "awakened/reroll");
        Awakened.LOGGER.info("Player {} rerolled into power '{}'", player.getName().getString(), power.id());
    }

    private static Power rollPower(ServerPlayer player, java.util.List<Power> pool) {
        if (!pool.isEmpty()) {
            // A non-empty pool skips both the current-power exclusion and the holder caps, so it
            // can return the power already held.
            return pool.get(player.level().getRandom().nextInt(pool.size()));
        }
        // Never roll the power the player already has, when anything else exists.
        java.util.List<Power> candidates = PowerRegistry.rollable();
        if (candidates.isEmpty()) {
            // Throws when the registry has powers but none are rollable. The isEmpty guards in
            // awaken and reroll do not cover this case.
            throw new IllegalStateException("No obtainable powers to roll from");
        }
        String current = data(player).powerId();
        var changed = candidates.stream().filter(p -> !p.id().equals(current)).toList();
        // When the current power is the only candidate, it stays eligible and can be rolled again.
        if (!changed.isEmpty()) {
            candidates = changed;
        }
        // Prefer powers not at their holder cap; when everything is taken, the roll
        // falls back to any candidate.
        var unclaimed = unclaimed(player, candidates);
        // Holder caps only narrow the choice. If every candidate is at capacity, the roll still
        // picks from all candidates.
        var pick = unclaimed.isEmpty() ? candidates : unclaimed;
        return pick.get(player.level().getRandom().nextInt(pick.size()));
    }

    /**
     * Of {@code candidates}, those the player may roll: every candidate when
     * {@code player} is null or unique powers is off, else only those not at their
     * holder cap (not counting {@code player} themself).
     */
    public static java.util.List<Power> unclaimed(ServerPlayer player, java.util.List<Power> candidates) {
        if (player == null) {
            return candidates;
        }
        MinecraftServer server = player.level().getServer();
        if (!UniquePowerRoll.enabled(server)) {
            return candidates;
        }
        // The rolling player is excluded, so their own live power or stored claim never counts
        // toward a cap against them.
        var counts = holderCounts(server, player.getUUID());
        return candidates.stream()
                .filter(p -> !PowerLimits.atCapacity(server, p.id(),
                        counts.getOrDefault(p.id(), 0)))
                .toList();
    }

    /**
     * How many players hold or are being offered each power, counted against
     * {@link PowerLimits}. Online players count from their live state (held power
     * plus any pending reveal); offline claims count only within the stale window.
     * {@code exclude} is left out either way.
     */
    public static java.util.Map<String, Integer> holderCounts(MinecraftServer server, UUID exclude) {
        var counts = new java.util.HashMap<String, Integer>();
        if (server == null) {
            return counts;
        }
        // Online players by UUID, so their stored entries aren't counted again below.
        var online = new java.util.HashSet<UUID>();
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            online.add(other.getUUID());
            if (other.getUUID().equals(exclude)) {
                continue;
            }
            PowerData otherData = data(other);
            // An unawakened player's power id is ignored, even if one is set.
            String held = otherData.awakened() ? otherData.powerId() : null;
            if (held != null) {
                counts.merge(held, 1, Integer::sum);
            }
            Power pending = AwakeningCinematic.pendingPower(other.getUUID());
            // A pending reveal of the same power the player already holds is counted once, not
            // twice.
            if (pending != null && !pending.id().equals(held)) {
                counts.merge(pending.id(), 1, Integer::sum);
            }
        }
        // Offline claims: stored entries, skipping anyone online.
        PowerOwnershipRegistry.all(server, PowerOwnershipRegistry.staleAfterMillis())
                .forEach((uuid, powerId) -> {
                    if (!online.contains(uuid) && !uuid.equals(exclude)) {
                        counts.merge(powerId, 1, Integer::sum);
                    }
                });
        return counts;
    }

    /** The part of a reroll that must wait out the slot-machine spin. */
    private static void commitReroll(ServerPlayer player, Power power) {
        // Quests are reset before the new power is applied. The respec runs after, once the new
        // power is in place.
        QuestSystem.resetForPowerChange(player);
        applyPower(player, power);
        // Reroll is a full spec reset.
        SkillSystem.respec(player);
    }

    private static void applyPower(ServerPlayer player, Power power) {
        PowerData data = data(player);
        // This must run before assignPower, because clearPreviousPower looks up the outgoing power
        // by the id still stored in data.
        clearPreviousPower(player);
        data.assignPower(power.id(), CatalystConfig.bankProgress());
        // New power starts from a full tank.
        data.setStamina(StaminaSystem.max(player));
        // Resets the last-spend time to the current game time, as if stamina had just been spent.
        data.setLastSpendTime(player.level().getGameTime());
        // Refreshes the stored claim with the current wall-clock time, which restarts its stale
        // window.
        PowerOwnershipRegistry.set(player.level().getServer(), player.getUUID(), power.id());
        sync(player);
        QuestSystem.sync(player);
        // Re-sync passive toggles for the new power.
        PassiveToggleService.sync(player);
    }

    /**
     * Clears the current power's ability state and cooldowns, and lets it undo its
     * on-entity state.
     */
    private static void clearPreviousPower(ServerPlayer player) {
        Power previous = PowerRegistry.get(data(player).powerId());
        if (previous != null) {
            previous.clearAbilityState(player);
            previous.clearCooldowns(player);
            previous.onReplaced(player);
        }
    }

    /** Tears down the current power's state without assigning another. */
    public static void tearDownPower(ServerPlayer player) {
        clearPreviousPower(player);
    }

    /** Force-assigns a specific power. */
    public static void setPower(ServerPlayer player, String powerId) {
        // Settle any pending reveal first.
        AwakeningCinematic.flushPending(player);
        clearPreviousPower(player);
        PowerData data = data(player);
        data.assignPower(powerId, CatalystConfig.bankProgress());
        // New power starts from a full tank.
        data.setStamina(StaminaSystem.max(player));
        PowerOwnershipRegistry.set(player.level().getServer(), player.getUUID(), powerId);
        PassiveToggleService.sync(player);
    }

    /**
     * When unique powers is on and {@code player}'s stored claim is older than the
     * staleness cutoff, clears their power and resets their quests. Returns whether
     * the power was expired.
     */
    public static boolean expireIfStale(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (data(player).awakened() && UniquePowerRoll.enabled(server)
                && PowerOwnershipRegistry.isStale(server, player.getUUID())) {
            // clearPower also removes the stored entry, so an expired player no longer counts as a
            // holder afterwards.
            clearPower(player);
            QuestSystem.resetForPowerChange(player);
            return true;
        }
        return false;
    }

    /**
     * Force-removes a power entirely, so its holder goes back to powerless rather
     * than to a different power.
     */
    public static void clearPower(ServerPlayer player) {
        // Settle any pending reveal so it doesn't keep a claim.
        AwakeningCinematic.flushPending(player);
        // The ability state is torn down while data still holds the old id. Clearing data first
        // would leave nothing to look up.
        clearPreviousPower(player);
        data(player).clearPower();
        // Removing the stored entry frees the power's holder slot for other players' rolls at
        // once.
        PowerOwnershipRegistry.clear(player.level().getServer(), player.getUUID());
    }

    /** Server-authoritative activation of a hotkey-bound ability slot, gated on resources. */
    public static void activate(ServerPlayer player, int slot) {
        if (player == null || player.isDeadOrDying()) {
            return;
        }
        PowerData data = data(player);
        if (!data.awakened()) {
            return;
        }
        if (player.isSpectator()) {
            // Spectators can't use abilities.
            AbilityFeedback.fail(player, "awakened.feedback.spectator");
            return;
        }

        Power power = PowerRegistry.get(data.powerId());
        if (power == null) {
            return;
        }
        Ability ability = power.ability(slot);
        if (ability == null) return;
        if (!ability.isUnlocked(data)) {
            feedback(player, 1);
            return;
        }
        if (refusedBySeal(player, ability)) {
            return;
        }
        // While cooling, refuse the press unless the ability is currently active.
        int cooling = ability.cooldownRemainingTicks(player);
        // A press on an ability that is currently active goes through even while it is cooling.
        if (cooling > 0 && ability.refusesPressWhileCooling() && !ability.isActive(player)) {
            // Converts ticks to whole seconds, rounding up. For example, 1 tick shows 1 s, 20
            // ticks show 1 s, and 21 ticks show 2 s.
            AbilityFeedback.fail(player, "awakened.feedback.cooldown", (cooling + 19) / 20);
            return;
        }
        if (ability.requiresFootingWhenRealistic() && RealisticMovement.blocksAirLaunch(player)) {
            AbilityFeedback.fail(player, "awakened.feedback.no_footing");
            return;
        }

        PowerResource resource = power.resource();
        float cost = ability.effectiveCost(player);
        // Affordability is checked up front, but the cost is spent only if activate returns true.
        // A failed activation costs nothing.
        if (!resource.canAfford(player, cost)) {
            resource.refuse(player);
            return;
        }
        // Open a feedback window so an ability that already reported its own failure
        // isn't followed by the generic failure feedback.
        AbilityFeedback.beginActivation(player);
        boolean happened = ability.activate(player);
        if (happened) {
            resource.spend(player, cost);
            // One-shot activation clip, if the ability has one.
            String anim = ability.activationAnimation(player);
            if (anim != null) {
                playAnimation(player, anim);
            }
            AwakenedAdvancements.grant(player, "awakened/use_ability");
            MasterySystem.awardUse(player);
            // Only a signature cast that cost something counts for the quest.
            if (cost > 0 && slot == power.signatureSlot()) {
                QuestSystem.report(player, QuestTrigger.USE_SIGNATURE, 1);
            }
            sync(player);
        } else if (!AbilityFeedback.consumeSpoken(player)) {
            feedback(player, 2);
        }
    }

    /** The player's current power resource, resolved by their power id. */
    public static PowerResource resource(ServerPlayer player) {
        Power power = PowerRegistry.get(data(player).powerId());
        // A missing or unknown power id falls back to stamina as the resource.
        return power != null ? power.resource() : StaminaResource.INSTANCE;
    }

    /**
     * Sustained charge: spends {@code cost} through the resource's sustain path.
     * Returns false when nothing was charged, so the caller can stop the effect
     * once the pool runs dry.
     */
    public static boolean charge(ServerPlayer player, com.fensaro.awakened.core.power.Ability ability, float cost) {
        PowerData data = data(player);
        Power power = com.fensaro.awakened.core.power.PowerRegistry.get(data.powerId());
        PowerResource resource = resource(player);
        if (!resource.canAfford(player, cost)) {
            return false;
        }
        // Drains through the sustain path, not spend. Affordability is checked on every call.
        resource.sustain(player, cost);
        // Compares by identity, so only the exact ability instance in the signature slot reports.
        if (cost > 0 && power != null && power.ability(power.signatureSlot()) == ability) {
            // Sustained drain on the signature ability counts toward its quest.
            QuestSystem.report(player, QuestTrigger.USE_SIGNATURE, 1);
        }
        // A full sync is sent on every successful charge.
        sync(player);
        return true;
    }

    /**
     * Hold-release: releases a hotkey-bound slot's held charge. No resource gate, so a
     * release always reaches the ability.
     */
    public static void release(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }
        PowerData data = data(player);
        if (!data.awakened()) {
            return;
        }
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) {
            return;
        }
        var ability = power.ability(slot);
        // There is no seal or suppression check here, so a held charge can be released while
        // sealed.
        if (ability != null && ability.isUnlocked(data)) {
            ability.onRelease(player);
        }
    }

    /**
     * Routes a secondary action to a hotkey-bound ability, if it is unlocked and not
     * refused by the seal.
     */
    public static void abilityAction(ServerPlayer player, int slot, int action) {
        if (player == null) {
            return;
        }
        PowerData data = data(player);
        if (!data.awakened()) {
            return;
        }
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) {
            return;
        }
        var ability = power.ability(slot);
        if (ability != null && ability.isUnlocked(data) && !refusedBySeal(player, ability)) {
            ability.onSecondaryAction(player, action);
        }
    }

    /** Refuses any power action while the player is suppressed; plays the shared feedback. */
    public static boolean refusedBySuppression(ServerPlayer player) {
        if (PowerSuppression.test(player)) {
            // Kind 3 is the same feedback code sent for both suppression and seal refusals.
            feedback(player, 3);
            return true;
        }
        return false;
    }

    /**
     * Refuses a power act while the player is sealed, unless the ability ignores the seal
     * while it is active. Sends the same feedback as suppression.
     */
    public static boolean refusedBySeal(ServerPlayer player, com.fensaro.awakened.core.power.Ability ability) {
        if (AbilityGate.isSealed(player)
                && (!ability.ignoresSealWhileActive() || !ability.isActive(player))) {
            feedback(player, 3);
            return true;
        }
        return false;
    }

    /**
     * Server-authoritative secondary key, routed to the active power's own channel
     * ({@link com.fensaro.awakened.core.power.Power#onSecondaryKey}). Presses within
     * {@link #SECONDARY_KEY_MIN_TICKS} of the previous one are dropped. Refused with
     * feedback while the player is sealed.
     */
    private static final int SECONDARY_KEY_MIN_TICKS = 2;
    /**
     * Entries stay until forgetSecondaryKey removes them.
     */
    private static final java.util.Map<UUID, Long> LAST_SECONDARY_KEY = new java.util.concurrent.ConcurrentHashMap<>();

    public static void secondaryKey(ServerPlayer player, boolean sneaking, boolean held) {
        if (player == null) {
            return;
        }
        PowerData data = data(player);
        if (!data.awakened()) {
            return;
        }
        Power power = PowerRegistry.get(data.powerId());
        // Only spend the throttle window on powers that consume the channel.
        if (power == null || !power.handlesSecondaryKey()) {
            return;
        }
        long now = player.level().getGameTime();
        Long last = LAST_SECONDARY_KEY.get(player.getUUID());
        // For example, with last at 100, a press at 101 is dropped and one at 102 passes. If game
        // time moves behind the stored value, the press is not throttled.
        if (last != null && now - last < SECONDARY_KEY_MIN_TICKS && now >= last) {
            return;
        }
        // The timestamp is stored before the seal check, so a refused sealed press still starts a
        // new throttle window.
        LAST_SECONDARY_KEY.put(player.getUUID(), now);
        if (AbilityGate.isSealed(player)) {
            feedback(player, 3);
            return;
        }
        power.onSecondaryKey(player, sneaking, held);
    }

    /** Forgets the player's key throttle timestamp. */
    public static void forgetSecondaryKey(ServerPlayer player) {
        LAST_SECONDARY_KEY.remove(player.getUUID());
    }

    /**
     * Switches the active slot (wrapped to the power's ability count), releasing the
     * outgoing slot's ability first.
     */
    public static void setActiveSlot(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }
        PowerData data = data(player);
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) {
            return;
        }
        var outgoing = power.ability(data.activeSlot());
        // The outgoing ability is released even when the new slot equals the current one.
        if (outgoing != null) {
            outgoing.onRelease(player);
        }
        // Wraps negative slots, so -1 with 4 abilities becomes 3. This requires at least one
        // ability, since floorMod by 0 throws ArithmeticException.
        int clamped = Math.floorMod(slot, power.abilityCount());
        data.setActiveSlot(clamped);
        sync(player);
    }

    public static void feedback(ServerPlayer player, int kind) {
        PacketDistributor.sendToPlayer(player, new AbilityFeedbackPayload(kind));
    }

    /**
     * How an unlock is announced. {@link #ABILITY} also grants the ability-unlock
     * advancement; {@link #FEATURE} uses its own copy and grants none.
     */
    public enum Unlock {
        ABILITY("awakened.unlock.title", "awakened.unlock.chat", true),
        FEATURE("awakened.unlock.title_feature", "awakened.unlock.chat_feature", false);

        private final String titleKey;
        private final String chatKey;
        private final boolean grantsAbilityAdvancement;

        Unlock(String titleKey, String chatKey, boolean grantsAbilityAdvancement) {
            this.titleKey = titleKey;
            this.chatKey = chatKey;
            this.grantsAbilityAdvancement = grantsAbilityAdvancement;
        }
    }

    /** Announces an ability unlock — grants its advancement and pops the celebration. */
    public static void announceUnlock(ServerPlayer player, net.minecraft.network.chat.Component abilityName) {
        announceUnlock(player, abilityName, Unlock.ABILITY);
    }

    /**
     * Announces an unlock ({@code line} names it) with a title, a subtitle, a sound and
     * a chat line. {@code kind} picks the copy and whether the advancement is granted.
     */
    public static void announceUnlock(ServerPlayer player, net.minecraft.network.chat.Component line, Unlock kind) {
        if (kind.grantsAbilityAdvancement) {
            AwakenedAdvancements.grant(player, "awakened/unlock_ability");
        }

        // Timings are in ticks: 5 fade-in, 50 stay and 15 fade-out, 3.5 s in total. They are sent
        // before the title text.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 50, 15));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                net.minecraft.network.chat.Component.translatable(kind.titleKey)
                        .withStyle(net.minecraft.ChatFormatting.AQUA)));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(line));

        Fx.sound(player.level(), player.position(), net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);

        player.displayClientMessage(net.minecraft.network.chat.Component
                .translatable(kind.chatKey, line)
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
    }

    /**
     * Plays a one-shot ability animation on the player for everyone tracking
     * them (and themselves). The server picks the animation id; clients just play it.
     */
    public static void playAnimation(ServerPlayer player, String animation) {
        playAnimation(player, animation, false);
    }

    /**
     * Plays an animation. {@code held} marks a sustained clip, remembered so
     * {@link #resendHeldAnimation} can send it to players who start tracking later.
     */
    public static void playAnimation(ServerPlayer player, String animation, boolean held) {
        if (held) {
            // A one-shot play clears any remembered held clip, so a later tracker is not sent a
            // superseded sustained clip.
            HELD_CLIPS.put(player.getUUID(), animation);
        } else {
            HELD_CLIPS.remove(player.getUUID());
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new PlayAnimationPayload(player.getId(), animation));
    }

    /**
     * Stops the player's animation for everyone tracking them (and themselves) and
     * forgets any held clip.
     */
    public static void stopAnimation(ServerPlayer player) {
        HELD_CLIPS.remove(player.getUUID());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new StopAnimationPayload(player.getId()));
    }

    /** Held animation clips, keyed by the player playing them. */
    private static final java.util.Map<UUID, String> HELD_CLIPS = new ConcurrentHashMap<>();

    /** Sends {@code target}'s held clip to {@code viewer}, if there is one. */
    public static void resendHeldAnimation(ServerPlayer viewer, ServerPlayer target) {
        String held = HELD_CLIPS.get(target.getUUID());
        if (held != null) {
            PacketDistributor.sendToPlayer(viewer, new PlayAnimationPayload(target.getId(), held));
        }
    }

    /** Forgets any held clip for the player. */
    public static void forgetHeldAnimation(ServerPlayer player) {
        HELD_CLIPS.remove(player.getUUID());
    }
}
