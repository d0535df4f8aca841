package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.SpiderVisual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Spider's freefall dive pose: started while the player falls freely with
 * enough room below, and ended near the ground or once the player is no longer
 * falling freely.
 */
public final class SpiderFreefall {

    private SpiderFreefall() {}

    /** Animation clip played when a dive starts. */
    public static final String FREEFALL_CLIP = "web_freefall";
    /** Ground within this distance below the feet refuses the dive as too low. */
    private static final double MIN_HEIGHT = 6;
    /** The dive ends once ground is within this distance below the feet. */
    private static final double LANDING_CLEARANCE = 4;

    /** Outcome of a dive request. */
    enum Start { STARTED, TOO_LOW, REFUSED }

    /** Start the dive, or say why not. */
    static Start start(ServerPlayer player) {
        // Checked in this order, so a grounded or already-diving player gets REFUSED rather than
        // TOO_LOW.
        if (!airborneFree(player)) return Start.REFUSED;
        if (SpiderVisualState.get(player).diving()) return Start.REFUSED;
        // Water counts as ground here because the ray stops on any fluid.
        if (groundWithin(player, MIN_HEIGHT)) return Start.TOO_LOW;
        SpiderVisualState.setDiving(player, true);
        PowerService.playAnimation(player, FREEFALL_CLIP);
        return Start.STARTED;
    }

    static void clear(ServerPlayer player) {
        SpiderVisualState.setDiving(player, false);
    }

    /** End the dive shortly before touchdown, or as soon as the player is no
     longer falling freely (tethered, gliding, flying, riding, grounded, in water). */
    static void tick(ServerPlayer player) {
        if (!SpiderVisualState.get(player).diving()) return;
        // A dive starts only with over 6 blocks of room and ends at 4, so it spans at least about
        // 2 blocks of fall.
        if (!airborneFree(player) || groundWithin(player, LANDING_CLEARANCE)) clear(player);
    }

    /** Free fall: not grounded, not in water, not flying, elytra-gliding or
     riding, and neither tethered nor gliding on web. */
    private static boolean airborneFree(ServerPlayer player) {
        SpiderVisual v = SpiderVisualState.get(player);
        // A tether value of 0 means no tether.
        return !player.onGround() && !player.isInWater()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isPassenger()
                && v.tether() == 0
                && !v.gliding();
    }

    /**
     * Casts from the feet straight down by distance, stopping on collider blocks and on any fluid.
     */
    private static boolean groundWithin(ServerPlayer player, double distance) {
        Vec3 feet = player.position();
        return player.level().clip(new ClipContext(feet, feet.subtract(0, distance, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player))
                .getType() == HitResult.Type.BLOCK;
    }
}
