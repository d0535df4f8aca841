package net.minecraft.client.model.geom.builders;

/** Stand-in for net.minecraft.client.model.geom.builders.PartDefinition, the host's class of that name: only what the mod calls. */
public class PartDefinition {
}
