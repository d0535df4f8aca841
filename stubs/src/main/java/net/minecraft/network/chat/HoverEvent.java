package net.minecraft.network.chat;

/** Stand-in for net.minecraft.network.chat.HoverEvent: what hovering a piece of chat shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
