package net.minecraft.world;

/** Stand-in for net.minecraft.world.InteractionHand, the host's enum of that name: only what the mod calls. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
