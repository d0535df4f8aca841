/*
 * Registers the reaper_souls attachment type under the awakened namespace and wraps every read and
 * write of it. register must be given the mod event bus during startup so that the deferred type
 * exists before any getData call. The add, withdraw and set helpers all follow one pattern: read
 * the player's ReaperSoulData, change it through its own method, then write it back with setData.
 */
package com.fensaro.awakened.content.reaper;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers and accesses the Reaper's persistent soul collection ({@link ReaperSoulData}), carried on the player as a
 *  synced attachment that is kept on death. */
public final class ReaperAttachments {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /**
     * Saved through the map codec, sent to clients with the stream codec, and carried over to the
     * respawned player by copyOnDeath.
     */
    public static final Supplier<AttachmentType<ReaperSoulData>> REAPER_SOULS = ATTACHMENT_TYPES.register("reaper_souls",
            () -> AttachmentType.builder(ReaperSoulData::new)
                    .serialize(ReaperSoulData.MAP_CODEC)
                    .sync(ReaperSoulData.STREAM_CODEC)
                    .copyOnDeath()
                    .build());

    private ReaperAttachments() {}

    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    /**
     * Returns the live attachment object. Changes made on it directly skip the setData write-back
     * that the helpers below perform.
     */
    public static ReaperSoulData souls(Player player) {
        return player.getData(REAPER_SOULS);
    }

    /**
     * Writing the same object back routes the change through setData instead of leaving it as an
     * in-place mutation only. How n is bounded is left to ReaperSoulData.add.
     */
    public static void add(Player player, long n) {
        ReaperSoulData data = player.getData(REAPER_SOULS);
        data.add(n);
        player.setData(REAPER_SOULS, data);
    }

    public static void withdraw(Player player, long n) {
        ReaperSoulData data = player.getData(REAPER_SOULS);
        data.withdraw(n);
        player.setData(REAPER_SOULS, data);
    }

    /** Force the stock to an exact value. */
    public static void set(Player player, long n) {
        ReaperSoulData data = player.getData(REAPER_SOULS);
        data.set(n);
        player.setData(REAPER_SOULS, data);
    }
}
