/*
 * Applies and undoes the effects of being inside a void for three kinds of body. Players are
 * phased and given flight, mobs are tick-frozen and turned toward the centre, and allies have
 * their gravity cancelled. catchMob and enterAlly record membership through VoidBody.set, while
 * enterPlayer does not. Each release path resets membership to NONE for a living body and returns
 * it to a usable spot near the entry point, using TeleportUtil when it is inside blocks. Phase,
 * flight, freezing and the gravity modifier set on entry are cleared here only by the matching
 * release method or dropPlayer.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.TempFlight;
import com.fensaro.awakened.core.TickFreeze;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Everything that happens to a body when it enters or leaves the void.
 */
public final class VoidBodies {
    /** Phase source key used for players inside the void. */
    public static final String PHASE_SOURCE = "limitless_void";

    /** Gravity modifier id for allies floating in the void. */
    private static final Identifier ALLY_GRAVITY = AwId.of("limitless_void_float");

    private VoidBodies() {
    }

    /** Clears fire and freezing from a body entering the void. */
    private static void elsewhere(Entity body) {
        // Clears burning, the on-fire flag that clients render, and accumulated freezing.
        body.clearFire();
        body.setSharedFlagOnFire(false);
        body.setTicksFrozen(0);
    }

    public static void enterPlayer(ServerPlayer player) {
        elsewhere(player);
        floatPlayer(player);
    }

    /** Keeps a player phased and flying inside the void. */
    public static void floatPlayer(ServerPlayer player) {
        // Phase is keyed by PHASE_SOURCE, so clearing it later leaves phases from other sources in
        // place.
        PhaseState.setServerFull(player.getUUID(), PHASE_SOURCE, true);
        // Creative and spectator players already may fly; only switch flying on for them.
        if (player.isCreative() || player.isSpectator()) {
            if (!player.getAbilities().flying) {
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        } else if (!player.getAbilities().flying || !player.getAbilities().mayfly) {
            TempFlight.grant(player);
        }
        // Resetting fall distance on every call keeps time spent floating from adding up to fall
        // damage.
        player.resetFallDistance();
    }

    /** Holds a player at {@code spot}, teleporting back if they drifted more than a quarter block. */
    public static void pin(ServerPlayer player, Vec3 spot) {
        player.setDeltaMovement(Vec3.ZERO);
        // 0.0625 is 0.25 squared. A drift of 0.3 blocks gives 0.09, which is over the limit and
        // triggers the teleport.
        if (player.position().distanceToSqr(spot) > 0.0625) {
            player.teleportTo(spot.x, spot.y, spot.z);
        }
        // hurtMarked makes the server send the zeroed velocity to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
    }

    /**
     * Returns a player to the world. If they are stuck in a wall or cannot see their entry point,
     * they are moved back to the entry point or the nearest safe spot near it.
     */
    public static void releasePlayer(ServerPlayer player, Vec3 entry) {
        PhaseState.setServerFull(player.getUUID(), PHASE_SOURCE, false);
        TempFlight.revoke(player, true);
        // Fit is checked only after phase and flight are removed, so the test reflects the player
        // as a normal body.
        boolean wedged = !TeleportUtil.fits(player, player.position());
        // Either being inside blocks or having no clear line back to the entry point sends the
        // player back.
        if (wedged || !realSight(player, entry)) {
            Vec3 back = TeleportUtil.fits(player, entry) ? entry
                    : TeleportUtil.nearestSafeSpot(player, entry, 4.0, 6);
            if (back != null) {
                player.teleportTo(back.x, back.y, back.z);
                player.resetFallDistance();
            } else if (wedged) {
                TeleportUtil.unwedge(player);
            }
        }
        VoidBody.set(player, VoidBody.NONE);
    }

    /** Whether there is no solid block between the player's mid-height and the entry point's. */
    private static boolean realSight(ServerPlayer player, Vec3 entry) {
        // The same mid-height offset is added to both ends. The ray uses collision shapes and
        // ignores fluids.
        Vec3 mid = new Vec3(0, player.getBbHeight() * 0.5, 0);
        return player.level().clip(new ClipContext(player.position().add(mid),
                entry.add(mid), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .getType() == HitResult.Type.MISS;
    }

    public static void dropPlayer(UUID id, @Nullable ServerPlayer player) {
        // Phase is cleared by UUID even when no player object is available. Flight and membership
        // are reset only when one is.
        PhaseState.setServerFull(id, PHASE_SOURCE, false);
        if (player != null) {
            TempFlight.revoke(player, player.isAlive());
            VoidBody.set(player, VoidBody.NONE);
        }
    }

    /** Freezes a mob, turns it to face the centre looking upward, and marks it as in the void. */
    public static void catchMob(LivingEntity mob, Vec3 centre, VoidBody body) {
        elsewhere(mob);
        TickFreeze.freeze(mob);
        Vec3 to = centre.subtract(mob.position());
        // atan2(z, x) minus 90 converts to Minecraft's yaw. With the centre straight along +z,
        // atan2(1, 0) is 90°, giving a yaw of 0. The previous-tick values are set too, so the body
        // does not interpolate from its old rotation.
        float yaw = (float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0F;
        mob.setYRot(yaw);
        mob.yRotO = yaw;
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // A negative pitch looks upward.
        mob.setXRot(-55.0F);
        mob.xRotO = -55.0F;
        mob.setDeltaMovement(Vec3.ZERO);
        pushSync(mob);
        VoidBody.set(mob, body);
    }

    /** Unfreezes a mob and, if alive, gives it slow falling and moves it out of walls. */
    public static void releaseMob(LivingEntity mob, Vec3 entry) {
        TickFreeze.release(mob);
        // TickFreeze is released even for a dead mob. The remaining steps run only for living
        // ones.
        if (!mob.isAlive()) return;
        VoidBody.set(mob, VoidBody.NONE);
        // Slow falling lasts 80 ticks at amplifier 0, with ambient and visible both false.
        mob.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false));
        mob.resetFallDistance();
        outOfWalls(mob, entry);
    }

    /** Lets an ally float by cancelling their gravity and vertical motion. */
    public static void enterAlly(LivingEntity ally, VoidBody body) {
        elsewhere(ally);
        // With ADD_MULTIPLIED_TOTAL, a modifier of -1.0 multiplies final gravity by 0. releaseAlly
        // sets the same id to 0.0, which multiplies by 1.
        Attrs.set(ally, Attributes.GRAVITY, ALLY_GRAVITY, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Keeps horizontal motion but stops vertical motion, so the ally does not keep rising or
        // falling.
        ally.setDeltaMovement(ally.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        VoidBody.set(ally, body);
    }

    public static void releaseAlly(LivingEntity ally, Vec3 entry) {
        Attrs.set(ally, Attributes.GRAVITY, ALLY_GRAVITY, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (!ally.isAlive()) return;
        VoidBody.set(ally, VoidBody.NONE);
        ally.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false));
        ally.resetFallDistance();
        outOfWalls(ally, entry);
    }

    /** Moves a body that is stuck in a wall back to the entry point or a safe spot near it. */
    private static void outOfWalls(LivingEntity body, Vec3 entry) {
        // A body that already fits where it stands is left alone.
        if (TeleportUtil.fits(body, body.position())) return;
        Vec3 back = TeleportUtil.fits(body, entry) ? entry
                : TeleportUtil.nearestSafeSpot(body, entry, 4.0, 6);
        if (back != null) {
            TeleportUtil.moveBody(body, back);
            body.setDeltaMovement(Vec3.ZERO);
            // Velocity is zeroed and marked for sync after the move, so the client does not carry
            // on with the old motion.
            pushSync(body);
        }
    }

    private static void pushSync(Entity e) {
        e.hasImpulse = true;
    }
}
