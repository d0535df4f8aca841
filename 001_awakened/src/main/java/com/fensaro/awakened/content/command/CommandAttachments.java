/*
 * Registers the per-player attachment type that stores command rules under the awakened namespace.
 * register must attach the register to the mod event bus before RULES can be resolved.
 */
package com.fensaro.awakened.content.command;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registration home for the rule store attachment. */
public final class CommandAttachments {

    /**
     * Collects attachment types for deferred registration; entries become usable only once this
     * register has been added to the bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** Serialized so saved rules survive a relog, copied on death, and
     *  synced so the owner's client can show them. */
    public static final Supplier<AttachmentType<CommandData>> RULES = ATTACHMENT_TYPES.register(
            "command_rules",
            () -> AttachmentType.builder(() -> CommandData.EMPTY)
                    .serialize(CommandData.MAP_CODEC.codec())
                    .sync(CommandData.STREAM_CODEC)
                    .copyOnDeath()
                    .build());

    private CommandAttachments() {}

    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
