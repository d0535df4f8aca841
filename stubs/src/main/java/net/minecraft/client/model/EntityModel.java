package net.minecraft.client.model;

/** Stand-in for net.minecraft.client.model.EntityModel, the host's class of that name: only what the mod calls. */
public class EntityModel<T> {
}
