/*
 * Launches the caster forward along their horizontal facing and upward, then keeps a particle
 * trail going while they are airborne. The activate method sets the velocity, slow-fall and a
 * trail counter in the per-player map. Each server tick then reads that counter, emits particles
 * and counts it down. The entry is dropped once the count is spent or the player lands.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Graviton — Gravity Leap. Launches the caster forward and up, grants a short slow-fall, and leaves a
 * particle trail while airborne. Casting at low health awards survival mastery.
 */
public final class GravityLeapAbility extends Ability {

    /**
     * Ability cost passed to the base constructor.
     */
    private static final float COST = 16f;
    /**
     * Unlock value passed to the base constructor.
     */
    private static final int UNLOCK = 7;
    private static final double FORWARD = 1.1, LIFT = 0.95;
    private static final int FLOAT_TICKS = 120;   // slow-fall duration
    private static final int TRAIL_TICKS = 60;    // maximum particle-trail duration
    /**
     * Compared with getHealth(), which counts half-hearts, so 6 means three hearts or fewer.
     */
    private static final float LOW_HEALTH = 6f;
    /** Players currently leaping → remaining trail ticks. */
    private final Map<UUID, Integer> floating = playerState();

    public GravityLeapAbility() {
        super("gravity_leap", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsRange().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no x/z component, so +z is used instead and
        // the leap keeps a forward direction.
        if (horizontal.lengthSqr() < 0.0001) horizontal = new Vec3(0, 0, 1);   // looking straight up/down
        horizontal = horizontal.normalize();

        // Forward distance scales with mastery.
        double forward = MasteryScaling.scaled(FORWARD, player);
        // Vertical lift is fixed; only the forward part grows with mastery.
        player.setDeltaMovement(horizontal.x * forward, LIFT, horizontal.z * forward);
        // Marks the velocity change so it is sent to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        // Not ambient and without particles, for 120 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, FLOAT_TICKS, 0, false, false));
        // Restarting the leap mid-air resets the trail to its full length.
        floating.put(player.getUUID(), TRAIL_TICKS);

        GravitySupport.warpBurst(level, player.position(), 24, 0.4);
        PowerService.playAnimation(player, "gravity_leap");
        Fx.sound(level, player.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7f, 0.5f);
        Fx.sound(level, player.position(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.4f, 1.2f);
        // Health is read after the launch.
        if (player.getHealth() <= LOW_HEALTH) MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Integer ticks = floating.get(player.getUUID());
        if (ticks == null) return;
        Fx.burst(player.level(), ParticleTypes.PORTAL, player.position().add(0, 0.2, 0), 3, 0.2, 0.02);
        // The trail ends when its ticks run out or the player is back on the ground.
        if (ticks > 1 && !player.onGround()) {
            floating.put(player.getUUID(), ticks - 1);
        } else {
            floating.remove(player.getUUID());
        }
    }
}
