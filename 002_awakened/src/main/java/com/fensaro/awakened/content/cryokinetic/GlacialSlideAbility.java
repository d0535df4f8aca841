package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Cryokinetic — a sustained glide along the player's look direction. Stamina drains every tick
 * while active; releasing the key or running out of stamina stops it.
 */
public final class GlacialSlideAbility extends Ability {

    private static final int UNLOCK = 7;
    private static final float COST = 6;
    // Stamina drained per tick while gliding.
    private static final float GLIDE_COST = 0.8F;
    private static final double SPEED = 0.72; // horizontal blocks/tick while gliding
    private static final double BASE_SINK = 0.05; // small constant downward pull so it can't hover over air
    // Cap on upward velocity while gliding.
    private static final double MAX_CLIMB = 0.22;

    private final Map<UUID, Boolean> gliding = activeState();

    public GlacialSlideAbility() {
        super("glacial_slide", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second press during a glide fails and does not restart it.
        if (Boolean.TRUE.equals(gliding.get(player.getUUID())))
            return fail(player, "awakened.fail.busy");
        gliding.put(player.getUUID(), Boolean.TRUE);
        var level = player.level();
        CryoFx.crystals(level, player.position(), 24, 0.6);
        CryoFx.glints(level, player.position(), 6, 0.5);
        Fx.sound(level, player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8F, 1.4F);
        glide(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        if (!Boolean.TRUE.equals(gliding.get(player.getUUID())))
            return;
        PowerData data = PowerService.data(player);
        long time = player.level().getGameTime();
        // Regen is suppressed and stamina drains while gliding; running dry stops the glide.
        StaminaSystem.suppressRegen(data, time);
        if (!data.infiniteStamina()) {
            // Checked before draining, so a tick never takes more than what is left. Below 0.8
            // stamina the glide ends.
            if (data.stamina() < GLIDE_COST) {
                stop(player);
                return;
            }
            StaminaSystem.drainSustained(data, time, GLIDE_COST);
        }
        glide(player);
        // Syncs only every third tick to cut packets. stop() syncs at once.
        if (player.tickCount % 3 == 0)
            PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        stop(player);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        gliding.remove(player.getUUID());
        super.clearPlayer(player);
    }

    private void stop(ServerPlayer player) {
        // remove returns null when no glide is running. Release after a stamina stop, or a second
        // stop, then plays no second end cue.
        if (gliding.remove(player.getUUID()) != null) {
            PowerService.playAnimation(player, "glacial_slide_end");
            // Quieter, lower glass cue than the start sound.
            Fx.sound(player.level(), player.position(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.5F, 1.0F);
            PowerService.sync(player);
        }
    }

    private static void glide(ServerPlayer player) {
        var level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal part. Falling back to +Z avoids
        // normalizing a zero vector.
        if (dir.lengthSqr() < 1.0e-4)
            dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        double speed = MasteryScaling.scaled(SPEED, player);
        // Look pitch drives vertical speed, capped at MAX_CLIMB upward, plus a constant sink.
        double vy = Mth.clamp(look.y * speed, -speed, MAX_CLIMB) - BASE_SINK;
        player.setDeltaMovement(dir.x * speed, vy, dir.z * speed);
        player.hurtMarked = true; // pushes the new velocity to the client
        player.resetFallDistance();
        // Slow Falling, refreshed each tick of the glide.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, false, false));
        CryoFx.iceTrail(level, player.position());
    }
}
