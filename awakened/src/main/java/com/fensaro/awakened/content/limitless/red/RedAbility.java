/*
 * Charges and fires a force blast. A press stores a Gather clock, and serverTick fires once 14
 * ticks have passed. fire traces the aim to the first terrain, hostile body or Blue orb, spawns a
 * visual RedBlastEntity, and queues a Shot that comes due after its flight time. tickShots then
 * bursts each due shot: Blue pulls there are popped and their bodies take double damage, the aimed
 * target is struck and thrown after a hit-stop, and everyone else is caught in a shockwave. A
 * close burst throws the caster back and arms the fall guard. Bodies thrown into walls are tracked
 * by slams and hurt in slam; clearPlayer refunds a gather that never fired.
 */
package com.fensaro.awakened.content.limitless.red;

import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.LimitlessFeats;
import com.fensaro.awakened.content.limitless.LimitlessFx;
import com.fensaro.awakened.content.limitless.LimitlessHands;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.content.limitless.blue.BlueClumps;
import com.fensaro.awakened.content.limitless.blue.BluePop;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.FallGuard;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.ForceBlast;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.HitStops;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.WallSlam;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Red — compressed force, fired as a travelling blast.
 *
 * <p><b>Gather:</b> charge up for {@value #GATHER_TICKS} ticks (fewer when Shift is held at the
 * press). <b>Release:</b> the blast travels to the first surface, hostile body or Blue orb along
 * the aim and bursts there, throwing nearby foes away and kicking the caster back when close.
 */
public final class RedAbility extends Ability {

    public static final String ID = "limitless_red";

    private static final Identifier FALL_GUARD_ID =
            AwId.of(ID + "_fall_guard");

    /** Ticks of gather before the blast fires. */
    private static final int GATHER_TICKS = 14;
    /** Forward ray length for ranged mode. */
    private static final double RANGE = 16.0;
    private static final String ANIM_POINT = "limitless_red_point";
    private static final String ANIM_RECOIL = "limitless_red_recoil";

    /** Per-player gather clock. {@code shift} latches whether Shift was held at the press. */
    private record Gather(int start, boolean shift) {}

    /**
     * Where the gather resolved the shot to hit: distance plus the living target standing
     * there, or {@code null} when the ray ended on terrain or a Blue orb.
     */
    private record Shot(Vec3 burst, Vec3 look, long hitAt, @Nullable LivingEntity target,
            boolean pointBlank) {}

    /** Result of tracing the aim ray. */
    private record Path(double dist, @Nullable LivingEntity target) {}

    private final Map<UUID, Gather> gathers = activeState();
    /** Per-player in-flight shots awaiting their travel delay. */
    private final Map<UUID, List<Shot>> shots = playerState();
    /** Per-player bodies held in a hit-stop before being thrown. */
    private final Map<UUID, HitStops> flung = playerState();
    /**
     * Armed in throwSelf when the caster is thrown back, and ticked every server tick in
     * serverTick.
     */
    private final FallGuard guard =
            new FallGuard(FALL_GUARD_ID, 10, 400);
    /** Living bodies flung into walls. */
    private final WallSlam slams = new WallSlam(14, 0.35);

    /** The Blue pulls a burst can land on. */
    private final BlueClumps blue;

    public RedAbility(BlueClumps blue) {
        super(ID, 15.0F, 2);
        this.blue = blue;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(9.0)
                .build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Unlike RCT's silent refusal, pressing again during a gather reports busy.
        if (gathers.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        if (LimitlessPower.castingOther(player, this)) return fail(player, "awakened.fail.busy");

        int now = (int) player.level().getGameTime();
        // Sampled at the press and carried ahead to the release.
        boolean shift = player.isShiftKeyDown();
        // Shift shortens the gather by starting its clock early.
        int start = shift ? now - 9 : now;
        gathers.put(player.getUUID(), new Gather(start, shift));
        LimitlessCast.set(player, LimitlessCast.RED, LimitlessCast.started(start));
        PowerService.playAnimation(player, ANIM_POINT, true);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        guard.tick(player, false);
        slams.tick(player, this::slam);

        Gather gather = gathers.get(player.getUUID());
        if (gather != null) {
            int ticks = (int) player.level().getGameTime() - gather.start();
            LimitlessFx.redGathering(player, Math.min(1f, ticks / (float) GATHER_TICKS));
            // fire removes the gather first, so each gather fires exactly once.
            if (ticks >= GATHER_TICKS) fire(player, gather);
        }
        tickShots(player);
        tickThrows(player);
    }

    private void fire(ServerPlayer player, Gather gather) {
        gathers.remove(player.getUUID());

        ServerLevel level = player.level();
        int fireTick = (int) level.getGameTime();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        boolean pointBlank = pointBlank(player, gather);

        // Where the shot stops — and what, if anything, was standing there.
        Path path = trace(player, level, eye, look, pointBlank ? 1.5 : RANGE);
        // The burst sits 0.05 short of the stop so it stays in front of a wall, and never closer
        // than 0.05 to the eye. Example: a stop at 16 gives 15.95, and a body box around the eye,
        // at 0, gives 0.05.
        Vec3 burst = eye.add(look.scale(Math.max(0.05, path.dist() - 0.05)));
        // The blast starts at the hand, unless the hand is past the burst or behind a block.
        Vec3 tip = LimitlessHands.redTip(eye, player.getYRot(), player.getXRot(), true);
        // The blast starts at the eye instead of the hand when the burst is nearer than the hand
        // tip plus 0.1, or when a block lies between eye and tip.
        if (eye.distanceTo(burst) < eye.distanceTo(tip) + 0.1
                || AimUtil.clipBlocks(level, player, eye, tip).getType() != HitResult.Type.MISS)
            tip = eye;
        // Constant travel speed: flight time grows with the distance to cover.
        Vec3 to = burst.subtract(tip);
        double dist = to.length();
        Vec3 dir = dist < 1e-4 ? look : to.scale(1.0 / dist);
        // Travel is 1.8 blocks per tick, rounded up with a minimum of 1. Example: 10 blocks gives
        // ceil(5.56) = 6 ticks. Because hitAt is always at least one tick ahead, a shot never
        // bursts on the tick it is fired.
        int flight = Math.max(1, (int) Math.ceil(dist / 1.8));
        // The entity sits at the burst point; the seed keeps the visuals the same on every client.
        RedBlastEntity.spawn(level, player.getId(), fireTick, tip, dir, burst, flight,
                floorUnder(level, burst.subtract(dir.scale(0.3))), LimitlessCast.seed(player.getId(), gather.start()));
        LimitlessCast.end(player, LimitlessCast.RED, fireTick, true);
        // The blast is scheduled for the moment the projectile arrives.
        shots.computeIfAbsent(player.getUUID(), u -> new ArrayList<>())
                .add(new Shot(burst, look, level.getGameTime() + flight, path.target(), pointBlank));

        LimitlessFx.redGatherEnded(player);
        LimitlessFx.redFired(level, tip);
        PowerService.stopHeldAnimation(player, ANIM_POINT);
        PowerService.playAnimation(player, ANIM_RECOIL);
    }

    /**
     * Ray to the first stop along {@code dir} — the nearest of terrain, a hostile living body
     * and a Blue orb. Bodies are tested with slightly inflated boxes, and a box containing the
     * start counts as distance zero.
     */
    private Path trace(ServerPlayer player, ServerLevel level, Vec3 from, Vec3 dir, double max) {
        Vec3 end = from.add(dir.scale(max));
        BlockHitResult block = AimUtil.clipBlocks(level, player, from, end);
        // The search starts at the terrain hit, or at max when the ray meets no block, so a body
        // or orb must be nearer than that to win.
        double best = block.getType() == HitResult.Type.MISS
                ? max
                : block.getLocation().distanceTo(from);

        LivingEntity target = null;
        // Nearest hostile body along the ray up to the terrain hit.
        Vec3 to = from.add(dir.scale(best));
        // Only hostile bodies within 0.25 of the segment up to the terrain stop are tested.
        for (LivingEntity e : Harm.hostilesOnly(player, AimUtil.livingAlong(player, from, to, 0.25))) {
            if (e.isSpectator()) continue;
            AABB box = e.getBoundingBox().inflate(0.25);
            // When the ray misses the inflated box, d falls back to best and cannot win the
            // comparison.
            double d = box.contains(from) ? 0.0 : box.clip(from, to).map(p -> p.distanceTo(from)).orElse(best);
            if (d < best) {
                best = d;
                target = e;
            }
        }
        // A nearer Blue orb stops the shot without a target.
        double orb = blue.orbAlong(player, from, dir, best);
        // An orb only wins when it is strictly nearer, and then the body found above is dropped.
        if (orb < best) return new Path(orb, null);
        return new Path(best, target);
    }

    /** Height of the ground up to 6 blocks below {@code at}, or 64 below it when there is none. */
    private static double floorUnder(ServerLevel level, Vec3 at) {
        BlockHitResult hit = AimUtil.clipBlocks(level, null, at, at.subtract(0.0, 6.0, 0.0));
        // When no block lies within 6 below, the floor reads as 64 below the point.
        return hit.getType() == HitResult.Type.MISS ? at.y - 64.0 : hit.getLocation().y;
    }

    /** Burst every shot whose travel time has elapsed. */
    private void tickShots(ServerPlayer player) {
        List<Shot> list = shots.get(player.getUUID());
        if (list == null) return;
        long now = player.level().getGameTime();
        // Removing through the iterator lets several due shots burst in one pass.
        Iterator<Shot> it = list.iterator();
        while (it.hasNext()) {
            Shot shot = it.next();
            if (now >= shot.hitAt()) {
                it.remove();
                burst(player, shot);
            }
        }
        // The list is dropped once empty, so players with nothing in flight leave no entry.
        if (list.isEmpty()) shots.remove(player.getUUID());
    }

    /**
     * The shot has arrived. Blue pulls at the point are popped and their bodies comboed; the
     * aimed target is struck directly; everyone else nearby is caught in the shockwave.
     */
    private void burst(ServerPlayer player, Shot shot) {
        ServerLevel level = player.level();
        Vec3 at = shot.burst();
        // The 9 base damage is scaled by mastery and the balance key; combo hits use twice this
        // value.
        float damage = MasteryScaling.scaledDamage(9.0F, player, balanceKey());

        List<BluePop> pops = blue.popAt(player, at);
        // A linked set counts a body held by several pulls only once and keeps the order in which
        // the pulls listed them.
        Set<LivingEntity> popped = new LinkedHashSet<>();
        for (BluePop pop : pops) popped.addAll(pop.bodies());

        // The aimed target, unless it is already taken by a popped pull.
        LivingEntity target = star(player, shot);
        // A target held by a popped pull is left to the combo, so it is not struck twice.
        if (target != null && popped.contains(target)) target = null;
        Set<LivingEntity> spare = new LinkedHashSet<>(popped);
        if (target != null) spare.add(target);

        // Shockwave on everyone else nearby.
        List<LivingEntity> caught = new ArrayList<>(ForceBlast.shockwave(player, level, at,
                3.0, damage, 0.85, 0.5,
                2.2, spare, true));
        for (LivingEntity body : caught) {
            // Each shockwave victim is watched for a wall hit, with its offset from the burst as
            // the direction.
            slams.track(player, body, body.position().subtract(at));
        }
        if (target != null) {
            // Strike the target without knockback, then throw it after a short hit-stop.
            Dmg.hurtNoKnockback(target, level, player.damageSources().playerAttack(player), damage);
            // The target is pushed 2.0 out along the flat look and 0.7 up, after the hit-stop.
            throwAfterStop(player, target, shot.look(), 2.0, 0.7);
            caught.add(target);
        }
        // Bodies held by popped Blue pulls take double damage.
        List<LivingEntity> comboHit = new ArrayList<>();
        for (BluePop pop : pops) comboHit.addAll(combo(player, level, pop, shot.look(), damage * 2.0F));
        caught.addAll(comboHit);
        LimitlessFeats.comboLanded(player, comboHit);
        // Mastery is awarded once per burst, with every body the burst caught.
        if (!caught.isEmpty()) MasterySystem.award(player, MasteryReason.HIT, caught);

        LimitlessFx.redBurst(level, at);
        // Kick the caster back if close to the burst.
        throwSelf(player, at, shot.pointBlank() ? 1.8 : 1.35);
    }

    /**
     * Strike every fair body held by a popped Blue pull and throw it out from the pull's
     * center, or along the look when it sits at the center.
     */
    private List<LivingEntity> combo(ServerPlayer player, ServerLevel level, BluePop pop, Vec3 look, float damage) {
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity body : pop.bodies()) {
            // Dead bodies, bodies in another level, disallowed targets and the caster's allies are
            // skipped.
            if (!body.isAlive() || body.level() != level || !Harm.allowed(player, body)
                    || Foes.fightsFor(player, body)) continue;
            Dmg.hurtThrough(body, level, player.damageSources().playerAttack(player), damage);
            Vec3 out = body.position().subtract(pop.center());
            // A squared horizontal distance below 0.04 means the body is within 0.2 blocks of the
            // center, where the offset gives no usable direction, so it is thrown along the look.
            throwAfterStop(player, body, out.horizontalDistanceSqr() < 0.04 ? look : out,
                    1.1, 0.35);
            hit.add(body);
        }
        return hit;
    }

    /** The living body the shot was aimed at, if it is still fair to strike and still near the
     *  point the burst detonates. */
    @Nullable
    private static LivingEntity star(ServerPlayer player, Shot shot) {
        LivingEntity t = shot.target();
        if (t == null || !t.isAlive() || t.isRemoved() || t.level() != player.level()) return null;
        // A target that has moved more than 3 blocks from the burst is no longer struck directly.
        if (AimUtil.reachToBox(t, shot.burst()) > 3.0) return null;
        if (!Harm.allowed(player, t) || Foes.fightsFor(player, t)) return null;
        return t;
    }

    /**
     * Hold a struck body for a few ticks, then throw it along {@code dir}.
     */
    private void throwAfterStop(ServerPlayer player, LivingEntity target, Vec3 dir, double out, double up) {
        // Horizontal direction only; falls back to the caster's flat look.
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // When the direction is almost vertical it has no flat part, so the caster's flat look is
        // used; otherwise it is normalized so that out sets the horizontal speed.
        flat = flat.lengthSqr() < 1e-4 ? AimUtil.lookFlat(player) : flat.normalize();
        Vec3 push = new Vec3(flat.x * out, up, flat.z * out);
        // The body is held for 3 ticks; the fling is skipped if it has changed level by then.
        flung.computeIfAbsent(player.getUUID(), u -> new HitStops()).hold(
                target, 3, body -> {
            if (body.level() == player.level()) fling(player, body, push);
        });
    }

    private void tickThrows(ServerPlayer player) {
        HitStops stops = flung.get(player.getUUID());
        if (stops == null) return;
        // Advances the hit-stops, and the player's entry is dropped once none are held.
        stops.tick();
        if (stops.isEmpty()) flung.remove(player.getUUID());
    }

    /** Sling {@code body} onto {@code push} and watch it for a wall slam when the motion is applied. */
    private void fling(ServerPlayer player, LivingEntity body, Vec3 push) {
        body.setOnGround(false);
        // Wall-slam tracking starts only when Harm.setMotion reports that the push was applied.
        if (Harm.setMotion(player, body, push)) slams.track(player, body, push);
    }

    /** Shift at the press or at release selects the short-range burst, unless air launches are
     *  blocked. */
    private static boolean pointBlank(ServerPlayer player, Gather gather) {
        // Shift held at either the press or the moment of firing is enough.
        return (gather.shift() || player.isShiftKeyDown()) && !RealisticMovement.blocksAirLaunch(player);
    }

    /** Throw the caster away from a nearby burst. */
    private void throwSelf(ServerPlayer player, Vec3 at, double push) {
        double d = AimUtil.reachToBox(player, at);
        if (d >= 3.0 || !player.isAlive()) return;
        // Air launches are blocked: the shot still fires, but the body is not launched by it.
        if (RealisticMovement.blocksAirLaunch(player)) return;
        // Full strength within 1.5 blocks, fading to zero at 3. Example: d = 2.25 gives 0.5.
        double strength = Math.min(1.0, (3.0 - d) / 1.5);
        Vec3 away = player.getEyePosition().subtract(at);
        Vec3 dir = away.lengthSqr() < 1e-6 ? player.getLookAngle().reverse() : away.normalize();
        Vec3 v = dir.scale(push * strength);
        // A mostly horizontal throw gets some lift so it leaves the ground.
        if (Math.abs(dir.y) < 0.5) v = new Vec3(v.x, Math.max(v.y, 0.45 * strength), v.z);
        // Keep half of the caster's horizontal motion.
        Vec3 was = player.getDeltaMovement();
        player.setDeltaMovement(v.add(was.x * 0.5, 0.0,
                was.z * 0.5));
        // Marks the velocity change so it is sent to the player's client.
        player.hurtMarked = true;
        player.resetFallDistance();
        // Fall distance is reset before the guard is armed for the landing.
        guard.arm(player);
    }

    /** Slam a launched body into the wall: damage, credit, and effects. */
    private void slam(ServerPlayer player, LivingEntity body, Vec3 wall) {
        ServerLevel level = player.level();
        // Wall slams use a 6 base damage, scaled like the blast.
        float damage = MasteryScaling.scaledDamage(6.0F, player, balanceKey());
        // Mastery and slam effects happen only when the damage actually landed.
        if (Dmg.hurtThrough(body, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage)) {
            MasterySystem.award(player, MasteryReason.HIT, body);
            LimitlessFx.redSlam(level, wall);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Gather gather = gathers.remove(player.getUUID());
        // A gather still stored here never fired, so its cost is refunded.
        if (gather != null) {
            // Never fired: refund the cost and drop the gather effects.
            resource(player).refund(player, effectiveCost(player));
            LimitlessFx.redGatherEnded(player);
            PowerService.stopHeldAnimation(player, ANIM_POINT);
        }
        // The cast state is ended whether or not a gather was pending.
        LimitlessCast.end(player, LimitlessCast.RED, (int) player.level().getGameTime(), false);
        HitStops held = flung.remove(player.getUUID());
        // Held bodies are released rather than dropped along with the map entry.
        if (held != null) held.releaseAll();
        slams.clear(player);
        guard.clear(player);
        super.clearPlayer(player);
    }
}
