package com.fensaro.awakened.content.limitless.blue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Queries against a player's Blue fields.
 */
public interface BlueClumps {

    /** Distance along the ray from {@code from} in {@code dir} at which the
     *  player's field is met, or {@code max} when there is none. */
    double orbAlong(ServerPlayer player, Vec3 from, Vec3 dir, double max);

    /** The pops set off at {@code at} by the player's field; empty when the
     *  point touches none. */
    List<BluePop> popAt(ServerPlayer player, Vec3 at);
}
