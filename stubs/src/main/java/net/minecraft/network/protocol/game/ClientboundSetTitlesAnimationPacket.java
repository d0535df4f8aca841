package net.minecraft.network.protocol.game;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket, the host's class of that name: only what the mod calls. */
public class ClientboundSetTitlesAnimationPacket {
}
