/*
 * Defines the graviton power, which registers five abilities and plays a particle and sound burst
 * on awakening. Its secondary key, passive tick and clearing are all passed to MassControl. Its
 * resource bar shows a weight tier: the fill, origin, locked bounds and tier labels all come from
 * MassControl.fraction, tier, reachAt and nameKey. The progress card lists mostly fixed stats,
 * plus the mastery level needed to unlock tiers two and three.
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class GravitonPower extends Power {
    public static final String ID = "graviton";
    public static final int THEME = 0xFFFF8A3D;
    /**
     * Tick marks at sixths of the bar (1/6, 2/6, 4/6, 5/6), with the 3/6 mark left out.
     */
    private static final float[] WEIGHT_TICKS = {0.16666667f, 0.33333334f, 0.6666667f, 0.8333333f};
    private static final int LIGHT_SIDE = 0xFFFFE2C4;

    public GravitonPower() {
        super(ID, List.of(
            new HeavyHandAbility(),
            new GravityWellAbility(),
            new WeightlessAbility(),
            new DenseAbility(),
            new EventHorizonAbility()
        ));
    }

    @Override
    public int themeColor() {
        return THEME;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 at = player.position().add(0, 1.0, 0);
        Fx.burst(level, ParticleTypes.SONIC_BOOM, at, 1, 0, 0);
        Fx.ring(level, Fx.dust(0xFF8A3D, 1.4f), at, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 1.6, 40, 0);
        Fx.burst(level, ParticleTypes.SMALL_FLAME, at, 30, 0.8, 0.02);
        Fx.sound(level, at, AwakenedSounds.AWAKEN.get(), SoundSource.PLAYERS, 1f, 1f);
    }

    @Override
    public boolean handlesSecondaryKey() {
        return true;
    }

    @Override
    public void onSecondaryKey(ServerPlayer player, boolean sneaking, boolean held) {
        MassControl.onKey(player, sneaking, held);
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // The base passive tick runs first, then the mass state is applied every tick.
        super.passiveTick(player, data);
        MassControl.apply(player, data);
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        // This override and onReplaced both clear the mass state, so removing or swapping the
        // power leaves nothing behind.
        MassControl.clear(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        MassControl.clear(player);
    }

    @Override
    public List<PassiveToggle> passiveToggles() {
        return List.of(MassControl.MESSAGE_TOGGLE);
    }

    @Override
    public boolean hasResourceBar() {
        return true;
    }

    @Override
    public int resourceBarColor() {
        return THEME;
    }

    @Override
    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // The 0.001 slack keeps float rounding at the origin from switching the color. Only a fill
        // clearly below the tier-0 fraction uses the light color.
        return fraction < MassControl.fraction(0) - 0.001f ? LIGHT_SIDE : THEME;
    }

    @Override
    public Component resourceBarLabel() {
        return Component.translatable("awakened.graviton.weight_label");
    }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return MassControl.fraction(MassControl.tier(data));
    }

    @Override
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return MassControl.tier(data);
    }

    @Override
    public String resourceBarTierLabel(int tier) {
        return Component.translatable(MassControl.nameKey(tier)).getString();
    }

    @Override
    public String resourceBarTierRoom() {
        // Translates each tier label from -3 to 3 and keeps the longest. Because the test is a
        // strict ">", the first label found wins a tie. Starting from "" means any non-empty label
        // replaces it.
        String widest = "";
        for (int tier = -3; tier <= 3; tier++) {
            String label = resourceBarTierLabel(tier);
            if (label.length() > widest.length()) {
                widest = label;
            }
        }
        return widest;
    }

    @Override
    public float[] resourceBarTicks() {
        return WEIGHT_TICKS;
    }

    @Override
    public float resourceBarOrigin() {
        return MassControl.fraction(0);
    }

    @Override
    public boolean resourceBarHoldResets() {
        return true;
    }

    @Override
    public float resourceBarLockedFrom(@Nullable Player viewer, int masteryLevel) {
        // The upper lock sits at the fraction for tier reachAt(level), and the lower lock below
        // mirrors it at the negated tier. So mastery widens the reach equally on both sides.
        return MassControl.fraction(MassControl.reachAt(masteryLevel));
    }

    @Override
    public float resourceBarLockedBelow(@Nullable Player viewer, int masteryLevel) {
        return MassControl.fraction(-MassControl.reachAt(masteryLevel));
    }

    @Override
    public int resourceBarTierColor(Player player) {
        return 0xFFFFFFFF;
    }

    @Override
    public int resourceBarTierColor(Player player, int tier) {
        // Negative tiers use the light color, positive tiers the theme color, and tier 0 is white.
        return tier < 0 ? LIGHT_SIDE : tier > 0 ? THEME : 0xFFFFFFFF;
    }

    @Override
    public boolean progressOnCard() {
        return true;
    }

    @Override
    public PowerProgress progress(Player player, int masteryLevel) {
        // Only the heavy speed value and the two unlock rows depend on other code or on mastery.
        // The knockback, fall and landing values are fixed here.
        List<PowerProgress.Stat> stats = List.of(
            stat("awakened.graviton.progress.light3_knockback",
                Component.literal("x" + trim(2.0))),
            stat("awakened.graviton.progress.heavy3_speed",
                Component.literal("x" + trim(MassControl.speedMultiplier(3)))),
            stat("awakened.graviton.progress.light3_fall",
                Component.translatable("awakened.graviton.progress.none")),
            stat("awakened.graviton.progress.heavy3_landing",
                Component.translatable("awakened.graviton.progress.blocks", trim(5.0))),
            stat("awakened.graviton.progress.tier2", unlock(2, masteryLevel)),
            stat("awakened.graviton.progress.tier3", unlock(3, masteryLevel)));
        // A fraction of -1 and empty components leave only the stat list to show.
        return new PowerProgress(-1f, Component.empty(), Component.empty(), stats);
    }

    private static PowerProgress.Stat stat(String labelKey, Component value) {
        return new PowerProgress.Stat(Component.translatable(labelKey), value);
    }

    /**
     * Compares mastery with the level MassControl requires for that step. For example, if the step
     * needs level 4 and mastery is 3, it shows at_level with 4; at mastery 4 it shows open.
     */
    private static Component unlock(int step, int masteryLevel) {
        int needs = MassControl.unlockLevel(step);
        return masteryLevel >= needs
            ? Component.translatable("awakened.graviton.progress.open")
            : Component.translatable("awakened.graviton.progress.at_level", needs);
    }

    /**
     * Formats to two decimals, then strips trailing zeros and any dangling point. For example, 2.0
     * gives "2.00", then "2.", then "2"; 1.5 gives "1.5"; 0.0 gives "0.".
     */
    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
