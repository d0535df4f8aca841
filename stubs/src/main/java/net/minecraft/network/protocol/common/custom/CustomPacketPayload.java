package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod payload with its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's channel id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
