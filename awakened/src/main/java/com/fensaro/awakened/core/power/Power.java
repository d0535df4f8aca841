/*
 * Models a power as an id and an immutable kit of one to five abilities whose list index is the
 * slot. Kit-wide operations such as clearing state, cooldowns, dimension changes, ticking,
 * activity checks and incoming damage loop over the abilities in slot order. The lifecycle hooks
 * (awaken, login, respawn, suppression, kills, deaths) are no-ops until a subclass overrides them.
 * The long run of resourceBar and stamina methods supplies the HUD, and its defaults describe no
 * bar: zero fractions, no ticks, no labels and the stamina resource.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaResource;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A power: an id plus a fixed kit of 1-5 {@link Ability}s, with optional hooks and HUD resource
 * bar settings.
 */
public abstract class Power {

    /**
     * Forms the translation keys power.awakened.<id> and <id>.desc.
     */
    private final String id;
    /**
     * Immutable after construction, so slot indices never shift.
     */
    private final List<Ability> abilities;

    /**
     * This upper bound is checked by the constructor.
     */
    public static final int MAX_ABILITIES = 5;

    protected Power(String id, List<Ability> abilities) {
        // An empty list or one with six or more entries throws, for example "Power 'x' must have
        // 1-5 abilities".
        if (abilities.isEmpty() || abilities.size() > MAX_ABILITIES) {
            throw new IllegalArgumentException("Power '" + id + "' must have 1-" + MAX_ABILITIES + " abilities");
        }
        this.id = id;
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list never reach the kit.
        this.abilities = List.copyOf(abilities);
    }

    public final String id() { return id; }

    public Component displayName() { return Component.translatable("power.awakened." + id); }

    public Component description() {
        return Component.translatable("power.awakened." + id + ".desc");
    }

    /** The whole kit. Order is significant (index = slot). */
    public List<Ability> abilities() { return abilities; }

    /**
     * Always between 1 and 5, because the constructor enforces that.
     */
    public int abilityCount() {
        return abilities.size();
    }

    /** The ability in {@code slot}, or null when the slot is out of range. */
    public Ability ability(int slot) {
        // In a three-ability kit, slot 3 or -1 gives null, and callers such as resolveClientFire
        // treat that as no ability.
        return slot >= 0 && slot < abilities.size() ? abilities.get(slot) : null;
    }

    /** Per-power ARGB colour the HUD surfaces tint with. */
    public int themeColor() { return 0xFF38C6FF; }

    /** The signature slot index; -1 by default. */
    public int signatureSlot() { return -1; }

    /** Whether this power may be granted by a roll. */
    public boolean rollable() { return true; }

    /** The crafting recipes that produce this power. Empty by default. */
    public List<CraftRecipe> recipes() {
        // Returns an immutable empty list; an override supplies its own.
        return List.of();
    }

    /** This holder's progress shown for the power; {@link PowerProgress#NONE} by default. */
    public PowerProgress progress(Player player, int masteryLevel) {
        // Ignores both the player and the mastery level by default.
        return PowerProgress.NONE;
    }

    public boolean progressOnCard() {
        return false;
    }

    /**
     * The power's ON/OFF wheel wedges. Empty by default. The keys name the toggles' sync vars, so
     * renaming one loses the stored setting.
     */
    public List<PassiveToggle> passiveToggles() {
        // Each toggle's key feeds PassiveToggle.varOf, which builds the var name read from
        // PowerData.
        return List.of();
    }

    /** Balance keys this power uses beside its abilities' own. */
    public List<String> extraBalanceKeys() {
        return List.of();
    }

    /** Hook for gaining the power. Default is a no-op. */
    public void onAwaken(net.minecraft.server.level.ServerPlayer player) {}

    /** Clears non-persistent ability state for one player across the WHOLE kit. */
    public final void clearAbilityState(net.minecraft.server.level.ServerPlayer player) {
        // Order matters: each ability drops its registered state first, then the subclass hook
        // runs, then limb glow is cleared. Cooldowns are left alone; clearCooldowns handles those.
        for (Ability a : abilities) a.clearPlayer(player);
        onAbilityStateCleared(player);
        com.fensaro.awakened.core.glow.LimbGlow.clear(player);
    }

    /** Forgets every ability's cooldown for one player. */
    public final void clearCooldowns(net.minecraft.server.level.ServerPlayer player) {
        // Only this player's entries are removed; other players' cooldowns stay.
        for (Ability a : abilities) a.forgetCooldown(player);
    }

    /** Forgets every ability's cooldown for all players. */
    public final void clearAllCooldowns() {
        for (Ability a : abilities) a.forgetAllCooldowns();
    }

    /** Extra state cleanup run by {@link #clearAbilityState}. Default no-op. */
    protected void onAbilityStateCleared(net.minecraft.server.level.ServerPlayer player) {}

    /** The power was just suppressed. Default no-op. */
    public void onSuppressed(net.minecraft.server.level.ServerPlayer player, PowerData data) {}
    /** The power just returned from suppression. Default no-op. */
    public void onUnsuppressed(net.minecraft.server.level.ServerPlayer player, PowerData data) {}
    /** The power lost its place to another power. Default no-op. */
    public void onReplaced(net.minecraft.server.level.ServerPlayer player) {}

    /** The player just logged in. Default is a no-op. */
    public void onLogin(net.minecraft.server.level.ServerPlayer player, PowerData data) {}

    /** The player just respawned. Default is a no-op. */
    public void onRespawn(net.minecraft.server.level.ServerPlayer player, PowerData data) {}

    /** The player just logged out. Default is a no-op. */
    public void onLogout(net.minecraft.server.level.ServerPlayer player) {}
    /** The player stepped off {@code from} into another level; forwarded to every ability in the kit. */
    public final void onDimensionChange(net.minecraft.server.level.ServerPlayer player,
                                        net.minecraft.server.level.ServerLevel from) {
        // Each ability decides for itself, through cancelsOnDimensionChange, whether to clear its
        // state.
        for (Ability a : abilities) a.onDimensionChange(player, from);
    }
    /**
     * Per-tick maintenance. The default ticks the kit's abilities; an override that wants more
     * should call {@code super.passiveTick}.
     */
    public void passiveTick(net.minecraft.server.level.ServerPlayer player, PowerData data) {
        // An override that skips super stops every ability's serverTick.
        for (Ability a : abilities) a.serverTick(player);
    }
    /** true while any ability of the kit is active. */
    public boolean hasActiveAbility(net.minecraft.server.level.ServerPlayer player) {
        // Stops at the first active ability in slot order.
        for (Ability a : abilities) if (a.isActive(player)) return true;
        return false;
    }
    /** true while any ability of the kit occupies the hands ({@link Ability#occupiesHands}). */
    public boolean occupiesHands(net.minecraft.server.level.ServerPlayer player) {
        // Uses each ability's occupiesHands, which by default equals isActive.
        for (Ability a : abilities) if (a.occupiesHands(player)) return true;
        return false;
    }

    /** A hit the holder landed. Default no-op. */
    public void onDealDamage(net.minecraft.server.level.ServerPlayer attacker, net.minecraft.world.entity.LivingEntity victim) {}

    /** {@link #onDealDamage} with the damage source; the default forwards to the two-argument form. */
    public void onDealDamage(net.minecraft.server.level.ServerPlayer attacker, net.minecraft.world.entity.LivingEntity victim,
                             net.minecraft.world.damagesource.DamageSource source) {
        // Subclasses that need the source override this overload; others override the two-argument
        // one.
        onDealDamage(attacker, victim);
    }

    /** The melee profile this power contributes, or null. */
    public com.fensaro.awakened.core.power.MeleeProfile meleeProfile(net.minecraft.world.entity.player.Player player) {
        // Read by PowerMelee.profileOf; null means this power gives no melee swings.
        return null;
    }

    /** true when this power's activate press opens a radial wheel. */
    public boolean usesRadialActivate() {
        return false;
    }

    /** true when this power handles the secondary key itself. */
    public boolean handlesSecondaryKey() {
        return false;
    }

    /** The secondary key went down ({@code held}) or came up. No-op default. */
    public void onSecondaryKey(ServerPlayer player, boolean sneaking, boolean held) {
    }

    /** The wedges the secondary key's wheel shows. Empty by default. */
    public List<PassiveToggle.Wedge> secondaryKeyWheel() {
        return List.of();
    }

    public void onKill(net.minecraft.server.level.ServerPlayer killer, net.minecraft.world.entity.LivingEntity victim) {}

    public void onDeath(net.minecraft.server.level.ServerPlayer victim, net.minecraft.world.damagesource.DamageSource src) {}

    /** Hook to alter block-break speed while active. Default returns {@code speed} unchanged. */
    public float modifyBreakSpeed(Player player, float speed) {
        // The default leaves the speed unchanged.
        return speed;
    }

    /** Passes incoming damage through every ability of the kit in slot order. */
    public float onIncomingDamage(net.minecraft.server.level.ServerPlayer player,
                                  net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Each ability gets the previous ability's output. With 10 incoming, a slot-0 halving
        // gives 5 and a slot-1 minus 2 gives 3, so reordering the kit can change the result.
        float cur = amount;
        for (Ability a : abilities) cur = a.onIncomingDamage(player, source, cur);
        return cur;
    }

    /** The holder just took {@code amount} damage. Default no-op. */
    public void onDamageTaken(net.minecraft.server.level.ServerPlayer player,
                              net.minecraft.world.damagesource.DamageSource source, float amount) {}

    // === HUD resource bar ===

    /** true when this power draws a resource bar on the HUD. */
    public boolean hasResourceBar() { return false; }

    /** ARGB tint the resource bar fills with. */
    public int resourceBarColor() { return 0; }

    /**
     * The viewer is ignored by default and falls back to the plain colour, 0.
     */
    public int resourceBarColor(Player viewer) {
        return resourceBarColor();
    }

    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // A null viewer skips the per-viewer overload; the fraction is ignored by default.
        return viewer == null ? resourceBarColor() : resourceBarColor(viewer);
    }

    public Component resourceBarLabel() {
        return Component.empty();
    }

    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        // By default the bar is empty, so fraction, tier and mark all read zero.
        return 0.0F;
    }

    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return 0;
    }

    public float resourceBarMark(ServerPlayer player, PowerData data) {
        return 0.0F;
    }

    public boolean resourceBarMarkTrails() {
        return false;
    }

    /** "T" plus the tier for positive tiers, else null. */
    public String resourceBarTierLabel(int tier) {
        // Tier 3 gives "T3"; tier 0 or below gives null and so no label.
        return tier > 0 ? "T" + tier : null;
    }

    public String resourceBarTierRoom() {
        return "T0";
    }

    public float resourceBarTierScale() {
        return 1.0F;
    }

    public float resourceBarCeiling(@Nullable Player viewer, int masteryLevel) {
        return 1.0F;
    }

    public int resourceBarTierColor(Player player) {
        return resourceBarColor(player);
    }

    /**
     * By default this chains through resourceBarTierColor(player) and resourceBarColor(player)
     * down to resourceBarColor(), so the result is 0 unless something on that chain is overridden.
     */
    public int resourceBarTierColor(Player player, int tier) {
        return resourceBarTierColor(player);
    }

    public float[] resourceBarTicks() {
        return NO_TICKS;
    }

    /**
     * A single shared empty array returned by resourceBarTicks, so callers must not write into it.
     */
    private static final float[] NO_TICKS = new float[0];
    public static final long HUD_BLINK_MS = 150L;

    public float resourceBarLockedFrom(Player viewer) {
        return 1.0F;
    }

    public float resourceBarLockedFrom(@Nullable Player viewer, int masteryLevel) {
        // A null viewer gives 1 directly; otherwise the one-argument overload answers, and it also
        // gives 1 by default.
        return viewer == null ? 1.0F : resourceBarLockedFrom(viewer);
    }

    public float resourceBarLockedBelow(@Nullable Player viewer, int masteryLevel) {
        return 0.0F;
    }

    public float resourceBarOrigin() {
        return 0.0F;
    }

    public boolean resourceBarHoldResets() {
        return false;
    }

    public boolean resourceBarFlashing(Player player) {
        return false;
    }

    public String lockedStaminaLabel(Player viewer) {
        // An empty label, no return labels and not live are the defaults for locked stamina.
        return "";
    }

    public List<String> lockedStaminaReturnLabels(Player viewer) {
        return List.of();
    }

    public boolean lockedStaminaLive(Player viewer) {
        return false;
    }

    public boolean abilityLitOnClient(Player viewer, int slot) {
        return false;
    }

    public List<Component> staminaBarLines(Player viewer) {
        return List.of();
    }

    public int staminaBarLineRoom(int mastery) {
        return 0;
    }

    @Nullable
    public String staminaDrainLabel(Player viewer) {
        // A null label means no drain label is shown.
        return null;
    }

    public boolean staminaDrainArmed(Player viewer) {
        return true;
    }

    public int staminaDrainColor(Player viewer) {
        // The drain colour follows the theme colour unless overridden.
        return themeColor();
    }

    /** Shared HUD blink phase: toggles every {@link #HUD_BLINK_MS} milliseconds. */
    public static boolean hudBlinkOn() {
        // Uses wall-clock time, so every caller shares the same phase. At 300 ms, 300 / 150 = 2,
        // which is even, so the blink is on; at 450 ms the result is 3, so it is off.
        return System.currentTimeMillis() / HUD_BLINK_MS % 2L == 0L;
    }

    public int resourceBarOverColor(@Nullable Player viewer, float fraction, float ceiling) {
        return 0;
    }

    public PowerResource resource() {
        // Powers use the shared stamina resource unless overridden.
        return StaminaResource.INSTANCE;
    }

    public float bonusMaxStamina(Player player) {
        // No bonus stamina, regeneration, locked stamina or cooldown seconds by default.
        return 0.0F;
    }

    public float bonusStaminaRegen(Player player) {
        return 0.0F;
    }

    public float lockedStamina(ServerPlayer player, PowerData data) {
        return 0.0F;
    }

    public int resourceBarCooldownSeconds(ServerPlayer player, PowerData data) {
        return 0;
    }

    public boolean resourceBarVertical() {
        return false;
    }

    public Component resourceBarBadge(Player player, float fraction) {
        // A null badge means none; the icon default is the empty stack.
        return null;
    }

    public ItemStack resourceBarBadgeIcon(Player player) {
        return ItemStack.EMPTY;
    }
}
