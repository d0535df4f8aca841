package net.minecraft;

/** Stand-in for net.minecraft.ChatFormatting, the host's class of that name: only what the mod calls. */
public class ChatFormatting {
}
