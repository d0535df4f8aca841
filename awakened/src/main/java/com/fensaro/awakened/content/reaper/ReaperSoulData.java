package com.fensaro.awakened.content.reaper;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A Reaper's soul bank: one never-negative count, saved, synced to the owner and kept on death. */
public final class ReaperSoulData {
    public static final MapCodec<ReaperSoulData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("souls", 0L).forGetter(ReaperSoulData::souls)
    ).apply(i, ReaperSoulData::new));

    public static final StreamCodec<ByteBuf, ReaperSoulData> STREAM_CODEC =
            ByteBufCodecs.VAR_LONG.map(ReaperSoulData::new, ReaperSoulData::souls);

    private long souls;

    public ReaperSoulData() {
        this(0L);
    }

    private ReaperSoulData(long souls) {
        this.souls = Math.max(0L, souls);
    }

    public long souls() {
        return souls;
    }

    /** Adds {@code n} souls; a negative {@code n} never takes the bank below zero. */
    public void add(long n) {
        souls = Math.max(0L, n > 0 && souls > Long.MAX_VALUE - n ? Long.MAX_VALUE : souls + n);
    }

    /** Takes up to {@code n} souls out; the bank stops at zero. */
    public void withdraw(long n) {
        souls = Math.max(0L, souls - Math.max(0L, n));
    }

    public void set(long n) {
        souls = Math.max(0L, n);
    }
}
