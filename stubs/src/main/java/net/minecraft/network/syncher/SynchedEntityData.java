package net.minecraft.network.syncher;

/** Stand-in for net.minecraft.network.syncher.SynchedEntityData, the host's class of that name: only what the mod calls. */
public class SynchedEntityData {
}
