package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Flame Beam: a held ray in the look direction that burns the first living entity on
 * it and drains stamina while held.
 */
public final class FlameBeamAbility extends Ability {
    public static final String ANIMATION = "flame_beam";
    /** Beam reach in blocks. */
    public static final double RANGE = 20;
    /**
     * UNLOCK is passed to the superclass constructor.
     */
    private static final int UNLOCK = 3;
    /** Stamina sync interval while draining, in ticks. */
    private static final int SYNC_INTERVAL = 5;
    /** Ticks between damage pulses. */
    public static final int PULSE_INTERVAL = 5;
    /** Ticks until the damage ramp reaches its maximum. */
    public static final int RAMP_TICKS = 20 * 3;
    /** Hit radius at the eye. */
    private static final double HIT_RADIUS_NEAR = 0.6;
    /** Hit radius growth per block along the beam. */
    private static final double HIT_RADIUS_PER_BLOCK = 0.02;

    private final Map<UUID, FlameBeamEngine.Channel> channels = activeState();
    private final List<Ability> guards;

    public FlameBeamAbility(List<Ability> guards) {
        super("flame_beam", 0, UNLOCK);
        this.guards = guards;
    }

    /** The beam is paid through the upfront charge and the per-tick drain. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0;
    }

    @Override
    public String costLabel() {
        // DRAIN_PER_TICK 0.45 times 20 ticks per second gives 9, so this label must follow that
        // constant.
        return "9/s";
    }

    @Override public String activationAnimation(ServerPlayer player) { return null; }

    @Override
    public boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        UUID id = player.getUUID();
        // A second press while the beam is active fails without a message.
        if (channels.containsKey(id)) return failSilently(player);

        for (Ability guard : guards) {
            if (guard.ownsBody(player)) return fail(player, "awakened.fail.busy");
        }

        // Stamina is charged before any state is created, so a failed charge leaves nothing to
        // clean up.
        if (!charge(player, FlameBeamEngine.UPFRONT_COST)) return fail(player, "awakened.feedback.no_stamina");

        channels.put(id, new FlameBeamEngine.Channel());
        PowerService.playAnimation(player, ANIMATION, true);
        FlameBeamEngine.ignite(PlayerCaster.of(player));
        PowerService.sync(player);
        return true;
    }

    /**
     * Release ends normally. A dry end only comes from serverTick.
     */
    @Override public void onRelease(ServerPlayer player) { end(player, false); }

    @Override
    public void serverTick(ServerPlayer player) {
        FlameBeamEngine.Channel channel = channels.get(player.getUUID());
        if (channel == null) return;

        ServerLevel level = player.level();
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            // The check comes before the drain, so a tick only drains when a full tick's worth of
            // stamina is left. Infinite stamina skips both the drain and the periodic sync.
            if (data.stamina() < FlameBeamEngine.DRAIN_PER_TICK) {
                // Out of stamina: the beam ends dry.
                PowerService.feedback(player, 0);
                end(player, true);
                return;
            }
            StaminaSystem.drainSustained(data, level.getGameTime(), FlameBeamEngine.DRAIN_PER_TICK);
            // Periodic stamina push while draining.
            if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }

        // fullBurn is non-null only for a pulse that landed at full ramp.
        var fullBurn = FlameBeamEngine.tick(PlayerCaster.of(player), channel);
        // The full-burn feat is reported once per channel, only for targets that count as foes.
        if (fullBurn != null && !channel.fullBurnReported() && Foes.counts(player, fullBurn)) {
            channel.markFullBurnReported();
            QuestSystem.feat(player, "pyro_full_burn");
        }
    }

    private void end(ServerPlayer player, boolean dry) {
        // remove returns null once the beam has ended, so a release after a dry end does nothing.
        FlameBeamEngine.Channel channel = channels.remove(player.getUUID());
        if (channel == null) return;
        PowerService.stopAnimation(player);
        FlameBeamEngine.shutdown(PlayerCaster.of(player), channel, dry);
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Only an active beam has an animation to stop.
        if (channels.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        super.clearPlayer(player);
    }

    /** The entity {@link #firstOnLine} found, and how far along the beam. */
    public record LineHit(LivingEntity entity, double dist) {}

    /** The hit radius at {@code distance} along the beam; it grows with distance. */
    private static double hitRadius(double distance) {
        // The radius is 0.6 at the eye and 1.0 at 20 blocks. Beyond RANGE it is clamped.
        return HIT_RADIUS_NEAR
                + HIT_RADIUS_PER_BLOCK * Mth.clamp(distance, 0, RANGE);
    }

    /**
     * Where the beam stops along the caster's view: the first block hit, or the end of
     * its reach.
     */
    public static Vec3 beamEnd(Level level, Player caster, Vec3 eye) {
        return beamEnd(level, caster, eye, caster.getViewVector(1));
    }

    /** {@link #beamEnd(Level, Player, Vec3)} along an explicit direction. */
    public static Vec3 beamEnd(Level level, Entity caster, Vec3 eye, Vec3 dir) {
        // The reach is RANGE blocks only when dir has unit length.
        Vec3 reach = eye.add(dir.scale(RANGE));
        BlockHitResult blocked = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return blocked.getType() == HitResult.Type.BLOCK ? blocked.getLocation() : reach;
    }

    /**
     * The nearest eligible living entity whose bounding box lies within the hit radius
     * of the segment from {@code eye} to {@code end}, or {@code null}.
     */
    public static LineHit firstOnLine(Level level, Entity caster, Vec3 eye, Vec3 end,
                                      Predicate<LivingEntity> strikes) {
        Vec3 span = end.subtract(eye);
        double length = span.length();
        // A beam that ends at the eye, for example against an adjacent block, hits nothing.
        if (length < 1.0e-4) return null;
        Vec3 dir = span.scale(1 / length);
        // Inflated by the widest radius so no entity the line could hit is left out.
        AABB box = new AABB(eye, end).inflate(hitRadius(RANGE));
        LivingEntity first = null;
        double bestAlong = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> c != caster && c.isAlive() && strikes.test(c))) {
            AABB hull = e.getBoundingBox();
            // projection of the hull's center onto the segment
            double along = Mth.clamp(hull.getCenter().subtract(eye).dot(dir), 0, length);
            // Only a strictly closer candidate replaces the current best, so on a tie the first
            // one found stays.
            if (along >= bestAlong) continue;
            Vec3 on = eye.add(dir.scale(along));
            // This is the per-axis gap from the point to the box, 0 when the point is inside it on
            // that axis.
            double dx = Math.max(Math.max(hull.minX - on.x, on.x - hull.maxX), 0);
            double dy = Math.max(Math.max(hull.minY - on.y, on.y - hull.maxY), 0);
            double dz = Math.max(Math.max(hull.minZ - on.z, on.z - hull.maxZ), 0);
            // distance from that point to the hull
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist <= hitRadius(along)) {
                bestAlong = along;
                first = e;
            }
        }
        return first == null ? null : new LineHit(first, bestAlong);
    }

}
