package net.minecraft.client;

/** Stand-in for net.minecraft.client.DeltaTracker: the frame's partial tick, set by the host. */
public class DeltaTracker {
    public float partialTick = 1f;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }
}
