package com.fensaro.awakened.content.command;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's Command rules: five rule slots, each with an optional custom name.
 *
 * <p>Both lists are always exactly five long; missing entries become empty slots and empty names.
 */
public record CommandData(List<RuleSlot> slots, List<String> names) {
	/** Number of rule slots. */
	public static final int SLOTS = 5;

	/** How many rules may be on at once. */
	public static final int MAX_ON = 3;

	/** No rules and no names. */
	public static final CommandData EMPTY = new CommandData(List.of(), List.of());

	/** Longest a slot name may be, in characters. */
	public static final int NAME_MAX = 16;

	/**
	 * Both fields are optional, so a missing or partial tag loads and is then padded to five slots
	 * and five names.
	 */
	public static final MapCodec<CommandData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
					RuleSlot.MAP_CODEC.codec().listOf().optionalFieldOf("slots", List.of()).forGetter(CommandData::slots),
					Codec.STRING.listOf().optionalFieldOf("names", List.of()).forGetter(CommandData::names))
			.apply(instance, CommandData::new));

	/**
	 * The wire form has no length prefix: five slots, then five names. encode and decode must keep
	 * the same order and count.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CommandData> STREAM_CODEC =
			StreamCodec.of(CommandData::encode, CommandData::decode);

	public CommandData {
		// Pad or truncate to exactly five slots, using empty slots for missing or null entries, so the index
		// accessors below never go out of bounds.
		final List<RuleSlot> padded = new ArrayList<>(SLOTS);
		for (int i = 0; i < SLOTS; i++) {
			// Null entries become empty slots here, which List.copyOf requires since it rejects
			// nulls. Entries past five are dropped.
			padded.add(i < slots.size() && slots.get(i) != null ? slots.get(i) : RuleSlot.EMPTY);
		}
		// Because of this padding, EMPTY itself holds five empty slots and five "" names, so an
		// all-empty record equals EMPTY.
		slots = List.copyOf(padded);
		// Names get the same fixed width, each one cleaned.
		final List<String> named = new ArrayList<>(SLOTS);
		for (int i = 0; i < SLOTS; i++) {
			named.add(i < names.size() ? cleanName(names.get(i)) : "");
		}
		names = List.copyOf(named);
	}

	/** Strips formatting codes, control chars, and surrounding space, capped at {@link #NAME_MAX}. */
	public static String cleanName(final String raw) {
		if (raw == null) {
			return "";
		}
		final StringBuilder out = new StringBuilder(NAME_MAX);
		// The cap counts only kept characters, so stripped codes and control characters do not use
		// up the 16.
		for (int i = 0; i < raw.length() && out.length() < NAME_MAX; i++) {
			final char c = raw.charAt(i);
			if (c == '§') {
				i++; // skip the code character that follows the section sign too
			} else if (!Character.isISOControl(c)) {
				out.append(c);
			}
		}
		// Stripping happens after the cap, so leading spaces count toward the 16 and the result
		// can be shorter than 16.
		return out.toString().strip();
	}

	private static void encode(final RegistryFriendlyByteBuf buf, final CommandData data) {
		for (int i = 0; i < SLOTS; i++) {
			RuleSlot.STREAM_CODEC.encode(buf, data.slot(i));
		}
		for (int i = 0; i < SLOTS; i++) {
			// Names are at most 16 characters after cleaning, well under the 64 the reader
			// accepts.
			buf.writeUtf(data.name(i), 64);
		}
	}

	private static CommandData decode(final RegistryFriendlyByteBuf buf) {
		final List<RuleSlot> read = new ArrayList<>(SLOTS);
		for (int i = 0; i < SLOTS; i++) {
			read.add(RuleSlot.STREAM_CODEC.decode(buf));
		}
		final List<String> names = new ArrayList<>(SLOTS);
		for (int i = 0; i < SLOTS; i++) {
			names.add(buf.readUtf(64));
		}
		// Decoding goes through the constructor, so received names are cleaned again.
		return new CommandData(read, names);
	}

	/** Out-of-range indexes return {@link RuleSlot#EMPTY}. */
	public RuleSlot slot(final int index) {
		return index < 0 || index >= SLOTS ? RuleSlot.EMPTY : slots.get(index);
	}

	/** @return a copy with {@code index} set; out-of-range indexes are a no-op returning {@code this} */
	public CommandData withSlot(final int index, final RuleSlot slot) {
		if (index < 0 || index >= SLOTS) {
			return this;
		}
		final List<RuleSlot> next = new ArrayList<>(slots);
		next.set(index, slot);
		return new CommandData(next, names);
	}

	/** The slot's custom name, or "" when it has none or the index is out of range. */
	public String name(final int index) {
		return index < 0 || index >= SLOTS ? "" : names.get(index);
	}

	/** @return a copy with the cleaned name at {@code index}; out-of-range indexes are a no-op returning {@code this} */
	public CommandData withName(final int index, final String name) {
		if (index < 0 || index >= SLOTS) {
			return this;
		}
		final List<String> next = new ArrayList<>(names);
		next.set(index, cleanName(name));
		return new CommandData(slots, next);
	}

	public boolean anyOn() {
		for (final RuleSlot slot : slots) {
			if (slot.on()) {
				return true;
			}
		}
		return false;
	}

	/** How many slots are on. */
	public int onCount() {
		int on = 0;
		for (final RuleSlot slot : slots) {
			if (slot.on()) {
				on++;
			}
		}
		return on;
	}

	/** True when at least {@code maxOn} slots are already on. */
	public boolean atOnLimit(final int maxOn) {
		return onCount() >= maxOn;
	}

	/** The locked amounts of every slot that is on, summed. */
	public float lockedTotal() {
		float total = 0.0F;
		for (final RuleSlot slot : slots) {
			if (slot.on()) {
				total += slot.locked();
			}
		}
		return total;
	}

	/** The player's stored rules, or {@link #EMPTY} for a null player or one with no data. */
	public static CommandData of(final Player player) {
		// hasData is checked first because getData on a missing attachment creates and stores the
		// default.
		if (player == null || !player.hasData(CommandAttachments.RULES)) {
			return EMPTY;
		}
		final CommandData stored = player.getData(CommandAttachments.RULES);
		return stored == null ? EMPTY : stored;
	}

	/** Stores {@code next}, skipping the write when it equals what is already stored. */
	public static void write(final ServerPlayer player, final CommandData next) {
		// Because the attachment is synced, skipping an equal write also avoids re-sending
		// unchanged data.
		if (!of(player).equals(next)) {
			player.setData(CommandAttachments.RULES, next);
		}
	}

	/** Replaces one slot and writes the result through {@link #write}. */
	public static void writeSlot(final ServerPlayer player, final int index, final RuleSlot slot) {
		// An out-of-range index returns the same record, so write() stores nothing.
		write(player, of(player).withSlot(index, slot));
	}
}
