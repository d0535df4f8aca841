package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: feedback for an ability press. {@link #kind} is one of the {@code FAIL_*} values;
 * {@link #FAIL_REASON} additionally carries a translation key and its arguments, translated on the client.
 */
public record AbilityFeedbackPayload(int kind, String reasonKey, List<String> reasonArgs) implements CustomPacketPayload {
    /**
     * Feedback kinds are wire values. Only FAIL_REASON is built with a key through reason(); the
     * int constructor sends an empty one.
     */
    public static final int FAIL_STAMINA = 0;

    public static final int FAIL_LOCKED = 1;
    public static final int FAIL_NO_EFFECT = 2;
    public static final int FAIL_SEALED = 3;

    /** A failure described by {@link #reasonKey} and {@link #reasonArgs}. */
    public static final int FAIL_REASON = 4;

    /** A blank {@code reasonKey} says "no reason". */
    public AbilityFeedbackPayload(int kind) {
        // An empty key makes reasonComponent return null, even when the kind is FAIL_REASON.
        this(kind, "", List.of());
    }

    /**
     * A {@link #FAIL_REASON} payload for {@code langKey}; arguments are flattened to strings
     * ({@link Component#getString()} for components, {@link String#valueOf(Object)} otherwise).
     */
    public static AbilityFeedbackPayload reason(String langKey, Object... args) {
        List<String> wired = new ArrayList<>(args.length);
        // A null argument is sent as the text "null". Components are sent as their flattened text,
        // so their styling is not carried over.
        for (Object arg : args) wired.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));

        // The copy fixes the argument list at construction, so later edits to the working list do
        // not reach the payload.
        return new AbilityFeedbackPayload(FAIL_REASON, langKey, List.copyOf(wired));
    }

    /** The translated reason, or {@code null} when no reason key was sent. */
    public Component reasonComponent() {
        // The arguments go back in as plain strings, so the client fills the placeholders with
        // text rather than nested components.
        return reasonKey.isEmpty() ? null : Component.translatable(reasonKey, reasonArgs.toArray());
    }

    public static final Type<AbilityFeedbackPayload> TYPE = new Type<>(AwId.of("ability_feedback"));
    /** {@code kind}, then {@code reasonKey} and {@code reasonArgs}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityFeedbackPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AbilityFeedbackPayload::kind,
        ByteBufCodecs.STRING_UTF8, AbilityFeedbackPayload::reasonKey,
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), AbilityFeedbackPayload::reasonArgs,
        AbilityFeedbackPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
