/*
 * A visual-only entity for the Red blast. The server spawns it at the burst point and stores where
 * the blast starts, which way it flies, when it was fired and its flight time. writeExtraSpawnData
 * and readExtraSpawnData carry these to clients in the same order. age and hitAge share a model
 * clock that continues from the 14-tick gather, so the model reaches the burst on the tick the
 * server bursts the shot, and the seed gives every client the same visuals.
 */
package com.fensaro.awakened.content.limitless.red;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.limitless.LimitlessBufs;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The travelling Red blast, for visuals only.
 *  Fired at {@link #fireTick} from {@link #from} along {@link #fwd} to {@link #burst}
 *  (ground at {@link #floorY}); {@link #seed} keeps the visuals the same on every client. */
public final class RedBlastEntity extends AbstractFxEntity {

    /**
     * Set to -1 until spawn or the spawn data fills it in.
     */
    private int casterId = -1;
    private int fireTick;
    private Vec3 from = Vec3.ZERO;
    private Vec3 fwd = new Vec3(0, 0, 1);
    private int hitAge;
    private double floorY;
    private long seed;

    public RedBlastEntity(EntityType<? extends RedBlastEntity> type, Level level) {
        super(type, level);
    }

    public static RedBlastEntity spawn(ServerLevel level, int casterId, int fireTick,
                                       Vec3 from, Vec3 fwd, Vec3 burst, int flight,
                                       double floorY, long seed) {
        RedBlastEntity e = new RedBlastEntity(AwakenedEntities.LIMITLESS_RED_BLAST.get(), level);
        // The entity sits at the burst point, which is why burst() returns its position.
        e.setPos(burst.x, burst.y, burst.z); // placed at the burst point
        e.casterId = casterId;
        e.fireTick = fireTick;
        e.from = from;
        e.fwd = fwd;
        // Example: a 6-tick flight gives hitAge 20, and age reaches 20 at fireTick + 6, the shot's
        // burst tick.
        e.hitAge = 14 + flight;
        e.floorY = floorY;
        e.seed = seed;
        // The lifetime covers the flight plus 50 more.
        e.lifetime = flight + 50;
        level.addFreshEntity(e);
        return e;
    }

    public int casterId() {
        return casterId;
    }

    public int fireTick() {
        return fireTick;
    }

    /** Model age, interpolated; continues from the 14-tick gather rather than starting at zero. */
    public float age(float partialTick) {
        // Game time is cut to int here to match the int fireTick sent from the server.
        return 14 + ((int) level().getGameTime() - fireTick) + partialTick;
    }

    public Vec3 from() {
        return from;
    }

    public Vec3 fwd() {
        return fwd;
    }

    public Vec3 burst() {
        return position();
    }

    /** Model age at which the blast reaches the burst point. */
    public int hitAge() {
        return hitAge;
    }

    public double floorY() {
        return floorY;
    }

    public long seed() {
        return seed;
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(casterId);
        buf.writeInt(fireTick);
        LimitlessBufs.writeVec(buf, from);
        LimitlessBufs.writeVec(buf, fwd);
        buf.writeVarInt(hitAge);
        buf.writeDouble(floorY);
        buf.writeLong(seed);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        casterId = buf.readVarInt();
        fireTick = buf.readInt();
        from = LimitlessBufs.readVec(buf);
        fwd = LimitlessBufs.readVec(buf);
        hitAge = buf.readVarInt();
        floorY = buf.readDouble();
        seed = buf.readLong();
    }
}
