package net.minecraft.world.entity.ai.attributes;

/** Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes, the host's class of that name: only what the mod calls. */
public class DefaultAttributes {
}
