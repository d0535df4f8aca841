package net.minecraft.world.phys;

/** Stand-in for net.minecraft.world.phys.HitResult, the host's class of that name: only what the mod calls. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
