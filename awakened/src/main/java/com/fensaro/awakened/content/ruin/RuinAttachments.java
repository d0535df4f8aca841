/*
 * Registers two synced per-entity attachment types, one for ruin decay and one for the hand glow.
 * Each starts at its NONE value and is sent to clients through its stream codec. The holders are
 * deferred suppliers, so register must hand the register to the mod bus before DECAY or HAND can
 * be read.
 */
package com.fensaro.awakened.content.ruin;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The ruin kit's synced per-entity data attachments.
 */
public final class RuinAttachments {

    /**
     * Bound to the awakened namespace, so the entries are keyed awakened:ruin_decay and
     * awakened:ruin_hand.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** Ruin decay state on an entity. */
    public static final Supplier<AttachmentType<RuinDecay>> DECAY =
            ATTACHMENT_TYPES.register(
                    "ruin_decay",
                    () -> AttachmentType.builder(() -> RuinDecay.NONE)
                            .sync(RuinDecay.STREAM_CODEC)
                            .build());

    /** The glow in the hand. */
    public static final Supplier<AttachmentType<RuinHand>> HAND =
            ATTACHMENT_TYPES.register(
                    "ruin_hand",
                    () -> AttachmentType.builder(() -> RuinHand.NONE)
                            .sync(RuinHand.STREAM_CODEC)
                            .build());

    private RuinAttachments() {}

    /**
     * Subscribes the deferred register to the mod bus so both types are created during registry
     * setup; a DeferredRegister accepts only one bus.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENT_TYPES.register(modBus);
    }
}
