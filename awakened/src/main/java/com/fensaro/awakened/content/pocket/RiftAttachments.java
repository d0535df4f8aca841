/*
 * Registers a per-player attachment holding the rift stash, saved through its map codec and copied
 * to the new player on death. register must run on the mod event bus before stash is read through
 * getData.
 */
package com.fensaro.awakened.content.pocket;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Persistent player data for the rift: the stash. */
public final class RiftAttachments {

    private RiftAttachments() {}

    /**
     * Entries here resolve only after register hands this register to the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** The pocket stash: a container that is saved and survives death. */
    public static final Supplier<AttachmentType<RiftStashData>> STASH =
            ATTACHMENT_TYPES.register("pocket_stash", () -> AttachmentType
                    .builder(RiftStashData::new)
                    .serialize(RiftStashData.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    /**
     * Player.getData builds an empty stash with RiftStashData::new on first access.
     */
    public static RiftStashData stash(Player player) {
        return player.getData(STASH);
    }
}
