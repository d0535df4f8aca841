package net.minecraft.client.model;

/** Stand-in for net.minecraft.client.model.Model, the host's class of that name: only what the mod calls. */
public class Model {
}
