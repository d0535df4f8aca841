package net.minecraft.advancements;

/** Stand-in for net.minecraft.advancements.AdvancementHolder, the host's class of that name: only what the mod calls. */
public class AdvancementHolder {
}
