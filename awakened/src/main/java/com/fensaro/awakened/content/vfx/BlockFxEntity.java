package com.fensaro.awakened.content.vfx;

import com.fensaro.awakened.content.AwakenedEntities;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A cosmetic block display entity. It carries a block state, per-axis scale, yaw, alpha, tint,
 * an optional grow duration with a bottom or center anchor, an anchor entity id, an emergence
 * delay and heave/glow parameters, all shipped to clients in the spawn data.
 *
 * <p>It can also be LAUNCHED: each tick it moves by its velocity under gravity and drag until it
 * falls to {@code restY}, where it is marked landed. {@code restY} being NaN means "not launched"
 * (the block sits still). A FLOATING block first hangs (rises, bobs and optionally orbits) until
 * its drop tick, then falls the same way.
 */
public final class BlockFxEntity extends AbstractFxEntity {

    /**
     * Holds the Block.getId number, which blockState() turns back into a state.
     */
    private int stateId;
    private float sx = 1f;
    private float sy = 1f;
    private float sz = 1f;
    private float yawDeg;
    /** Opacity 0-1. */
    private float alpha = 1f;
    /** RGB multiply tint, 0xFFFFFF = untinted. */
    private int tint = 0xFFFFFF;
    /** Grow duration in ticks (0 = spawn at full size). */
    private int growTicks;
    /** True = grow from the block's base; false = from its center. */
    private boolean anchorBottom;
    /** Id of the entity this block is anchored to, -1 = none. */
    private int anchorId = -1;

    // — launch (ballistic) animation —
    private float velX, velY, velZ;
    /**
     * NaN marks "not launched". Both setLaunch and setFloat replace it.
     */
    private double restY = Double.NaN;
    private float tumble;
    private int flightTicks;
    /** Set once the fall reaches {@code restY}. */
    private boolean landed;

    /**
     * Worked numbers per tick: a velY of 0.5 becomes 0.448 after one tick.
     */
    private static final float GRAVITY = 0.052f;
    /**
     * A horizontal speed of 1.0 becomes 0.965 after one tick, and about 0.49 after 20 ticks.
     */
    private static final float DRAG = 0.965f;

    // — delayed/layered choreography —
    /** Ticks before the block emerges. */
    private int delay;
    private float heaveRise;
    /** Heave tilt in degrees. */
    private float heaveTilt;
    private int glowRgb;
    private float glowStrength;

    /** The tick on which a floating block stops hanging and starts to fall. 0 = not floating. */
    private int floatDropAt;
    private int floatRiseTicks;
    private float floatRise;
    private float floatBob;
    private float floatPhase;
    private double floatBaseY;
    /** Per-tick XZ orbit angle in radians (0 = no orbit). */
    private float orbitSpeed;
    private double orbitX;
    private double orbitZ;
    /** Vertical velocity at the drop, clamped to <= 0. */
    private float dropVelY;

    public BlockFxEntity(EntityType<? extends BlockFxEntity> type, Level level) {
        super(type, level);
    }

    /** Configures with the block's default state. */
    public void configure(Block block, float sx, float sy, float sz, int lifetime, float yawDeg) {
        configure(block.defaultBlockState(), sx, sy, sz, lifetime, yawDeg);
    }

    /** Stores the state id (synced via spawn data), the per-axis scale, lifetime and yaw. */
    public void configure(BlockState state, float sx, float sy, float sz, int lifetime, float yawDeg) {
        this.stateId = Block.getId(state);
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.lifetime = lifetime;
        this.yawDeg = yawDeg;
    }

    /** Sets the opacity (0-1); 1 = opaque. */
    public void setAlpha(float alpha) { this.alpha = alpha; }

    /** Sets the RGB multiply tint; 0xFFFFFF = untinted. */
    public void setTint(int rgbTint) { this.tint = rgbTint; }

    /** Marks this block as launched: it starts at {@code velocity} (blocks/tick), falls under gravity and drag, and lands at {@code restY}. {@code tumbleDegPerTick} is the spin in degrees per tick. */
    public void setLaunch(Vec3 velocity, double restY, float tumbleDegPerTick) {
        this.velX = (float) velocity.x;
        this.velY = (float) velocity.y;
        this.velZ = (float) velocity.z;
        this.restY = restY;
        this.tumble = tumbleDegPerTick;
    }

    /** Turns this block into a lift-then-fall: it rises {@code rise} blocks over {@code riseTicks}, bobs by {@code bob}, spins at {@code spinDegPerTick}, hangs until {@code dropAtTick}, then falls from {@code dropVelY} to {@code restY}. A non-zero {@code orbitRadPerTick} rotates it about ({@code orbitX}, {@code orbitZ}) each tick while hanging. */
    public void setFloat(double rise, int riseTicks, double bob, float spinDegPerTick, int dropAtTick, double restY, double dropVelY,
                         double orbitX, double orbitZ, double orbitRadPerTick) {
        this.floatRise = (float) rise;
        // At least 1, because hang divides tickCount by this value.
        this.floatRiseTicks = Math.max(1, riseTicks);
        this.floatBob = (float) bob;
        // This reads the current position, so setPos must come before setFloat. Java's % keeps the
        // sign of the dividend, so negative coordinates give a phase in (-2π, 0], which sin
        // handles the same way.
        this.floatPhase = (float) ((getX() * 7.31 + getZ() * 3.17) % (Math.PI * 2.0)); // per-block phase so a field bobs out of step
        // At least 1, because floatDropAt > 0 is what marks the block as floating.
        this.floatDropAt = Math.max(1, dropAtTick);
        // The hover is measured from the height at configure time, again requiring setPos first.
        this.floatBaseY = getY();
        this.tumble = spinDegPerTick;
        this.restY = restY;
        this.dropVelY = (float) Math.min(0.0, dropVelY); // negatives only: a fall, never a rise
        this.orbitX = orbitX;
        this.orbitZ = orbitZ;
        this.orbitSpeed = (float) orbitRadPerTick;
    }

    /** Spawns a cube block pre-configured to float (lift-then-fall), optionally orbiting. */
    public static BlockFxEntity spawnFloating(ServerLevel level, Vec3 pos, BlockState state, double size, int lifetime, float yawDeg,
                                              double rise, int riseTicks, double bob, float spinDegPerTick, int dropAtTick, double restY, double dropVelY,
                                              double orbitX, double orbitZ, double orbitRadPerTick) {
        BlockFxEntity e = new BlockFxEntity(AwakenedEntities.BLOCK_FX.get(), level);
        e.setPos(pos.x, pos.y, pos.z);
        // The same size is used on all three axes, so the block is a cube.
        e.configure(state, (float) size, (float) size, (float) size, lifetime, yawDeg);
        e.setFloat(rise, riseTicks, bob, spinDegPerTick, dropAtTick, restY, dropVelY, orbitX, orbitZ, orbitRadPerTick);
        level.addFreshEntity(e);
        return e;
    }

    /** True if this block was configured to float before dropping. */
    public boolean floating() { return floatDropAt > 0; }

    /** True if this block runs a launch arc. */
    public boolean launched() { return !Double.isNaN(restY); }

    /** Ticks this block has moved so far. */
    public int flightTicks() { return flightTicks; }

    public boolean landed() { return landed; }

    /** The configured spin in degrees per tick. */
    public float tumble() { return tumble; }

    @Override
    public void tick() {
        super.tick();
        // A floating block also needs a non-NaN restY. With NaN, launched() is false and the block
        // never hangs or falls.
        if (isRemoved() || !launched() || landed) return;
        // Floating: hold in the hover, then on the drop tick fall.
        if (floating()) {
            if (tickCount < floatDropAt) { hang(); return; }
            // On the drop tick the velocity is reset, and gravity then applies in the same tick.
            // The first step is therefore dropVelY - 0.052.
            if (tickCount == floatDropAt) {
                // Leave the hover: stop horizontal motion and start from the drop velocity.
                velX = 0; velZ = 0; velY = dropVelY;
            }
        }
        velY -= GRAVITY;
        velX *= DRAG;
        velZ *= DRAG;
        double nx = getX() + velX;
        double ny = getY() + velY;
        double nz = getZ() + velZ;
        // Landing is only checked while moving down. An upward launch passes restY on the way up
        // without landing.
        if (velY < 0 && ny <= restY) {
            // X and Z still advance on the landing tick. After landing, tick returns early and the
            // block stays put.
            ny = restY;          // clamp to the rest height
            landed = true;
        }
        setPos(nx, ny, nz);
        // flightTicks counts hang ticks as well as falling ticks.
        flightTicks++;
    }

    /** Hover: ease up {@code floatRise} over the ramp, bob, and hold XZ (or orbit about the orbit center). */
    private void hang() {
        // Example: with 10 rise ticks, tick 5 gives u = 0.5 and ease = 0.875.
        float u = Math.min(1f, (float) tickCount / floatRiseTicks);
        float ease = 1f - (1f - u) * (1f - u) * (1f - u); // ease-out: fast lift, settle at the hover
        // The bob is scaled by ease, so it grows in along with the lift. Its period is 2π / 0.15,
        // about 42 ticks.
        double y = floatBaseY + floatRise * ease + floatBob * ease * Math.sin(tickCount * 0.15 + floatPhase);
        double x = getX(), z = getZ();
        if (orbitSpeed != 0f) { // rotate about the orbit center by orbitSpeed radians
            double dx = x - orbitX, dz = z - orbitZ;
            // The position rotates about the orbit center by a fixed angle each tick, which keeps
            // its distance from the center.
            double c = Math.cos(orbitSpeed), s = Math.sin(orbitSpeed);
            x = orbitX + dx * c - dz * s;
            z = orbitZ + dx * s + dz * c;
        }
        setPos(x, y, z);
        flightTicks++;
    }

    public BlockState blockState() { return Block.stateById(stateId); }
    public float scaleX() { return sx; }
    public float scaleY() { return sy; }
    public float scaleZ() { return sz; }
    public float yawDeg() { return yawDeg; }
    public float alpha() { return alpha; }
    public int tint() { return tint; }
    public void setGrowTicks(int ticks) { this.growTicks = Math.max(0, ticks); }
    public void setAnchorBottom(boolean anchorBottom) { this.anchorBottom = anchorBottom; }
    /** {@code entityId} = the entity this block is anchored to, or -1 for none. */
    public void setAnchorEntity(int entityId) { this.anchorId = entityId; }
    public int growTicks() { return growTicks; }
    public boolean anchorBottom() { return anchorBottom; }
    public int anchorId() { return anchorId; }

    /** Delays this block's emergence by {@code ticks}; 0 = immediate. */
    public void setDelay(int ticks) { this.delay = Math.max(0, ticks); }
    /** Sets the heave lift and the tilt in degrees. */
    public void setHeave(float rise, float tiltDeg) { this.heaveRise = rise; this.heaveTilt = tiltDeg; }
    /** Sets the glow colour and strength; strength 0 = none. */
    public void setHeaveGlow(int rgb, float strength) { this.glowRgb = rgb; this.glowStrength = strength; }

    public int delay() { return delay; }
    public int glowRgb() { return glowRgb; }
    public float glowStrength() { return glowStrength; }
    public float heaveRise() { return heaveRise; }
    public float heaveTilt() { return heaveTilt; }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // This order must match readExtraSpawnData field for field. The optional blocks are gated
        // by the launched flag and by floatDropAt.
        buf.writeVarInt(stateId);
        buf.writeFloat(sx);
        buf.writeFloat(sy);
        buf.writeFloat(sz);
        buf.writeFloat(yawDeg);
        buf.writeFloat(alpha);
        buf.writeInt(tint);
        buf.writeVarInt(growTicks);
        buf.writeBoolean(anchorBottom);
        buf.writeInt(anchorId);
        buf.writeBoolean(launched());
        if (launched()) {
            buf.writeFloat(velX);
            buf.writeFloat(velY);
            buf.writeFloat(velZ);
            buf.writeDouble(restY);
            buf.writeFloat(tumble);
        }
        buf.writeVarInt(delay);
        buf.writeFloat(heaveRise);
        buf.writeFloat(heaveTilt);
        buf.writeInt(glowRgb);
        buf.writeFloat(glowStrength);
        buf.writeVarInt(floatDropAt);
        if (floating()) { // only ship the float fields for the lift-then-fall blocks
            // tickCount is sent so a client that starts tracking mid-hover resumes at the server's
            // tick instead of restarting the rise.
            buf.writeVarInt(tickCount);
            buf.writeVarInt(flightTicks);
            buf.writeVarInt(floatRiseTicks);
            buf.writeFloat(floatRise);
            buf.writeFloat(floatBob);
            buf.writeFloat(floatPhase);
            buf.writeDouble(floatBaseY);
            buf.writeFloat(orbitSpeed);
            buf.writeDouble(orbitX);
            buf.writeDouble(orbitZ);
            buf.writeFloat(dropVelY);
        }
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        this.stateId = buf.readVarInt();
        this.sx = buf.readFloat();
        this.sy = buf.readFloat();
        this.sz = buf.readFloat();
        this.yawDeg = buf.readFloat();
        this.alpha = buf.readFloat();
        this.tint = buf.readInt();
        this.growTicks = buf.readVarInt();
        this.anchorBottom = buf.readBoolean();
        this.anchorId = buf.readInt();
        // If no launch block was sent, restY stays NaN on the client, so launched() agrees with
        // the server.
        if (buf.readBoolean()) {
            this.velX = buf.readFloat();
            this.velY = buf.readFloat();
            this.velZ = buf.readFloat();
            this.restY = buf.readDouble();
            this.tumble = buf.readFloat();
        }
        this.delay = buf.readVarInt();
        this.heaveRise = buf.readFloat();
        this.heaveTilt = buf.readFloat();
        this.glowRgb = buf.readInt();
        this.glowStrength = buf.readFloat();
        this.floatDropAt = buf.readVarInt();
        // floating() tests the floatDropAt just read, so that read must stay before this check.
        if (floating()) {
            this.tickCount = buf.readVarInt();
            this.flightTicks = buf.readVarInt();
            this.floatRiseTicks = buf.readVarInt();
            this.floatRise = buf.readFloat();
            this.floatBob = buf.readFloat();
            this.floatPhase = buf.readFloat();
            this.floatBaseY = buf.readDouble();
            this.orbitSpeed = buf.readFloat();
            this.orbitX = buf.readDouble();
            this.orbitZ = buf.readDouble();
            this.dropVelY = buf.readFloat();
        }
    }
}
