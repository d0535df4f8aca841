package net.minecraft.network.chat;

/** Stand-in for net.minecraft.network.chat.HoverEvent, the host's class of that name: only what the mod calls. */
public class HoverEvent {
}
