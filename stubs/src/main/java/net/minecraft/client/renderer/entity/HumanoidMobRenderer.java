package net.minecraft.client.renderer.entity;

/** Stand-in for net.minecraft.client.renderer.entity.HumanoidMobRenderer, the host's class of that name: only what the mod calls. */
public class HumanoidMobRenderer<T, U, V> {
}
