/*
 * Runs a two-phase ability keyed by player UUID. activate pays the tap stamina and opens a Charge
 * entry. Each serverTick advances that entry and bills stamina toward the charge reached. A
 * release, or the automatic throw after holding past full, removes the entry and calls fire. fire
 * turns the charge fraction into water drawn, speed, gravity, pierce, damage and knockback by
 * interpolating between the tap and full constants, aims at a targeted living entity or along the
 * look, and launches the lance. Launched lances are kept per player in a deque that is trimmed and
 * pruned every tick, and clearPlayer undoes both maps and refunds an open bill.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.ChargeBill;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A lance of water thrown from the hand. Hold to charge it; releasing throws it with speed, damage, pierce
 * and water use scaled by the charge. Stamina is billed over the hold through a {@link ChargeBill}, and the
 * throw fires on its own once the hold runs 20 ticks past full. A throw aimed at a living target leads it to
 * make up for the lance's drop. At most {@link #MAX_FLIGHT} lances per player stay in flight.
 */
public final class WaterLanceAbility extends Ability {

    /** A hold in progress: whether it began wet, its stamina bill, and the ticks held. */
    private static final class Charge {
        /**
         * Captured once when the hold starts; it decides whether the water-feeding ribbon can run
         * at all during this hold.
         */
        private final boolean wet;
        private final ChargeBill bill;
        /**
         * Counts server ticks held. serverTick increments it before reading fraction, so the first
         * tick gives 1/40.
         */
        private int ticks;

        private Charge(boolean wet, ChargeBill bill) {
            this.wet = wet;
            this.bill = bill;
        }

        /** The charge reached, from 0 to 1. */
        private float fraction() {
            // Ten ticks gives 0.25. From tick 40 on the result stays at 1 while ticks keeps
            // counting toward the automatic throw.
            return Math.min(1f, ticks / (float) MAX_CHARGE_TICKS);
        }
    }

    /** Ticks of holding to reach a full charge. */
    public static final int MAX_CHARGE_TICKS = 40;
    public static final int FULL_HOLD = 20;

    public static final String CHARGE_CLIP = "hydro_lance_charge";
    public static final String THROW_CLIP = "hydro_lance_throw";

    // Throw speed and the lance's gravity, from a tap to a full charge.
    private static final double SPEED_BASE = 1.9;
    /**
     * Upper limit on the mastery multiplier used for speed; the lower limit is 1.0 in fire.
     */
    private static final double SPEED_AP_CAP = 2.2;
    /** Extra speed fraction at full charge. */
    private static final double SPEED_CHARGE_BONUS = 0.9;
    /**
     * Gravity falls as the charge rises, so a full throw flies much flatter than a tap.
     */
    private static final double GRAVITY_TAP = 0.03;
    private static final double GRAVITY_FULL = 0.007;
    /** Most lances a player can have in flight; the oldest are discarded past this. */
    private static final int MAX_FLIGHT = 6;
    /** Ribbon feed period and ribbon lifetime, in ticks. */
    private static final int FEED_EVERY = 3;
    private static final int FEED_LIFE = 6;
    /** The loop sound key for the charge hum. */
    private static final String HUM = "hydro_lance";

    // Where the hand sits while holding the charge.
    public static final double HAND_WIDTH = 0.31;
    public static final double HAND_DROP = 0.25;
    public static final double HAND_REACH = 0.7;
    public static final float HOLD_LIFT_DEG = 75f;
    public static final float HOLD_TWIST_DEG = 25f;

    // Water drawn for a tap and for a full charge.
    private static final float WATER_TAP = 0.25f;
    private static final float WATER_FULL = 1.5f;
    // Damage for a tap and for a full charge.
    private static final float DAMAGE_TAP = 4f;
    private static final float DAMAGE_FULL = 13f;

    // Stamina for a tap and for a full charge.
    private static final float STAMINA_TAP = 5f;
    private static final float STAMINA_FULL = 16f;

    /** Players mid-hold. */
    private final Map<UUID, Charge> charging = activeState();
    /** Airborne lances per player, oldest first. */
    private final Map<UUID, Deque<HydroLance>> flying = playerState();

    public WaterLanceAbility() {
        super("water_lance", STAMINA_TAP, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    /** Stamina is billed over the hold instead. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    /** The range of stamina costs, from a tap to a full charge. */
    @Override
    public String costLabel() {
        // The int casts truncate the billed amounts, so the label shows whole numbers only.
        return (int) billed(STAMINA_TAP) + "-" + (int) billed(STAMINA_FULL);
    }

    /** The hold's animation is started in {@link #activate}. */
    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activate during a hold fails, so a hold cannot be restarted or billed twice.
        if (charging.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        // Only the tap cost is charged up front.
        if (!charge(player, STAMINA_TAP)) {
            // No Charge is created when the tap cost cannot be paid, so serverTick and onRelease
            // see no hold.
            HydroFeedback.tired(player);
            return false;
        }
        Hydro.Cast look = Hydro.peek(player);
        // The bill is opened over the billed tap and full costs; the tap part has already been
        // charged just above.
        Charge c = new Charge(look.wet(), ChargeBill.opened(billed(STAMINA_TAP), billed(STAMINA_FULL)));
        charging.put(player.getUUID(), c);
        PowerService.playAnimation(player, CHARGE_CLIP, true);
        HydroVisual.startLance(player, look.wet());
        Hydro.show(player, look, hand(player));
        HydroFx.sound(player.level(), player.position(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.5f, 1.4f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Charge c = charging.get(player.getUUID());
        if (c != null) {
            c.ticks++;
            float full = c.fraction();
            // Bill the stamina for the charge reached so far.
            c.bill.payTo(player, resource(player), full);
            // The hum grows louder and higher as the charge builds.
            LoopSound.keep(player, HUM, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS,
                    Mth.lerp(full, 0.25f, 0.6f), Mth.lerp(full, 0.8f, 1.4f));
            // A hold begun wet feeds a ribbon of water into the hand while the water is still there.
            if (c.wet && c.ticks % FEED_EVERY == 0) {
                // Runs on ticks 3, 6, 9 and so on. Water is checked again each time, so leaving
                // the water stops the ribbon without ending the hold.
                Hydro.Cast hold = Hydro.peek(player);
                if (hold.wet()) {
                    HydroFx.ribbon(player.level(), hold.origin(), hand(player), true, FEED_LIFE);
                }
            }
            // The equality check makes the full-charge cue fire exactly once, at tick 40.
            if (c.ticks == MAX_CHARGE_TICKS) {
                ready(player);
            }
            // Held 20 ticks past full: throw on its own.
            if (c.ticks >= MAX_CHARGE_TICKS + 20) {
                charging.remove(player.getUUID());
                fire(player, c, 1f);
            }
        }
        // Forget lances that are gone.
        Deque<HydroLance> flights = flying.get(player.getUUID());
        if (flights != null) {
            // Runs whether or not a hold is active. Dropping the empty deque lets fire build a new
            // one on the next throw.
            flights.removeIf(Entity::isRemoved);
            if (flights.isEmpty()) flying.remove(player.getUUID());
        }
    }

    /** Released mid-hold: throw with the charge gathered so far. */
    @Override
    public void onRelease(ServerPlayer player) {
        // remove returns null when there is no hold, for example after the automatic throw, and
        // the release then does nothing.
        Charge c = charging.remove(player.getUUID());
        if (c == null) return;
        fire(player, c, c.fraction());
    }

    /** The full-charge cue: a splash and a small shake. */
    private static void ready(ServerPlayer player) {
        HydroFx.sound(player.level(), hand(player), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.4f, 1.8f);
        Fx.shakeFor(player, player.getEyePosition(), 4, 0.03f, 0, 3);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Discards the player's lances, ends a hold in progress and refunds its bill, and stops its effects. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        Deque<HydroLance> flights = flying.get(player.getUUID());
        // Every lance this player still has in flight is discarded.
        if (flights != null) flights.forEach(Entity::discard);
        Charge c = charging.get(player.getUUID());
        if (c != null) {
            PowerService.stopHeldAnimation(player, CHARGE_CLIP);
            charging.remove(player.getUUID());
            // The open hold is removed before its bill is refunded, and no throw happens.
            c.bill.refund(player, resource(player));
        }
        LoopSound.stop(player, HUM);
        HydroVisual.endLance(player);
        super.clearPlayer(player);
    }

    private void fire(ServerPlayer player, Charge charge, float full) {
        PowerService.stopHeldAnimation(player, CHARGE_CLIP);
        LoopSound.stop(player, HUM);
        HydroVisual.endLance(player);
        // The throw never exceeds the charge that was paid for.
        full = Math.min(full, charge.bill.paidCharge());

        PowerService.playAnimation(player, THROW_CLIP);
        // Draws water between 0.25 and 1.5 charges, for example 0.875 at fraction 0.5. The
        // returned cast then feeds damage, the lance style and the nether check.
        Hydro.Cast cast = Hydro.take(player, Mth.lerp(full, WATER_TAP, WATER_FULL));

        Vec3 eye = player.getEyePosition();
        // With the mastery multiplier clamped to between 1 and 2.2, a tap flies at 1.9 × m and a
        // full charge at 1.9 × 1.9 × m = 3.61 × m.
        double speed = SPEED_BASE * (1 + full * SPEED_CHARGE_BONUS)
                * Math.min(SPEED_AP_CAP, Math.max(1.0, MasteryScaling.scaled(1f, player)));
        double gravity = Mth.lerp(full, GRAVITY_TAP, GRAVITY_FULL);
        // Lead an aimed target: over the flight time the lance drops by ½·g·t², so aim that much higher.
        LivingEntity target = AimUtil.aimedLivingEntity(player, 128, e -> Harm.allowed(player, e));
        Vec3 dir;
        if (target != null) {
            Vec3 tc = target.position().add(0, target.getBbHeight() * 0.5, 0);
            double horizontal = Math.sqrt((tc.x - eye.x) * (tc.x - eye.x) + (tc.z - eye.z) * (tc.z - eye.z));
            // t estimates flight ticks from horizontal distance alone; the 0.1 floor keeps the
            // division bounded. For example, 20 blocks at speed 3.61 gives t ≈ 5.5, so a full
            // charge aims about 0.5 × 0.007 × 30.7 ≈ 0.11 higher.
            double t = horizontal / Math.max(0.1, speed);
            dir = tc.add(0, 0.5 * gravity * t * t, 0).subtract(eye).normalize();
        } else {
            dir = player.getLookAngle();
        }
        // Truncation means pierce 1 for a tap, 2 at 0.5, 3 at 0.99 and 4 only at a full 1.0.
        int pierce = 1 + (int) (full * 3);
        // The base value before Hydro.damage runs from 4 to 13, so fraction 0.5 passes in 8.5.
        float damage = Hydro.damage(player, this, Mth.lerp(full, DAMAGE_TAP, DAMAGE_FULL), cast);

        // Knockback runs from 0.3 for a tap to 0.7 at full.
        double knock = 0.3 + full * 0.4;
        boolean leftArm = player.getMainArm() == HumanoidArm.LEFT;
        HydroLance lance = HydroLance.launch(player, eye, dir.scale(speed), gravity, damage, knock,
                pierce, HydroLance.style(full, cast.wet(), leftArm));

        Deque<HydroLance> flights = flying.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        flights.addLast(lance);
        // Once a seventh lance is added, the oldest is removed and discarded, so at most six stay
        // tracked.
        while (flights.size() > MAX_FLIGHT) {
            flights.removeFirst().discard();
        }

        // The pitch drops as the charge grows, from 1.25 for a tap to 0.9 at full.
        HydroFx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH, 0.6f, 1.25f - full * 0.35f);
        // A full-charge throw adds the trident's throw sound.
        if (full >= 0.99f) {
            HydroFx.sound(player.level(), player.position(), SoundEvents.TRIDENT_THROW.value(), 0.8f, 1.1f);
        }

        // Casts whose water source is the Nether get an extra evaporation effect at the hand.
        if (cast.source() == Hydro.Source.NETHER) Hydro.evaporate(player.level(), hand(player));
    }

    /** The position of the hand holding the charge. */
    private static Vec3 hand(ServerPlayer player) {
        // The hand sign picks the side for the hold; the body yaw is twisted against it, and the
        // negative lift raises the hand above the shoulder.
        double side = AimUtil.handSign(player, false);
        return AimUtil.shoulderHand(player.getEyePosition(), player.yBodyRot - side * HOLD_TWIST_DEG,
                -HOLD_LIFT_DEG, side, HAND_WIDTH, HAND_DROP, HAND_REACH);
    }
}
