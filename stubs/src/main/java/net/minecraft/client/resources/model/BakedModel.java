package net.minecraft.client.resources.model;

/** Stand-in for net.minecraft.client.resources.model.BakedModel, the host's class of that name: only what the mod calls. */
public class BakedModel {
}
