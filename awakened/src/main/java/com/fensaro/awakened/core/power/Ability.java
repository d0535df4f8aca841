/*
 * Defines the shared base for one power ability: a fixed id, base stamina cost and unlock level,
 * plus per-player state kept in concurrent maps keyed by player UUID. Subclasses get those maps
 * from playerState or activeState, and each map is recorded in a copy-on-write list. That lets
 * clearPlayer, dimension changes and isActive cover every map without code in the subclass. Every
 * cost passes through StaminaSystem.effectiveCost keyed by the class's simple name. Cooldowns are
 * stored as absolute game times, and resolveClientFire gates a slot lookup before an ability may
 * fire.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.AbilityScaling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * One slot of a Power's kit. Per-player state lives in maps handed out by {@link #playerState()}
 * (cleared automatically by {@link #clearPlayer}) or {@link #activeState()} (whose entries also
 * mark the ability as active for that player, see {@link #isActive}).
 */
public abstract class Ability {

    /**
     * Also builds the translation keys ability.awakened.<id> and <id>.desc, and is the default
     * activation animation name.
     */
    private final String id;
    private final float staminaCost;
    private final int unlockLevel;

    // playerState maps auto-register here so clearPlayer(s) works with ZERO per-ability code
    private final java.util.List<java.util.Map<java.util.UUID, ?>> playerStateMaps = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Always a subset of playerStateMaps, because activeState registers its map through
     * playerState first.
     */
    private final java.util.List<java.util.Map<java.util.UUID, ?>> activeStateMaps = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * No validation here: the cost and level are stored as given.
     */
    protected Ability(String id, float staminaCost, int unlockLevel) {
        this.id = id;
        this.staminaCost = staminaCost;
        this.unlockLevel = unlockLevel;
    }

    /**
     * Register-once per-player state: returns a map that is automatically cleared for a player by
     * {@link #clearPlayer}. Use for cross-tick tracking.
     */
    protected final <V> java.util.Map<java.util.UUID, V> playerState() {
        // Every call makes and registers a new map that lives as long as the ability, so call it
        // once per field, typically in a field initializer.
        java.util.Map<java.util.UUID, V> m = new java.util.concurrent.ConcurrentHashMap<>();
        playerStateMaps.add(m);
        return m;
    }

    /**
     * Like {@link #playerState}, but a player's entry in this map also makes the ability count as
     * active for them ({@link #isActive}).
     */
    protected final <V> java.util.Map<java.util.UUID, V> activeState() {
        // Because the map also sits in playerStateMaps, clearPlayer removes the player's entry
        // here too, and isActive then turns false.
        java.util.Map<java.util.UUID, V> m = playerState();
        activeStateMaps.add(m);
        return m;
    }

    /** Clears this ability's state for one player. Called by Power.clearAbilityState. */
    public void clearPlayer(net.minecraft.server.level.ServerPlayer player) {
        // This local UUID shadows the ability id field. The cooldowns map is not in
        // playerStateMaps, so a player's cooldown survives this clear.
        java.util.UUID id = player.getUUID();
        for (java.util.Map<java.util.UUID, ?> m : playerStateMaps) m.remove(id);
    }

    /** true to drop this ability's player state when the owner changes dimension. */
    protected boolean cancelsOnDimensionChange() { return false; }

    /** Called by the power's dimension hook; clears the state when the ability demands it. */
    public void onDimensionChange(net.minecraft.server.level.ServerPlayer player,
                                  net.minecraft.server.level.ServerLevel from) {
        // Cooldowns are kept here as well; only the registered state maps are cleared.
        if (cancelsOnDimensionChange()) clearPlayer(player);
    }

    /** true while the player has an entry in any of this ability's activeState maps. */
    public boolean isActive(ServerPlayer player) {
        // An ability that never called activeState has no maps to check, so it is never active.
        UUID id = player.getUUID();
        for (Map<UUID, ?> m : activeStateMaps) {
            if (m.containsKey(id)) return true;
        }
        return false;
    }

    /**
     * By default occupying the hands and owning the body both just mirror isActive; subclasses
     * override these to narrow them.
     */
    public boolean occupiesHands(ServerPlayer player) { return isActive(player); }

    public boolean ownsBody(net.minecraft.server.level.ServerPlayer player) { return isActive(player); }

    public final String id() { return id; }

    /** The base stamina cost per activation. */
    public final float staminaCost() { return staminaCost; }

    /** The cost of this activation to {@code viewer}; defaults to the base cost. */
    public float staminaCost(Player viewer) { return staminaCost(); }

    /** The cost shown to {@code viewer} after the balance adjustment; the base cost when viewer is null. */
    public final float shownCost(Player viewer) {
        // A null viewer falls back to the base cost rather than the per-viewer overload, and both
        // paths get the same balance adjustment.
        return billed(viewer == null ? staminaCost() : staminaCost(viewer));
    }

    /** The cost label a button carries: the adjusted base cost as a whole number. */
    public String costLabel() {
        // The int cast truncates, so an adjusted cost of 7.9 shows as "7".
        return String.valueOf((int) billed(staminaCost));
    }

    /**
     * The viewer is ignored by default, so every viewer sees the same label.
     */
    public String costLabel(Player viewer) {
        return costLabel();
    }

    /**
     * Delegates to the viewer-free name, which is the translatable ability.awakened.<id>.
     */
    public net.minecraft.network.chat.Component displayName(Player viewer) {
        return displayName();
    }

    /** The per-slot label for the tray icon at the given resource tier, or null for none. */
    public String trayLabel(int resourceTier) {
        return null;
    }

    /** The server-side cost of an activation; defaults to the base cost. */
    public float staminaCost(net.minecraft.server.level.ServerPlayer player) { return staminaCost(); }

    /** The cost of this activation for {@code player} after the balance adjustment for {@link #balanceKey()}. */
    public final float effectiveCost(net.minecraft.server.level.ServerPlayer player) {
        // This is the same adjustment as billed, applied to the server-side per-player cost.
        return com.fensaro.awakened.core.stamina.StaminaSystem.effectiveCost(staminaCost(player), balanceKey());
    }

    /** Applies the same balance adjustment to a raw cost this ability bills itself. */
    protected final float billed(float rawCost) {
        return com.fensaro.awakened.core.stamina.StaminaSystem.effectiveCost(rawCost, balanceKey());
    }

    /** The key the balance adjustment reads: the class's simple name. */
    public final String balanceKey() { return getClass().getSimpleName(); }

    /**
     * These behaviour flags all default to false, and a subclass opts in by overriding one.
     */
    public boolean usesGripControls() { return false; }

    public boolean clientDriven() { return false; }

    public boolean usesSneakActivate() { return false; }

    public boolean requiresFootingWhenRealistic() { return false; }

    public boolean ignoresSealWhileActive() { return false; }

    public final int unlockLevel() { return unlockLevel; }

    /** Game time the cooldown ends at, and its full length in ticks. */
    private record Cooldown(long readyAt, int length) {}

    /**
     * Cooldowns are kept apart from the registered state maps, so only forgetCooldown and
     * forgetAllCooldowns drop them.
     */
    private final Map<UUID, Cooldown> cooldowns = new ConcurrentHashMap<>();

    public final void forgetCooldown(ServerPlayer player) {
        cooldowns.remove(player.getUUID());
    }

    public final void forgetAllCooldowns() {
        cooldowns.clear();
    }

    /** Starts the player's cooldown (or clears it for {@code ticks <= 0}) and syncs the player. */
    protected final void startCooldown(ServerPlayer player, int ticks) {
        // A zero or negative length removes the cooldown but still syncs, so the client also sees
        // it cleared.
        if (ticks <= 0) {
            cooldowns.remove(player.getUUID());
        } else {
            // At game time 1000 with 60 ticks this stores readyAt 1060 and length 60.
            cooldowns.put(player.getUUID(), new Cooldown(player.level().getGameTime() + ticks, ticks));
        }
        PowerService.sync(player);
    }

    public int cooldownRemainingTicks(ServerPlayer player) {
        Cooldown cd = cooldowns.get(player.getUUID());
        if (cd == null) return 0;
        // With readyAt 1060, game time 1030 gives 30. From 1060 on it gives 0, but the entry stays
        // in the map. The min clamps huge gaps to Integer.MAX_VALUE.
        long left = cd.readyAt() - player.level().getGameTime();
        return left > 0L ? (int) Math.min(Integer.MAX_VALUE, left) : 0;
    }

    /** The full length of the running cooldown, or the remaining ticks when none is recorded. */
    public int cooldownLengthTicks(ServerPlayer player) {
        Cooldown cd = cooldowns.get(player.getUUID());
        // An expired entry still reports its full length, for example 60, while its remaining time
        // is 0. With no entry this falls through to remaining time, which is 0.
        return cd != null ? cd.length() : cooldownRemainingTicks(player);
    }

    /**
     * The default is to refuse presses while a cooldown is running; subclasses may override this.
     */
    public boolean refusesPressWhileCooling() { return true; }

    public String activationAnimation(ServerPlayer player) {
        return id;
    }

    public Component displayName() {
        return Component.translatable("ability.awakened." + id);
    }

    public Component description() {
        return Component.translatable("ability.awakened." + id + ".desc");
    }

    public AbilityScaling scalingInfo() {
        return AbilityScaling.NONE;
    }

    public boolean isUnlocked(PowerData data) {
        // Unlocked once the mastery level reaches unlockLevel. Mastery 3 unlocks an ability with
        // level 3 but not one with level 4.
        return data.masteryLevel() >= unlockLevel;
    }

    /**
     * The ability in {@code slot} of the player's power when it is a {@code type}, unlocked and not
     * refused by the seal; otherwise null.
     */
    public static <T extends Ability> T resolveClientFire(ServerPlayer player, int slot, Class<T> type) {
        // Checks run cheapest first: awakened, the registered power, the slot type, unlock, then
        // the seal. Each failure returns null.
        if (player == null) return null;
        PowerData data = PowerService.data(player);
        if (!data.awakened()) return null;
        Power power = PowerRegistry.get(data.powerId());
        if (power == null) return null;
        // An out-of-range slot gives null, and isInstance(null) is false, so that case also
        // returns null.
        Ability ability = power.ability(slot);
        if (!type.isInstance(ability)) return null;
        if (!ability.isUnlocked(data)) {
            // Only the locked case sends feedback before returning null; the other failures return
            // null silently.
            PowerService.feedback(player, 1);
            return null;
        }
        if (PowerService.refusedBySeal(player, ability)) return null;
        return type.cast(ability);
    }

    /**
     * Always returns false so that activate can end with return fail(...).
     */
    protected final boolean fail(ServerPlayer player, String langKey, Object... args) {
        AbilityFeedback.fail(player, langKey, args);
        return false;
    }

    protected final boolean failSilently(ServerPlayer player) {
        AbilityFeedback.spoke(player);
        return false;
    }

    protected final boolean charge(ServerPlayer player, float cost) {
        // The raw cost is billed first, so the amount charged matches what shownCost displays.
        return PowerService.charge(player, this, billed(cost));
    }

    protected final PowerResource resource(ServerPlayer player) {
        return PowerService.resource(player);
    }

    /**
     * Subclasses must implement this; the boolean is the activation's result, and the fail helpers
     * feed false into it.
     */
    public abstract boolean activate(net.minecraft.server.level.ServerPlayer player);
    /**
     * Power.passiveTick calls this for each ability in the kit on every tick.
     */
    public void serverTick(net.minecraft.server.level.ServerPlayer player) {}

    public void onRelease(net.minecraft.server.level.ServerPlayer player) {}

    public void onSecondaryAction(net.minecraft.server.level.ServerPlayer player, int action) {}

    /**
     * Intercepts damage aimed at the holder and returns the damage to actually take. Defaults to the
     * amount unchanged.
     */
    public float onIncomingDamage(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.damagesource.DamageSource source, float amount) { return amount; }

}
