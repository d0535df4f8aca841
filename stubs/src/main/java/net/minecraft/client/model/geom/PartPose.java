package net.minecraft.client.model.geom;

/** Stand-in for net.minecraft.client.model.geom.PartPose, the host's class of that name: only what the mod calls. */
public class PartPose {
}
