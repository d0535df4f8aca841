package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.ai.util.LandRandomPos, the host's random walk-spot picker: a random offset, no terrain check. */
public final class LandRandomPos {
    private LandRandomPos() {}

    /**
     * Never null and ignores terrain; the game's checks for walkable ground and may return null.
     */
    public static Vec3 getPos(PathfinderMob mob, int reach, int vertical) {
        RandomSource r = mob.getRandom();
        return mob.position().add(r.nextInt(2 * reach + 1) - reach, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * reach + 1) - reach);
    }
    public static Vec3 getPosAway(PathfinderMob mob, int reach, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        Vec3 dir = away.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : away.normalize();
        return mob.position().add(dir.scale(reach));
    }
}
