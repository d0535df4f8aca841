package com.fensaro.awakened.content.command;

import com.fensaro.awakened.Awakened;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One command slot: its rule and whether, and how, it is running.
 *
 * <p>Immutable: the changing methods hand back a copy.
 *
 * @param ticksLeft    ticks remaining on a timed rule, or -1 when none is counted
 * @param heldBodies   how many bodies the rule holds; runtime only, not saved
 */
public record RuleSlot(Rule rule, boolean on, long armedAt, int ticksLeft, @Nullable UUID boundTarget,
                       boolean boundDormant, float locked, float held, int heldBodies, int holdEndsIn) {

    /**
     * ticksLeft -1 matches the saved default, meaning no count.
     */
    public static final RuleSlot EMPTY = new RuleSlot(Rule.EMPTY, false, 0L, -1, null, false, 0f, 0f, 0, 0);

    /**
     * The group order must match the parameters of of().
     */
    public static final MapCodec<RuleSlot> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Rule.MAP_CODEC.forGetter(RuleSlot::rule),
            Codec.BOOL.optionalFieldOf("on", false).forGetter(RuleSlot::on),
            Codec.LONG.optionalFieldOf("armedAt", 0L).forGetter(RuleSlot::armedAt),
            Codec.INT.optionalFieldOf("ticksLeft", -1).forGetter(RuleSlot::ticksLeft),
            UUIDUtil.CODEC.optionalFieldOf("bound").forGetter(s -> Optional.ofNullable(s.boundTarget)),
            Codec.BOOL.optionalFieldOf("dormant", false).forGetter(RuleSlot::boundDormant),
            Codec.FLOAT.optionalFieldOf("locked", 0f).forGetter(RuleSlot::locked)
            // the held readouts are not saved; they load as zero
    ).apply(instance, RuleSlot::of));

    public static final StreamCodec<RegistryFriendlyByteBuf, RuleSlot> STREAM_CODEC = StreamCodec.of(
            RuleSlot::encode, RuleSlot::decode);

    // Hand-written stream codec: encode and decode must read and write the fields in the same order.
    private static void encode(RegistryFriendlyByteBuf buf, RuleSlot slot) {
        Rule.STREAM_CODEC.encode(buf, slot.rule);
        buf.writeBoolean(slot.on);
        buf.writeVarLong(slot.armedAt);
        buf.writeInt(slot.ticksLeft);
        // A presence flag comes before the UUID. decode reads the same flag to decide whether a
        // UUID follows.
        buf.writeBoolean(slot.boundTarget != null);
        if (slot.boundTarget != null) {
            buf.writeUUID(slot.boundTarget);
        }
        buf.writeBoolean(slot.boundDormant);
        buf.writeFloat(slot.locked);
        // The held readouts travel over the stream even though the map codec never saves them.
        buf.writeFloat(slot.held);
        buf.writeVarInt(slot.heldBodies);
        buf.writeInt(slot.holdEndsIn);
    }

    private static RuleSlot decode(RegistryFriendlyByteBuf buf) {
        Rule rule = Rule.STREAM_CODEC.decode(buf);
        boolean on = buf.readBoolean();
        long armedAt = buf.readVarLong();
        int ticksLeft = buf.readInt();
        UUID boundTarget = buf.readBoolean() ? buf.readUUID() : null;
        boolean boundDormant = buf.readBoolean();
        float locked = buf.readFloat();
        float held = buf.readFloat();
        int heldBodies = buf.readVarInt();
        int holdEndsIn = buf.readInt();
        return new RuleSlot(rule, on, armedAt, ticksLeft, boundTarget, boundDormant, locked, held, heldBodies, holdEndsIn);
    }

    /** Load-time validation: a saved rule that no longer resolves comes back empty rather than dangling. */
    private static RuleSlot of(Rule rule, boolean on, long armedAt, int ticksLeft, Optional<UUID> boundTarget, boolean boundDormant, float locked) {
        // Empty rules pass through unchecked. Only a non-empty rule with an unknown word is
        // dropped, and it takes the slot's on state and binding with it.
        if (!rule.isEmpty() && !rule.resolves()) {
            Awakened.LOGGER.warn("Dropping saved Command rule with unknown words (target '{}', effect '{}', trigger '{}')",
                    rule.targetId(), rule.effectId(), rule.triggerId());
            return EMPTY;
        }
        // the held readouts start at zero after loading
        return new RuleSlot(rule, on, armedAt, ticksLeft, boundTarget.orElse(null), boundDormant, locked, 0f, 0, 0);
    }

    /** Writing a rule always starts cold. */
    public static RuleSlot written(Rule rule, long gameTime) {
        return new RuleSlot(rule, false, gameTime, -1, null, false, 0f, 0f, 0, 0);
    }

    public boolean isEmpty() {
        return rule.isEmpty();
    }

    /** Whole seconds until this rule next expires, or -1 if it does not (infinite / off). */
    public int secondsLeft() {
        if (!on || rule.infinite()) {
            return -1;
        }
        // A counted ticksLeft wins. Otherwise the hold's end is used.
        int ticks = ticksLeft > 0 ? ticksLeft : holdEndsIn;
        // This rounds up: 21 ticks gives 2 seconds, 20 gives 1, and 0 gives -1.
        return ticks > 0 ? (ticks + 19) / 20 : -1;
    }

    public boolean bound() {
        return boundTarget != null;
    }

    public RuleSlot withRule(Rule rule, long gameTime) {
        // Replacing the rule discards all run state, the same as written().
        return written(rule, gameTime);
    }

    /**
     * Switching on clears any binding, and held starts equal to the locked cost.
     */
    public RuleSlot switchedOn(long gameTime, int ticks, float lockedCost) {
        // the hold only has an end when something is locked
        return new RuleSlot(rule, true, gameTime, ticks, null, false, lockedCost, lockedCost, 0,
                lockedCost > 0f ? ticks : 0);
    }

    public RuleSlot switchedOff(long gameTime) {
        // armedAt is restamped on switching off as well.
        return new RuleSlot(rule, false, gameTime, -1, null, false, 0f, 0f, 0, 0);
    }

    public RuleSlot withTicksLeft(int ticksLeft) {
        return new RuleSlot(rule, on, armedAt, ticksLeft, boundTarget, boundDormant, locked, held, heldBodies, holdEndsIn);
    }

    public RuleSlot withBind(@Nullable UUID target, boolean dormant) {
        return new RuleSlot(rule, on, armedAt, ticksLeft, target, dormant, locked, held, heldBodies, holdEndsIn);
    }

    /** The held-stamina readout. Runtime only. */
    public RuleSlot withHold(float held, int bodies, int holdEndsIn) {
        return new RuleSlot(rule, on, armedAt, ticksLeft, boundTarget, boundDormant, locked, held, bodies, holdEndsIn);
    }
}
