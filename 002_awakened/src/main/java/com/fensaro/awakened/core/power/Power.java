package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.glow.LimbGlow;
import com.fensaro.awakened.core.stamina.StaminaResource;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A power is an id and 1 to MAX_ABILITIES abilities fixed at construction, plus overridable hooks
 * for lifecycle, combat and the HUD bar.
 */
public abstract class Power {

    private final String id;
    private final List<Ability> abilities;

    public static final int MAX_ABILITIES = 5;

    protected Power(String id, List<Ability> abilities) {
        // An empty list or one longer than MAX_ABILITIES throws; a list of 6 fails here.
        if (abilities.isEmpty() || abilities.size() > MAX_ABILITIES) {
            throw new IllegalArgumentException("Power '" + id + "' must have 1-" + MAX_ABILITIES + " abilities");
        }
        this.id = id;
        // Copied to an unmodifiable list, so later changes to the caller's list never move slots.
        // A null ability throws here.
        this.abilities = List.copyOf(abilities);
    }

    public final String id() {
        return id;
    }

    public Component displayName() {
        // Keys follow power.awakened.<id>, with ".desc" appended for the description.
        return Component.translatable("power.awakened." + id);
    }

    public Component description() {
        return Component.translatable("power.awakened." + id + ".desc");
    }

    /** The abilities this power owns, in slot order. */
    public List<Ability> abilities() {
        return abilities;
    }

    /** Number of ability slots this power actually uses (1..{@link #MAX_ABILITIES}). */
    public int abilityCount() {
        return abilities.size();
    }

    /** The ability bound to a slot, or {@code null} if the slot is empty for this power. */
    public Ability ability(int slot) {
        // Out-of-range slots, negative ones included, return null instead of throwing.
        // resolveClientFire relies on this for client-sent slot numbers.
        return slot >= 0 && slot < abilities.size() ? abilities.get(slot) : null;
    }

    /** Accent color for the HUD and picker. Override per power. */
    public int themeColor() {
        return 0xFF38C6FF;
    }

    /** Slot of this power's signature ability, or -1 for none. */
    public int signatureSlot() {
        return -1;
    }

    /** Whether this power may be rolled. */
    public boolean rollable() {
        return true;
    }

    /** Crafts this power offers. Empty by default; override per power. */
    public List<CraftRecipe> recipes() {
        return List.of();
    }

    // Per-ability cooldowns live on each ability (readable by both sides).

    /**
     * Optional progress readout shown on the picker / status panel. Every power may return
     * one; return {@link PowerProgress#NONE} for none.
     */
    public PowerProgress progress(Player player, int masteryLevel) {
        return PowerProgress.NONE;
    }

    /** Whether the progress readout is shown on the power card. Defaults to no. */
    public boolean progressOnCard() {
        return false;
    }

    /** The passive traits this power lets the player switch on and off. Empty by default. */
    public List<PassiveToggle> passiveToggles() {
        return List.of();
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    public void onAwaken(ServerPlayer player) {}

    public final void clearAbilityState(ServerPlayer player) {
        // Abilities are wiped first, so onAbilityStateCleared already sees them inactive. The limb
        // glow is cleared last.
        for (Ability ability : abilities) ability.clearPlayer(player);
        onAbilityStateCleared(player);
        LimbGlow.clear(player);
    }
    /** Drops every ability's cooldown for {@code player}. */
    public final void clearCooldowns(ServerPlayer player) {
        // Cooldowns are kept apart from ability state; clearAbilityState does not touch them.
        for (Ability ability : abilities) ability.forgetCooldown(player);
    }
    /** Drops every ability's cooldown for every player. */
    public final void clearAllCooldowns() {
        for (Ability ability : abilities) ability.forgetAllCooldowns();
    }

    protected void onAbilityStateCleared(ServerPlayer player) {}
    public void onSuppressed(ServerPlayer player, PowerData data) {}

    public void onUnsuppressed(ServerPlayer player, PowerData data) {}

    /** Called when this power is replaced. */
    public void onReplaced(ServerPlayer player) {}

    public void onLogin(ServerPlayer player, PowerData data) {}

    /** Called when the player respawns. */
    public void onRespawn(ServerPlayer player, PowerData data) {}

    public void onLogout(ServerPlayer player) {}

    /** Passes a dimension change on to every ability. */
    public final void onDimensionChange(ServerPlayer player, ServerLevel from) {
        // Each ability decides through cancelsOnDimensionChange. The method is final, so a power
        // cannot skip its abilities here.
        for (Ability ability : abilities) ability.onDimensionChange(player, from);
    }

    /** Per-tick passive hook. Default ticks every ability so active effects advance. */
    public void passiveTick(ServerPlayer player, PowerData data) {
        // An override that doesn't call super stops every ability's serverTick, so their timed
        // effects stop advancing.
        for (Ability ability : abilities) ability.serverTick(player);
    }

    /** True while any of this power's abilities is mid-effect. */
    public boolean hasActiveAbility(ServerPlayer player) {
        for (Ability ability : abilities) {
            if (ability.isActive(player)) return true;
        }
        return false;
    }

    /** True when any of this power's abilities currently occupies the player's hands. */
    public boolean occupiesHands(ServerPlayer player) {
        for (Ability ability : abilities) {
            if (ability.occupiesHands(player)) return true;
        }
        return false;
    }

    /** Hook: this power's player dealt damage to an entity. Most powers ignore it. */
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim) {}

    /** {@link #onDealDamage(ServerPlayer, LivingEntity)} with the damage source; defaults to the
     *  two-argument hook. */
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim, DamageSource source) {
        // A power that overrides only this overload bypasses the two-argument hook.
        onDealDamage(attacker, victim);
    }

    /**
     * The held-melee behaviour granted while this power is on, or {@code null} for none (the default).
     * See {@link MeleeProfile}.
     */
    public MeleeProfile meleeProfile(Player player) {
        return null;
    }

    /** Hook: whether this power's activation goes through the radial. */
    public boolean usesRadialActivate() {
        return false;
    }

    /**
     * Hook: whether this power takes the secondary key. A power that returns {@code true} is sent
     * key changes via {@link #onSecondaryKey}.
     */
    public boolean handlesSecondaryKey() {
        return false;
    }

    /**
     * Hook: the secondary key changed state for this power. {@code sneaking} is the sneak state;
     * {@code held} is whether the key is now down.
     */
    public void onSecondaryKey(ServerPlayer player, boolean sneaking, boolean held) {}

    /** Hook: this power's player killed an entity. Most powers ignore it. */
    public void onKill(ServerPlayer killer, LivingEntity victim) {}

    /** Hook: this power's player died. Most powers ignore it. */
    public void onDeath(ServerPlayer victim, DamageSource source) {}

    /** Hook: this power's player is breaking a block; return the (possibly scaled) break speed. */
    public float modifyBreakSpeed(Player player, float speed) {
        return speed;
    }

    /** Raw incoming-damage hook, passed through each ability in slot order. */
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // Each ability receives the previous one's result, so slot order matters. If slot 0 halves
        // 10 to 5, slot 1 sees 5.
        for (Ability ability : abilities) amount = ability.onIncomingDamage(player, source, amount);
        return amount;
    }

    /** Hook: this power's player took damage. Most powers ignore it. */
    public void onDamageTaken(ServerPlayer player, DamageSource source, float amount) {}

    // ── Resource bar (shared by the client HUD) ──────────────────────────
    // A power that spends a resource exposes it here so the HUD bar can render it generically.

    /** True if this power shows a resource bar on the HUD. */
    public boolean hasResourceBar() {
        return false;
    }

    /** The resource this power spends; stamina by default. */
    public PowerResource resource() {
        return StaminaResource.INSTANCE;
    }

    /** Flat amount added to this player's maximum stamina. */
    public float bonusMaxStamina(Player player) {
        return 0f;
    }

    /** Flat amount added to this player's stamina regen. */
    public float bonusStaminaRegen(Player player) {
        return 0f;
    }

    /** Stamina currently locked by this power. */
    public float lockedStamina(ServerPlayer player, PowerData data) {
        return 0f;
    }

    /** Cooldown seconds shown on the resource bar; 0 for none. */
    public int resourceBarCooldownSeconds(ServerPlayer player, PowerData data) {
        return 0;
    }

    /** True when the resource bar is drawn vertically. */
    public boolean resourceBarVertical() {
        return false;
    }

    /** Badge text drawn on the resource bar, or {@code null} for none. */
    public Component resourceBarBadge(Player player, float fraction) {
        return null;
    }

    /** Item drawn with the badge; empty for none. */
    public ItemStack resourceBarBadgeIcon(Player player) {
        return ItemStack.EMPTY;
    }

    /** Base color of the resource bar. */
    public int resourceBarColor() {
        return 0;
    }

    /** The bar color for {@code viewer}; {@link #resourceBarColor()} by default. */
    public int resourceBarColor(Player viewer) {
        return resourceBarColor();
    }

    /** The bar color at {@code fraction}; uses {@link #resourceBarColor()} when there is no viewer. */
    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // The fraction is ignored by default.
        return viewer == null ? resourceBarColor() : resourceBarColor(viewer);
    }

    /** The fraction the bar is drawn from. */
    public float resourceBarOrigin() {
        return 0;
    }

    /** True when holding resets the bar. */
    public boolean resourceBarHoldResets() {
        return false;
    }

    /** True while the bar should flash for {@code player}. */
    public boolean resourceBarFlashing(Player player) {
        return false;
    }

    /** The bar's label; empty for none. */
    public Component resourceBarLabel() {
        return Component.empty();
    }

    /** Fill fraction of the bar. */
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return 0f;
    }

    /** Current tier shown on the bar. */
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return 0;
    }

    /** Position of the bar's mark. */
    public float resourceBarMark(ServerPlayer player, PowerData data) {
        return 0f;
    }

    /** True when the mark trails the fill. */
    public boolean resourceBarMarkTrails() {
        return false;
    }

    /** Label for {@code tier}: "T" and the tier above zero, {@code null} otherwise. */
    public String resourceBarTierLabel(int tier) {
        // Tier 3 gives "T3"; 0 and below give no label.
        return tier > 0 ? "T" + tier : null;
    }

    /** Sample text reserving room for the tier label. */
    public String resourceBarTierRoom() {
        // The sample fits a one-digit tier; tiers from 10 up are wider than this room.
        return "T0";
    }

    /** Scale of the tier label. */
    public float resourceBarTierScale() {
        return 1.0f;
    }

    /** Label for locked stamina; empty for none. */
    public String lockedStaminaLabel(Player viewer) {
        return "";
    }

    /** Labels for locked stamina being returned; empty for none. */
    public List<String> lockedStaminaReturnLabels(Player viewer) {
        return List.of();
    }

    /** Whether the locked stamina readout is live. */
    public boolean lockedStaminaLive(Player viewer) {
        return false;
    }

    /** Whether the ability in {@code slot} is drawn lit on the client. */
    public boolean abilityLitOnClient(Player viewer, int slot) {
        return false;
    }

    /** Extra lines shown with the stamina bar. */
    public List<Component> staminaBarLines(Player viewer) {
        return List.of();
    }

    /** Room reserved for stamina bar lines at the given mastery. */
    public int staminaBarLineRoom(int mastery) {
        return 0;
    }

    /** Label for the stamina drain, or {@code null} for none. */
    @Nullable
    public String staminaDrainLabel(Player viewer) {
        return null;
    }

    /** Whether the stamina drain is armed. */
    public boolean staminaDrainArmed(Player viewer) {
        return true;
    }

    /** Color of the stamina drain readout; the theme color by default. */
    public int staminaDrainColor(Player viewer) {
        return themeColor();
    }

    /** Color for the part of the bar above {@code ceiling}; 0 for none. */
    public int resourceBarOverColor(@Nullable Player viewer, float fraction, float ceiling) {
        return 0;
    }

    /** Ceiling of the bar at the given mastery level. */
    public float resourceBarCeiling(@Nullable Player viewer, int masteryLevel) {
        return 1.0f;
    }

    /** Tier color; {@link #resourceBarColor(Player)} by default. */
    public int resourceBarTierColor(Player player) {
        // Default chain: per-tier color, then tier color, then viewer color, then base color.
        return resourceBarColor(player);
    }

    /** Color for one tier; {@link #resourceBarTierColor(Player)} by default. */
    public int resourceBarTierColor(Player player, int tier) {
        return resourceBarTierColor(player);
    }

    /** Tick marks drawn on the bar, as fractions; empty for none. */
    public float[] resourceBarTicks() {
        // One shared zero-length array; it holds nothing to mutate.
        return NO_TICKS;
    }

    /** Fraction above which the bar is locked; 1 when there is no viewer. */
    public float resourceBarLockedFrom(@Nullable Player viewer, int masteryLevel) {
        // masteryLevel is ignored by default. A non-null viewer goes to the one-argument overload.
        return viewer == null ? 1.0F : resourceBarLockedFrom(viewer);
    }

    /** Fraction below which the bar is locked. */
    public float resourceBarLockedBelow(@Nullable Player viewer, int masteryLevel) {
        return 0f;
    }

    /** Fraction above which the bar is locked for {@code viewer}; 1 for none. */
    public float resourceBarLockedFrom(Player viewer) {
        return 1.0f;
    }

    private static final float[] NO_TICKS = new float[0];

    /** Blink period of blinking HUD readouts. */
    public static final long HUD_BLINK_MS = 150;

    /** The current blink phase shared by blinking HUD readouts. */
    public static boolean hudBlinkOn() {
        // Uses wall-clock time, not game ticks. The phase flips every 150 ms (a 300 ms cycle), and
        // every readout using it blinks in step.
        return System.currentTimeMillis() / HUD_BLINK_MS % 2 == 0;
    }
}
