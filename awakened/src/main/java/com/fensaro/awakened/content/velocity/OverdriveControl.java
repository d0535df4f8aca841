package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.FluidFooting;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * OVERDRIVE's passive effects on the player, recomputed every server tick from
 * the {@link OverdriveAbility OVERDRIVE toggle} state. Momentum itself and its gears
 * live in {@link Momentum}.
 *
 * <ul>
 *   <li><b>Speed bonus</b> — a multiplier on {@link Attributes#MOVEMENT_SPEED}: the
 *       gear-scaled sprint multiplier ({@link #GEAR_SPRINT_MULT}) while sprinting,
 *       {@link #WALK_MULT} otherwise. One modifier per id, so changing gears REPLACES
 *       rather than stacks.</li>
 *   <li><b>Step assist</b> and <b>fall-damage cut</b> while sprinting at the
 *       required gear, and an attack-speed bonus per gear.</li>
 *   <li><b>Downstep</b> — {@link Downstep#stepDown} runs every tick.</li>
 *   <li><b>Lava footing</b> and <b>Sonic contact</b> at higher gears while sprinting.</li>
 * </ul>
 *
 * <p>All modifiers are removed by {@link #clear}.
 */
public final class OverdriveControl {

    private static final Identifier SPEED_ID = AwId.of("velocity_overdrive");

    /** Step-height modifier id. */
    private static final Identifier STEP_ID = AwId.of("velocity_step");
    public static final double STEP_BONUS = 0.6;
    /** Fall-damage modifier id. */
    private static final Identifier FALL_ID = AwId.of("velocity_fall");

    /** Attack-speed modifier id. */
    private static final Identifier FLURRY_ID = AwId.of("velocity_flurry");

    /** Total sprint-speed multiplier per gear 0 to 5. */
    public static final double[] GEAR_SPRINT_MULT = {2.0, 2.4, 2.8, 3.2, 3.6, 4.0};

    /** Speed multiplier while OVERDRIVE is on but the player isn't sprinting. */
    public static final double WALK_MULT = 1.3;

    /** Gear thresholds for the step assist: {@link #STEP_BONUS} from
     *  {@code STEP_GEAR}, {@link #HIGH_STEP_BONUS} from {@code HIGH_STEP_GEAR}. */
    public static final int STEP_GEAR = 1;
    public static final double HIGH_STEP_BONUS = 1.0;
    public static final int HIGH_STEP_GEAR = 3;

    /** Fall-damage multiplier change while sprinting under OVERDRIVE. A cut, not a
     *  nullify: a long drop still hurts. */
    public static final double FALL_DAMAGE_CUT = -0.50;

    /** Gear from which a sprinting OVERDRIVE runner can surface-run water and lava. */
    public static final int SURFACE_GEAR = 2;

    /** Fall distance past which a runner sinks into water instead of skimming it. */
    private static final double DIVE_FALL_DISTANCE = 1.5;

    /** Gear that unlocks Sonic contact. */
    public static final int CONTACT_GEAR = 3;

    /** Attack-speed bonus per gear. */
    public static final double FLURRY_PER_GEAR = 0.2;

    /** Sonic contact: how far the player's bounding box is inflated to find targets. */
    private static final double SONIC_REACH = 1.2;

    /** Sonic contact: base hit damage. */
    private static final float SONIC_DAMAGE = 2.0F;

    /** Sonic contact: sideways shove applied to a struck entity. */
    private static final double SONIC_PUSH = 0.6;

    /** Sonic contact: vertical lift applied with the push. */
    private static final double SONIC_LIFT = 0.25;

    /** Sonic contact: ticks between hits on the SAME entity. */
    private static final int SONIC_COOLDOWN = 20;

    /** Ability key Sonic contact's damage is scaled under. */
    private static final String SONIC_BALANCE_KEY = "OverdriveAbility";

    /** Per-player, per-entity hit stamps, throttled to {@link #SONIC_COOLDOWN}.
     *  Transient. */
    private static final Map<UUID, Map<Integer, Long>> SONIC_HITS = new ConcurrentHashMap<>();

    /** Players currently qualifying to run over lava. Runtime only. */
    private static final Set<UUID> LAVA_RUNNERS = ConcurrentHashMap.newKeySet();

    /** Lava coyote window: ticks after lava-run eligibility ends over lava during
     *  which the player still counts as footed. */
    private static final int LAVA_COYOTE_TICKS = 20;
    private static final Map<UUID, Long> LAVA_COYOTE = new ConcurrentHashMap<>();

    /** Vanilla sprint speed, in blocks per tick. */
    public static final double VANILLA_SPRINT_BPT = 0.2806;

    private OverdriveControl() {
    }

    /** Sprint-speed multiplier for {@code gear} (clamped to the table). */
    public static double sprintMultiplier(int gear) {
        // Out-of-range gears clamp to the table ends: -1 reads 2.0 and 9 reads 4.0.
        return GEAR_SPRINT_MULT[Math.max(0, Math.min(GEAR_SPRINT_MULT.length - 1, gear))];
    }

    /** Sprint multiplier for {@code player}: the table's bonus over 1.0, raised by the
     *  player's progression bonus. */
    public static double sprintMultiplier(int gear, net.minecraft.server.level.ServerPlayer player) {
        // Only the part above 1.0 is scaled. Gear 5 (4.0) with a 0.25 progression bonus gives 1 +
        // 3.0 × 1.25 = 4.75.
        return 1.0 + (sprintMultiplier(gear) - 1.0) * (1.0 + MasteryScaling.progressionBonus(player));
    }

    /** The sprint stride a runner's current effective gear lays down per tick. */
    public static double expectedSprintStride(ServerPlayer player, PowerData data) {
        // Gear 0 with no progression bonus gives 2.0 × 0.2806 ≈ 0.561 blocks per tick. Momentum
        // uses this stride for its stride cap and run test.
        return sprintMultiplier(Gearbox.effectiveGear(player, data), player) * VANILLA_SPRINT_BPT;
    }

    /** Apply or remove the movement bonuses based on OVERDRIVE state. */
    public static void tick(ServerPlayer player, PowerData data) {
        boolean on = OverdriveAbility.isOn(data);
        int gear = on ? Gearbox.effectiveGear(player, data) : 0;

        // All amounts start at 0, so with OVERDRIVE off every modifier is written as zero under
        // the same ids.
        double speed = 0;
        double step = 0;
        double fall = 0;
        double flurry = 0;
        if (on) {
            boolean sprinting = player.isSprinting();
            // Sprinting rides the gear-scaled sprint bonus; walking rides the walk
            // multiplier. Step assist and the fall cut apply only while sprinting.
            speed = sprinting ? sprintMultiplier(gear, player) - 1 : WALK_MULT - 1;
            // Gears 1–2 give +0.6 step height and gear 3 or higher gives +1.0. Gear 0, or not
            // sprinting, gives none.
            step = !sprinting ? 0
                    : gear >= HIGH_STEP_GEAR ? HIGH_STEP_BONUS
                    : gear >= STEP_GEAR ? STEP_BONUS : 0;
            // -0.50 as ADD_MULTIPLIED_TOTAL halves fall damage.
            fall = sprinting && gear >= STEP_GEAR ? FALL_DAMAGE_CUT : 0;
            // Applies while walking too. Gear 5 gives 5 × 0.2 = +100% attack speed.
            flurry = gear * FLURRY_PER_GEAR;
        }
        // The multiplier minus one is passed as ADD_MULTIPLIED_TOTAL, so 2.4 becomes +1.4 and
        // yields 2.4× the total speed.
        setModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, speed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.STEP_HEIGHT, STEP_ID, step, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, fall,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.ATTACK_SPEED, FLURRY_ID, flurry,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Runs whether or not OVERDRIVE is on.
        Downstep.stepDown(player);

        // Runs every tick, even when not qualifying, so that losing eligibility over lava can open
        // the coyote window.
        lavaFootingTick(player, on && gear >= SURFACE_GEAR && player.isSprinting());

        // Sonic contact: while OVERDRIVE is on at the contact gear AND the player is
        // sprinting, touching an entity strikes and shoves it.
        if (on && gear >= CONTACT_GEAR && player.isSprinting()) {
            sonicContact(player);
        }
    }

    /**
     * Tracks lava-run eligibility over lava and opens the coyote window
     * ({@link #LAVA_COYOTE_TICKS}) when a runner loses it there. Called every tick
     * from {@link #tick}.
     */
    private static void lavaFootingTick(ServerPlayer player, boolean qualifies) {
        UUID id = player.getUUID();
        // Leaving lava ends both the runner and coyote state, so the window only lasts while the
        // player stays over lava.
        if (!overLava(player)) {
            LAVA_RUNNERS.remove(id);
            LAVA_COYOTE.remove(id);
            return;
        }
        if (qualifies) {
            LAVA_RUNNERS.add(id);
            LAVA_COYOTE.remove(id);
            return;
        }
        long now = player.level().getGameTime();
        // Only the tick that loses eligibility opens the window and shows the message. Later ticks
        // just let it expire.
        if (LAVA_RUNNERS.remove(id)) {
            LAVA_COYOTE.put(id, now + LAVA_COYOTE_TICKS);
            player.displayClientMessage(Component.translatable("awakened.velocity.lava_footing"), true);
            return;
        }
        Long until = LAVA_COYOTE.get(id);
        // The entry is dropped once game time reaches the stamp, 20 ticks after the window opened.
        if (until != null && now >= until) LAVA_COYOTE.remove(id);
    }

    private static boolean overLava(ServerPlayer player) {
        Vec3 feet = player.position();
        // Samples 0.1 below the feet so a player on the lava surface reads the lava block beneath
        // them.
        return player.level().getFluidState(BlockPos.containing(feet.x, feet.y - 0.1, feet.z))
                .is(FluidTags.LAVA);
    }

    /** The coyote window is open this tick (see {@link #LAVA_COYOTE_TICKS}). */
    static boolean lavaCoyote(ServerPlayer player) {
        Long until = LAVA_COYOTE.get(player.getUUID());
        // Open while game time is strictly below the stamp.
        return until != null && player.level().getGameTime() < until;
    }

    /**
     * Does this player surface-run over {@code fluid}?
     *
     * <ul>
     *   <li>Only water and lava qualify, and never while wading.</li>
     *   <li>Earned: OVERDRIVE on, sprinting, gear ≥ {@link #SURFACE_GEAR}.</li>
     *   <li>Lava also accepts the coyote window in place of the earned gate.</li>
     *   <li>Water refuses a runner whose fall distance is past
     *       {@link #DIVE_FALL_DISTANCE}.</li>
     * </ul>
     */
    public static boolean canSurfaceRun(Player runner, FluidState fluid) {
        if (fluid.isEmpty()) {
            return false;
        }
        if (!fluid.is(FluidTags.WATER) && !fluid.is(FluidTags.LAVA)) {
            return false;
        }

        // Wading is walking through the fluid, not running over it.
        if (FluidFooting.wading(runner)) {
            return false;
        }

        // Reads the visual state rather than PowerData, so any Player can be tested, not only a
        // ServerPlayer.
        VelocityVisual visual = VelocityVisualState.of(runner);
        boolean earned = visual.overdrive()
                && runner.isSprinting()
                && visual.gear() >= SURFACE_GEAR;
        if (!earned && !(visual.coyote() && fluid.is(FluidTags.LAVA))) {
            return false;
        }
        // A deep dive sinks into water rather than skimming it.
        return !fluid.is(FluidTags.WATER) || !(runner.fallDistance > DIVE_FALL_DISTANCE);
    }

    /** Sonic contact: strike and shove every nearby entity. Runs server-side per player per tick. */
    private static void sonicContact(ServerPlayer player) {
        Vec3 travel = player.getKnownMovement();
        Vec3 dir = new Vec3(travel.x, 0.0, travel.z);
        // A squared length under 1e-6 (about 0.001 blocks per tick) leaves no travel line to push
        // off.
        if (dir.lengthSqr() < 1.0e-6) return; // standing still — nothing to knock
        dir = dir.normalize();

        ServerLevel level = player.level();
        long now = level.getGameTime();
        Map<Integer, Long> struck = SONIC_HITS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        // Prunes stamps at least 20 ticks old before the scan, so one entity is struck at most
        // once per second.
        struck.values().removeIf(t -> now - t >= SONIC_COOLDOWN);

        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SONIC_REACH),
                e -> e != player && e.isAlive() && Harm.allowed(player, e));

        for (LivingEntity foe : near) {
            // putIfAbsent stamps the entity before the hurt call, so even a failed hit waits out
            // the cooldown.
            if (struck.putIfAbsent(foe.getId(), now) != null) continue; // already struck within the cooldown
            // No knockback on the strike itself: the push below owns the displacement.
            if (Dmg.hurtNoKnockback(foe, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK),
                    Momentum.empoweredDamage(player, SONIC_DAMAGE, SONIC_BALANCE_KEY))) {
                // Shove it sideways off the travel line, plus a small lift.
                Vec3 aside = asideOf(player, foe, dir);
                // Sideways shove of 0.6 along the unit vector, with a 0.25 lift.
                Harm.push(player, foe, aside.x * SONIC_PUSH, SONIC_LIFT, aside.z * SONIC_PUSH);
                VelocityFx.sonicCrack(level, VelocityPalette.of(player),
                        foe.position().add(0, foe.getBbHeight() * 0.5, 0), dir);
            }
        }
    }

    /** The horizontal unit vector perpendicular to {@code dir} on the side of the
     *  travel line where {@code foe} stands. */
    private static Vec3 asideOf(ServerPlayer player, LivingEntity foe, Vec3 dir) {
        Vec3 left = new Vec3(-dir.z, 0.0, dir.x);
        Vec3 offset = foe.position().subtract(player.position());
        // A negative dot product means the foe is on the right of the travel line. A foe exactly
        // on the line is pushed left.
        return left.dot(new Vec3(offset.x, 0.0, offset.z)) < 0.0 ? left.reverse() : left;
    }

    /** Remove every OVERDRIVE modifier and the player's transient state. */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        setModifier(player, Attributes.MOVEMENT_SPEED, SPEED_ID, 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.STEP_HEIGHT, STEP_ID, 0, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, FALL_ID, 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setModifier(player, Attributes.ATTACK_SPEED, FLURRY_ID, 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        SONIC_HITS.remove(player.getUUID());
        LAVA_RUNNERS.remove(player.getUUID());
        LAVA_COYOTE.remove(player.getUUID());
        Downstep.forget(player.getUUID());
    }

    /** Drop every player's transient OVERDRIVE state. */
    public static void clearAll() {
        // Clears only the shared maps. Attribute modifiers on players are left as they are.
        SONIC_HITS.clear();
        LAVA_RUNNERS.clear();
        LAVA_COYOTE.clear();
        Downstep.clearAll();
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id, double amount,
                                    AttributeModifier.Operation op) {
        Attrs.set(player, attr, id, amount, op);
    }
}
