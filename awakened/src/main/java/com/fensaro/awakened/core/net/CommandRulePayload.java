package com.fensaro.awakened.core.net;

import com.fensaro.awakened.content.command.Rule;
import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: install the rule for the command slot at {@link #slot} — or clear it when the rule is
 * {@link Rule#EMPTY}.
 */
public record CommandRulePayload(int slot, Rule rule) implements CustomPacketPayload {
    public static final Type<CommandRulePayload> TYPE = new Type<>(AwId.of("command_rule"));

    /**
     * The slot is a var-int; the rule's own codec defines the rest of the bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommandRulePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, CommandRulePayload::slot,
        Rule.STREAM_CODEC, CommandRulePayload::rule,
        CommandRulePayload::new);

    /** A clearing write for {@code slot}, carrying {@link Rule#EMPTY}. */
    public static CommandRulePayload clear(int slot) {
        // Clearing is sent as an ordinary rule write carrying EMPTY; it is not a separate packet.
        return new CommandRulePayload(slot, Rule.EMPTY);
    }

    /** Whether this write CLEARS the slot's rule rather than installing one. */
    public boolean clears() {
        // This tests emptiness, not identity with EMPTY, so any rule that reports empty also
        // clears the slot.
        return rule.isEmpty();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
