package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.ItemDisplayContext, the host's enum of that name: only what the mod calls. */
public enum ItemDisplayContext { NONE, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND }
