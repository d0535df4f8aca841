/*
 * Drives a held-then-released water wave in two phases that share per-player state. activate pays
 * the opening stamina and records a Pour in `charging`. Each server tick, tickCharge advances that
 * pour, pays the bill up to the current charge and plays the pour cues. Reaching full charge or
 * releasing the key calls fire, which turns the paid-for charge into a Wave added to the player's
 * list in `waves`. tickWave then advances every wave, crashing and dropping it once its travel
 * time runs out. The static sizing and travel helpers are public so TsunamiFx can build visuals
 * with the same numbers.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Terrain;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.ChargeBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hydro — <b>Tsunami</b>. Hold to pour a wall of water in front of the caster, paying stamina as
 * the charge builds; release, or reach full charge, to send it rolling out along the look direction.
 * The wave follows the floor, strikes each target it meets once and carries struck targets along
 * with its front; finishing three or more foes with one wave earns the "hydro_wave_rout" feat. */
public final class TsunamiAbility extends Ability {

    /** Ticks to build to full charge. */
    public static final int MAX_CHARGE_TICKS = 90;

    /**
     * Each accessor below reads these on every call instead of caching them, so the charge length,
     * wall fraction and spray density follow the current tunable values.
     */
    private static final Lab.Value CHARGE_TICKS = Lab.SERVER.def("hydro.tsunami.charge_ticks", 90.0, 20.0, 200.0, 1.0);
    private static final Lab.Value WALL_HEIGHT = Lab.SERVER.def("hydro.tsunami.wall_height", 0.6, 0.1, 1.2, 0.01);
    private static final Lab.Value SPRAY = Lab.SERVER.def("hydro.tsunami.spray", 1.0, 0.0, 3.0, 0.05);

    // Wave front travel: accelerates linearly from SPEED_START to SPEED_TOP (blocks per tick) over
    // RAMP_TICKS, then holds SPEED_TOP until it reaches `reach` after `travelTicks(reach)`.
    public static final double SPEED_START = 0.7;
    public static final double SPEED_TOP = 1.25;
    public static final double RAMP_TICKS = 12;

    // The hit band along the travel axis: HIT_BEHIND blocks behind the front, and HIT_AHEAD times
    // the wave's height ahead of it.
    public static final double HIT_BEHIND = 2.5;
    public static final double HIT_AHEAD = 0.45;

    /** The held animation played while charging. */
    public static final String POUR_CLIP = "hydro_tsunami_pour";

    // Charge-scaled ranges: water taken, stamina billed, damage, size and knockback.
    private static final float WATER_MIN = 3f, WATER_MAX = 12f, STAMINA_MIN = 30f, STAMINA_MAX = 70f;
    /**
     * Each MIN/MAX pair is lerped by charge, so half charge gives, for example, 7.5 water, 24.5
     * base damage and 1.4 knockback; only reach, half-width and height are later multiplied by
     * sizeMul.
     */
    private static final float DAMAGE_MIN = 14f, DAMAGE_MAX = 35f, REACH_MIN = 20f, REACH_MAX = 56f, HALF_WIDTH_MIN = 4f, HALF_WIDTH_MAX = 14f, HEIGHT_MIN = 4f, HEIGHT_MAX = 14f, KNOCK_MIN = 0.8f, KNOCK_MAX = 2f;
    // Ability Power ([MasteryScaling#abilityPower]) enlarges the fired wave — reach, width, and
    // height together, so it stays a coherent sheet — but capped.
    private static final float GROWTH_CAP = 1.3f;
    /** Extra size multiplier for a wet cast. */
    public static final float WET_SIZE = 1.15f;

    // Fraction of the front's speed given to carried targets.
    private static final double CARRY = 0.85;

    private static final String POUR_SOUND = "hydro_pour";

    /**
     * A player has at most one pour, but may have several waves: activate only checks `charging`,
     * so a new pour can start while an earlier wave still rolls.
     */
    private final Map<UUID, Pour> charging = activeState();
    private final Map<UUID, List<Wave>> waves = playerState();
    /**
     * Increments on every fire and is never reset, so each wave's sound key differs from every
     * earlier one this instance made.
     */
    private int waveSerial;

    public TsunamiAbility() {
        super("tsunami", 70f, 9);
    }

    /** Ticks a hold needs to reach full charge (tunable, at least one). */
    public static int chargeTicks() {
        // Clamped to at least one so chargeAt never divides by zero.
        return Math.max(1, CHARGE_TICKS.getI());
    }

    public static float chargeAt(float age) {
        // Example with 90 charge ticks: an age of 45 gives 0.5, and any age past 90 stays at 1.
        return Mth.clamp(age / chargeTicks(), 0f, 1f);
    }

    public static float wallHeightFraction() {
        return WALL_HEIGHT.getF();
    }

    public static float spray() {
        return SPRAY.getF();
    }

    /** The wave's full travel distance for a given charge. */
    public static float reach(float charge) {
        return Mth.lerp(charge, REACH_MIN, REACH_MAX);
    }

    /** The wave's crest half-width for a given charge. */
    public static float halfWidth(float charge) {
        return Mth.lerp(charge, HALF_WIDTH_MIN, HALF_WIDTH_MAX);
    }

    /** The wave's vertical extent for a given charge. Shared with [TsunamiFx]. */
    public static float height(float charge) {
        return Mth.lerp(charge, HEIGHT_MIN, HEIGHT_MAX);
    }

    /** The wave's size multiplier on reach, width, and height: Ability Power adds to it up to
     * [#GROWTH_CAP], and a wet cast multiplies the result by [#WET_SIZE]. */
    public static float sizeMul(float abilityPower, boolean wet) {
        // Ability Power 0.2 gives 1.2; Ability Power 0.5 hits the 1.3 cap, and a wet cast makes
        // that 1.3 × 1.15 = 1.495. Negative Ability Power is treated as zero, so the wave never
        // shrinks below its charge size.
        return Math.min(GROWTH_CAP, 1f + Math.max(0f, abilityPower)) * (wet ? WET_SIZE : 1f);
    }

    /** The front's distance down-range after `age` ticks: accelerating over the ramp, then at top
     * speed, never past `reach`. */
    public static float frontAt(float age, float reach) {
        // Negative ages count as zero, so the front never sits behind the origin.
        double t = Math.max(0f, age);
        double ramp = Math.min(t, RAMP_TICKS);
        // Distance under constant acceleration over the ramp, plus top speed after it. At t = 12
        // the ramp gives 8.4 + 3.3 = 11.7 blocks; at t = 20 that becomes 11.7 + 8 × 1.25 = 21.7,
        // which a reach of 20 caps to 20.
        double d = SPEED_START * ramp + (SPEED_TOP - SPEED_START) * ramp * ramp / (2 * RAMP_TICKS)
                + SPEED_TOP * Math.max(0, t - RAMP_TICKS);
        return (float) Math.min(reach, d);
    }

    public static float frontAt(float age, float charge, float sizeMul) {
        return frontAt(age, reach(charge) * sizeMul);
    }

    /** Ticks the front takes to cover `reach` — the inverse of [#frontAt]. */
    public static float travelTicks(float reach) {
        // Distance covered by the end of the ramp: 8.4 + 3.3 = 11.7 blocks. Past it, the remainder
        // is covered at top speed; for example, a reach of 56 takes 12 + 44.3 / 1.25 ≈ 47.4 ticks.
        double rampDist = (SPEED_START * RAMP_TICKS + 0.5 * (SPEED_TOP - SPEED_START) * RAMP_TICKS);
        if (reach > rampDist) return (float) (RAMP_TICKS + (reach - rampDist) / SPEED_TOP);
        double a = (SPEED_TOP - SPEED_START) / (2 * RAMP_TICKS);
        // Within the ramp, this solves a·t² + SPEED_START·t = reach for t. A reach of 5 gives
        // about 5.97 ticks, and frontAt(5.97) returns about 5.0.
        return (float) ((-SPEED_START + Math.sqrt(SPEED_START * SPEED_START + 4 * a * reach)) / (2 * a));
    }

    // How far the floor trace may search up and down for a wave of the given height.
    public static int floorUp(float height) {
        // Taller waves search further. A height of 14 searches 3 + 3 = 6 blocks up and, below, 5 +
        // 4 = 9 blocks down; a height of 4 gives 4 and 6.
        return 3 + (int) (height / 4f);
    }

    public static int floorDown(float height) {
        return 5 + (int) (height / 3f);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().boostsRange().build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // paid progressively as you charge — see [#tickCharge], where the real bill is taken
        return 0f;
    }

    @Override
    public String costLabel() {
        // Shows the billed opening and full-charge stamina as a truncated "min-max" range, because
        // staminaCost reports zero.
        return (int) billed(STAMINA_MIN) + "-" + (int) billed(STAMINA_MAX);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Only one pour per player; a second press while charging is refused without charging
        // stamina.
        if (charging.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        // The opening cost must be paid before the pour begins.
        if (!charge(player, STAMINA_MIN)) {
            HydroFeedback.tired(player);
            return false;
        }
        // The bill starts from the already-paid opening amount and can grow toward the full-charge
        // amount as the hold builds.
        charging.put(player.getUUID(), new Pour(
                ChargeBill.opened(billed(STAMINA_MIN), billed(STAMINA_MAX))));
        PowerService.playAnimation(player, POUR_CLIP, true);
        HydroVisual.startPour(player);
        // Shows the caster's water three blocks ahead along the flattened look direction and one
        // block up.
        Hydro.show(player, Hydro.peek(player), player.position().add(horizontal(player).scale(3)).add(0, 1, 0));
        Fx.sound(player.level(), player.position(), SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) { return null; }

    @Override
    public void serverTick(ServerPlayer player) {
        // Charge runs first, so a pour that reaches full charge fires and its new wave takes its
        // first step in the same tick.
        tickCharge(player);
        tickWave(player);
    }

    private void tickCharge(ServerPlayer player) {
        Pour pour = charging.get(player.getUUID());
        if (pour == null) return;
        // The charge follows the pour visual's age; without one, it advances a tick at a time.
        int max = chargeTicks();
        long now = player.level().getGameTime();
        long age = HydroVisual.of(player).pourAge(now);
        // A negative pour age means there is no pour visual to follow, so the tick count advances
        // by one instead. Either way it is capped at the charge length.
        pour.ticks = age < 0 ? Math.min(max, pour.ticks + 1) : (int) Math.min(max, age);
        float charge = chargeAt(pour.ticks);
        // Progressive cost — the bill is paid up to the current charge.
        pour.bill.payTo(player, resource(player), charge);
        TsunamiFx.pourTick(player, horizontal(player), charge, pour.ticks);
        // a swell rather than a fixed roar: the loop grows louder and higher as the hold builds
        LoopSound.keep(player, POUR_SOUND, SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS,
                Mth.lerp(charge, 0.25f, 1.3f), Mth.lerp(charge, 0.45f, 0.9f));
        // The pour is removed before firing so that a later onRelease finds nothing and cannot
        // fire a second wave.
        if (pour.ticks >= max) {
            charging.remove(player.getUUID());
            fire(player, pour, 1f);
        }
    }

    private void tickWave(ServerPlayer player) {
        List<Wave> list = waves.get(player.getUUID());
        if (list == null) return;
        // Each wave advances once per tick. When advance reports its travel time is spent, the
        // wave plays its crash, stops its sound and is dropped.
        list.removeIf(wave -> {
            if (wave.advance(player, player.level())) return false;
            wave.end();
            return true;
        });
        // The empty list is removed so an idle player leaves no entry behind.
        if (list.isEmpty()) waves.remove(player.getUUID());
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Pour pour = charging.remove(player.getUUID());
        // A null pour here means it already fired at full charge, or was cleared, so releasing
        // does nothing.
        if (pour != null) fire(player, pour, chargeAt(pour.ticks));
    }

    /** Ends the pour and sends the wave out from the caster's position with the held charge. */
    private void fire(ServerPlayer player, Pour pour, float charge) {
        PowerService.stopHeldAnimation(player, POUR_CLIP);
        HydroVisual.endPour(player);
        LoopSound.stop(player, POUR_SOUND);
        // The wave can't exceed the charge actually paid for.
        charge = Math.min(charge, pour.bill.paidCharge());
        PowerService.playAnimation(player, "hydro_tsunami_push");
        Hydro.Cast cast = Hydro.take(player, Mth.lerp(charge, WATER_MIN, WATER_MAX));
        float grow = sizeMul(MasteryScaling.abilityPower(player), cast.wet());
        // The wave starts at the caster's feet, and its direction is fixed at release; turning
        // afterwards does not steer it.
        Vec3 origin = player.position();
        float damage = Hydro.damage(player, this, Mth.lerp(charge, DAMAGE_MIN, DAMAGE_MAX), cast);
        Vec3 fwd = horizontal(player);
        // Reach, half-width and height are multiplied by the growth factor, but damage and
        // knockback are not, so a bigger wave covers more ground without hitting harder.
        Wave wave = new Wave(player.level(), soundKey(player), origin, fwd,
                reach(charge) * grow, halfWidth(charge) * grow, height(charge) * grow,
                damage, Mth.lerp(charge, KNOCK_MIN, KNOCK_MAX), cast.wet());
        waves.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(wave);
        TsunamiFx.release(player.level(), origin, fwd, charge, grow, cast.wet());
    }

    /** One wave per shot, so two can roll at once — each rumbles under its own channel. */
    private String soundKey(ServerPlayer player) {
        return "hydro_tsunami_" + player.getUUID() + "_" + waveSerial++;
    }

    /** The in-flight wave: a front that advances along `fwd` for `travel` ticks, a floor height
     * that follows the terrain under the front, the targets already struck, and the targets it
     * carries along. */
    private static final class Wave {
        private final net.minecraft.server.level.ServerLevel level;
        private final String soundKey;
        private final Vec3 origin;
        private final Vec3 fwd, side;
        private final double maxDist, halfWidth, height;
        private final float damage;
        private final double knock;
        private final boolean wet;
        private final int travel, floorUp, floorDown;
        private int ticks;
        private final java.util.Set<Integer> hit = new java.util.HashSet<>();
        private final List<LivingEntity> carried = new ArrayList<>();
        // Foes it has finished — tracked to feat the rout.
        private int finished;
        private boolean routPaid;
        private double front;
        private double floorY;

        private Wave(net.minecraft.server.level.ServerLevel level, String soundKey, Vec3 origin, Vec3 fwd,
             double maxDist, double halfWidth, double height, float damage, double knock, boolean wet) {
            this.level = level;
            this.soundKey = soundKey;
            this.origin = origin;
            this.fwd = fwd;
            // With a unit horizontal fwd, this is fwd turned a quarter circle in the horizontal
            // plane, so it is also unit length and spans the crest's width.
            this.side = new Vec3(-fwd.z, 0, fwd.x);
            this.maxDist = maxDist;
            this.halfWidth = halfWidth;
            this.height = height;
            this.damage = damage;
            this.knock = knock;
            this.wet = wet;
            // Travel time is fixed when the wave is built. A reach of 20 gives ceil(18.64) = 19
            // ticks, and a fully grown reach of 83.72 gives 70.
            this.travel = Mth.ceil(travelTicks((float) maxDist));
            this.floorUp = floorUp((float) height);
            this.floorDown = floorDown((float) height);
            // The floor trace starts from the caster's height and then follows the last floor it
            // found.
            this.floorY = origin.y;
        }

        /** Moves the front one tick, strikes what the hit band newly meets and carries the struck;
         * returns false once the travel time is spent. */
        private boolean advance(ServerPlayer player, net.minecraft.server.level.ServerLevel level) {
            // The tick count goes up before the front is computed, so the first call already moves
            // the front about 0.72 blocks.
            ticks++;
            double last = front;
            front = frontAt(ticks, (float) maxDist);
            // This tick's front displacement, which carry uses. It drops to zero once the front is
            // capped at maxDist.
            double speed = front - last;
            Vec3 head = origin.add(fwd.scale(front));
            // The search is seeded from the previous floor height, so the wave climbs or drops
            // gradually with the terrain under the front.
            double y = Terrain.floorNear(level, head.x, head.z, floorY,
                    floorUp, floorDown, true);
            if (!Double.isNaN(y)) floorY = y; // no floor found: keep the last one
            Vec3 tail = origin.add(fwd.scale(front - HIT_BEHIND));
            Vec3 lip = origin.add(fwd.scale(front + HIT_AHEAD * height));
            // A flat box from tail to lip at floor height, widened by halfWidth + 1 on both
            // horizontal axes because the wave can face any direction. It only narrows the entity
            // query; the exact along-range and across-range tests follow below.
            AABB band = new AABB(tail.x, floorY, tail.z, lip.x, floorY, lip.z)
                    .inflate(halfWidth + 1, height + 0.5, halfWidth + 1);
            boolean struck = false;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, band,
                    e -> e != player && e.isAlive() && !hit.contains(e.getId()) && Harm.allowed(player, e))) {
                Vec3 rel = e.position().subtract(origin);
                double along = rel.x * fwd.x + rel.z * fwd.z;
                // Same band as the box: 2.5 blocks behind the front, and up to 0.45 × height
                // ahead, so 6.3 blocks ahead for a height of 14.
                if (along < front - HIT_BEHIND || along > front + HIT_AHEAD * height) continue;
                if (Math.abs(rel.x * side.x + rel.z * side.z) > halfWidth
                        || Math.abs(e.getY() - floorY) > height + 0.5) continue;
                Hydro.hit(player, e, damage);
                MasterySystem.award(player, MasteryReason.HIT, e);
                struck = true;
                // Checked after the hit, so a target killed by this strike counts toward the rout.
                if (Foes.defeatedBy(e, player)) finished++;
                // Vanilla knockback pushes away from the given vector, so passing -fwd sends the
                // target down-range.
                e.knockback(knock, -fwd.x, -fwd.z);
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.4, 0));
                // Flags the changed velocity so the server sends it to clients.
                e.hurtMarked = true;
                // Storing the entity id makes each target take damage at most once per wave,
                // however many ticks it stays in the band.
                hit.add(e.getId());
                carried.add(e);
            }
            if (struck) {
                // a hit confirmation only the caster hears
                Fx.soundOnlyFor(player, player.getEyePosition(), SoundEvents.TRIDENT_HIT,
                        SoundSource.PLAYERS, 0.9f, wet ? 0.9f : 1f);
            }
            // Everything the wave has struck rides the front out.
            carry(player, speed);
            // Paid at most once per wave, on the first tick three or more struck targets have
            // counted as finished.
            if (!routPaid && finished >= 3) {
                com.fensaro.awakened.core.quest.QuestSystem.feat(player, "hydro_wave_rout");
                routPaid = true;
            }
            TsunamiFx.wake(level, head, fwd, side, halfWidth, height, floorY, ticks, wet);
            LoopSound.keepAt(level, soundKey, head, SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS,
                    (float) (0.8 + height * 0.06), 0.45f);
            // The wave advances exactly `travel` times; on the call where ticks equals travel it
            // reports done.
            return ticks < travel;
        }

        /** Pushes the carried targets down-range at a share of the front's speed this tick, with at
         * least a small upward lift. Targets that die, leave the level, may no longer be harmed, or
         * fall more than three blocks behind the front are dropped; targets ahead of the front are
         * kept but not pushed. */
        private void carry(ServerPlayer player, double speed) {
            // This runs after the tick's strikes, so a target struck this tick is also carried
            // this tick.
            carried.removeIf(e -> {
                if (!e.isAlive() || e.level() != level || !Harm.allowed(player, e)) return true;
                Vec3 rel = e.position().subtract(origin);
                double along = rel.x * fwd.x + rel.z * fwd.z;
                if (along < front - 3.0) return true; // left behind by the front
                if (along > front + 1) return false;  // ahead of the front
                Vec3 v = e.getDeltaMovement();
                // Horizontal velocity is replaced rather than added to. At top speed a target
                // moves 1.25 × 0.85 ≈ 1.06 blocks per tick along fwd, and any upward motion is
                // kept while falling is held to at least 0.15 upward.
                e.setDeltaMovement(fwd.x * speed * CARRY, Math.max(v.y, 0.15), fwd.z * speed * CARRY);
                e.hurtMarked = true;
                return false;
            });
        }

        /** The crest crashing where the wave ends, then the roar stops. */
        private void end() {
            TsunamiFx.crash(level, origin.add(fwd.scale(front)), fwd, halfWidth, height, floorY, wet);
            silence();
        }

        /**
         * Only stops the roar, with no crash; clearPlayer calls this on its own for waves still in
         * flight.
         */
        private void silence() {
            LoopSound.stopAt(level, soundKey);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Pour pour = charging.remove(player.getUUID());
        if (pour != null) {
            PowerService.stopHeldAnimation(player, POUR_CLIP);
            // A pour that never fired gets its paid stamina refunded through its bill.
            pour.bill.refund(player, resource(player));
        }
        HydroVisual.endPour(player);
        LoopSound.stop(player, POUR_SOUND);
        // waves in flight are silenced
        List<Wave> list = waves.get(player.getUUID());
        if (list != null) list.forEach(Wave::silence);
        super.clearPlayer(player);
    }

    /** A pour in progress and the stamina paid into it so far. */
    private static final class Pour {
        private final ChargeBill bill;
        private int ticks;

        private Pour(ChargeBill bill) {
            this.bill = bill;
        }
    }

    private static Vec3 horizontal(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal part, so the direction
        // falls back to +Z instead of normalizing a near-zero vector.
        return flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }
}
