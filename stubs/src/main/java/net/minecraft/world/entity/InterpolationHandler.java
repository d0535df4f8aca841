package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.InterpolationHandler, the host's client-side position smoothing: nothing to smooth here. */
public class InterpolationHandler {
    public void cancel() {}
    public void setInterpolationLength(int ticks) {}
}
