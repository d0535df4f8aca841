package net.minecraft.commands;

/** Stand-in for net.minecraft.commands.CommandSourceStack, the host's class of that name: only what the mod calls. */
public class CommandSourceStack {
}
