/*
 * A per-effect view given to stasis look hooks: it is built from the level, the effect, a leads
 * flag and the held entity if the client has one. The timing methods read the effect at partial
 * tick 0 and truncate to whole ticks. The shape methods use the body's hitbox and yaw, or values
 * derived from the effect radius when there is no body. play and particle stay silent for a body
 * hidden from the local player. play also removes duplicates through a static set that newTick
 * empties, so newTick has to run once per client tick before the hooks.
 */
package com.fensaro.awakened.client.chrono.stasis;

import com.fensaro.awakened.client.VanillaParticles;
import com.fensaro.awakened.client.chrono.ChronoFxClient;
import com.fensaro.awakened.content.chronokinetic.ChronoSounds;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * What a stasis look can read and do on the client for one stasis effect: its timing, the held
 * body's shape and facing, and sounds and particles placed at it.
 */
public final class StasisCue {
    /** Ticks per second. */
    public static final int SECOND = 20;

    // Cues already played this tick; each cue plays at most once per tick.
    private static final Set<Object> PLAYED = new HashSet<>();

    /** Squared distance beyond which limited particles are not spawned: 32 blocks. */
    private static final double PARTICLE_RANGE_SQR = 32 * 32;

    private final ClientLevel level;
    private final ChronoFxClient.Effect effect;
    private final boolean leads;
    @Nullable
    private final Entity body;

    public StasisCue(ClientLevel level, ChronoFxClient.Effect effect, boolean leads, @Nullable Entity body) {
        this.level = level;
        this.effect = effect;
        this.leads = leads;
        this.body = body;
    }

    /**
     * Without this call the set only grows, and every cue stops playing after its first time.
     */
    public static void newTick() {
        PLAYED.clear();
    }

    public ClientLevel level() {
        return level;
    }

    /** The held entity, if the client has it. */
    @Nullable
    public Entity body() {
        return body;
    }

    public int age() {
        // Truncating the float age means a value such as 4.9 counts as 4.
        return (int) effect.age(0);
    }

    public int hold() {
        // The floor of 1 keeps hold positive even for a zero or negative duration.
        return Math.max(1, effect.duration);
    }

    public boolean released() {
        return effect.ended();
    }

    /** Ticks since the effect ended, or -1 while it is still holding. */
    public int sinceRelease() {
        return released() ? (int) effect.sinceEnd(0) : -1;
    }

    /** Whole seconds left on ticks that fall on a whole second, else {@code -1}. */
    public int secondsLeftMark() {
        // With hold 100, age 40 leaves 60 and gives 3, while age 41 leaves 59 and gives -1. A left
        // of 0 or less also gives -1.
        int left = hold() - age();
        return !released() && left > 0 && left % SECOND == 0 ? left / SECOND : -1;
    }

    public boolean leads() {
        return leads;
    }

    /** Bottom of the shape, in world space. */
    public Vec3 feet() {
        if (body != null) return body.position();
        // Without a body, feet sit 0.65 radius below the centre, so chest() at 0.65 of height (the
        // radius) lands exactly on the effect centre.
        return effect.pos.subtract(0, effect.radius * 0.65, 0);
    }

    /** The body's hitbox width, or a size derived from the effect radius without a body. */
    public float width() {
        return body != null ? body.getBbWidth() : effect.radius * 0.6f;
    }

    public float height() {
        return body != null ? body.getBbHeight() : effect.radius;
    }

    /** Body yaw for living entities, otherwise the entity's yaw, or 0 without a body. */
    public float bodyYaw() {
        if (body instanceof LivingEntity living) return living.yBodyRot;
        return body != null ? body.getYRot() : 0;
    }

    /** A point in the body's own coordinates, rotated by its yaw and offset from the feet. */
    public Vec3 local(double x, double y, double z) {
        float yaw = bodyYaw() * Mth.DEG_TO_RAD;
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        // A rotation about Y. At yaw 90, cos is 0 and sin is 1, so local (1,0,0) lands at feet
        // plus (0,0,1) and local (0,0,1) at feet plus (-1,0,0).
        return feet().add(x * cos - z * sin, y, x * sin + z * cos);
    }

    /** A point at 65% of the body's height above the feet. */
    public Vec3 chest() {
        return feet().add(0, height() * 0.65, 0);
    }

    /** Plays a cue at the chest, unless the body is hidden or the cue already played this tick. */
    public void play(ChronoSounds.Cue cue) {
        // The hidden check runs before the add, so a hidden body does not use up the cue for other
        // effects in the same tick.
        if (hidden() || !PLAYED.add(cue)) return;
        cue.playLocal(level, chest(), 1, 1);
    }

    /**
     * Spawns a particle, unless the body is hidden. Particles that respect the limiter are also
     * dropped when far from the camera or when vanilla's particle settings skip them.
     */
    @Nullable
    public Particle particle(
            ParticleOptions options, Vec3 at, Vec3 velocity) {
        if (hidden()) return null;
        var mc = Minecraft.getInstance();
        // Particle types that override the limiter skip the range and settings checks, but still
        // obey the hidden check above.
        if (!options.getType().getOverrideLimiter()) {
            var eye = mc.gameRenderer.getMainCamera().position();
            // Range is measured from the camera, not the player, against 32 squared (1024).
            if (eye.distanceToSqr(at) > PARTICLE_RANGE_SQR || !particlesAllowed(mc)) return null;
        }
        return mc.particleEngine.createParticle(options, at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
    }

    /** Vanilla's particle setting check, using the level's random. */
    private boolean particlesAllowed(Minecraft mc) {
        return VanillaParticles.allowed(mc, level.random);
    }

    /** The body is invisible to the local player. */
    private boolean hidden() {
        Player viewer = Minecraft.getInstance().player;
        // With no body or no local player, nothing counts as hidden.
        return body != null && viewer != null && body.isInvisibleTo(viewer);
    }
}
