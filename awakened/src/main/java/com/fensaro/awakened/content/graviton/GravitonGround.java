package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Shared surface lookup for graviton spectacles, so every visual lands on the same floor block. */
final class GravitonGround {
    private GravitonGround() {
    }

    /** The floor under the given feet, searched a few blocks down; null if there is none. */
    static Fx.Floor floor(ServerLevel level, Vec3 feet) {
        // Starts 0.05 below the feet, so a block whose top is level with the feet falls within the
        // three-block search.
        return Fx.floorUnder(level, feet.x, feet.y - 0.05, feet.z, 3);
    }

    /** Debris kicked off the floor under the feet. Air is simply skipped. */
    static void floorKick(ServerLevel level, Vec3 feet, int count) {
        Fx.Floor floor = floor(level, feet);
        if (floor == null) return;
        // Debris rises from just above the floor's top, straight under the feet.
        Fx.debrisFan(level, new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                new Vec3(feet.x, floor.topY() + 0.1, feet.z), count, 10.0, 35.0, 0.12, 0.28);
    }
}
