package net.minecraft.tags;

/** Stand-in for net.minecraft.tags.DamageTypeTags, the host's class of that name: only what the mod calls. */
public class DamageTypeTags {
}
