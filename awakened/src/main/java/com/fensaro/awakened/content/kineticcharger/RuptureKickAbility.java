package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code rupture_kick}: charge with footing, then fire a forward kick wave along the
 * ground - a wedge that strikes and launches hostiles in its path as the wave front
 * reaches them. Fill stretches the wedge longer and wider.
 */
public final class RuptureKickAbility extends KineticChargedStrike {

    public static final String ID = "rupture_kick";
    private static final int UNLOCK = 7;
    private static final float COST = 14f;
    private static final int WINDUP_TICKS = 6;
    private static final int SAFETY_TICKS = 1200;
    private static final String CHARGE_CLIP = "rupture_kick_charge", KICK_CLIP = "rupture_kick";
    private static final float MAX_SPEND = 40f;
    private static final float BASE_DAMAGE = 5f;
    private static final float DAMAGE_PER_CHARGE = 0.5f;

    // -- tuning (playtest lab) ------------------------------------------------
    /** Forward reach of the wave at full charge. */
    public static final Lab.Value LENGTH = Lab.SERVER.def("kinetic.rupture.length", 12.0, 2.0, 40.0, 0.5);
    /** Forward reach of the wave at zero charge. */
    public static final Lab.Value LENGTH_MIN = Lab.SERVER.def("kinetic.rupture.length_min", 6.0, 1.0, 40.0, 0.5);
    /** Width of the wedge's far end at full charge. */
    public static final Lab.Value WIDTH = Lab.SERVER.def("kinetic.rupture.width", 6.0, 0.1, 12.0, 0.05);
    /** Width of the wedge's far end at zero charge - a narrow lane. */
    public static final Lab.Value WIDTH_MIN = Lab.SERVER.def("kinetic.rupture.width_min", 3.0, 0.1, 12.0, 0.05);
    /** Width of the wedge at the kicker's feet. */
    public static final Lab.Value NEAR = Lab.SERVER.def("kinetic.rupture.near", 0.6, 0.05, 6.0, 0.05);
    /**
     * The wave's front speed, blocks/tick - each victim is struck once the front has
     * covered the distance to it.
     */
    public static final Lab.Value SPEED = Lab.SERVER.def("kinetic.rupture.speed", 2.0, 0.5, 10.0, 0.1);

    /** Height tolerance for targets counted as on the ground in the wedge. */
    private static final double GROUND_REACH = 1.5;
    /** Furthest the ground may lie below the player for the kick to go off. */
    private static final double FOOT_DROP = 2.0;
    /** Upward launch: a base plus a fill-scaled part. */
    private static final double LAUNCH_UP_BASE = 0.9, LAUNCH_UP_FILL = 0.7;
    /** Horizontal shove away from the kick's apex. */
    private static final double LAUNCH_OUT = 0.3;

    /** The launch feat line: one kick must hit no fewer than this many threats. */
    private static final int FEAT_LAUNCHED = 3;
    private static final String FEAT = "kinetic_rupture_launch";

    /** The kick's reach: a tap stays short, a full charge stretches out.
     *  Pure, for the tooltips. */
    public static double lengthFor(float fill) {
        // Example: fill 0.5 gives a reach of 6 + (12 - 6) × 0.5 = 9 blocks.
        return Mth.lerp(Mth.clamp(fill, 0f, 1f), LENGTH_MIN.get(), LENGTH.get());
    }
    /** The wedge's far width: full charge fans it wide, a tap keeps the narrow lane.
     *  Pure, for the tooltips. */
    public static double widthFor(float fill) {
        // Example: fill 0.5 gives 3 + (6 - 3) × 0.5 = 4.5.
        return Mth.lerp(Mth.clamp(fill, 0f, 1f), WIDTH_MIN.get(), WIDTH.get());
    }

    public RuptureKickAbility() {
        super(ID, COST, UNLOCK, WINDUP_TICKS, MAX_SPEND, SAFETY_TICKS);
    }

    @Override public String activationAnimation(ServerPlayer player) { return CHARGE_CLIP; }
    // grounded kick: a press without footing is refused before the charge arms
    @Override protected boolean canBegin(ServerPlayer player) {
        // A grounded player passes straight through. Otherwise the result of fail decides, and the
        // failure message is shown.
        return RealisticMovement.hasFooting(player) || fail(player, "awakened.feedback.no_footing");
    }

    @Override protected void windupFx(ServerPlayer player, float progress) {
        KineticFx.ruptureWindup(player, progress);
    }
    @Override protected void pourFx(ServerPlayer player, int ticks, float fill) {
        KineticFx.rupturePour(player, ticks, fill);
    }
    @Override protected void releaseFx(ServerPlayer player) {
        PowerService.playAnimation(player, KICK_CLIP);
        KineticFx.ruptureSling(player);
    }

    @Override
    protected void strike(ServerPlayer player, float spent) {
        ServerLevel world = player.level();
        // the ground at your feet - too far below refuses and refunds
        Vec3 apex = AimUtil.groundedPositionIfFound(world, player.position())
                .filter(ground -> player.getY() - ground.y <= FOOT_DROP).orElse(null);
        // With no ground found, or ground more than 2 blocks below, the whole spend is refunded
        // and nothing fires.
        if (apex == null) { fail(player, "awakened.feedback.no_footing"); refundPour(player, spent); return; }
        Vec3 flat = AimUtil.lookFlat(player);
        float fill = fillOf(spent);
        double length = lengthFor(fill);     // fill-scaled reach
        double halfNear = NEAR.get(), halfFar = widthFor(fill); // narrow lane -> wide fan
        KineticFx.ruptureKick(player, apex, flat, length, halfNear, halfFar, fill);

        List<LivingEntity> caught = onTheGround(player, apex, flat, length, halfNear, halfFar);
        if (caught.isEmpty()) return; // a whiffed kick is not refunded

        float damage = KineticBank.empoweredDamage(player, BASE_DAMAGE + spent * DAMAGE_PER_CHARGE, balanceKey());
        double up = KineticBank.empowered(player, LAUNCH_UP_BASE + fill * LAUNCH_UP_FILL);
        double out = KineticBank.empowered(player, LAUNCH_OUT);
        // Floored at 0.1 so the delay division never uses zero or a negative speed.
        double speed = Math.max(0.1, SPEED.get());
        List<TimedBlows.Blow> pending = new ArrayList<>(caught.size());
        for (LivingEntity target : caught) {
            double dist = along(apex, flat, target);
            // Each victim is struck after ceil(dist / speed) ticks. Example: 7 blocks at speed 2
            // gives 4 ticks; a victim at distance 0 is struck with no delay.
            pending.add(new TimedBlows.Blow(target, (int) Math.ceil(dist / speed), dist));
        }
        // Damage, launch and fill are fixed at kick time. Later changes to the bank or tuning do
        // not affect blows already queued.
        blows.launch(player, pending,
                (kicker, level, target, dist) -> land(kicker, level, apex, target, damage, out, up, fill),
                struck -> feat(player, struck));
    }

    /** The wave reached this foe: strike + launch, if it is still a legal target here. */
    private static boolean land(ServerPlayer player, ServerLevel level, Vec3 apex,
                                LivingEntity target, float damage, double out, double up, float fill) {
        // A target can die or leave during the delay, so it is checked again before being hit.
        if (!TimedBlows.stillLegal(player, level, target)) return false;
        // Damage is dealt without knockback so that the following push alone sets the launch
        // direction.
        Dmg.hurtNoKnockback(target, level, player.damageSources().playerAttack(player), damage);
        Vec3 away = outward(player, apex, target);
        Harm.push(player, target, away.x * out, up, away.z * out);
        KineticFx.ruptureHit(level, target, fill);
        return true;
    }

    /**
     * The feat fires when one kick strikes no fewer than {@link #FEAT_LAUNCHED} threats;
     * only foes count.
     */
    private static void feat(ServerPlayer player, List<LivingEntity> struck) {
        int threats = 0;
        // Every struck hostile is counted, but only those that pass the threat check count toward
        // the feat.
        for (LivingEntity victim : struck) if (Foes.threat(victim, player)) threats++;
        if (threats >= FEAT_LAUNCHED) QuestSystem.feat(player, FEAT);
    }

    /** Hostiles on the ground inside the kick's wedge. */
    private static List<LivingEntity> onTheGround(ServerPlayer player, Vec3 apex, Vec3 flat,
                                                  double length, double halfNear, double halfFar) {
        return Harm.hostilesOnly(player,
                AimUtil.livingInGroundWedge(player, apex, flat, length, halfNear, halfFar, GROUND_REACH));
    }

    /** Distance down the kick line of one target - its feed into the timed-blow delay. */
    private static double along(Vec3 apex, Vec3 flat, LivingEntity target) {
        // The dot product of the horizontal offset with flat gives the distance down the kick
        // line. Targets behind the apex are clamped to 0.
        return Math.max(0.0, (target.getX() - apex.x) * flat.x + (target.getZ() - apex.z) * flat.z);
    }
}
