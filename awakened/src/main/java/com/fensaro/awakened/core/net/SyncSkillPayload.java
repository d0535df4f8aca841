/*
 * Sends a player's skill level, xp, the xp needed for the next level, unspent points and per-stat
 * points. The of factory fills points from SkillData in Stat.values() order and computes the
 * derived values through SkillFormula and SkillSystem. The codec writes the points as a VarInt
 * list.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.SkillData;
import com.fensaro.awakened.core.skill.SkillFormula;
import com.fensaro.awakened.core.skill.SkillSystem;
import com.fensaro.awakened.core.skill.Stat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Snapshot of a player's {@link SkillData} + derived points. */
public record SyncSkillPayload(int level, float xp, float xpForNext, int availablePoints, List<Integer> points)
        implements CustomPacketPayload {

    public static final Type<SyncSkillPayload> TYPE = new Type<>(AwId.of("sync_skill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSkillPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncSkillPayload::level,
            ByteBufCodecs.FLOAT, SyncSkillPayload::xp,
            ByteBufCodecs.FLOAT, SyncSkillPayload::xpForNext,
            ByteBufCodecs.VAR_INT, SyncSkillPayload::availablePoints,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), SyncSkillPayload::points,
            SyncSkillPayload::new);

    /**
     * points is positional: index i holds the points for Stat.values()[i]. Reordering Stat changes
     * what each index means for both sender and receiver. The list is presized to Stat.count().
     */
    public static SyncSkillPayload of(SkillData data) {
        List<Integer> points = new ArrayList<>(Stat.count());
        for (Stat stat : Stat.values()) {
            points.add(data.points(stat));
        }
        // xp is narrowed to a float for the wire. xpForNext is computed from the current level,
        // not stored. For example, at level 3 it sends SkillFormula.xpForNext(3).
        return new SyncSkillPayload(data.level(), (float) data.xp(), (float) SkillFormula.xpForNext(data.level()),
                SkillSystem.availablePoints(data), points);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
