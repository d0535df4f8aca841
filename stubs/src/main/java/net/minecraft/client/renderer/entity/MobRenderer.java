package net.minecraft.client.renderer.entity;

/** Stand-in for net.minecraft.client.renderer.entity.MobRenderer, the host's class of that name: only what the mod calls. */
public class MobRenderer<T, U, V> {
}
