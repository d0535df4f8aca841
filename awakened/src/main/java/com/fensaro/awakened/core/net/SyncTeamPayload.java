/*
 * Describes the local player's team situation in one packet: whether teams are enabled,
 * membership, friendly fire, leadership, the member roster and pending invite strings. NONE, OFF
 * and none(invites) build the common shapes for players outside any team. Member has its own
 * composite codec, which the outer codec reuses through a list wrapper.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Snapshot of the local player's team: whether teams are enabled, membership, friendly fire,
 * leadership, the roster and pending invites.
 */
public record SyncTeamPayload(
        boolean enabled,
        boolean inTeam,
        boolean friendlyFire,
        boolean youLead,
        List<Member> members,
        List<String> invites)
        implements CustomPacketPayload {

    /**
     * Describes one roster row: display name, UUID, leader flag and online flag. The UUID is
     * written with UUIDUtil's stream codec.
     */
    public record Member(String name, UUID id, boolean leader, boolean online) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Member> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Member::name,
                UUIDUtil.STREAM_CODEC, Member::id,
                ByteBufCodecs.BOOL, Member::leader,
                ByteBufCodecs.BOOL, Member::online,
                Member::new);
    }

    /** Teams enabled, not in a team, no invites. */
    public static final SyncTeamPayload NONE = none(List.of());

    /** Teams disabled. */
    public static final SyncTeamPayload OFF = new SyncTeamPayload(false, false, true, false, List.of(), List.of());

    /** Teams enabled but the player isn't in a team; carries the pending invites. */
    public static SyncTeamPayload none(List<String> invites) {
        // Sets enabled true and inTeam false, friendlyFire true, youLead false and an empty
        // roster. Only the invite list varies.
        return new SyncTeamPayload(true, false, true, false, List.of(), invites);
    }

    public static final Type<SyncTeamPayload> TYPE = new Type<>(AwId.of("sync_team"));

    /**
     * Fields are written in the listed order. The two list codecs each prefix a count, so an empty
     * roster or an empty invite list costs one byte each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncTeamPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncTeamPayload::enabled,
            ByteBufCodecs.BOOL, SyncTeamPayload::inTeam,
            ByteBufCodecs.BOOL, SyncTeamPayload::friendlyFire,
            ByteBufCodecs.BOOL, SyncTeamPayload::youLead,
            Member.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncTeamPayload::members,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncTeamPayload::invites,
            SyncTeamPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
