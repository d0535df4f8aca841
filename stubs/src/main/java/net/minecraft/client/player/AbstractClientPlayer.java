package net.minecraft.client.player;

/** Stand-in for net.minecraft.client.player.AbstractClientPlayer, the host's class of that name: only what the mod calls. */
public class AbstractClientPlayer {
}
