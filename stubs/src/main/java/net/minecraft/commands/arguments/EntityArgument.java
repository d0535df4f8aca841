package net.minecraft.commands.arguments;

/** Stand-in for net.minecraft.commands.arguments.EntityArgument, the host's class of that name: only what the mod calls. */
public class EntityArgument {
}
