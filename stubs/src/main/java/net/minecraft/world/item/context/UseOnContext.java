package net.minecraft.world.item.context;

/** Stand-in for net.minecraft.world.item.context.UseOnContext, the host's class of that name: only what the mod calls. */
public class UseOnContext {
}
