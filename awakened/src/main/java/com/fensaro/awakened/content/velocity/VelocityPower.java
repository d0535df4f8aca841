/*
 * Defines the velocity power: its five abilities, passive toggles, a 3×3 recipe for a red prism,
 * and a resource bar that shows momentum with the current gear drawn as a large digit. passiveTick
 * runs its steps in a fixed order: lock reconciliation and gear-unlock announcements, momentum
 * gain, gearbox updates, overdrive control, food drain, visual sync, echoes, a throttled sync, and
 * finally grey wisps. Momentum changes collect in a shared static set of player UUIDs that is
 * flushed at most once every four ticks. momentumSpent adds a player to that set, while onReplaced
 * and forgetMomentumSync remove the player. Most methods that take a plain Player read
 * VelocityVisualState rather than PowerData.
 */
package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.AwakenedEffects;
import com.fensaro.awakened.content.item.PrismItem;
import com.fensaro.awakened.core.FluidFooting;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class VelocityPower extends Power {

    public static final String ID = "velocity";

    private static final int MOMENTUM_SYNC_INTERVAL = 4;
    /**
     * A concurrent set of players whose momentum changed since their last sync.
     */
    private static final Set<UUID> MOMENTUM_DIRTY = ConcurrentHashMap.newKeySet();

    /**
     * Holds the last mastery level seen, stored as a float var. The default of -1 means no level
     * has been seen yet.
     */
    private static final String PREV_LEVEL_KEY = "velocity_prev_level";

    private static final float VANILLA_SPRINT_EXHAUSTION = 0.1f;

    /**
     * The extra share of vanilla sprint exhaustion, per block, is 1.5 − 1 = 0.5.
     */
    private static final float SPRINT_EXHAUSTION_EXTRA = 1.5f;

    /**
     * Wisps spawn every second tick, 1–2 cloud particles at a time, 0.1 above the feet.
     */
    private static final int WISP_INTERVAL = 2;

    private static final int WISP_MIN = 1;

    private static final int WISP_MAX = 2;

    private static final double WISP_HEIGHT = 0.1;

    private static final double WISP_SPREAD = 0.25;

    private static final double WISP_SPEED = 0.010;
    /**
     * Every var with this prefix is deleted when the power is replaced.
     */
    private static final String VAR_PREFIX = "velocity_";

    private static final float GEAR_DIGIT_SCALE = 2.0f;

    private static final int GEAR_DIGIT_COLOR = 0xFFFFFFFF;

    public VelocityPower() {
        super(ID, List.of(
                new OverdriveAbility(),
                new PhasingAbility(),
                new StaticBoltAbility(),
                new TimelessAbility(),
                new SpeedTunnelAbility()
        ));
        // Registered in the constructor: only players may stand on a fluid, and only when
        // OverdriveControl allows surface running on it.
        FluidFooting.register((body, fluid) ->
                body instanceof Player runner && OverdriveControl.canSurfaceRun(runner, fluid));
    }

    public static boolean owns(ServerPlayer player) {
        return player != null && ID.equals(PowerService.data(player).powerId());
    }

    @Override
    public int themeColor() {
        return VelocityPalette.THEME_ARGB;
    }

    @Override
    public int signatureSlot() {
        return 0; // Overdrive
    }

    @Override
    public List<PassiveToggle> passiveToggles() {
        return List.of(OverdriveAbility.TOGGLE, Gearbox.AUTO, VelocityVisualState.TRAIL, EchoCadence.ECHOES);
    }

    @Override
    public List<CraftRecipe> recipes() {
        List<ItemStack> grid = new ArrayList<>(9);
        // Slot 4 is the centre of the 3×3 grid and holds red dye; the other eight slots hold
        // quartz.
        for (int i = 0; i < 9; i++) grid.add(new ItemStack(i == 4 ? Items.RED_DYE : Items.QUARTZ));
        return List.of(new CraftRecipe(PrismItem.of(DyeColor.RED), 3, 3, grid, ItemStack.EMPTY, 0));
    }
    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        // gearLock runs first, so lock changes and unlock announcements happen before this tick's
        // momentum update.
        gearLock(player, data);
        // The gaining flag also drives auto-shifting, food drain and the gear-0 wisps below.
        boolean gaining = Momentum.runTick(player, data);

        // Momentum changes are marked dirty and synced at a fixed cadence rather than
        // on every tick.
        boolean changed = Momentum.tick(player, data, gaining);

        Gearbox.autoTick(player, data, gaining);
        Gearbox.forcingTick(player, data);
        Gearbox.topGearTick(player, data);
        Gearbox.boomTick(player, data);
        Gearbox.redlineTick(player, data);
        OverdriveControl.tick(player, data);
        metabolism(player, gaining);
        VelocityVisualState.sync(player);
        EchoCadence.tick(player, data);

        if (changed) MOMENTUM_DIRTY.add(player.getUUID());
        // remove() returns true only when the player was marked, so it both checks and clears the
        // mark. For example, changes on ticks 5, 6 and 7 produce a single sync on tick 8.
        if (player.tickCount % MOMENTUM_SYNC_INTERVAL == 0 && MOMENTUM_DIRTY.remove(player.getUUID())) {
            PowerService.sync(player);
        }

        gearZeroWisps(player, data, gaining);
    }

    private static void gearLock(ServerPlayer player, PowerData data) {
        // A lock change is synced right away rather than waiting for the momentum cadence.
        if (Momentum.reconcileLock(data)) {
            VelocityVisualState.sync(player);
            PowerService.sync(player);
        }
        int level = data.masteryLevel();
        // The var is stored as a float, so it is rounded back to an int before comparing.
        int previous = Math.round(data.var(PREV_LEVEL_KEY, -1f));
        if (previous == level) return;
        data.setVar(PREV_LEVEL_KEY, level);
        // The first observation only records the level, so logging in at an existing level
        // announces nothing.
        if (previous < 0) return; // first observation — nothing newly crossed
        // Announce every gear whose required mastery level was just crossed.
        for (int gear = 1; gear <= 5; gear++) {
            int needs = Momentum.unlockLevel(gear);
            // For example, going from level 3 to level 6 announces each gear whose required level
            // is 4, 5 or 6, so jumping several levels announces every gear crossed.
            if (needs > previous && needs <= level) {
                PowerService.announceUnlock(player,
                        Component.translatable("awakened.velocity.gear_unlocked", gear),
                        PowerService.Unlock.FEATURE);
            }
        }
    }

    /**
     * Other code that spends momentum calls this so the change goes out on the next cadence tick.
     */
    public static void momentumSpent(ServerPlayer player) {
        if (player != null) MOMENTUM_DIRTY.add(player.getUUID());
    }

    static void forgetMomentumSync(ServerPlayer player) {
        if (player != null) MOMENTUM_DIRTY.remove(player.getUUID());
    }
    private static void metabolism(ServerPlayer player, boolean running) {
        // No extra drain when the player is not gaining momentum or has the ENERGIZED effect.
        if (!running || player.hasEffect(AwakenedEffects.ENERGIZED)) return;
        double blocks = Momentum.travelThisTick(player);
        if (blocks <= 0) return;
        // For example, 0.3 blocks in one tick adds 0.3 × 0.1 × 0.5 = 0.015 exhaustion.
        player.causeFoodExhaustion((float) blocks * VANILLA_SPRINT_EXHAUSTION * (SPRINT_EXHAUSTION_EXTRA - 1f));
    }

    @Override
    public float modifyBreakSpeed(Player player, float speed) {
        VelocityVisual visual = VelocityVisualState.of(player);
        if (visual.overdrive() && visual.gear() > 0) {
            // Each gear adds 20% break speed, so gear 3 in overdrive mines at 1.6× speed.
            return speed * (float) (1.0 + visual.gear() * 0.20);
        }
        return speed;
    }

    // Gear 0 leaves no kinetic signature — grey wisps trail instead.
    private static void gearZeroWisps(ServerPlayer player, PowerData data, boolean running) {
        if (!running) return;
        if (Gearbox.effectiveGear(player, data) != 0) return;
        if (player.tickCount % WISP_INTERVAL != 0) return;
        // nextInt(2) returns 0 or 1, so each burst has 1 or 2 wisps.
        int count = WISP_MIN + player.getRandom().nextInt(WISP_MAX - WISP_MIN + 1);
        Fx.burst(player.level(), ParticleTypes.CLOUD,
                player.position().add(0, WISP_HEIGHT, 0),
                count, WISP_SPREAD, WISP_SPEED);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        // Clears the runtime state and drops the sync mark, then deletes every velocity_-prefixed
        // var. The two toggle vars are also removed by name.
        OverdriveControl.clear(player);
        Gearbox.clearDemands(player);
        VelocityVisualState.clear(player);
        EchoCadence.forget(player);
        MOMENTUM_DIRTY.remove(player.getUUID());
        PowerData data = PowerService.data(player);
        data.removeVars(VAR_PREFIX);
        data.removeVar(Gearbox.AUTO.var());
        data.removeVar(OverdriveAbility.TOGGLE.var());
    }

    @Override
    public boolean hasResourceBar() {
        return true;
    }

    @Override
    public int resourceBarColor() {
        return VelocityPalette.THEME_ARGB;
    }

    @Override
    public int resourceBarColor(Player viewer) {
        // Viewers see the bar in their own palette's body colour, made opaque. The no-argument
        // overload above falls back to the theme colour.
        return VelocityPalette.of(viewer).bodyArgb();
    }

    @Override
    public Component resourceBarLabel() {
        return Component.translatable("awakened.velocity.momentum");
    }

    @Override
    public float resourceBarFraction(ServerPlayer player, PowerData data) {
        return Momentum.fraction(data);
    }

    @Override
    public int resourceBarTier(ServerPlayer player, PowerData data) {
        return Gearbox.effectiveGear(player, data);
    }

    @Override
    public float resourceBarMark(ServerPlayer player, PowerData data) {
        return 0f;
    }

    @Override
    public String resourceBarTierLabel(int tier) {
        // Negative tiers are shown as 0.
        return Integer.toString(Math.max(0, tier));
    }

    @Override
    public String resourceBarTierRoom() {
        return "0";
    }

    @Override
    public float resourceBarTierScale() {
        return GEAR_DIGIT_SCALE;
    }

    @Override
    public int resourceBarTierColor(Player player) {
        if (!VelocityVisualState.of(player).forcing()) return GEAR_DIGIT_COLOR;
        VelocityPalette palette = VelocityPalette.of(player);
        // While a gear is being forced, the digit alternates between the palette's hot and ember
        // tones. Otherwise it stays opaque white.
        return 0xFF00_0000 | (hudBlinkOn() ? palette.hot() : palette.ember());
    }

    @Override
    public float[] resourceBarTicks() {
        return GEAR_TICKS;
    }

    @Override
    public float resourceBarLockedFrom(Player viewer) {
        int unlocked = VelocityVisualState.of(viewer).unlocked();
        // With all five gears unlocked, the bar has no locked part (1). Otherwise the lock starts
        // at the momentum threshold just past the last unlocked gear.
        return unlocked >= 5 ? 1f : Momentum.thresholdFraction(unlocked);
    }
    @Override
    public PowerProgress progress(Player player, int masteryLevel) {
        java.util.List<PowerProgress.Stat> cells = new java.util.ArrayList<>();
        // open counts unlocked gears, and next records the first locked gear (0 when all are
        // open).
        int open = 0; int next = 0;
        for (int gear = 1; gear <= 5; gear++) {
            int needs = Momentum.unlockLevel(gear);
            boolean unlocked = masteryLevel >= needs;
            if (unlocked) open++; else if (next == 0) next = gear;
            cells.add(new PowerProgress.Stat(
                    Component.translatable("awakened.velocity.gear", gear),
                    unlocked ? Component.translatable("awakened.velocity.progress.gear_open")
                            : Component.translatable("awakened.velocity.progress.gear_locked", needs)));
        }
        net.minecraft.network.chat.Component count =
                net.minecraft.network.chat.Component.literal(open + " / 5");
        if (next == 0) {
            return new PowerProgress(1f, Component.translatable("awakened.velocity.progress.all_open"), count, cells);
        }
        int needs = Momentum.unlockLevel(next);
        int from = Momentum.unlockLevel(next - 1);
        // Progress runs from the previous gear's level to the next gear's level. For example, from
        // 4, needs 8 and mastery 6 give 0.5. The needs <= from check guards against dividing by
        // zero.
        float fraction = needs <= from ? 1f
                : Math.max(0f, Math.min(1f, (float) (masteryLevel - from) / (needs - from)));
        return new PowerProgress(fraction,
                Component.translatable("awakened.velocity.progress.next", next),
                Component.translatable("awakened.velocity.progress.to_go", needs, needs - masteryLevel),
                cells);
    }
    @Override
    public boolean resourceBarFlashing(Player player) {
        // Only a forced gear flashes the bar.
        return VelocityVisualState.of(player).forcing();
    }

    @Override
    public String staminaDrainLabel(Player viewer) {
        float perSecond = drainPerSecond(viewer);
        // No drain shows no label. Otherwise the rate is rounded, so 12.4 per second shows as
        // "-12/s".
        return perSecond <= 0 ? null : "-" + Math.round(perSecond) + "/s";
    }

    @Override
    public boolean staminaDrainArmed(Player viewer) {
        VelocityVisual visual = VelocityVisualState.of(viewer);
        // The drain counts as armed while billing is on or while any hold ability draws stamina,
        // even if the total rounds to nothing.
        return visual.billing() || holdDrain(viewer, visual) > 0;
    }

    /**
     * For example, gear 4 with earned gear 2 costs 10 per second, plus the top-gear cost when
     * overdrive is on and any hold drain.
     */
    private float drainPerSecond(Player viewer) {
        VelocityVisual visual = VelocityVisualState.of(viewer);
        // Each gear forced above the earned gear costs stamina per second.
        float perSecond = Math.max(0, visual.gear() - visual.earnedGear())
                * 5.0f;
        // Overdrive adds the cost of the chosen top gear.
        if (visual.overdrive()) perSecond += Gearbox.topGearCost(visual.chosen());
        return perSecond + holdDrain(viewer, visual);
    }

    private float holdDrain(Player viewer, VelocityVisual visual) {
        float perSecond = 0;
        for (Ability ability : abilities()) {
            // Only VelocityHoldAbility instances add to the drain. They are summed from the
            // viewer's visual state.
            if (ability instanceof VelocityHoldAbility hold) perSecond += hold.viewerDrain(viewer, visual);
        }
        return perSecond;
    }

    @Override
    public void onRespawn(ServerPlayer player, PowerData data) {
        // On respawn, momentum is reset before the gear is pinned. Login only pins the gear and
        // keeps momentum.
        Momentum.reset(data);
        Gearbox.pinAfterSpawn(player);
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        Gearbox.pinAfterSpawn(player);
        // Make sure a colour has been rolled for this player.
        VelocityColor.rollIfUnset(player, data);
    }

    /**
     * Four bar dividers, at the momentum fractions where gears 1 through 4 begin, computed once
     * when the class loads.
     */
    private static final float[] GEAR_TICKS = gearTicks();

    private static final String SECONDARY_KEY = "key.awakened.secondary_ability";

    private static float[] gearTicks() {
        float[] ticks = new float[4];
        for (int gear = 1; gear < 5; gear++) ticks[gear - 1] = Momentum.thresholdFraction(gear);
        return ticks;
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        // Awakening rolls a colour for the player, and the burst uses that colour's palette.
        VelocityPalette palette = VelocityPalette.of(VelocityColor.roll(player));
        Fx.burst(level, VelocityFx.dust(palette), player.position().add(0, 1, 0),
                70, 0.9, 0.3);
        Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, player.position().add(0, 1, 0),
                30, 0.7, 0.2);
        Fx.sound(level, player.position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.3f);
        // Sent to chat rather than the action bar (overlay false), and it names the key currently
        // bound to the secondary ability.
        player.displayClientMessage(
                Component.translatable("awakened.velocity.hint", Component.keybind(SECONDARY_KEY))
                        .withStyle(ChatFormatting.RED), false);
    }
}
