package com.fensaro.awakened.content.command;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The attachment that carries a player's rules.
 *
 * <p>It is saved with the player ({@code serialize}), kept across death ({@code copyOnDeath}) and synced to the client
 * ({@code sync}), so client code can read it too.
 */
public final class CommandAttachments {
	/**
	 * The id under this register is "awakened:command_rules"; saved player data is keyed by it, so
	 * changing either string leaves existing saves unread.
	 */
	private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

	/** Every rule slot and slot name, as one record. */
	public static final Supplier<AttachmentType<CommandData>> RULES = ATTACHMENT_TYPES.register(
			"command_rules",
			() -> AttachmentType.builder(() -> CommandData.EMPTY)
					.serialize(CommandData.MAP_CODEC)
					.sync(CommandData.STREAM_CODEC)
					.copyOnDeath()
					.build());

	private CommandAttachments() {}

	public static void register(final IEventBus modEventBus) {
		// Must be given the mod event bus during construction, before registries freeze, or RULES
		// never resolves and every read of it fails.
		ATTACHMENT_TYPES.register(modEventBus);
	}
}
