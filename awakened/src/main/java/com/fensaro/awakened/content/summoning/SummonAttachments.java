package com.fensaro.awakened.content.summoning;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Summoning attachments — persisted and synced. */
public final class SummonAttachments {

    /**
     * Under this namespace the attachment ids are awakened:souls and awakened:minion.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** The player's soul pool: type → count, plus the selected summon type. Kept on death. */
    public static final Supplier<AttachmentType<SoulData>> SOULS = ATTACHMENT_TYPES.register("souls",
            () -> AttachmentType.builder(SoulData::new)
                    .serialize(SoulData.MAP_CODEC)
                    .sync(SoulData.STREAM_CODEC)
                    .copyOnDeath()
                    .build());

    /** A mob's minion state. */
    public static final Supplier<AttachmentType<MinionData>> MINION = ATTACHMENT_TYPES.register("minion",
            () -> AttachmentType.builder(MinionData::new)
                    .serialize(MinionData.MAP_CODEC)
                    .sync(MinionData.STREAM_CODEC)
                    .build());

    private SummonAttachments() {
    }

    /**
     * This must run on the mod event bus before SOULS or MINION is resolved. Their suppliers
     * cannot be read before registration.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }

    public static SoulData souls(Player player) {
        // getData creates and attaches an empty SoulData on first access, so callers never see
        // null.
        return player.getData(SOULS);
    }

    /** A mob's minion state; entities without the attachment read as {@link MinionData#NONE}. */
    public static MinionData minion(Entity entity) {
        // hasData is checked first so that reading a non-minion does not attach an empty
        // MinionData to it.
        return entity.hasData(MINION) ? entity.getData(MINION) : MinionData.NONE;
    }
}
