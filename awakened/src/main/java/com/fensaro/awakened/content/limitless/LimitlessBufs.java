package com.fensaro.awakened.content.limitless;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Spawn-data helpers shared by the Limitless entities. */
public final class LimitlessBufs {
    private LimitlessBufs() {}

    /** Writes the three components as doubles. */
    public static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    public static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
