/*
 * A charged punch built on KineticChargedStrike, which supplies the windup, charge pouring and
 * release; this class provides the effects and the strike itself. strike turns the spent charge
 * into a fill value, which sets the reach and far radius of a frustum ahead of the fist. It
 * collects hostile living entities in that frustum and computes damage and knockback once. Each
 * target is then scheduled through TimedBlows with a distance-based delay, so the wave appears to
 * travel outward. Each blow, when it lands, rechecks legality, applies damage scaled by distance
 * falloff, and pushes the target outward.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ImpactStrikeAbility extends KineticChargedStrike {

    public static final String ID = "impact_strike";

    private static final int UNLOCK = 5;
    private static final float COST = 10f;

    private static final int WINDUP_TICKS = 6;

    private static final int SAFETY_TICKS = 20 * 60;
    private static final String CHARGE_CLIP = "impact_strike_charge";
    private static final String PUNCH_CLIP = "impact_strike";

    private static final float MAX_SPEND = 40f;
    private static final float BASE_DAMAGE = 6f;

    private static final float DAMAGE_PER_CHARGE = 0.5f;

    public static final Lab.Value REACH =
            Lab.SERVER.def("kinetic.ring.reach", 10.5, 2.0, 30.0, 0.5);
    public static final Lab.Value RADIUS_NEAR =
            Lab.SERVER.def("kinetic.ring.near", 0.25, 0.1, 12.0, 0.05);
    public static final Lab.Value RADIUS_FAR =
            Lab.SERVER.def("kinetic.ring.far", 3.0, 0.1, 12.0, 0.05);

    public static final Lab.Value REACH_MIN =
            Lab.SERVER.def("kinetic.ring.reach_min", 6.0, 1.0, 30.0, 0.5);
    public static final Lab.Value RADIUS_FAR_MIN =
            Lab.SERVER.def("kinetic.ring.far_min", 1.2, 0.1, 12.0, 0.05);

    private static final double FULL_DAMAGE_SHARE = 0.15;
    private static final float FAR_DAMAGE = 0.40f;

    private static final double KNOCK_OUT_BASE = 0.8;

    private static final double KNOCK_OUT_SPENT = 1.4;

    private static final double KNOCK_UP_BASE = 0.3;

    private static final double KNOCK_UP_SPENT = 0.4;
    private static final double BLOCKS_PER_TICK = 3.0;

    private static final double LEAD = 2.0;

    /**
     * Example: with the defaults, a fill of 0.5 gives a reach of lerp(0.5, 6.0, 10.5) = 8.25
     * blocks.
     */
    public static double reachFor(float fill) {
        return Mth.lerp(Mth.clamp(fill, 0f, 1f), REACH_MIN.get(), REACH.get());
    }

    /**
     * Example: with the defaults, a fill of 0.5 gives a far radius of lerp(0.5, 1.2, 3.0) = 2.1.
     */
    public static double farFor(float fill) {
        return Mth.lerp(Mth.clamp(fill, 0f, 1f), RADIUS_FAR_MIN.get(), RADIUS_FAR.get());
    }

    public ImpactStrikeAbility() {
        super(ID, COST, UNLOCK, WINDUP_TICKS, MAX_SPEND, SAFETY_TICKS);
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return CHARGE_CLIP;
    }

    @Override
    protected void windupFx(ServerPlayer player, float progress) {
        KineticFx.strikeWindup(player, progress);
    }

    @Override
    protected void pourFx(ServerPlayer player, int tick, float fill) {
        KineticFx.strikePour(player, tick, fill);
    }


    @Override
    protected void releaseFx(ServerPlayer player) {

        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, PUNCH_CLIP);
        KineticFx.strikeSling(player);
    }

    @Override
    protected void strike(ServerPlayer player, float spent) {
        Vec3 fist = KineticFx.fist(player);
        Vec3 dir = player.getLookAngle().normalize();
        float fill = fillOf(spent);
        double reach = reachFor(fill);
        double farRadius = farFor(fill);

        List<LivingEntity> caught = inFront(player, fist, dir, reach, farRadius);

        // The wave effect plays even when nothing is caught, so a missed punch still shows its
        // reach.
        KineticFx.strikeWave(player, fist, dir, reach, fill);
        if (caught.isEmpty()) return;

        // Example: spending 40 gives a base damage of 6 + 40 × 0.5 = 26 before empowerment.
        // Per-target falloff is applied later, in the blow callback.
        float damage = KineticBank.empoweredDamage(player, BASE_DAMAGE + spent * DAMAGE_PER_CHARGE, balanceKey());
        double out = KineticBank.empowered(player, KNOCK_OUT_BASE + fill * KNOCK_OUT_SPENT);
        double up = KineticBank.empowered(player, KNOCK_UP_BASE + fill * KNOCK_UP_SPENT);

        List<TimedBlows.Blow> pending = new ArrayList<>(caught.size());
        for (LivingEntity e : caught) {
            double dist = fist.distanceTo(e.getBoundingBox().getCenter());
            pending.add(new TimedBlows.Blow(e, arrivalDelay(dist), dist));
        }

        // The lambda captures fist, damage and knockback as they were at release. Blows therefore
        // resolve relative to the original punch position even if the player moves during the
        // delay.
        blows.launch(player, pending, (thrower, level, e, dist) ->
                land(thrower, level, fist, e, damage * falloff(dist, reach), out, up, fill));
    }

    private static boolean land(ServerPlayer player, ServerLevel level, Vec3 fist, LivingEntity e,
                                float damage, double out, double up, float fill) {
        // A target can die or become illegal during the delay. Returning false skips it without
        // any damage or push.
        if (!TimedBlows.stillLegal(player, level, e)) return false;

        Vec3 away = outward(player, fist, e);

        // Damage is dealt without knockback, so the only movement comes from Harm.push along the
        // outward direction.
        Dmg.hurtNoKnockback(e, level, player.damageSources().playerAttack(player), damage);

        Harm.push(player, e, away.x * out, up, away.z * out);

        KineticFx.strikeWaveHit(level, e, fist, away, fill);
        return true;
    }

    private static int arrivalDelay(double distance) {
        // Targets within LEAD blocks are hit on the same tick. Example: a target 9.5 blocks away
        // waits ceil(7.5 / 3) = 3 ticks.
        return (int) Math.ceil(Math.max(0, distance - LEAD) / BLOCKS_PER_TICK);
    }

    private static float falloff(double dist, double reach) {
        // Example: with a reach of 10, full damage applies up to 1.5 blocks. At 5.75 blocks, t =
        // 4.25 / 8.5 = 0.5, giving a factor of 0.7. The Math.max guard avoids dividing by zero.
        double full = reach * FULL_DAMAGE_SHARE;
        if (dist <= full) return 1f;
        float t = (float) Mth.clamp((dist - full) / Math.max(1e-6, reach - full), 0.0, 1.0);
        return Mth.lerp(t, 1f, FAR_DAMAGE);
    }

    private static List<LivingEntity> inFront(ServerPlayer player, Vec3 fist, Vec3 dir,
                                              double reach, double farRadius) {
        Vec3 eye = player.getEyePosition();
        // lead is how far the fist sits ahead of the eye along the look direction, clamped at 0.
        // Because the frustum starts at the eye, adding lead keeps the full reach in front of the
        // fist.
        double lead = Math.max(0.0, fist.subtract(eye).dot(dir));

        return Harm.hostilesOnly(player, AimUtil.livingInFrustum(player, eye, dir, reach + lead,
                RADIUS_NEAR.get(), farRadius));
    }
}
