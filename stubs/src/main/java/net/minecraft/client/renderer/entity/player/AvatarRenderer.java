package net.minecraft.client.renderer.entity.player;

/** Stand-in for net.minecraft.client.renderer.entity.player.AvatarRenderer, the host's class of that name: only what the mod calls. */
public class AvatarRenderer<T> {
}
