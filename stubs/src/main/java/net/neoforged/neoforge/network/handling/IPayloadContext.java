package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** Stand-in for NeoForge's IPayloadContext: the player a payload concerns, work queued for the game thread, and replies. */
public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);

    void reply(CustomPacketPayload payload);
}
