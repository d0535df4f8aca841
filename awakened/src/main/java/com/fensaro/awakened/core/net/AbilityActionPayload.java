package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the player performed an ability action. {@link #action} selects the operation, {@link #slot}
 * the ability slot it applies to.
 */
public record AbilityActionPayload(int slot, int action) implements CustomPacketPayload {

    /**
     * The action codes are wire values shared by client and server. Changing a number changes what
     * older senders mean.
     */
    public static final int FLING = 0;

    public static final int EXTEND = 1;

    public static final int RETRACT = 2;

    /**
     * New actions should take an unused number rather than renumbering these.
     */
    public static final int SNEAK_ACTIVATE = 3;
    public static final int THROW = 4;
    public static final int VAULT = 5;

    public static final int DETONATE = 6;

    public static final Type<AbilityActionPayload> TYPE = new Type<>(AwId.of("ability_action"));
    /** {@code slot} then {@code action}, both var-ints. */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityActionPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AbilityActionPayload::slot,
        ByteBufCodecs.VAR_INT, AbilityActionPayload::action,
        AbilityActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
