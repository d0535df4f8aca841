package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * One activatable ability of a {@link Power}. A power holds between 1 and {@link Power#MAX_ABILITIES}
 * of these.
 *
 * <p>{@link #activate} runs on the server. Client-fired actions re-resolve the ability on the server
 * through {@link #resolveClientFire} instead of trusting the packet.
 */
public abstract class Ability {

    /**
     * Also the suffix of the translation keys and the default activation animation.
     */
    private final String id;
    private final float staminaCost;
    /** Mastery level required to use this ability; 0 = always available. */
    private final int unlockLevel;

    /** Per-player state maps registered by {@link #playerState()}, wiped together by {@link #clearPlayer}. */
    private final List<Map<UUID, ?>> playerStateMaps = new CopyOnWriteArrayList<>();
    /** The subset of {@link #playerStateMaps} that track a *live* effect, driving {@link #isActive}. */
    private final List<Map<UUID, ?>> activeStateMaps = new CopyOnWriteArrayList<>();

    protected Ability(String id, float staminaCost, int unlockLevel) {
        this.id = id;
        this.staminaCost = staminaCost;
        this.unlockLevel = unlockLevel;
    }

    /**
     * Registers and returns a per-player state map that {@link #clearPlayer} clears for you.
     * <p>
     * If the map tracks a <em>live</em> effect, use {@link #activeState} instead so {@link #isActive}
     * sees it.
     */
    protected final <V> Map<UUID, V> playerState() {
        // Each call creates and registers a new map, so call it once per field, for example in a
        // field initializer. Calling it per use would keep growing the list that clearPlayer
        // walks.
        Map<UUID, V> map = new ConcurrentHashMap<>();
        playerStateMaps.add(map);
        return map;
    }

    /**
     * Registers a per-player state map exactly like {@link #playerState()}, but marks it as tracking a
     * live effect: any player with an entry in it counts as having this ability active.
     */
    protected final <V> Map<UUID, V> activeState() {
        // Going through playerState() puts every active map in playerStateMaps too, so clearPlayer
        // also ends live effects. A map added only to activeStateMaps would never be cleared.
        Map<UUID, V> map = playerState();
        activeStateMaps.add(map);
        return map;
    }

    /** Removes this player's entry from every per-player map this ability registered. */
    public void clearPlayer(ServerPlayer player) {
        // This local is the player's UUID and shadows the ability's id field.
        UUID id = player.getUUID();
        for (Map<UUID, ?> map : playerStateMaps) {
            map.remove(id);
        }
    }

    /**
     * Whether this ability should drop all of its per-player state when the player changes dimension.
     * Defaults to {@code false}.
     */
    protected boolean cancelsOnDimensionChange() {
        return false;
    }

    /**
     * Wipes this player's per-ability state if {@link #cancelsOnDimensionChange} opts in, from a power's
     * {@code onDimensionChange} hook. Abilities that opt out (the default) are left entirely untouched.
     */
    public void onDimensionChange(ServerPlayer player, ServerLevel from) {
        if (cancelsOnDimensionChange()) clearPlayer(player);
    }

    /** Whether the player currently has a live effect from this ability. */
    public boolean isActive(ServerPlayer player) {
        UUID id = player.getUUID();
        for (Map<UUID, ?> map : activeStateMaps) {
            // Only the presence of an entry counts, not its value. One entry in any active map is
            // enough.
            if (map.containsKey(id)) return true;
        }
        return false;
    }

    /** Whether this ability currently occupies the player's hands; defaults to {@link #isActive}. */
    public boolean occupiesHands(ServerPlayer player) {
        return isActive(player);
    }

    /** Whether this ability currently controls the player's body; defaults to {@link #isActive}. */
    public boolean ownsBody(ServerPlayer player) {
        return isActive(player);
    }

    public final String id() {
        return id;
    }

    /** Default stamina reserve this ability needs before it can start. */
    public final float staminaCost() {
        return staminaCost;
    }

    /** The cost readout shown on the ability HUD. */
    public String costLabel() {
        // Uses the stored default, not staminaCost(player). The cast truncates toward zero, so a
        // cost of 12.9 reads "12".
        return String.valueOf((int) staminaCost);
    }

    /** The viewer-scoped cost readout; {@link #costLabel()} by default. */
    public String costLabel(Player viewer) {
        return costLabel();
    }

    /** The name shown to {@code viewer}; {@link #displayName()} by default. */
    public Component displayName(Player viewer) {
        return displayName();
    }

    /** An optional label for the given resource tier; {@code null} for none. */
    public String trayLabel(int resourceTier) {
        return null;
    }

    /** The stamina cost for this player to start the ability; the default cost unless overridden. */
    public float staminaCost(ServerPlayer player) {
        return staminaCost;
    }

    /** The player's start cost after the stamina system's balancing for {@link #balanceKey()}. */
    public final float effectiveCost(ServerPlayer player) {
        // Balances the overridable per-player cost, not the stored default.
        return StaminaSystem.effectiveCost(staminaCost(player), balanceKey());
    }

    /** The key this ability's cost is balanced under: its class's simple name. */
    public final String balanceKey() {
        // Renaming a subclass changes its key. Two subclasses with the same simple name in
        // different packages share one key.
        return getClass().getSimpleName();
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    /** Begin the ability. Returns true if activation succeeded. */
    public abstract boolean activate(ServerPlayer player);

    /** Per-tick hook, called from the power's passive tick (server side). */
    public void serverTick(ServerPlayer player) {}

    /** Release hook for the ability key. */
    public void onRelease(ServerPlayer player) {}

    /** Secondary action sent for this ability. */
    public void onSecondaryAction(ServerPlayer player, int action) {}

    /**
     * Incoming-damage hook, chained through every ability of the holder's power; returns the amount
     * to pass on.
     */
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        return amount;
    }

    /** True if this ability uses the grip controls. */
    public boolean usesGripControls() {
        return false;
    }

    /** True if the activation of this ability is driven by the client. */
    public boolean clientDriven() {
        return false;
    }

    /** True if a sneak-press activates this ability. */
    public boolean usesSneakActivate() {
        return false;
    }

    /** True if this ability needs the player on the ground in realistic mode. */
    public boolean requiresFootingWhenRealistic() {
        return false;
    }

    /** True if this ability stays usable under a seal while it is active. */
    public boolean ignoresSealWhileActive() {
        return false;
    }

    /** Mastery level required to use this ability. Abilities above this level show as locked. */
    public final int unlockLevel() {
        return unlockLevel;
    }

    // ── Per-player cooldown ─────────────────────────────────────────────

    /** A running cooldown: the game tick it lifts at, and its full length in ticks. */
    private record Cooldown(long readyAt, int length) {}

    private final Map<UUID, Cooldown> cooldowns = new ConcurrentHashMap<>();

    /** Drops one player's cooldown. */
    public final void forgetCooldown(ServerPlayer player) {
        cooldowns.remove(player.getUUID());
    }

    /** Drops every player's cooldown. */
    public final void forgetAllCooldowns() {
        cooldowns.clear();
    }

    protected final void startCooldown(ServerPlayer player, int ticks) {
        // Zero or negative ticks clears any running cooldown instead of leaving it to expire.
        if (ticks <= 0) {
            // "Ready" is represented by absence, not a zero-length entry.
            cooldowns.remove(player.getUUID());
        } else {
            // readyAt is absolute game time. At game time 1000, a 60-tick cooldown stores readyAt
            // 1060 and length 60.
            cooldowns.put(player.getUUID(), new Cooldown(player.level().getGameTime() + ticks, ticks));
        }
        // Push the new cooldown to the client.
        PowerService.sync(player);
    }

    /** Ticks until this ability is ready again, or 0. */
    public int cooldownRemainingTicks(ServerPlayer player) {
        Cooldown cd = cooldowns.get(player.getUUID());
        if (cd == null) return 0;
        // Expired entries are not removed here; they read as 0 until replaced or forgotten. At
        // game time 1040 with readyAt 1060 this gives 20.
        long left = cd.readyAt() - player.level().getGameTime();
        // The clamp keeps the int cast from wrapping when readyAt is very far ahead.
        return left > 0 ? (int) Math.min(Integer.MAX_VALUE, left) : 0;
    }

    /** The full length of the running cooldown; falls back to {@link #cooldownRemainingTicks}. */
    public int cooldownLengthTicks(ServerPlayer player) {
        Cooldown cd = cooldowns.get(player.getUUID());
        // An expired but unforgotten entry still reports its full length while the remaining time
        // is 0. With no entry the fallback is also 0.
        return cd != null ? cd.length() : cooldownRemainingTicks(player);
    }

    /** Whether a press is refused while this ability is cooling down. */
    public boolean refusesPressWhileCooling() {
        return true;
    }

    // ── Refusal ──────────────────────────────────────────────────────────

    /** Declines the press, sending the reason to the player. */
    protected final boolean fail(ServerPlayer player, String langKey, Object... args) {
        // Always returns false, so activate can end with return fail(...).
        AbilityFeedback.fail(player, langKey, args);
        return false;
    }

    /**
     * Declines the press without sending a reason, marking it as already answered
     * (see {@link AbilityFeedback#spoke}).
     */
    protected final boolean failSilently(ServerPlayer player) {
        // Returns false like fail, but consumeSpoken will still report the attempt as answered.
        AbilityFeedback.spoke(player);
        return false;
    }

    // ── Charged effects ──────────────────────────────────────────────────

    /** Spends {@code cost} for this ability through {@link PowerService#charge}. */
    protected final boolean charge(ServerPlayer player, float cost) {
        return PowerService.charge(player, this, cost);
    }

    /** The holder's power resource. */
    protected final PowerResource resource(ServerPlayer player) {
        return PowerService.resource(player);
    }

    // ── Client-fired actions ─────────────────────────────────────────────

    /**
     * Re-resolves a client-fired ability on the server: the player must be awakened and their power must
     * hold an unlocked, unsealed ability of {@code type} at {@code slot}. Returns {@code null} otherwise.
     */
    public static <T extends Ability> T resolveClientFire(ServerPlayer player, int slot, Class<T> type) {
        if (player == null) return null;
        PowerData data = PowerService.data(player);
        if (!data.awakened()) return null;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return null;
        // An out-of-range slot gives null, which isInstance rejects, so no separate bounds check
        // is needed.
        Ability ability = power.ability(slot);
        if (!type.isInstance(ability)) return null;
        // Unlock is checked before the seal. Only a locked ability sends feedback here; every
        // other refusal returns null silently.
        if (!ability.isUnlocked(data)) {
            PowerService.feedback(player, 1);
            return null;
        }
        if (PowerService.refusedBySeal(player, ability)) return null;
        return type.cast(ability);
    }

    // ── Presentation ─────────────────────────────────────────────────────

    /** Animation played on activation; the ability id by default. */
    public String activationAnimation(ServerPlayer player) {
        return this.id;
    }

    /** Translatable name. Override for a custom key. */
    public Component displayName() {
        return Component.translatable("ability.awakened." + this.id);
    }

    /** Translatable description. Override for a custom key. */
    public Component description() {
        return Component.translatable("ability.awakened." + this.id + ".desc");
    }

    /** Scaling profile; none by default. */
    public AbilityScaling scalingInfo() {
        return AbilityScaling.NONE;
    }

    /** Whether this player's mastery level meets the unlock requirement. */
    public boolean isUnlocked(PowerData data) {
        // Mastery equal to the unlock level counts as unlocked.
        return data.masteryLevel() >= this.unlockLevel;
    }
}
