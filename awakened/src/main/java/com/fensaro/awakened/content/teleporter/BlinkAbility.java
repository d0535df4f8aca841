package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Blink: the signature teleport. Moves the wearer toward whatever they face within range, to a
 * landing found along the aim. Keeps the wearer's upward motion so a blink can carry a jump.
 *
 * <p>Every teleport leaves a rift at the departure and a rift at the landing, joined by a portal
 * trail; a translucent afterimage lingers at the departure point for a few ticks, and the wearer
 * gets a brief window of i-frames. Blinking at low health earns mastery.
 */
public final class BlinkAbility extends Ability {
    private static final float COST = 12f;
    private static final double MAX_RANGE = 12.0;
    private static final double STEP = 0.5;
    private static final double MIN_DISTANCE = 1.5;
    private static final int MAX_DROP = 6;
    private static final int IFRAME_TICKS = 10;
    private static final float LOW_HEALTH = 6f;

    public BlinkAbility() {
        super("blink", COST, 0);
    }

    @Override
    public com.fensaro.awakened.core.progression.AbilityScaling scalingInfo() {
        return com.fensaro.awakened.core.progression.AbilityScaling.of()
                .range(MAX_RANGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Range grows with mastery, while scalingInfo reports the unscaled MAX_RANGE of 12.
        double range = MasteryScaling.scaled(MAX_RANGE, player);

        Vec3 eye = player.getEyePosition();
        // Fluids are ignored, so the aim point is the first block hit or the end of the scaled
        // range.
        Vec3 aimPoint = player.pick(range, 1.0f, false).getLocation();
        Vec3 dest = TeleportSupport.findLandingToward(player, eye, aimPoint, MIN_DISTANCE, STEP, MAX_DROP);
        // Fails before any animation, effect or movement, so a failed blink changes nothing in the
        // world.
        if (dest == null) return fail(player, "awakened.teleporter.no_landing");

        PowerService.playAnimation(player, "blink");

        // Mid-body departure point, captured before the teleport moves the player.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Must run before teleportTo, because ghost places the decoy at the player's current
        // position.
        TeleFx.ghost(level, player); // translucent afterimage at the departure point
        TeleportSupport.puff(level, from);                 // a rift opens where we are
        player.teleportTo(dest.x, dest.y, dest.z);
        // Carry upward motion, drop any fall.
        var vel = player.getDeltaMovement();
        // Upward speed is kept and any downward speed is zeroed, e.g. vel.y -0.8 becomes 0 and 0.4
        // stays 0.4.
        player.setDeltaMovement(vel.x, Math.max(0, vel.y), vel.z);
        player.resetFallDistance();
        // Sends the changed velocity to the client.
        player.hurtMarked = true;
        // Uses max so that longer i-frames already running are not cut short.
        player.invulnerableTime = Math.max(player.invulnerableTime, 10 + IFRAME_TICKS);
        Vec3 to = player.position().add(0, player.getBbHeight() * 0.5, 0);
        TeleportSupport.puff(level, to);                   // ...and where we land
        TeleFx.trail(level, from, to);                     // a portal trail joins them

        // Low-health fight — slipping out from under the blow earns mastery.
        if (player.getHealth() <= LOW_HEALTH) MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }
}
