package net.minecraft.client.animation;

/** Stand-in for net.minecraft.client.animation.KeyframeAnimation: a baked model animation; applying it poses nothing. */
public class KeyframeAnimation {
    public void apply(long elapsedMillis, float scale) {}
}
