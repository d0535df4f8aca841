package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.power.PassiveToggle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The cadence clock behind the Velocity passives: per-player stride tracking, the speed
 * echo and the phase sparks. Every gate that decides whether the echo appears lives in
 * {@link #tick} and nowhere else.
 */
final class EchoCadence {

    static final PassiveToggle ECHOES = new PassiveToggle("velocity_echoes",
            "awakened.screen.setting_velocity_echoes",
            "awakened.screen.setting_velocity_echoes_desc", true);

    static final int RUN_ECHO_INTERVAL_TICKS = 3;
    static final int PHASE_ECHO_INTERVAL_TICKS = 2;
    static final int RUN_ECHO_MIN_GEAR = 2;
    static final double ECHO_MIN_SPEED = 0.05;

    static final int PHASE_SPARKS_MIN = 2;
    static final int PHASE_SPARKS_MAX = 3;
    static final double PHASE_SPARK_SPREAD = 0.3;
    static final double PHASE_SPARK_LIFT = 0.15;
    static final double PHASE_SPARK_SPEED = 0.04;

    /** Scales horizontal travel per tick into the stride's target speed. */
    private static final float STRIDE_SPEED_PER_BLOCK = 4.0F;
    /** Smoothing toward the target speed. */
    private static final float STRIDE_EASE = 0.4F;

    /**
     * A player's stride clock: an eased speed (0..1) driven by horizontal travel, and a
     * phase that accumulates that speed every tick.
     */
    private static final class Stride {
        float speed;
        float position;

        /** Advance one server tick. {@code movedBlocks} is horizontal travel this tick. */
        void update(float movedBlocks) {
            // For example, 0.2 blocks per tick gives a target of 0.8, and anything from 0.25
            // upward saturates at 1.
            float target = Math.min(movedBlocks * STRIDE_SPEED_PER_BLOCK, 1.0F);
            // Easing from 0 toward a target of 1 gives 0.4, 0.64, 0.784 and so on over successive
            // ticks.
            this.speed += (target - this.speed) * STRIDE_EASE;
            this.position += this.speed;
        }
    }

    /**
     * Entries are created on first use and removed only by forget.
     */
    private static final Map<UUID, Stride> STRIDES = new ConcurrentHashMap<>();

    private EchoCadence() {}

    /**
     * Updates the stride clock, then casts a speed echo at a fixed cadence while phasing
     * or running in gear {@link #RUN_ECHO_MIN_GEAR} or higher (if echoes are enabled and
     * the player is moving), and emits sparks while phasing.
     */
    static void tick(ServerPlayer player, PowerData data) {
        Vec3 horizontal = player.getKnownMovement();
        double speed = horizontal.horizontalDistance();
        // The stride updates every tick whatever the echo settings are, so its phase stays
        // continuous.
        stride(player).update((float) speed);

        VelocityVisual vis = VelocityVisualState.of(player);
        // An interval of 0 means no echo. Phasing takes precedence over running.
        int interval = !ECHOES.enabled(data) ? 0
                : vis.phasing() ? PHASE_ECHO_INTERVAL_TICKS
                : (vis.running() && vis.gear() >= RUN_ECHO_MIN_GEAR) ? RUN_ECHO_INTERVAL_TICKS : 0;
        // Echoes fire every 2nd tick while phasing and every 3rd tick while running. The interval
        // > 0 check also keeps the modulo from dividing by zero.
        if (interval > 0 && speed >= ECHO_MIN_SPEED && player.tickCount % interval == 0) {
            VelocityFx.speedEcho(player);
        }

        if (vis.phasing()) {
            // nextInt(2) gives 2 or 3 sparks.
            int count = PHASE_SPARKS_MIN + player.getRandom().nextInt(PHASE_SPARKS_MAX - PHASE_SPARKS_MIN + 1);
            Fx.burst(player.level(), ParticleTypes.ELECTRIC_SPARK,
                    player.position().add(0, PHASE_SPARK_LIFT, 0), count,
                    PHASE_SPARK_SPREAD, PHASE_SPARK_SPEED);
        }
    }

    /** The accumulated stride phase. */
    static float stridePhase(ServerPlayer player) {
        return stride(player).position;
    }

    /** The eased stride speed, clamped to 0..1. */
    static float strideAmount(ServerPlayer player) {
        // Easing from 0 toward targets in 0..1 already keeps speed in range; the clamp guards the
        // returned value.
        return Mth.clamp(stride(player).speed, 0.0F, 1.0F);
    }

    static void forget(ServerPlayer player) {
        STRIDES.remove(player.getUUID());
    }

    private static Stride stride(ServerPlayer player) {
        return STRIDES.computeIfAbsent(player.getUUID(), id -> new Stride());
    }
}
