/*
 * Immutable ownership tag for a mob, holding the owner UUID, soul type, power bonus and conjured
 * flag, with a map codec for saving and a stream codec for network sync. The NIL sentinel owner
 * means the mob is no one's minion. NONE and the no-arg constructor carry that sentinel, so
 * isMinion and isOwnedBy are false for them.
 */
package com.fensaro.awakened.content.summoning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Persistent marker on a minion: whose it is, which soul it was raised from, its power bonus, and
 * whether it was only summoned (conjured) rather than bound.
 */
public final class MinionData {

    private static final UUID NIL = new UUID(0L, 0L);

    public static final MinionData NONE = new MinionData();

    /**
     * Any absent field decodes to the same default the no-arg constructor uses, so a partial entry
     * still loads.
     */
    public static final MapCodec<MinionData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            UUIDUtil.CODEC.optionalFieldOf("owner", NIL).forGetter(d -> d.owner),
            Codec.STRING.optionalFieldOf("soulType", "").forGetter(d -> d.soulType),
            Codec.FLOAT.optionalFieldOf("powerBonus", 0f).forGetter(d -> d.powerBonus),
            Codec.BOOL.optionalFieldOf("conjured", false).forGetter(d -> d.conjured))
            .apply(instance, MinionData::new));

    /**
     * The four encoders must stay in the constructor's parameter order, because composite passes
     * the decoded values to MinionData::new by position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinionData> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, d -> d.owner,
            ByteBufCodecs.STRING_UTF8, d -> d.soulType,
            ByteBufCodecs.FLOAT, d -> d.powerBonus,
            ByteBufCodecs.BOOL, d -> d.conjured,
            MinionData::new);

    private final UUID owner;
    private final String soulType;
    private final float powerBonus;
    private final boolean conjured;

    public MinionData() {
        this(NIL, "", 0f, false);
    }

    /**
     * The shorter constructors default to no power bonus and not conjured.
     */
    public MinionData(UUID owner, String soulType) {
        this(owner, soulType, 0f, false);
    }

    public MinionData(UUID owner, String soulType, float powerBonus) {
        this(owner, soulType, powerBonus, false);
    }

    public MinionData(UUID owner, String soulType, float powerBonus, boolean conjured) {
        this.owner = owner;
        this.soulType = soulType;
        this.powerBonus = powerBonus;
        this.conjured = conjured;
    }

    public UUID owner() {
        return owner;
    }

    public String soulType() {
        return soulType;
    }

    public float powerBonus() {
        return powerBonus;
    }

    /** Whether the minion was conjured rather than bound. */
    public boolean conjured() {
        return conjured;
    }

    public boolean isMinion() {
        return !owner.equals(NIL);
    }

    /**
     * Checking isMinion first means passing NIL as the candidate returns false instead of matching
     * an ownerless tag.
     */
    public boolean isOwnedBy(UUID candidate) {
        return isMinion() && owner.equals(candidate);
    }
}
