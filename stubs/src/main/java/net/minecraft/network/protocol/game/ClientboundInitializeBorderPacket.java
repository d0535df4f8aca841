package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket: the world border the client sees. */
public record ClientboundInitializeBorderPacket(WorldBorder border) implements Packet {
}
