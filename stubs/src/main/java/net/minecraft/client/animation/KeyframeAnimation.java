package net.minecraft.client.animation;

/** Stand-in for net.minecraft.client.animation.KeyframeAnimation, the host's class of that name: only what the mod calls. */
public class KeyframeAnimation {
}
