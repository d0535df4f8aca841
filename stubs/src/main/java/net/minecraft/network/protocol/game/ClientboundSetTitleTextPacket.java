package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: shows a title. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet {
}
