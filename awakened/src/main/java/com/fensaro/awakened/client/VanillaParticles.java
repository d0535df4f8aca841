package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;

/** Vanilla's particle-setting gate for particles the mod spawns itself. */
public final class VanillaParticles {

    private VanillaParticles() {
    }

    /**
     * Whether one particle may spawn under the player's particle setting, as vanilla decides it: "all" always,
     * "decreased" two times in three, "minimal" never.
     */
    public static boolean allowed(Minecraft mc, RandomSource random) {
        ParticleStatus status = mc.options.particles().get();
        if (status == ParticleStatus.DECREASED && random.nextInt(3) == 0) status = ParticleStatus.MINIMAL;
        return status != ParticleStatus.MINIMAL;
    }
}
