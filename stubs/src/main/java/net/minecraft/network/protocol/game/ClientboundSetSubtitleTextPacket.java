package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket: shows a subtitle. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet {
}
