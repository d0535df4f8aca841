package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Headroom;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Scaler — resize yourself or your target.
 *
 * <p>Abilities: Size Change, Mass Leap, Hitch Stomp, Scale Ray and Clamber Seize.
 *
 * <p>The passive updates the player's scaling, keeps the client in sync while resized,
 * and awards mastery for shrink dodges and squeezing through tight spaces.
 */
public final class ScalerPower extends Power {
    public static final String ID = "scaler";
    /**
     * MINT's RGB with alpha 0xFF, used for the theme and the resource bar.
     */
    private static final int THEME = 0xFF5BE0A8;

    public ScalerPower() {
        // Ability slots in order: 0 size change, 1 mass leap, 2 hitch stomp, 3 scale ray, 4 clamber seize.
        super(ID, List.of(new SizeChangeAbility(), new MassLeapAbility(), new HitchStompAbility(),
                new ScaleRayAbility(), new ClamberSeizeAbility()));
    }

    @Override public int themeColor() { return THEME; }
    @Override
    public int signatureSlot() { return 0; }

    /** Containment Jar recipe: glass, a slime ball and iron nuggets. */
    @Override
    public List<CraftRecipe> recipes() {
        return List.of(CraftRecipe.shaped(AwakenedItems.CONTAINMENT_JAR.get(), List.of("G G", "GSG", "NGN"),
                Map.of('G', Items.GLASS, 'S', Items.SLIME_BALL, 'N', Items.IRON_NUGGET)));
    }

    /** Passive: update scaling; also drives the dodge + squeeze mastery awards. */
    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        Scaling.update(player, data);
        // Resync every 4 ticks while resized or not at the normal stage.
        if (player.tickCount % 4 == 0
                && (Math.abs(Scaling.smoothedScale(data) - 1f) > 0.01f
                    || Scaling.stage(data) != SizeStage.NORMAL)) {
            PowerService.sync(player);
        }
        tickShrinkDodge(player, data);
        tickSqueeze(player, data);
    }

    /** Shrink dodge: a shrinking shift within 10 ticks while a nearby mob targets the player → mastery, once per 200 ticks. */
    private static final int DODGE_WINDOW_TICKS = 10;
    private static final double DODGE_RADIUS = 4.0;
    private static final int DODGE_GATE_TICKS = 200;
    private static final int SWAP_KILL_WINDOW_TICKS = 60;
    private static final int SQUEEZE_GATE_TICKS = 600;
    private static final int SQUEEZE_CHECK_INTERVAL = 10;
    private static final double SQUEEZE_MIN_MOVE_SQR = 1e-4;
    private static final String K_LAST_DODGE_AWARD = "scaler_last_dodge";
    private static final String K_LAST_SQUEEZE_AWARD = "scaler_last_squeeze";

    private static void tickShrinkDodge(ServerPlayer player, PowerData data) {
        // Only a negative (shrinking) last shift can earn a dodge. The default 0 counts as no
        // shift.
        if (data.var("scaler_shift_dir", 0f) >= 0f) return;
        long now = player.level().getGameTime();
        long shifted = (long) data.var("scaler_last_shift", 0f);
        // A stored time of 0 or less means no shift has happened. The window includes tick 10.
        if (shifted <= 0L || now - shifted > DODGE_WINDOW_TICKS) return;
        // The last-award default is 0, so the first award needs a game time of at least 200.
        if (now - (long) data.var(K_LAST_DODGE_AWARD, 0f) < DODGE_GATE_TICKS) return;
        // Any mob within 4 blocks of the player's bounding box that targets this player counts.
        boolean menaced = !player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(DODGE_RADIUS),
                m -> m.getTarget() == player).isEmpty();
        if (menaced) {
            // The gate is stamped before awarding, so at most one dodge award lands per 200 ticks.
            data.setVar(K_LAST_DODGE_AWARD, now);
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
    }

    /** Squeeze: at mite size or smaller, moving where normal size wouldn't fit → mastery, once per 600 ticks. */
    private static void tickSqueeze(ServerPlayer player, PowerData data) {
        if (player.tickCount % SQUEEZE_CHECK_INTERVAL != 0) return;
        // This applies at MITE's scale or any stage whose scale is smaller.
        if (Scaling.stage(data).scale() > SizeStage.MITE.scale()) return;
        long now = player.level().getGameTime();
        if (now - (long) data.var(K_LAST_SQUEEZE_AWARD, 0f) < SQUEEZE_GATE_TICKS) return;
        // A squared threshold of 1e-4 means at least 0.01 blocks of horizontal movement per tick.
        // Standing still never counts.
        if (player.getKnownMovement().horizontalDistanceSqr() < SQUEEZE_MIN_MOVE_SQR) return;
        // Awards only where Headroom reports that NORMAL scale would not fit.
        if (!Headroom.fits(player, SizeStage.NORMAL.scale())) {
            data.setVar(K_LAST_SQUEEZE_AWARD, now);
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
    }

    /** Scales incoming damage by the current size stage's multiplier. */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        amount = super.onIncomingDamage(player, source, amount);
        // The stage multiplier applies after the base class adjusts the amount.
        return amount * Scaling.stage(PowerService.data(player)).damageTakenMult();
    }

    /** Hits at brute size or larger feed mastery. */
    @Override
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim) {
        super.onDealDamage(attacker, victim);
        // Hits count at BRUTE's scale or any larger stage.
        if (Scaling.stage(PowerService.data(attacker)).scale() >= SizeStage.BRUTE.scale())
            MasterySystem.award(attacker, MasteryReason.HIT, victim);
    }

    /** Swap-kill: a counted kill within {@link #SWAP_KILL_WINDOW_TICKS} of a size shift feeds mastery. */
    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        super.onKill(killer, victim);
        if (!Foes.countsAsKill(killer, victim)) return;
        PowerData data = PowerService.data(killer);
        long shifted = (long) data.var("scaler_last_shift", 0f);
        // The window includes tick 60 after the last shift. A non-positive stored time means no
        // shift yet.
        if (shifted > 0L && killer.level().getGameTime() - shifted <= SWAP_KILL_WINDOW_TICKS)
            MasterySystem.award(killer, MasteryReason.KILL);
    }

    /** Awakening FX and a hint message. */
    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 pos = player.position();
        Vfx.ring(level, pos.add(0, 0.1, 0), 2.6, ScalerFx.MINT, 16);
        Vfx.ring(level, pos.add(0, 1.0, 0), 1.6, ScalerFx.PALE, 12);
        Fx.burst(level, ParticleTypes.CLOUD, pos.add(0, 0.6, 0), 30, 0.9, 0.05);
        Fx.sound(level, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.7f);
        player.displayClientMessage(Component.translatable("awakened.scaler.hint"), true);
    }

    // ── Resource bar — vertical size-stage readout ─────────────────────
    @Override public boolean hasResourceBar() { return true; }
    @Override public int resourceBarColor() { return THEME; }
    @Override public Component resourceBarLabel() { return Component.translatable("awakened.scaler.bar"); }

    /** Fraction = stage ordinal / max ordinal. */
    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        // With 5 stages, ordinal 2 gives 2 / 4 = 0.5.
        return Scaling.stage(data).ordinal() / (float) (SizeStage.count() - 1);
    }

    @Override public boolean resourceBarVertical() { return true; }

    /** Stage-name badge — the fraction maps back to a stage ordinal, shown by name. */
    @Override
    public Component resourceBarBadge(Player player, float fraction) {
        // Inverts resourceBarFraction: round(0.5 * 4) = 2. Clamping keeps fractions outside 0..1
        // on a valid ordinal.
        int ordinal = Mth.clamp(
                Math.round(fraction * (SizeStage.count() - 1)), 0, SizeStage.count() - 1);
        return SizeStage.byOrdinal(ordinal).displayName();
    }

    /** Slime ball as the badge icon. */
    @Override public ItemStack resourceBarBadgeIcon(Player player) {
        return new ItemStack(Items.SLIME_BALL);
    }
}
