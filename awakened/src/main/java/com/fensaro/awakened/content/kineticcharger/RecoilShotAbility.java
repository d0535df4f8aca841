package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code recoil_shot}: charge, then vent a shockwave ahead of the fist and ride the
 * recoil backwards. A mid-air shot that connects with nothing spends the air-shot
 * ticket, which is given back on landing.
 */
public final class RecoilShotAbility extends KineticChargedStrike {

    public static final String ID = "recoil_shot";
    private static final int UNLOCK = 3;
    private static final float COST = 10f;
    private static final int WINDUP_TICKS = 2;
    private static final int SAFETY_TICKS = 1200;
    private static final float MAX_SPEND = 30f;
    private static final String CHARGE_CLIP = "recoil_shot_charge";
    private static final String FIRE_CLIP = "recoil_shot_fire";

    // -- tuning (playtest lab) ------------------------------------------------
    /** How far ahead of the fist the blast bursts when nothing is in the way. */
    public static final Lab.Value BLAST_LEAD = Lab.SERVER.def("kinetic.recoil.lead", 2.0, 0.5, 8.0, 0.1);
    /** Shockwave ring at zero charge (tap) - tight. */
    public static final Lab.Value RADIUS_MIN = Lab.SERVER.def("kinetic.recoil.radius_min", 2.0, 0.5, 8.0, 0.1);
    /** Shockwave ring at full charge - wide. */
    public static final Lab.Value RADIUS = Lab.SERVER.def("kinetic.recoil.radius", 3.0, 0.5, 8.0, 0.1);
    /** Your backward kick at zero charge, blocks/tick. */
    public static final Lab.Value RECOIL_MIN = Lab.SERVER.def("kinetic.recoil.speed_min", 1.25, 0.1, 4.0, 0.05);
    /** Your backward kick at full charge, blocks/tick. */
    public static final Lab.Value RECOIL = Lab.SERVER.def("kinetic.recoil.speed", 2.7, 0.1, 4.0, 0.05);
    /** Blast damage: a base plus an amount per unit of charge spent. */
    private static final float DAMAGE_BASE = 2.0f, DAMAGE_PER_CHARGE = 0.1f;
    /** Shockwave knockback, scaled up by fill on the way out. */
    private static final double KNOCK_OUT_BASE = 0.8, KNOCK_OUT_SPENT = 0.9, KNOCK_UP = 0.25;
    /**
     * FLAT_LIFT is the upward speed, in blocks/tick, that kick adds to a near-flat recoil.
     */
    private static final double FLAT_LIFT = 0.45, LOOK_FLAT = 0.3;
    /** Fail-safe cap on the flight tracking, in case a landing is never seen. */
    private static final int FLIGHT_CAP_TICKS = 400;
    /** Airborne ticks before a touch-down counts as the landing - skips the on-ground
     *  frames right at lift-off. */
    private static final int AIRBORNE_BEFORE_LANDING = 2;

    /** Attribute ids for fall-damage immunity during the recoil flight. */
    private static final Identifier FALL_SAFE_ID = AwId.of("kinetic_recoil_safe_fall");
    /**
     * The same two ids are passed when immunity is granted and when it is removed. Changing one
     * side would leave the modifiers stuck on the player.
     */
    private static final Identifier FALL_MULT_ID = AwId.of("kinetic_recoil_fall");

    /** per-player state during the recoil flight */
    private final Map<UUID, Flight> flights = playerState();
    /** marks the spent air-shot ticket: while a player holds it, a mid-air charge is
     *  refused. Cleared on landing and when the player is cleared. */
    private final Map<UUID, Boolean> airShotSpent = playerState();

    public RecoilShotAbility() {
        super(ID, COST, UNLOCK, WINDUP_TICKS, MAX_SPEND, SAFETY_TICKS);
    }

    @Override protected int swingTicks() { return 0; } // the fire clip is the animation
    @Override public String activationAnimation(ServerPlayer player) { return CHARGE_CLIP; }
    @Override public boolean requiresFootingWhenRealistic() { return false; }

    /** With the air-shot ticket spent, a mid-air charge is refused outright. */
    @Override protected boolean canBegin(ServerPlayer player) {
        // The ticket is only checked while airborne; a grounded charge always passes.
        if (!player.onGround() && airShotSpent.containsKey(player.getUUID())) {
            return fail(player, "awakened.kinetic_charger.no_air_shot");
        }
        return true;
    }

    @Override protected void windupFx(ServerPlayer player, float progress) {
        KineticFx.recoilWindup(player, progress);
    }
    @Override protected void pourFx(ServerPlayer player, int ticks, float fill) {
        KineticFx.recoilPour(player, ticks, fill);
    }
    @Override protected void releaseFx(ServerPlayer player) {
        // one-shot fire clip on top of the held charge pose
        PowerService.playAnimation(player, FIRE_CLIP);
    }

    @Override
    protected void strike(ServerPlayer player, float spent) {
        ServerLevel level = player.level();
        float fill = fillOf(spent);
        Vec3 dir = player.getLookAngle().normalize();
        Vec3 muzzle = KineticFx.palms(player);

        // the vent bursts at a wall within the lead, otherwise at the lead point
        BlockHitResult wall = AimUtil.clipBlocks(level, player, muzzle, muzzle.add(dir.scale(BLAST_LEAD.get())));
        Vec3 center = ventPoint(muzzle, dir, wall);

        double radius = radiusFor(fill); // fill widens the ring
        // Example before empowerment: a full 30-point spend gives 2 + 30 × 0.1 = 5 damage.
        float damage = KineticBank.empoweredDamage(player, DAMAGE_BASE + spent * DAMAGE_PER_CHARGE, balanceKey());
        // Knockback runs from 0.8 at zero fill to 1.7 at full fill before empowerment.
        double out = KineticBank.empowered(player, KNOCK_OUT_BASE + fill * KNOCK_OUT_SPENT);
        List<LivingEntity> caught = KineticBlast.shockwave(player, level, center, radius, damage, out, KNOCK_UP);

        // a wall hit or any caught entity counts as contact
        boolean connected = wall.getType() != HitResult.Type.MISS || !caught.isEmpty();
        // an airborne shot that connects with nothing spends the ticket; otherwise it is given back
        if (!connected && !player.onGround()) airShotSpent.put(player.getUUID(), Boolean.TRUE);
        else airShotSpent.remove(player.getUUID());

        KineticFx.recoilFire(player, muzzle, center, dir, radius, fill, !caught.isEmpty());
        kick(player, dir, fill);
    }

    /** On a miss the vent bursts at the lead point; on a wall hit, just in front of the wall. */
    private static Vec3 ventPoint(Vec3 muzzle, Vec3 dir, BlockHitResult wall) {
        return wall.getType() == HitResult.Type.MISS
                ? muzzle.add(dir.scale(BLAST_LEAD.get()))
                : wall.getLocation().subtract(dir.scale(0.3));
    }

    private void kick(ServerPlayer player, Vec3 dir, float fill) {
        // the kick grows with fill
        double speed = KineticBank.boosted(player, RECOIL_MIN.get(), (RECOIL.get() - RECOIL_MIN.get()) * fill);
        Vec3 back = dir.scale(-speed);
        // |dir.y| < 0.3 means aim within about 17.5 degrees of horizontal. Without the extra lift,
        // a flat kick would drag along the ground.
        if (Math.abs(dir.y) < 0.3) back = back.add(0, FLAT_LIFT, 0); // near-flat aim: add some lift
        player.setDeltaMovement(back);
        // Marks the player's velocity to be sent to the client, so the recoil is not dropped.
        player.hurtMarked = true;
        // A fresh Flight resets both counters, so a new shot mid-flight restarts the landing
        // filter and the cap.
        flights.put(player.getUUID(), new Flight());
    }

    /** The shockwave radius: a tap gives the minimum, a full charge the full ring.
     *  Pure, for the tooltips. */
    public static double radiusFor(float fill) {
        double min = RADIUS_MIN.get();
        // Fill is clamped to 0-1. Example: fill 0.5 gives 2.0 + 1.0 × 0.5 = 2.5.
        return min + (RADIUS.get() - min) * Math.min(1f, Math.max(0f, fill));
    }

    // -- the flight: one arc, then you're down --------------------------------

    @Override protected void tickAftermath(ServerPlayer player) {
        Flight flight = flights.get(player.getUUID());
        if (flight == null) return;
        // Fall immunity is re-applied on every tick of the flight, not only once at launch.
        KineticAttrs.fallImmune(player, FALL_SAFE_ID, FALL_MULT_ID, true);

        // Only ticks spent off the ground count toward the lift-off filter.
        if (!player.onGround()) flight.airborne++;
        // airborne past the lift-off frames, then planted again = the landing
        boolean landed = flight.airborne >= AIRBORNE_BEFORE_LANDING && player.onGround();
        // ++ticks is skipped on the landing tick because of short-circuit evaluation. The 400-tick
        // cap, 20 seconds, ends a flight whose landing is never seen.
        if (landed || ++flight.ticks >= FLIGHT_CAP_TICKS) land(player);
    }

    @Override public void clearPlayer(ServerPlayer player) {
        // Landing also clears the air-shot ticket and removes the fall immunity, so neither
        // outlives the player's state.
        land(player); // drop the flight state before the rest is cleared
        super.clearPlayer(player);
    }

    private void land(ServerPlayer player) {
        flights.remove(player.getUUID());
        airShotSpent.remove(player.getUUID()); // landing re-arms the ticket
        KineticAttrs.fallImmune(player, FALL_SAFE_ID, FALL_MULT_ID, false);
    }

    private static final class Flight {
        /**
         * Counts every tick of the flight, on the ground or not, toward FLIGHT_CAP_TICKS.
         */
        private int ticks;
        /** Ticks spent airborne this launch arc (the lift-off filter). */
        private int airborne;
    }
}
