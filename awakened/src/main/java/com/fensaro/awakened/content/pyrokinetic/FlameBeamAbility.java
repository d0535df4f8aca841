/*
 * Runs a held flame beam channel per player and provides the static beam geometry. activate checks
 * for an existing channel and the guards, charges 6 stamina, stores a Channel, starts the looping
 * animation and ignites. serverTick bills upkeep each tick, lets FlameBeamEngine run the beam and
 * reports the full-burn feat once per channel. end removes the channel and shuts the engine down,
 * marking a stamina cut-out as dry. beamEnd clips a ray against block colliders, and firstOnLine
 * sweeps living entities along that line with a radius that widens with distance.
 */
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
 * Flame Beam (Pyrokinetic). A held channel that drains stamina each tick and runs the
 * beam through {@link FlameBeamEngine}; also hosts the shared beam line queries.
 */
public final class FlameBeamAbility extends Ability {

    public static final String ANIMATION = "flame_beam";
    public static final double RANGE = 20.0;
    private static final int UNLOCK = 3;
    private static final int SYNC_INTERVAL = 5;
    public static final int PULSE_INTERVAL = 5;
    public static final int RAMP_TICKS = 60;
    /** Hit-box radius 0.6 at the caster growing to 1.0 at the full 20-block range. */
    private static final double HIT_RADIUS_NEAR = 0.6;
    /**
     * 0.6 plus 0.02 times 20 blocks gives 1.0 at full range.
     */
    private static final double HIT_RADIUS_PER_BLOCK = 0.02;

    private final Map<UUID, FlameBeamEngine.Channel> channels = activeState();
    private final List<Ability> guards;

    public FlameBeamAbility(List<Ability> guards) {
        super("flame_beam", 0.0F, UNLOCK);
        this.guards = guards;
    }

    /** No base cost; activation charges once and the channel is paid tick by tick. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0.0F;
    }

    @Override
    public String costLabel() {
        // The upkeep is 0.45 per tick, and 20 ticks a second give the 9 per second shown.
        return (int) billed(9.0F) + "/s";
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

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
        // Re-activating while channelling is dropped quietly.
        if (channels.containsKey(player.getUUID())) return failSilently(player);
        for (Ability guard : guards) {
            if (guard.ownsBody(player)) return fail(player, "awakened.fail.busy");
        }
        // The charge comes after the guards, so a busy refusal costs nothing.
        if (!charge(player, 6.0F)) return fail(player, "awakened.feedback.no_stamina");
        channels.put(player.getUUID(), new FlameBeamEngine.Channel());
        PowerService.playAnimation(player, ANIMATION, true);
        FlameBeamEngine.ignite(PlayerCaster.of(player));
        PowerService.sync(player);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player, false);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        FlameBeamEngine.Channel channel = channels.get(player.getUUID());
        if (channel == null) return;
        ServerLevel level = player.level();
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            float drain = billed(0.45F);
            // Checked before draining. dry = true tells shutdown the channel ended from lack of
            // stamina rather than a release.
            if (data.stamina() < drain) { // out of stamina ends the channel dry
                PowerService.feedback(player, 0);
                end(player, true);
                return;
            }
            StaminaSystem.drainSustained(data, level.getGameTime(), drain);
            if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }
        LivingEntity fullBurn = FlameBeamEngine.tick(PlayerCaster.of(player), channel);
        // tick returns an entity only on a full burn. The per-channel flag limits the feat to once
        // per channel, and Foes.counts decides whether that entity qualifies.
        if (fullBurn != null && !channel.fullBurnReported() && Foes.counts(player, fullBurn)) {
            channel.markFullBurnReported();
            QuestSystem.feat(player, "pyro_full_burn");
        }
    }

    private void end(ServerPlayer player, boolean dry) {
        FlameBeamEngine.Channel channel = channels.remove(player.getUUID());
        if (channel == null) return;
        // Stops the animation, shuts the engine down, then syncs; a second end finds no channel
        // and does nothing.
        PowerService.stopAnimation(player);
        FlameBeamEngine.shutdown(PlayerCaster.of(player), channel, dry);
        PowerService.sync(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Clears without calling shutdown, so no dry or release handling runs on reset.
        if (channels.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        super.clearPlayer(player);
    }

    // ---- The shared line query --------------------------------------------------------------

    /** A living entity's first contact along the beam line. */
    public record LineHit(LivingEntity entity, double dist) {}

    /**
     * The entity hit-box radius at a hit distance: 0.6 at the caster growing linearly
     * to 1.0 at the full 20-block range.
     */
    private static double hitRadius(double distance) {
        // Distance is clamped to 0 to 20. For example, 10 gives 0.8 and 30 gives 1.0.
        return HIT_RADIUS_NEAR + HIT_RADIUS_PER_BLOCK * Mth.clamp(distance, 0.0, RANGE);
    }

    /**
     * End of the look-aimed beam: the first block hit stops it, otherwise it reaches the
     * full range.
     */
    public static Vec3 beamEnd(Level level, Player caster, Vec3 eye) {
        // Uses the view vector at partial tick 1.0 as the ray direction.
        return beamEnd(level, caster, eye, caster.getViewVector(1.0F));
    }

    /** The same query with an explicit ray direction. */
    public static Vec3 beamEnd(Level level, Entity caster, Vec3 eye, Vec3 dir) {
        // The ray spans exactly RANGE blocks from the eye.
        Vec3 reach = eye.add(dir.scale(RANGE));
        // Only block colliders stop the beam; fluids are ignored, and the caster is passed as the
        // clip context entity.
        BlockHitResult blocked = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return blocked.getType() == HitResult.Type.BLOCK ? blocked.getLocation() : reach;
    }

    /**
     * The closest eligible living entity whose hull comes within the distance-scaled hit
     * radius of the line from {@code eye} to {@code end}, or null.
     */
    public static LineHit firstOnLine(Level level, Entity caster, Vec3 eye, Vec3 end,
                                      Predicate<LivingEntity> eligible) {
        Vec3 span = end.subtract(eye);
        double length = span.length();
        // A zero-length span, such as a block at the eye, returns null before the divide that
        // normalises the direction.
        if (length < 1.0E-4) return null;
        Vec3 dir = span.scale(1.0 / length);
        // Inflating by the full-range radius of 1.0 includes every entity that could fall within
        // the radius at any point on the line.
        AABB box = new AABB(eye, end).inflate(hitRadius(RANGE));
        LivingEntity first = null;
        double bestAlong = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                c -> c != caster && c.isAlive() && eligible.test(c))) {
            AABB hull = e.getBoundingBox();
            // The hull centre is projected onto the line and clamped to 0 to length; entities
            // behind the eye project to 0.
            double along = Mth.clamp(hull.getCenter().subtract(eye).dot(dir), 0.0, length);
            // Skips any candidate that is not strictly nearer along the line, so a tie keeps the
            // entity found first.
            if (along >= bestAlong) continue;
            Vec3 on = eye.add(dir.scale(along));
            // Distance from the line point to the hull box.
            double gapX = Math.max(Math.max(hull.minX - on.x, on.x - hull.maxX), 0.0);
            double gapY = Math.max(Math.max(hull.minY - on.y, on.y - hull.maxY), 0.0);
            double gapZ = Math.max(Math.max(hull.minZ - on.z, on.z - hull.maxZ), 0.0);
            double gap = Math.sqrt(gapX * gapX + gapY * gapY + gapZ * gapZ);
            // At along = 10 the radius is 0.8, so a hull 0.7 from the line is hit and one 0.9 away
            // is not.
            if (gap <= hitRadius(along)) {
                bestAlong = along;
                first = e;
            }
        }
        // dist is the projected distance of the hull centre along the line, not the exact contact
        // point.
        return first == null ? null : new LineHit(first, bestAlong);
    }
}
