/*
 * Holds a player's hydro visual state as an immutable record stored in an entity attachment. It is
 * sent over the network with STREAM_CODEC. Readers fetch it with of() and derive animation ages
 * from the start times through lanceAge and pourAge, given the current game time. Each server-side
 * setter copies the current record with one part changed and stores it through set; most skip the
 * write when nothing would change.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Hydro visual state of a player, kept in an attachment and synced to viewers.
 * Start times are game times; -1 means inactive.
 */
public record HydroVisual(boolean surfing, boolean wet, long lanceStart, boolean lanceWet, long pourStart) {
    /**
     * Inactive state; clear compares against it to skip a redundant write.
     */
    public static final HydroVisual NONE = new HydroVisual(false, false, -1, false, -1);

    /** Record order = wire order. */
    public static final StreamCodec<ByteBuf, HydroVisual> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, HydroVisual::surfing,
            ByteBufCodecs.BOOL, HydroVisual::wet,
            ByteBufCodecs.VAR_LONG, HydroVisual::lanceStart,
            ByteBufCodecs.BOOL, HydroVisual::lanceWet,
            ByteBufCodecs.VAR_LONG, HydroVisual::pourStart,
            HydroVisual::new);

    public static HydroVisual of(Entity entity) {
        return entity.getData(AwakenedAttachments.HYDRO_VISUAL);
    }

    /** Ticks since the lance started, ``-1`` while there is none. */
    public long lanceAge(long now) {
        return age(lanceStart, now);
    }

    public long pourAge(long now) {
        return age(pourStart, now);
    }

    /**
     * Start 100 and now 130 gives 30; start 100 and now 90 gives 0; start -1 gives -1.
     */
    private static long age(long start, long now) {
        // Clamped so a start stamped ahead of the given time never reads negative
        return start < 0 ? -1 : Math.max(0, now - start);
    }

    // === Server-side setters ===============================================

    static void setSurfing(ServerPlayer player, boolean surfing) {
        var now = of(player);
        // Stores a new record only on a change, so an unchanged flag leaves the attachment alone.
        if (now.surfing != surfing) set(player, new HydroVisual(surfing, now.wet, now.lanceStart, now.lanceWet, now.pourStart));
    }

    static void setWet(ServerPlayer player, boolean wet) {
        var now = of(player);
        if (now.wet != wet) set(player, new HydroVisual(now.surfing, wet, now.lanceStart, now.lanceWet, now.pourStart));
    }

    /** Stamped on the server's clock so every viewer computes the same age. */
    static void startLance(ServerPlayer player, boolean wet) {
        // Always restamps, even while a lance is already active, so calling this again resets the
        // age to 0.
        var now = of(player);
        set(player, new HydroVisual(now.surfing, now.wet, player.level().getGameTime(), wet, now.pourStart));
    }

    static void endLance(ServerPlayer player) {
        var now = of(player);
        // Also resets lanceWet to false, so the record can return to NONE once everything else is
        // off.
        if (now.lanceStart >= 0) set(player, new HydroVisual(now.surfing, now.wet, -1, false, now.pourStart));
    }

    /**
     * Always restamps, which restarts pourAge at 0.
     */
    static void startPour(ServerPlayer player) {
        var now = of(player);
        set(player, new HydroVisual(now.surfing, now.wet, now.lanceStart, now.lanceWet, player.level().getGameTime()));
    }

    static void endPour(ServerPlayer player) {
        var now = of(player);
        if (now.pourStart >= 0) set(player, new HydroVisual(now.surfing, now.wet, now.lanceStart, now.lanceWet, -1));
    }

    static void clear(ServerPlayer player) {
        // Skips the write when already NONE.
        if (!of(player).equals(NONE)) set(player, NONE);
    }

    private static void set(ServerPlayer player, HydroVisual visual) {
        // The only place the attachment is written; every setter above goes through here.
        player.setData(AwakenedAttachments.HYDRO_VISUAL, visual);
    }
}
