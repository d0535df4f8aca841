package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: title fade timings in ticks. */
public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet {
}
