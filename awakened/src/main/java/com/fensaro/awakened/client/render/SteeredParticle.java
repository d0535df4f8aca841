/*
 * Spawns client particles whose velocity is set after creation, plus a helper for block-debris
 * particles. block builds a block particle option and passes it to spawn. spawn asks the particle
 * engine to create the particle, then overwrites its speed.
 */
package com.fensaro.awakened.client.render;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Spawns client particles with an explicit velocity. */
public final class SteeredParticle {

    private SteeredParticle() {}

    /** Creates the particle at {@code at} and sets its speed to {@code v};
     *  returns null if the engine created none. */
    @Nullable
    public static Particle spawn(final ParticleOptions options, final Vec3 at, final Vec3 v) {
        final Particle p = Minecraft.getInstance().particleEngine
                .createParticle(options, at.x, at.y, at.z, 0, 0, 0);
        if (p != null) {
            // Set the motion after construction.
            p.setParticleSpeed(v.x, v.y, v.z);
        }
        // Null when the engine made no particle, in which case no speed is set.
        return p;
    }

    /** Steered debris: a {@link BlockParticleOption} of {@code state}, moving
     *  along {@code v} from {@code at}. Does nothing for a null or air state. */
    public static void block(final BlockState state, final Vec3 at, final Vec3 v) {
        if (state == null || state.isAir()) return;
        // The returned particle, or null, is discarded.
        spawn(new BlockParticleOption(ParticleTypes.BLOCK, state), at, v);
    }
}
