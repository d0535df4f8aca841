/*
 * Casts a vine at the block under the player's aim and then drags the player toward it. activate
 * ray-casts from the eye, builds the vine path and stores a Grapple record for the player in the
 * map. serverTick advances that record once per tick: it first plays the grow-out effects for
 * growTicks ticks, then steers the player's motion each tick until one of the release checks
 * removes the record. The map entry is the only link between the two calls, so serverTick does
 * nothing for a player who has not cast or has already let go.
 */
package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Vine Grapple. A vine lashes from the hand to the aimed block; once it takes root there it hauls the caster along
 * it, the vine drawn taut, until they arrive, the haul runs out, or they crouch to let go.
 */
public final class VineGrappleAbility extends Ability {
    public static final String ID = "vine_grapple";
    private static final float COST = 10;
    private static final double RANGE = 22;
    private static final double WIDTH = 0.07;
    /**
     * Set as the player's whole velocity on each pull tick rather than added to it, so the haul
     * speed stays fixed whatever motion the player had before.
     */
    private static final double PULL_SPEED = 1.15;
    /** Arrival distance from the anchor. */
    private static final double ARRIVE = 1.6;
    /**
     * Counted from the end of growth: with growTicks 8, the pull runs on ticks 9 through 48 and
     * tick 49 lets go.
     */
    private static final int MAX_PULL_TICKS = 40;
    private static final int TAUT_EVERY = 2;

    /**
     * One record per casting player; tick starts at 0 and is bumped before use, so the first
     * serverTick sees 1.
     */
    private static final class Grapple {
        final Vec3 anchor;
        final List<Vec3> path;
        final int growTicks;
        int tick;

        Grapple(Vec3 anchor, List<Vec3> path, int growTicks) {
            this.anchor = anchor;
            this.path = path;
            this.growTicks = growTicks;
        }
    }

    private final Map<UUID, Grapple> grapples = activeState();

    public VineGrappleAbility() {
        super(ID, COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().range(RANGE).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        // Mastery stretches the reach. A ray that ends in open air finds no block, and so does one
        // that only passes through fluid because of Fluid.NONE, so the cast fails before anything
        // is stored.
        double range = MasteryScaling.scaled(RANGE, player);
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return fail(player, "awakened.feedback.vine_grapple_no_anchor");
        }
        Vec3 hand = AimUtil.handPosition(player);
        Vec3 anchor = hit.getLocation();
        List<Vec3> path = PhytoFx.whipPath(level.random, hand, anchor);
        // growTicks sets how long serverTick waits before pulling; if it were 0, the first tick
        // would go straight to pulling and the root burst would never play.
        int growTicks = PhytoFx.growVine(level, level.random, path, WIDTH);
        // A new cast replaces a grapple still in progress.
        grapples.put(player.getUUID(), new Grapple(anchor, path, growTicks));
        PhytoFx.gatherAtHand(level, hand);
        Fx.sound(level, hand, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 0.9F, 1.1F);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Grapple g = grapples.get(player.getUUID());
        if (g == null) {
            return;
        }
        ServerLevel level = player.level();
        int t = ++g.tick;
        if (t <= g.growTicks) {
            // The vine is still growing out: sparks at its tip.
            PhytoFx.tipMotes(level, PhytoFx.pointAt(g.path, t / (double) g.growTicks), t);
            if (t == g.growTicks) {
                PhytoFx.rootBurst(level, level.random, g.anchor);
                Fx.sound(level, g.anchor, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.PLAYERS, 1.0F, 0.9F);
            }
            return;
        }
        // Measured from the middle of the body rather than the feet: a player 1.8 tall is measured
        // from 0.9 up, so the 1.6 arrival check is against the chest.
        Vec3 to = g.anchor.subtract(player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
        if (player.isShiftKeyDown() || to.length() < ARRIVE || t - g.growTicks > MAX_PULL_TICKS || !player.isAlive()) {
            // Letting go keeps the momentum; the fall counts from here.
            grapples.remove(player.getUUID());
            player.resetFallDistance();
            return;
        }
        // Setting hurtMarked sends the new velocity to the client, and resetting fall distance on
        // every pull tick keeps a long haul from building up fall damage.
        player.setDeltaMovement(to.normalize().scale(PULL_SPEED));
        player.hurtMarked = true;
        player.resetFallDistance();
        if (t % TAUT_EVERY == 0) {
            PhytoFx.tautVine(level, PhytoFx.sagPath(AimUtil.handPosition(player), g.anchor, 0.02), WIDTH, TAUT_EVERY + 1);
        }
    }
}
