package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundSetTimePacket: the world clock. */
public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) implements Packet {
}
