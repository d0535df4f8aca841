package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket: a block-breaking overlay stage (outside 0..9 clears it). */
public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) implements Packet {
}
