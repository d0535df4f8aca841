package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The pyrokinetic power: {@link FireballAbility}, {@link FlameBeamAbility},
 * {@link FireJetsAbility}, {@link BarrageAbility} and {@link BackdraftAbility}, built around the
 * heat resource in {@link PyroHeatState}. The resource bar shows the heat, shifts toward blue as
 * it rises, and marks the overdrive band above the mastery cap.
 */
public final class PyrokineticPower extends Power {
    /** Mastery level from which the caster keeps fire resistance ({@link #keepFireImmunity}). */
    public static final int CONTROL_LEVEL = 5;

    /** Full-alpha mask for ARGB colors. */
    private static final int OPAQUE = 0xFF000000;
    /** The bar's pulse at full blue: speed (rad/tick) and how far it mixes toward the blue tip. */
    private static final float PULSE_SPEED = 0.15f;
    /**
     * The pulse term runs 0..1, so the mix toward the blue tip swings between 0 and 0.22.
     */
    private static final float PULSE_DEPTH = 0.22f;
    /** Pulse speed (rad/tick) of the overdrive band. */
    private static final float OVERDRIVE_PULSE_SPEED = 0.6f;
    /** The overdrive band's base color, the hot color it leans toward, and how far it leans. */
    private static final int OVERDRIVE_RGB = 0xFF3B24;
    private static final int OVERDRIVE_HOT = 0xFFF0E0;
    private static final float OVERDRIVE_LEAN = 0.35f;
    /** Pulse mix toward the hot color: base amount, plus what grows with overdrive. */
    private static final float OVERDRIVE_PULSE_MIN = 0.30f;
    private static final float OVERDRIVE_PULSE_GAIN = 0.35f;

    public PyrokineticPower() {
        super("pyrokinetic", kit());
    }

    /**
     * The guard lists are filled after the abilities are built, because each ability names the
     * others and can't be given them at construction.
     */
    private static List<Ability> kit() {
        // Beam, jets and barrage are each guarded by the other channeled abilities and Backdraft;
        // Backdraft by the three channels, and the fireball by all four.
        List<Ability> beamGuards = new ArrayList<>();
        List<Ability> jetGuards = new ArrayList<>();
        List<Ability> barrageGuards = new ArrayList<>();
        FlameBeamAbility beam = new FlameBeamAbility(beamGuards);
        FireJetsAbility jets = new FireJetsAbility(jetGuards);
        BarrageAbility barrage = new BarrageAbility(barrageGuards);
        BackdraftAbility backdraft = new BackdraftAbility(List.of(beam, jets, barrage));
        beamGuards.add(jets);
        beamGuards.add(barrage);
        beamGuards.add(backdraft);
        jetGuards.add(beam);
        jetGuards.add(barrage);
        jetGuards.add(backdraft);
        barrageGuards.add(beam);
        barrageGuards.add(jets);
        barrageGuards.add(backdraft);
        return List.of(new FireballAbility(List.of(beam, jets, barrage, backdraft)),
                beam,
                jets,
                barrage,
                backdraft);
    }

    @Override
    public int themeColor() {
        return 0xFFFF7A2B;
    }

    @Override
    public int signatureSlot() {
        return 1;
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        // Heat decays and overdrive burns even on ticks without a cast.
        PyroHeatState.tick(PlayerCaster.of(player));
        // Runs after the heat tick, and it keeps the fire resistance whatever the heat is.
        keepFireImmunity(player, data.masteryLevel());
        super.passiveTick(player, data);
    }

    /**
     * From {@link #CONTROL_LEVEL} on, refreshes a short hidden fire-resistance effect every 20
     * ticks, so it runs out on its own once the level no longer qualifies.
     */
    public static void keepFireImmunity(LivingEntity body, int masteryLevel) {
        // tickCount % 20 refreshes once a second; dropping below the level simply stops refreshes.
        if (masteryLevel >= CONTROL_LEVEL && body.tickCount % 20 == 0) {
            // 40 ticks, so the effect overlaps the next 20-tick refresh.
            body.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, true, false, false));
        }
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        PyroHeatState.onLogin(player);
    }

    @Override
    public void onLogout(ServerPlayer player) {
        PyroHeatState.onLogout(player);
    }

    @Override
    public void onDeath(ServerPlayer victim, DamageSource source) {
        PyroHeatState.onDeath(victim);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        // Suppression resets heat the same way death does.
        PyroHeatState.onDeath(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        PyroHeatState.onReplaced(player);
    }

    @Override
    public boolean hasResourceBar() {
        return true;
    }

    @Override
    public int resourceBarColor() {
        return OPAQUE | FlameTone.ORANGE.uiColor();
    }

    @Override
    public int resourceBarColor(@Nullable Player viewer, float fraction) {
        // Hue follows the shared blue curve; at full blue the color pulses toward the blue tip.
        float blue = FlameStyle.blueFraction(fraction);
        int rgb = FlameTone.uiColor(blue);
        if (blue >= 1f && viewer != null) {
            // At 0.15 rad/tick, one pulse lasts about 42 ticks. It only runs with a viewer, whose
            // tickCount drives it.
            float routed = 0.5f + 0.5f * Mth.sin(viewer.tickCount * PULSE_SPEED);
            rgb = FlameTone.mixRgb(rgb, FlameStyle.BLUE.tip(), PULSE_DEPTH * routed);
        }
        return OPAQUE | rgb;
    }

    @Override
    public Component resourceBarBadge(Player viewer, float fraction) {
        // The damage bonus the current heat grants, e.g. "+9%".
        int percent = Math.round(PyroHeatState.heatDamageBonus(fraction) * 100f);
        return Component.literal("+" + percent + "%");
    }

    @Override
    public Component resourceBarLabel() {
        return Component.translatable("awakened.pyrokinetic.heat");
    }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return PyroHeatState.heat(data);
    }

    /**
     * The overdrive ceiling for the bar: heat above it burns the caster
     * (see {@link PyroHeatState#overdriveBurnPerSecond}).
     */
    @Override
    public float resourceBarCeiling(@Nullable Player viewer, int masteryLevel) {
        return PyroHeatState.cap(masteryLevel);
    }

    @Override
    public int resourceBarOverColor(@Nullable Player viewer, float fraction, float ceiling) {
        // Returning 0 means no over-band is drawn at or below the ceiling.
        if (fraction <= ceiling) {
            return 0;
        }
        // The same curve that sets the burn (PyroHeatState#overdrive) sets how far the color leans.
        float over = PyroHeatState.overdrive(fraction, ceiling);
        // At full overdrive the base color leans 35% toward the hot color.
        int rgb = FlameTone.mixRgb(OVERDRIVE_RGB, OVERDRIVE_HOT, OVERDRIVE_LEAN * over);
        if (viewer != null) {
            // At 0.6 rad/tick, one pulse lasts about 10.5 ticks, roughly four times faster than
            // the blue pulse.
            float pulse = 0.5f + 0.5f * Mth.sin(viewer.tickCount * OVERDRIVE_PULSE_SPEED);
            // The pulse mix peaks at 0.30 just over the ceiling and at 0.65 at full overdrive.
            rgb = FlameTone.mixRgb(rgb, OVERDRIVE_HOT, (OVERDRIVE_PULSE_MIN + OVERDRIVE_PULSE_GAIN * over) * pulse);
        }
        return OPAQUE | rgb;
    }

    /**
     * The progress view: current heat, the overdrive ceiling, the overdrive burn, the damage
     * bonus, the blue threshold and the fire-immunity milestone.
     */
    @Override
    public PowerProgress progress(Player player, int masteryLevel) {
        // Reads the heat mirrored on the player's visual attachment.
        float heat = PyroHeatState.visualHeat(player);
        float cap = PyroHeatState.cap(masteryLevel);
        // 0.7 is the same level the Backdraft floor lifts heat to.
        Component state = Component.translatable(heat >= 0.7f
                ? "awakened.pyrokinetic.progress.blue"
                : "awakened.pyrokinetic.progress.orange");
        List<PowerProgress.Stat> stats = List.of(
                new PowerProgress.Stat(
                        Component.translatable("awakened.pyrokinetic.progress.ceiling_l"),
                        Component.literal(percent(cap))),
                new PowerProgress.Stat(
                        Component.translatable("awakened.pyrokinetic.progress.overdrive_l"),
                        overdriveValue(heat, cap, masteryLevel)),
                new PowerProgress.Stat(
                        Component.translatable("awakened.pyrokinetic.progress.bonus_l"),
                        Component.literal("+" + percent(PyroHeatState.heatDamageBonus(heat)))),
                new PowerProgress.Stat(
                        Component.translatable("awakened.pyrokinetic.progress.turns_blue_l"),
                        Component.literal(percent(0.7f))),
                new PowerProgress.Stat(
                        Component.translatable("awakened.pyrokinetic.progress.immunity_l"),
                        Component.translatable(masteryLevel >= CONTROL_LEVEL
                                ? "awakened.pyrokinetic.progress.immunity_on"
                                : "awakened.pyrokinetic.progress.immunity_at", CONTROL_LEVEL)));
        return new PowerProgress(heat, state, Component.literal(percent(heat)), stats);
    }

    private static Component overdriveValue(float heat, float cap, int masteryLevel) {
        // A cap of 1.0 or more (mastery 9 and up) leaves no heat that can burn, so "none" is
        // shown.
        if (cap >= 1f) {
            return Component.translatable("awakened.pyrokinetic.progress.overdrive_none");
        }
        float burn = PyroHeatState.overdriveBurnPerSecond(heat, masteryLevel);
        return burn > 0f
                ? Component.translatable("awakened.pyrokinetic.progress.overdrive_on", oneDecimal(burn))
                : Component.translatable("awakened.pyrokinetic.progress.overdrive_off", percent(cap));
    }

    private static String percent(float fraction) {
        // Rounds to whole percent: a cap of 0.38 shows "38%".
        return Math.round(fraction * 100f) + "%";
    }

    private static String oneDecimal(float value) {
        // Locale.ROOT keeps a dot decimal separator whatever the JVM's default locale is.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        // A flame burst at the chest and a fire-charge whoosh.
        ServerLevel level = player.level();
        Vec3 chest = player.position().add(0, 1.0, 0);
        VoxelFlame.burst(level, chest, 2.0, FlameTone.ORANGE);
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.6f);
    }
}
