package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.LightningBolt, the host's class of that name: only what the mod calls. */
public class LightningBolt {
}
