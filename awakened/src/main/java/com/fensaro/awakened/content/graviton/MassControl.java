package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Graviton's "weight classes" - the felt cost of mastering mass.
 */
public final class MassControl {

    /** PowerData float var holding the signed tier (negative = Light). */
    public static final String VAR = "graviton_weight";
    public static final int MIN_TIER = -3;
    public static final int MAX_TIER = 3;

    /** Mastery needed to reach Light/Heavy II and III. */
    public static final int TIER2_MASTERY = 4;
    public static final int TIER3_MASTERY = 8;

    /** Player setting: announce each weight change on the action bar. */
    public static final PassiveToggle MESSAGE_TOGGLE = new PassiveToggle("graviton_weight_message",
            "awakened.screen.setting_graviton_weight_message",
            "awakened.screen.setting_graviton_weight_message_desc", false);

    /** Players already shown the float hint during their current submersion. */
    private static final Set<UUID> FLOAT_HINTED = ConcurrentHashMap.newKeySet();

    /**
     * One weight class. {@code jump} is the jump height in blocks.
     */
    private record Tier(double gravity, double jump, double safeFall, boolean noFallDamage,
                        double knockback, double explosionKnockback, double speed,
                        double waterGravity, double waterWalk, double waterStep) {

        /** The jump strength multiplier relative to vanilla's base jump. */
        double jumpMultiplier() {
            // Scales the table's gravity factor to vanilla's 0.08, solves the strength for that
            // apex, and divides by 0.42. Normal (1.0, 1.25 blocks) comes out close to 1.
            return solveJumpStrength(BASE_GRAVITY * gravity, jump) / BASE_JUMP;
        }
    }

    // Per tier, from Light III to Heavy III:
    //   Light III  gravity 0.25, no fall damage
    //   Light II   gravity 0.5, 10-block safe fall
    //   Light I    gravity 0.75, 4-block safe fall
    //   Normal     vanilla
    //   Heavy I    gravity 1.25, half knockback resistance, sinks in water
    //   Heavy II   gravity 1.5, full knockback resistance, walks underwater
    //   Heavy III  gravity 1.75, explosion knockback immunity, lower jump, 85% walk speed
    private static final Tier[] TABLE = {
        new Tier(0.25, 4.25, 0.0, true,  0.0, 0.0, 1.00, 0.00, 0.00, 0.0),
        new Tier(0.50, 3.0, 10.0, false, 0.0, 0.0, 1.00, 0.00, 0.00, 0.0),
        new Tier(0.75, 2.0, 4.0,  false, 0.0, 0.0, 1.00, 0.00, 0.00, 0.0),
        new Tier(1.00, 1.25, 0.0, false, 0.0, 0.0, 1.00, 0.00, 0.00, 0.0),
        new Tier(1.25, 1.25, 0.0, false, 0.5, 0.0, 1.00, 0.30, 0.0, 0.0), // sinks in water at Heavy I
        new Tier(1.50, 1.25, 0.0, false, 1.0, 0.0, 1.00, 1.00, 1.0, 0.4), // full knockback resistance, walks underwater
        new Tier(1.75, 1.10, 0.0, false, 1.0, 1.0, 0.85, 1.00, 1.0, 0.4), // explosion knockback immunity, slower walk
    };

    /**
     * Apex height of a jump with initial velocity {@code v}, stepped tick by tick:
     * gravity is subtracted, then the 0.98 drag applies.
     */
    private static double jumpPeak(double v, double gravity) {
        double y = 0;
        double peak = 0;
        // Steps until upward velocity runs out, which is the apex. The 400-tick cap bounds the
        // loop for large v or tiny gravity. v <= 0 returns 0.
        for (int i = 0; i < 400 && v > 0; i++) {
            y += v;
            v = (v - gravity) * 0.98;
            peak = Math.max(peak, y);
        }
        return peak;
    }

    /** JumpStrength whose jump apex reaches {@code height} at {@code gravity}, found by bisection. */
    static double solveJumpStrength(double gravity, double height) {
        double lo = 0.0;
        // A height out of reach even at 5.0 makes the result converge just under 5.0.
        double hi = 5.0; // upper bound of the search
        // 50 halvings of 5.0 leave an interval of about 4e-15.
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) / 2;
            // Bisection relies on the apex rising with initial velocity.
            if (jumpPeak(mid, gravity) < height) lo = mid;
            else hi = mid;
        }
        // Returns the low end, so the apex sits at or just under the target height.
        return lo;
    }

    /** Vanilla jump height in blocks. */
    private static final double VANILLA_JUMP_HEIGHT = 1.25;

    private static final double BASE_GRAVITY = 0.08;

    /** Vanilla's base jump velocity. */
    private static final double BASE_JUMP = 0.42;

    /** Heavy III jumps lower than Heavy II (1.25 -> 1.10). */
    private static final double HEAVY3_JUMP_HEIGHT = 1.10;

    private static final double SINK_GRAVITY = 0.30;
    private static final double FLOOR_GRAVITY = 1.0;

    /** Jump strength multiplier per tier, derived from the table at class load. */
    private static final double[] JUMP = new double[TABLE.length];

    static {
        // BASE_GRAVITY and BASE_JUMP are compile-time constants, so they are set before this block
        // runs, whatever their declaration order.
        for (int i = 0; i < TABLE.length; i++) {
            JUMP[i] = TABLE[i].jumpMultiplier();
        }
    }

    /** Attribute modifier ids owned by the weight classes. */
    private static final Identifier GRAVITY_ID = AwId.of("graviton_weight_gravity");
    private static final Identifier JUMP_ID = AwId.of("graviton_weight_jump");
    private static final Identifier SAFE_FALL_ID = AwId.of("graviton_weight_safe_fall");
    private static final Identifier FALL_DAMAGE_ID = AwId.of("graviton_weight_fall_damage");
    private static final Identifier KNOCKBACK_ID = AwId.of("graviton_weight_knockback");
    private static final Identifier EXPLOSION_KB_ID = AwId.of("graviton_weight_explosion_knockback");
    private static final Identifier SPEED_ID = AwId.of("graviton_weight_speed");
    private static final Identifier WATER_WALK_ID = AwId.of("graviton_weight_water_walk");
    private static final Identifier WATER_STEP_ID = AwId.of("graviton_weight_water_step");
    private static final String SECONDARY_KEY = "key.awakened.secondary_ability";

    private MassControl() {}

    public static int tier(PowerData data) {
        int cap = reach(data);
        // The var is a float, so it is rounded. A missing var reads as 0 (Normal). The result is
        // clamped to the current reach without rewriting the stored value.
        int stored = Math.round(data.var(MassControl.VAR, 0f));
        return Math.max(-cap, Math.min(cap, stored));
    }

    /**
     * How far from Normal the player can shift, by mastery level.
     */
    public static int reach(PowerData data) {
        return reachAt(data.masteryLevel());
    }

    /** The reach for a given mastery level. */
    public static int reachAt(int mastery) {
        // Mastery 0-3 gives 1, 4-7 gives 2, and 8 and up gives 3.
        return mastery >= TIER3_MASTERY ? 3 : mastery >= TIER2_MASTERY ? 2 : 1;
    }

    /**
     * Walk-speed multiplier at a tier. Heavy III drags at 85%.
     */
    public static double speedMultiplier(int tier) {
        // Clamps to the ladder and offsets by 3, so Light III is index 0 and Heavy III is index 6.
        return TABLE[Math.max(MIN_TIER, Math.min(MAX_TIER, tier)) - MIN_TIER].speed();
    }

    /** Which mastery level unlocks each step away from Normal. */
    public static int unlockLevel(int step) {
        // Step 1, and any step below it, needs no mastery.
        return step >= 3 ? TIER3_MASTERY : step == 2 ? TIER2_MASTERY : 0;
    }

    /**
     * The tier in effect for a player: 0 unless they hold an awakened, unsuppressed graviton power.
     */
    public static int activeTier(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        // The literal comes first, so a null power id simply fails the check.
        if (!"graviton".equals(data.powerId()) || !data.awakened() || PowerSuppression.isSuppressed(player)) return 0;
        return tier(data);
    }

    public static boolean isHeavy(PowerData data) {
        return tier(data) > 0;
    }

    public static boolean isLight(PowerData data) {
        return tier(data) < 0;
    }

    /** Lang key for a tier: Light 3 … Heavy 3, or Normal. */
    public static String nameKey(int tier) {
        if (tier == 0) return "awakened.graviton.weight.normal";
        // For example, -2 gives "awakened.graviton.weight.light2".
        return (tier > 0 ? "awakened.graviton.weight.heavy" : "awakened.graviton.weight.light") + Math.abs(tier);
    }

    // --- Input ---

    /**
     * Held resets to Normal; a tap steps toward Heavy, or toward Light while sneaking.
     */
    public static void onKey(ServerPlayer player, boolean sneaking, boolean held) {
        if (held) {
            set(player, 0);
        } else {
            step(player, sneaking ? -1 : 1);
        }
    }

    /**
     * Step one notch toward Heavy (+1) or Light (-1). Past the end of the ladder or beyond the
     * player's reach, the step is refused with an action-bar message instead.
     */
    public static void step(ServerPlayer player, int delta) {
        PowerData data = PowerService.data(player);
        int current = tier(data);
        // signum makes any delta move exactly one notch. A delta of 0 reaches set and returns
        // there unchanged.
        int wanted = current + Integer.signum(delta);

        // |wanted| is 4 only when the current tier is already ±3.
        if (Math.abs(wanted) > MAX_TIER) { // only reachable when already maxed
            player.displayClientMessage(Component.translatable("awakened.graviton.weight_max",
                    Component.translatable(nameKey(current))), true);
            return;
        }
        // The refusal names the mastery level that unlocks the wanted tier.
        if (Math.abs(wanted) > reach(data)) {
            player.displayClientMessage(Component.translatable("awakened.graviton.weight_locked",
                    Component.translatable(nameKey(wanted)), unlockLevel(Math.abs(wanted))), true);
            return;
        }
        set(player, wanted);
    }

    // --- Effect ---

    /**
     * The one writer for the weight tier: stores it, re-applies the attribute modifiers, announces
     * the new class (when enabled), fires {@link MassControlFx} and re-syncs the player.
     */
    public static void set(ServerPlayer player, int tier) {
        PowerData data = PowerService.data(player);
        int cap = reach(data);
        // Requests beyond reach are clamped rather than refused.
        int target = Math.max(-cap, Math.min(cap, tier));
        int current = tier(data);
        // An unchanged tier skips reapplying, the announcement, the effects and the sync.
        if (target == current) return;

        // This must come before apply, which reads the tier back from data.
        data.setVar(MassControl.VAR, target);
        apply(player, data);
        if (MESSAGE_TOGGLE.enabled(data)) {
            player.displayClientMessage(Component.translatable("awakened.graviton.weight_set",
                    Component.translatable(MassControl.nameKey(target))), true);
        }
        MassControlFx.changed(player.level(), player, current, target);
        PowerService.sync(player);
    }

    /**
     * Applies the current tier's attribute modifiers (gravity, jump, fall, knockback, speed and
     * water movement). Does not modify {@code data}.
     */
    public static void apply(ServerPlayer player, PowerData data) {
        int tier = tier(data);
        // tier() never exceeds ±3, so the index stays within 0..6.
        Tier t = TABLE[tier - MIN_TIER];
        var add = AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
        var flat = AttributeModifier.Operation.ADD_VALUE;

        // Under water, tiers with a water gravity use it in place of their land gravity;
        // water walking and step height only apply while in water.
        boolean wet = player.isInWater();
        // Submerged means wet with the head under water. Being wet alone enables the water walk
        // and step terms.
        boolean submerged = wet && player.isUnderWater();
        // waterGravity is an absolute per-tick value, so dividing by 0.08 turns it into a
        // multiplier. Heavy I: 0.30 / 0.08 = 3.75x. Tiers with 0 keep their land factor.
        double waterGravity = (submerged && t.waterGravity() > 0) ? t.waterGravity() / BASE_GRAVITY : t.gravity();

        // ADD_MULTIPLIED_TOTAL with m - 1 scales the total by m. Light III: 0.25 - 1 = -0.75.
        Attrs.set(player, Attributes.GRAVITY, GRAVITY_ID, waterGravity - 1.0, add);

        // These depend on the state at call time and only change when apply runs again. When dry
        // they are set to 0 rather than removed.
        Attrs.set(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER_WALK_ID, wet ? t.waterWalk() : 0.0, flat);
        Attrs.set(player, Attributes.STEP_HEIGHT, WATER_STEP_ID, wet ? t.waterStep() : 0.0, flat);

        Attrs.set(player, Attributes.JUMP_STRENGTH, JUMP_ID, JUMP[tier - MIN_TIER] - 1.0, add);
        Attrs.set(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID, t.safeFall(), flat);
        // A -1.0 multiplier on the total zeroes fall damage.
        Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_DAMAGE_ID, t.noFallDamage() ? -1.0 : 0.0, add);

        Attrs.set(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, t.knockback(), flat);
        Attrs.set(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID, t.explosionKnockback(), flat);
        // Heavy III: 0.85 - 1 = -0.15, so walk speed is 85%.
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID, t.speed() - 1.0, add);

        MassControlFx.body(player.level(), player, tier);

        floatHint(player, tier, submerged);
    }

    /** One-time "rise with {secondary}" nudge for a submerged heavy player low on air. Forgotten once out
     * of the water. */
    private static void floatHint(ServerPlayer player, int tier, boolean submerged) {
        // Leaving the water resets the hint so it can show on the next submersion.
        if (!submerged) {
            FLOAT_HINTED.remove(player.getUUID());
            return;
        }
        // The hint needs a heavy tier and air below a third of max. add returns false once already
        // hinted, which limits it to one showing per submersion.
        if (tier <= 0 || player.getAirSupply() >= player.getMaxAirSupply() / 3 || !FLOAT_HINTED.add(player.getUUID())) return;
        player.displayClientMessage(Component.translatable("awakened.graviton.weight_float_hint",
                Component.keybind(SECONDARY_KEY)), true);
    }

    /** Full teardown: zero every modifier id we own, whatever the tier was. */
    public static void clear(ServerPlayer player) {
        // Modifiers are zeroed, not removed. The stored tier var is left as it is.
        FLOAT_HINTED.remove(player.getUUID());
        MassControlFx.forget(player);
        remove(player, Attributes.GRAVITY, GRAVITY_ID);
        remove(player, Attributes.JUMP_STRENGTH, JUMP_ID);
        remove(player, Attributes.MOVEMENT_SPEED, SPEED_ID);
        remove(player, Attributes.SAFE_FALL_DISTANCE, SAFE_FALL_ID);
        remove(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_DAMAGE_ID);
        remove(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID);
        remove(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, EXPLOSION_KB_ID);
        remove(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER_WALK_ID);
        remove(player, Attributes.STEP_HEIGHT, WATER_STEP_ID);
    }

    /** Zeroes one of our modifiers. */
    private static void remove(ServerPlayer player, Holder<Attribute> attr, Identifier id) {
        // An added 0 leaves the attribute at its base.
        Attrs.set(player, attr, id, 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    public static void devShowOwnBody(boolean on) {
        MassControlFx.showOwnBody = on;
    }

    /** Position of a tier on the ladder, from 0 (Light III) to 1 (Heavy III). */
    public static float fraction(int tier) {
        // -3 gives 0, 0 gives 0.5, and 3 gives 1. Tiers outside ±3 are not clamped.
        return (tier - MIN_TIER) / (float) (MAX_TIER - MIN_TIER);
    }

}
