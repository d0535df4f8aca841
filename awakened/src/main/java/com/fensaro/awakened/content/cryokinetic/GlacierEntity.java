/*
 * Carries a glacier's ice from the server to clients as an effect entity. On the server, spawn
 * copies a GlacierShape's voxels and shards into parallel arrays, one slot per cell or shard,
 * places the entity at the shape's origin and adds it to the level. writeExtraSpawnData serialises
 * those arrays, and readExtraSpawnData rebuilds them in the same order on each client and then
 * picks the cells worth drawing. The accessors expose the arrays by index for rendering.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The visual entity of a glacier: the voxels and shards of a {@link GlacierShape}, sent to every
 * viewer in the spawn data. On the client the cells hidden on all six sides are culled once, on arrival.
 */
public final class GlacierEntity extends AbstractFxEntity {

    /** Indexed by block kind: 0 packed · 1 blue · 2 clear. */
    public static final Block[] KINDS = {Blocks.PACKED_ICE, Blocks.BLUE_ICE, Blocks.ICE};

    /** Ticks one cell takes to melt. */
    public static final int MELT_TICKS = 12;

    /**
     * Parallel per-cell arrays, all of length size(). Positions are relative to the origin and
     * stored as signed bytes, so each coordinate must lie in -128..127. kind indexes KINDS, and
     * delay is the appearance tick.
     */
    private byte[] x = new byte[0], y = new byte[0], z = new byte[0], kind = new byte[0], delay = new byte[0];
    private boolean[] half = new boolean[0];
    /** Shards: position, cone axis, length, radius, roll; delay and clear flag alongside. */
    private float[][] shard = new float[0][];
    private byte[] shardDelay = new byte[0];
    private boolean[] shardClear = new boolean[0];
    /**
     * Indices into the cell arrays, filled only by readExtraSpawnData; until spawn data has been
     * read, including on the server's instance, it stays empty.
     */
    private int[] visible = new int[0];

    public GlacierEntity(EntityType<? extends GlacierEntity> type, Level level) { super(type, level); }

    static void spawn(ServerLevel level, GlacierShape shape, int lifetime) {
        GlacierEntity e = new GlacierEntity(AwakenedEntities.GLACIER.get(), level);
        List<GlacierShape.Voxel> v = shape.voxels;
        int n = v.size();
        e.x = new byte[n]; e.y = new byte[n]; e.z = new byte[n]; e.kind = new byte[n]; e.delay = new byte[n];
        e.half = new boolean[n];
        for (int i = 0; i < n; i++) {
            GlacierShape.Voxel p = v.get(i);
            e.x[i] = (byte) p.x(); e.y[i] = (byte) p.y(); e.z[i] = (byte) p.z();
            // Clamped because a byte holds no more: a voxel due at tick 200 appears at tick 127
            // instead.
            e.kind[i] = (byte) p.kind(); e.delay[i] = (byte) Math.min(127, p.delay());
            e.half[i] = p.half();
        }
        List<GlacierShape.Shard> sh = shape.shards;
        e.shard = new float[sh.size()][];
        e.shardDelay = new byte[sh.size()];
        e.shardClear = new boolean[sh.size()];
        for (int i = 0; i < sh.size(); i++) {
            GlacierShape.Shard p = sh.get(i);
            // Nine floats per shard in a fixed order; readExtraSpawnData reads back exactly nine.
            e.shard[i] = new float[]{p.x(), p.y(), p.z(), p.dx(), p.dy(), p.dz(), p.length(), p.radius(), p.roll()};
            e.shardDelay[i] = (byte) Math.min(127, p.delay());
            e.shardClear[i] = p.clear();
        }
        e.lifetime = lifetime;
        BlockPos o = shape.origin;
        e.setPos(o.getX(), o.getY(), o.getZ());
        level.addFreshEntity(e);
    }

    public int size() { return x.length; }

    // ---- accessors ----

    public int[] visible() { return visible; }

    public int bx(int i) { return x[i]; }
    public int by(int i) { return y[i]; }
    public int bz(int i) { return z[i]; }
    /**
     * Relies on the kind codes matching KINDS order: PACKED 0, BLUE 1, CLEAR 2.
     */
    public Block block(int i) { return KINDS[kind[i]]; }
    public int delay(int i) { return delay[i]; }
    public boolean half(int i) { return half[i]; }

    public int shardCount() { return shard.length; }
    public float[] shard(int i) { return shard[i]; }
    public int shardDelay(int i) { return shardDelay[i]; }
    public boolean shardClear(int i) { return shardClear[i]; }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // Layout: the cell count, the five byte arrays in turn, one boolean per cell, the shard
        // count, then per shard nine floats, a delay byte and a clear flag. The reader must follow
        // the same order.
        buf.writeVarInt(x.length);
        buf.writeBytes(x);
        buf.writeBytes(y);
        buf.writeBytes(z);
        buf.writeBytes(kind);
        buf.writeBytes(delay);
        for (boolean h : half) buf.writeBoolean(h);
        buf.writeVarInt(shard.length);
        for (int i = 0; i < shard.length; i++) {
            for (float v : shard[i]) buf.writeFloat(v);
            buf.writeByte(shardDelay[i]);
            buf.writeBoolean(shardClear[i]);
        }
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        x = new byte[n]; y = new byte[n]; z = new byte[n]; kind = new byte[n]; delay = new byte[n];
        half = new boolean[n];
        buf.readBytes(x); buf.readBytes(y); buf.readBytes(z); buf.readBytes(kind); buf.readBytes(delay);
        for (int i = 0; i < n; i++) half[i] = buf.readBoolean();
        int m = buf.readVarInt();
        shard = new float[m][]; shardDelay = new byte[m]; shardClear = new boolean[m];
        for (int i = 0; i < m; i++) {
            shard[i] = new float[9];
            for (int k = 0; k < 9; k++) shard[i][k] = buf.readFloat();
            shardDelay[i] = buf.readByte();
            shardClear[i] = buf.readBoolean();
        }
        // Culling runs once, on the receiving side, since the cells never change after spawn.
        visible = cullHidden();
    }

    /** Indices of the cells worth drawing: every cell except one whose six neighbours are all
     *  full, opaque cells. */
    private int[] cullHidden() {
        Set<Long> solid = new HashSet<>();
        for (int i = 0; i < x.length; i++) {
            // Half blocks and clear ice do not hide what lies behind them, so they never count as
            // solid.
            if (half[i] || kind[i] == GlacierShape.CLEAR) continue;
            solid.add(pack(x[i], y[i], z[i]));
        }
        int[] out = new int[x.length];
        int n = 0;
        for (int i = 0; i < x.length; i++) {
            // A cell is dropped only when all six face neighbours are solid. Its own kind is not
            // checked, so an enclosed clear or half cell is dropped too, while any cell on the
            // surface has an open side and stays.
            boolean buried = solid.contains(pack(x[i] + 1, y[i], z[i])) && solid.contains(pack(x[i] - 1, y[i], z[i]))
                    && solid.contains(pack(x[i], y[i] + 1, z[i])) && solid.contains(pack(x[i], y[i] - 1, z[i]))
                    && solid.contains(pack(x[i], y[i], z[i] + 1)) && solid.contains(pack(x[i], y[i], z[i] - 1));
            if (!buried) out[n++] = i;
        }
        return Arrays.copyOf(out, n);
    }

    private static long pack(int x, int y, int z) {
        // Offsets each coordinate by 256 into a 10-bit field. Byte coordinates plus or minus one
        // stay within 127..384, so keys are unique; (1, 2, 3) packs to 257<<20 | 258<<10 | 259.
        return ((long) (x + 256) << 20) | ((long) (y + 256) << 10) | (z + 256);
    }
}
