/*
 * Sends a team command as an integer action code plus one string argument. The ACTION_ constants
 * give the known codes, and the codec sends the code as a VarInt and the argument as UTF-8.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Team action request: one of the {@code ACTION_} constants plus its string argument. */
public record TeamActionPayload(int action, String arg) implements CustomPacketPayload {

    /**
     * The codes run 0 through 7. The codec does not check the range, so any int decodes, and an
     * unknown code arrives unchanged.
     */
    public static final int ACTION_KICK = 0;
    public static final int ACTION_LEAVE = 1;
    public static final int ACTION_DISBAND = 2;
    public static final int ACTION_FF_ON = 3;
    public static final int ACTION_FF_OFF = 4;
    public static final int ACTION_INVITE = 5;
    public static final int ACTION_ACCEPT = 6;
    public static final int ACTION_DENY = 7;

    public static final Type<TeamActionPayload> TYPE = new Type<>(AwId.of("team_action"));

    /**
     * arg is always written, even for actions that have no natural argument, so senders must
     * supply a non-null string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TeamActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TeamActionPayload::action,
            ByteBufCodecs.STRING_UTF8, TeamActionPayload::arg,
            TeamActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
