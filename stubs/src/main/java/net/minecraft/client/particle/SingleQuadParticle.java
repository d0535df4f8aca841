package net.minecraft.client.particle;

/** Stand-in for net.minecraft.client.particle.SingleQuadParticle, the host's class of that name: only what the mod calls. */
public class SingleQuadParticle {
}
