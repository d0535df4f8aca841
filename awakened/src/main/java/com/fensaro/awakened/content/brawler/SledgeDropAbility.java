package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sledge Drop: a short windup, then a slam at the player's feet. With an airborne body
 * in sight the player first leaps or dives onto it. Bodies in the front cone take the
 * hit, the others around are shoved out, and airborne ones are spiked and hurt when
 * they land.
 */
public final class SledgeDropAbility extends BrawlerAbility {
    private final Map<UUID, Cast> casts = playerState();

    /** How the cast travels. */
    private enum Mode { PLANTED, DIVE, LEAP }

    /** One live cast. */
    private static final class Cast {
        final Mode mode;
        /** The airborne body the cast heads for, if any. */
        final LivingEntity target;
        int ticks;
        int travelTicks;
        Cast(Mode mode, LivingEntity target) {
            this.mode = mode;
            this.target = target;
        }
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(6.0).build();
    }

    public SledgeDropAbility() {
        super("brawler_sledge_drop", 8.0f, 2);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    protected boolean press(ServerPlayer player) {
        // Only one cast per player. A press during a cast is refused.
        if (this.casts.containsKey(player.getUUID())) return false;
        LivingEntity target = airTarget(player);
        Mode mode = travelMode(player, target);
        this.casts.put(player.getUUID(), new Cast(mode, target));
        BrawlerFx.sledgeStart(player.level(), player);
        return true;
    }

    /**
     * A reachable target not already at hand makes a leap if one can be started;
     * otherwise the cast is planted on the ground and a dive in the air.
     */
    private static Mode travelMode(ServerPlayer player, LivingEntity target) {
        // A target whose box, grown by 1 block, already holds the player's middle gets no leap.
        if (target != null && !within(player, target, 1.0)) {
            if (startLeap(player, target)) return Mode.LEAP;
        }
        return player.onGround() ? Mode.PLANTED : Mode.DIVE;
    }

    /** The cast's mode plus its target id, or {@code -} when no cast is live. */
    public String simCast(ServerPlayer player) {
        Cast cast = this.casts.get(player.getUUID());
        if (cast == null) return "-";
        // For example "PLANTED", or the mode then ":" and the target id.
        return cast.mode + (cast.target == null ? "" : ":" + cast.target.getId());
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Cast cast = this.casts.get(player.getUUID());
        if (cast == null) return;
        LivingEntity target = alive(cast.target);
        // Travel runs every tick, windup included, so leaps and dives home from the first tick.
        travel(player, cast, target);
        // windup
        int cycle = cast.ticks + 1;
        // cycle runs 1 to 6 for six windup ticks. Arrival is first checked on the seventh tick,
        // which is when a planted cast lands.
        if (cycle < 7) { cast.ticks++; return; }
        if (!arrived(player, cast, target)) {
            // travelTicks counts only after the windup.
            cast.travelTicks++;
            return;
        }
        // Removed before the impact, so a new press and the landing callback never see this cast.
        this.casts.remove(player.getUUID());
        impact(player, target);
    }

    /** Planted casts land at once; leaps and dives on reaching the target, timing out or touching down. */
    private static boolean arrived(ServerPlayer player, Cast cast, LivingEntity target) {
        if (cast.mode == Mode.PLANTED) return true;
        if (target != null && within(player, target, 1.0)) return true;
        // A travel without a target times out after 40 ticks, and one with a target after 20.
        if (cast.travelTicks >= (target == null ? 40 : 20)) return true;
        // verticalCollision also covers hitting a ceiling.
        return player.onGround() || player.verticalCollision;
    }

    /** The target if it is still alive and present, else null. */
    private static LivingEntity alive(LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved() ? target : null;
    }

    private static boolean within(ServerPlayer player, LivingEntity target, double radius) {
        return target.getBoundingBox().inflate(radius)
                .contains(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
    }

    /**
     * The airborne body to head for: the one aimed at, else a recent one roughly in
     * front of the player.
     */
    private static LivingEntity airTarget(ServerPlayer player) {
        LivingEntity aimed = AimUtil.aimedLivingSoft(player, 6.0, 40.0,
                e -> e != player && Harm.allowed(player, e) && Marks.airborne(e));
        if (aimed != null) return aimed;
        for (LivingEntity body : Marks.recent(player)) {
            if (body == player || !Harm.allowed(player, body) || !Marks.airborne(body)) continue;
            if (roughlyToward(player, body)) return body;
        }
        return null;
    }

    private static boolean roughlyToward(ServerPlayer player, LivingEntity body) {
        Vec3 to = body.getBoundingBox().getCenter().subtract(player.getEyePosition());
        double dist = to.length();
        if (dist > 8.0) return false;
        // Within 3 blocks any facing counts. Otherwise the body must lie within 65° of the look
        // (cos ≈ 0.423).
        if (dist <= 3.0 || dist < 1.0E-4) return true;
        return to.scale(1.0 / dist).dot(player.getLookAngle()) >= Math.cos(Math.toRadians(65.0));
    }

    /** Height to climb to reach just above the target's feet. */
    private static double leapHeight(ServerPlayer player, LivingEntity target) {
        return target.getY() + 0.3 - player.getY();
    }

    /** Starts a lift toward {@code target}, homing on it horizontally. */
    private static boolean startLeap(ServerPlayer player, LivingEntity target) {
        double climb = leapHeight(player, target);
        // A target level with or below the player gives no leap in the air. From the ground a
        // fixed 0.9 hop is used instead.
        if (climb < 0.4) {
            if (!player.onGround()) return false;
            climb = 0.9; // a small hop from the ground
        }
        return BrawlerLift.rideUp(player, climb, 0, homing(player, target));
    }

    /** Horizontal velocity toward the target, capped. */
    private static Vec3 homing(ServerPlayer player, LivingEntity target) {
        Vec3 to = target.position().subtract(player.position());
        double flat = Math.hypot(to.x, to.z);
        if (flat < 0.001) {
            return Vec3.ZERO;
        }
        // Speed is 35% of the flat distance, capped at 0.6. For example, 1 block gives 0.35 and 4
        // blocks give 0.6.
        double speed = Math.min(flat, Math.min(flat * 0.35, 0.6));
        return new Vec3(to.x / flat * speed, 0.0, to.z / flat * speed);
    }

    /** Moves a leap or dive: homes on the target and drops onto it from above. */
    private static void travel(ServerPlayer player, Cast cast, LivingEntity target) {
        if (cast.mode == Mode.PLANTED) return;
        Vec3 v = player.getDeltaMovement();
        // With no target the current horizontal motion is kept.
        Vec3 across = target == null ? v : homing(player, target);
        player.resetFallDistance();
        // at the target: move with it vertically
        if (target != null && within(player, target, 1.0)) {
            sync(player, across.x, target.getDeltaMovement().y, across.z);
            return;
        }
        double gap = target == null ? Double.MAX_VALUE : player.getY() - target.getY();
        // still below the target: keep the current vertical motion
        if (gap < 0.0) {
            sync(player, across.x, v.y, across.z);
            return;
        }
        // Hover ends only once the player is level with or above the target.
        BrawlerLift.endHover(player);
        // drop by the remaining gap, bounded
        double drop = target == null ? 1.2 : Math.max(0.15, Math.min(1.2, gap));
        sync(player, across.x, target == null ? Math.min(v.y, -drop) : -drop, across.z);
    }

    private static void sync(ServerPlayer player, double x, double y, double z) {
        player.setDeltaMovement(x, y, z);
        player.hurtMarked = true;
    }

    private record Spiked(LivingEntity target, float damage) {}

    /**
     * Impact: bodies in the front cone take the hit, the rest nearby are shoved out.
     * The ring is wider when any cone body is airborne. Airborne bodies are hurt when
     * they land, and the landing beat waits for that.
     */
    private void impact(ServerPlayer player, LivingEntity committed) {
        ServerLevel level = player.level();
        Vec3 feet = player.position();
        List<LivingEntity> cone = new ArrayList<>();
        for (LivingEntity target : AimUtil.livingAround(player, feet, 5.2)) {
            if (Harm.allowed(player, target) && BrawlerTargets.inCone(player, target, 3.2, 50.0)) cone.add(target);
        }

        // Rescue runs before promote, so a rescued committed target can still become primary.
        rescue(player, cone, committed);
        promote(player, cone, committed);
        // Read before strike() marks every cone body grounded. Afterwards no body would count as
        // airborne.
        boolean spike = cone.stream().anyMatch(Marks::airborne);
        double ringRadius = spike ? 5.0 : 3.5;
        List<LivingEntity> ring = new ArrayList<>();
        for (LivingEntity target : AimUtil.livingAround(player, feet, ringRadius)) {
            if (!cone.contains(target) && Harm.allowed(player, target)) ring.add(target);
        }

        List<LivingEntity> landed = new ArrayList<>();
        List<Spiked> spiked = new ArrayList<>();
        boolean explain = false;
        // Cone bodies are struck before ring bodies are shoved.
        for (LivingEntity target : cone) {
            explain |= strike(player, level, target, landed, spiked);
        }
        for (LivingEntity target : ring) shoveOut(player, target, feet);
        if (cone.isEmpty() && ring.isEmpty()) whiff(player);
        if (spiked.isEmpty()) {
            beat(player, level, feet, ringRadius, spike, cone, landed, explain);
            return;
        }
        // the beat plays where the first spiked body lands
        LivingEntity anchor = spiked.get(0).target();
        // A final copy for use inside the landing callback.
        boolean explained = explain;
        Marks.atLanding(anchor, ground -> {
            // If the player is gone by the landing, no damage or beat follows.
            if (player.isRemoved()) return;
            for (Spiked hit : spiked) {
                LivingEntity target = hit.target();
                // A spiked body that died or was removed takes no damage, but its effect still
                // plays.
                if (target.isAlive() && !target.isRemoved()
                        && Dmg.hurtThrough(target, ground, Dmg.by(player, DamageTypes.PLAYER_ATTACK), hit.damage())) {
                    landed.add(target);
                }
                BrawlerFx.sledgeSpike(ground, target);
            }
            // The beat plays at the anchor's landing spot, with the radius chosen at impact.
            beat(player, ground, anchor.position(), ringRadius, spike, cone, landed, explained);
        });
    }

    /** Impact effects, then one combo hit for every landed body in cone order. */
    private void beat(ServerPlayer player, ServerLevel level, Vec3 where, double ringRadius, boolean spike,
                      List<LivingEntity> cone, List<LivingEntity> landed, boolean explain) {
        AimUtil.groundedPositionIfFound(level, where).ifPresent(ground -> BrawlerFx.sledgeImpact(level, ground, ringRadius, spike));
        BrawlerFx.sledgeOwnerKick(player, spike);
        if (landed.isEmpty()) return;
        // Spiked bodies are added at landing, so sorting by cone index puts landed back in cone
        // order.
        landed.sort(Comparator.comparingInt(cone::indexOf));
        // An exposed hit passes 3, otherwise 2.
        BrawlerCombo.abilityHit(player, landed.get(0), landed.subList(1, landed.size()), explain ? 3 : 2, 4);
    }

    /**
     * With several bodies in the cone, moves the committed target, or else the one
     * aimed at, to the front.
     */
    private static void promote(ServerPlayer player, List<LivingEntity> cone, LivingEntity committed) {
        if (cone.size() < 2) return;
        // The committed target is preferred if it is in the cone. Otherwise the body aimed at
        // within the cone is used, and if there is none the order is left as it is.
        LivingEntity primary = committed != null && cone.contains(committed) ? committed
                : AimUtil.aimedLivingSoft(player, 3.2, 50.0, e -> e != player && cone.contains(e));
        if (primary != null && cone.remove(primary)) cone.add(0, primary); // first = the primary target
    }

    /** Adds the committed target to the cone when it is close but outside the cone. */
    private static void rescue(ServerPlayer player, List<LivingEntity> cone, LivingEntity committed) {
        if (committed == null || cone.contains(committed)) return;
        if (!committed.isAlive() || committed.isRemoved() || !Harm.allowed(player, committed)) return;
        // The committed target is added when the player's middle is within its box grown by 2
        // blocks.
        if (within(player, committed, 2.0)) cone.add(committed);
    }

    /**
     * One cone body. Grounded bodies are hurt now; airborne ones are queued to be hurt
     * on landing. All are marked grounded. Returns whether a mark transition was consumed.
     */
    private boolean strike(ServerPlayer player, ServerLevel level, LivingEntity target,
                           List<LivingEntity> landed, List<Spiked> spiked) {
        // The mark is read before the transition is consumed and before GROUNDED is applied.
        Mark was = Marks.shapeFor(target);
        boolean airborne = Marks.airborne(target);
        float power = MarkBonus.of(MarkBonus.SLEDGE_DROP, was, Marks.flavour(target));
        boolean exposed = Marks.consumeTransition(player, target, id());
        float amount = MasteryScaling.scaledDamage(6.0F, player, balanceKey(),
                new float[]{power, BrawlerCombo.bonusFraction(player)});
        if (!airborne && Dmg.hurtThrough(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), amount)) {
            landed.add(target);
        }
        Marks.apply(player, target, Mark.GROUNDED, 44, Mark.Flavour.NONE, id());
        if (airborne) {
            BrawlerFx.sledgeContact(level, target);
            // The damage is fixed now, with the current bonuses, and dealt on landing.
            spiked.add(new Spiked(target, amount));
        }
        return exposed;
    }

    /** Shoves a ring body horizontally away from the impact point and pins it. */
    private void shoveOut(ServerPlayer player, LivingEntity target, Vec3 feet) {
        // Shoved 0.55 horizontally away from the impact point, then pinned.
        Vec3 out = AimUtil.horizontalDir(feet, target.position()).scale(0.55);
        BrawlerFollowUp.shove(player, target, out, 4, Mark.PINNED, 44, Mark.Flavour.NONE, id());
    }
}
