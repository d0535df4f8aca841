package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: tells the client to open the screen of a menu, with its title. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) implements Packet {
}
