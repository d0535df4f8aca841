package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket: the position of the vehicle the client rides. */
public record ClientboundMoveVehiclePacket(Entity vehicle) implements Packet {
    public static ClientboundMoveVehiclePacket fromEntity(Entity vehicle) { return new ClientboundMoveVehiclePacket(vehicle); }
}
