/*
 * Defines the Graviton power: it registers five abilities, plays the awakening effects, and hands
 * the secondary key and every passive tick to MassControl, which owns the weight tier. All
 * resource bar queries (fraction, tier, tier label, lock bounds, origin) are answered through
 * MassControl's tier, fraction, nameKey and reachAt, so the bar reflects the same state that
 * drives movement. Mass Control is cleared both when this power's ability state is cleared and
 * when the power is replaced. The progress card lists fixed top-tier effects plus the mastery
 * levels that unlock tiers 2 and 3.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerProgress;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Graviton — five abilities plus Mass Control, whose weight tier is shown on the resource bar.
 * The bar runs from the light side through Normal (tier 0) to the heavy side.
 */
public final class GravitonPower extends Power {

    public static final String ID = "graviton";

    public static final int THEME = 0xFFFF8A3D;

    /** Tick marks along the weight bar. */
    private static final float[] WEIGHT_TICKS = {1F / 6F, 2F / 6F, 4F / 6F, 5F / 6F};

    /** Tint for the Light side of the weight bar; the Heavy side uses {@link #THEME}. */
    private static final int LIGHT_SIDE = 0xFFFFE2C4;

    public GravitonPower() {
        super(ID, List.of(
                new HeavyHandAbility(), new GravityWellAbility(),
                new WeightlessAbility(), new DenseAbility(), new EventHorizonAbility()));
    }

    @Override
    public int themeColor() {
        return THEME;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // Effects are centred one block above the feet rather than on the ground.
        Vec3 pos = player.position().add(0, 1.0, 0);
        // A sonic boom, a flat dust ring and a burst of small flames.
        Fx.burst(level, ParticleTypes.SONIC_BOOM, pos, 1, 0, 0);
        Fx.ring(level, Fx.dust(0xFF8A3D, 1.4F), pos, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 1.6, 40, 0);
        Fx.burst(level, ParticleTypes.SMALL_FLAME, pos, 30, 0.8, 0.02);
        // AWAKEN is resolved through get() at call time, so the sound has to be registered before
        // any player awakens.
        Fx.sound(level, pos, (SoundEvent) AwakenedSounds.AWAKEN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** The secondary key drives Mass Control. */
    @Override
    public boolean handlesSecondaryKey() {
        return true;
    }

    @Override
    public void onSecondaryKey(ServerPlayer player, boolean sneaking, boolean held) {
        // Both flags pass through unchanged; MassControl decides what sneaking and holding the key
        // mean.
        MassControl.onKey(player, sneaking, held);
    }

    /** Runs Mass Control each tick after the shared passive work. */
    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The shared passive work runs first, so MassControl.apply always runs after it within the
        // same tick.
        super.passiveTick(player, data);
        MassControl.apply(player, data);
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        // Clearing here keeps a Mass Control weight from outliving the reset of this power's
        // ability state.
        MassControl.clear(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        // Replacement also clears Mass Control, so its effects do not carry over to the next
        // power.
        MassControl.clear(player);
    }

    @Override
    public List<PassiveToggle> passiveToggles() {
        // Mass Control's message toggle is the only passive toggle this power exposes.
        return List.of(MassControl.MESSAGE_TOGGLE);
    }

    @Override
    public List<String> extraBalanceKeys() { return List.of("MassControlShockwave"); }

    @Override
    public boolean hasResourceBar() {
        return true;
    }

    @Override
    public int resourceBarColor() {
        return THEME;
    }

    /** Below the neutral point the bar takes the light tint, otherwise the theme colour. */
    @Override
    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // The 0.001 margin keeps a fraction exactly at the neutral point, or a hair under it from
        // float rounding, on the theme colour; only clearly lighter positions take LIGHT_SIDE.
        return fraction < MassControl.fraction(0) - 0.001F ? LIGHT_SIDE : THEME;
    }

    @Override
    public Component resourceBarLabel() {
        return Component.translatable("awakened.graviton.weight_label");
    }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        // The bar sits at the current weight tier's position.
        return MassControl.fraction(MassControl.tier(data));
    }

    /** The weight tier IS the displayed tier — the one shared computation ({@link MassControl#tier}),
     *  so the bar and the movement can never disagree. */
    @Override
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return MassControl.tier(data);
    }

    @Override
    public String resourceBarTierLabel(int tier) {
        // The translation key from MassControl.nameKey is resolved to text here, so the label
        // follows the active language.
        return Component.translatable(MassControl.nameKey(tier)).getString();
    }

    /** The longest tier name rendered — stable pill width, so text never shifts as the tier
     *  changes. */
    @Override
    public String resourceBarTierRoom() {
        // Starts empty so any non-empty label wins; the strict comparison lets ties keep the first
        // tier found, and length counts characters rather than rendered width. The loop covers
        // tiers -3 through 3.
        String widest = "";
        for (int tier = -3; tier <= 3; tier++) {
            String label = resourceBarTierLabel(tier);
            if (label.length() > widest.length()) widest = label;
        }
        return widest;
    }

    @Override
    public float[] resourceBarTicks() {
        // The shared array itself is returned, not a copy, so callers must not write into it.
        return WEIGHT_TICKS;
    }

    /** Tier 0 (Normal) is the bar's origin. */
    @Override
    public float resourceBarOrigin() {
        return MassControl.fraction(0);
    }

    @Override
    public boolean resourceBarHoldResets() {
        return true;
    }

    /** The bar is locked past the reach unlocked at this mastery level. */
    @Override
    public float resourceBarLockedFrom(@Nullable Player viewer, int masteryLevel) {
        // The lock begins at the fraction of the highest tier reachAt allows at this mastery
        // level; a reach of 2, for example, locks everything above fraction(2).
        return MassControl.fraction(MassControl.reachAt(masteryLevel));
    }

    /** Symmetric: the same reach on the other side of the origin. */
    @Override
    public float resourceBarLockedBelow(@Nullable Player viewer, int masteryLevel) {
        return MassControl.fraction(-MassControl.reachAt(masteryLevel));
    }

    @Override
    public int resourceBarTierColor(Player player) {
        // Without a tier to go on, this overload always answers white, the same colour the tiered
        // overload gives tier 0.
        return 0xFFFFFFFF;
    }

    /** The normal (tier 0) reading stays white. */
    @Override
    public int resourceBarTierColor(Player player, int tier) {
        // Lighter tiers take the light tint, heavier ones the theme colour.
        return tier < 0 ? LIGHT_SIDE : tier > 0 ? THEME : 0xFFFFFFFF;
    }

    @Override
    public boolean progressOnCard() {
        return true;
    }

    @Override
    public PowerProgress progress(Player player, int masteryLevel) {
        // Only the heavy speed is read from MassControl; the light knockback and the landing value
        // are constants that trim renders as "x2" and "5". The tier 2 and tier 3 rows compare
        // against the viewer's mastery level.
        List<PowerProgress.Stat> stats = List.of(
                stat("awakened.graviton.progress.light3_knockback", Component.literal("x" + trim(2.0))),
                stat("awakened.graviton.progress.heavy3_speed", Component.literal("x" + trim(MassControl.speedMultiplier(3)))),
                stat("awakened.graviton.progress.light3_fall", Component.translatable("awakened.graviton.progress.none")),
                stat("awakened.graviton.progress.heavy3_landing",
                        Component.translatable("awakened.graviton.progress.blocks", trim(5.0))),
                stat("awakened.graviton.progress.tier2", unlock(2, masteryLevel)),
                stat("awakened.graviton.progress.tier3", unlock(3, masteryLevel)));
        return new PowerProgress(-1, Component.empty(), Component.empty(), stats);
    }

    private static PowerProgress.Stat stat(String labelKey, Component value) {
        return new PowerProgress.Stat(Component.translatable(labelKey), value);
    }

    /** Unlock status against the player's current mastery level — "Open" once earned. */
    private static Component unlock(int step, int masteryLevel) {
        // For example, if unlockLevel(2) were 4, mastery 4 or more shows the open text and mastery
        // 3 shows the at-level text with 4 as its argument.
        int needs = MassControl.unlockLevel(step);
        return masteryLevel >= needs ? Component.translatable("awakened.graviton.progress.open")
                : Component.translatable("awakened.graviton.progress.at_level", needs);
    }

    /** Compact number, no trailing zeros ("1.8", "0.7") — keeps the stat row short. */
    private static String trim(double v) {
        // Worked: 2.0 formats as "2.00", loses its trailing zeros to "2.", then drops the dot to
        // "2"; 1.80 becomes "1.8". Locale.ROOT keeps the separator a dot, so the dot check works,
        // and the dot also halts the zero strip, so 10.0 gives "10", not "1".
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
