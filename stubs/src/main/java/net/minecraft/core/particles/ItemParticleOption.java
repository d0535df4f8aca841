package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.core.particles.ItemParticleOption: an item-textured particle. */
public record ItemParticleOption(ParticleType<ItemParticleOption> getType, ItemStack getItem) implements ParticleOptions {
}
