package com.fensaro.awakened.content.vfx;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.content.particle.NukeFxOptions;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VfxEntity extends AbstractFxEntity {
    /**
     * Kinds travel as their ordinal in the spawn data, so inserting or reordering constants
     * changes what every other index means; both sides must use the same order.
     */
    public enum Kind {
        SPHERE,
        RING,
        BEAM,
        DOME,
        PILLAR,
        ARC,
        CRESCENT,
        MUSHROOM,
        DUST_DOME,
        SPLAT,
        /** Portal-style gateway disc, aligned by yaw/pitch. */
        PORTAL,
        /** Swirling cloud ring. */
        HELIX,
        /** Squashed vortex of scattered colour-flecks. */
        HALO,
        /** Energy whirlwind with internal cloud rings. */
        TORNADO,
        /** Circular kinetic air wall. */
        AIR_WALL,
        VELOCITY_SONIC_CRACK,
        VELOCITY_GEAR_BURST,
        VELOCITY_BOLT,
        VELOCITY_TIME_FIELD,
        VELOCITY_TUNNEL_MAW,
        /** {@code scale} = radius. */
        VELOCITY_TUNNEL_BURST,
        /** Post-strike impact marks; secondary = strike normal. */
        VELOCITY_BOLT_IMPACT,
        /** Dissipating expanding ring. */
        VELOCITY_SONIC_BOOM,
        /** Expanding time-dilation ring. */
        VELOCITY_TIME_RING,
        /** {@code scale} = radius. */
        VELOCITY_WORMHOLE,
        /** Fire palette's voxel sprite. */
        FIRE_VOXEL_SPRITE,
        /** Fire palette's inrush; secondary = toward centre. */
        FIRE_VOXEL_INRUSH,
        /** Kinetic palette series. */
        KINETIC_VOXEL_SPRITE,
        KINETIC_VOXEL_INRUSH,
        KINETIC_CUBE_FRONT,
        KINETIC_PIXEL_ARC,
        KINETIC_WAKE,
        KINETIC_AIR_PUNCH,
        KINETIC_AIR_RING,
        KINETIC_AIR_RAYS,
        KINETIC_AIR_TORUS,
        KINETIC_RUPTURE,
        KINETIC_WEDGE,
        // The ruin series.
        SCORCH,        // ray-gnawed deposit rings; secondary.x = peak intensity
        PIT,           // cratered centre forming; scale = nuke radius
        RUIN_VEINS,    // static residual gnaw-scar skeleton; scale = reach
        RUIN_GOUGE,    // hitscan heat-scores gouged or cauterized; scale = length
        RUIN_GRIP_CRACK, // bedrock fissures under the command grip; scale = radius
        RUIN_FRACTURE, // focus-fracture faults under the killing muzzle; scale = length
        RUIN_COLLAPSE_FRONT, // one-shot contact collapse sprites around a breached site; scale = reach
        RUIN_DUST_TOWER, // persistent breach dust column; scale = breached reach
        RUIN_CRACK_FLASH, // short contact flash at a breached residual mark; scale = radius
        RUIN_PIT_HAZE,
        // The water series.
        WATER_SPLASH,
        WATER_RING,
        WATER_PUDDLE,
        WATER_STREAM,
        WATER_GEYSER,
        WATER_TENDRIL,
        WATER_WAVE
    }

    /**
     * Packs the rupture wave's parameters into one synced float: the half-near
     * distance {@code halfNear}, clamped to 0..99, stays below 100, and the glow
     * in 1/20 steps is stored as multiples of 100 above it.
     */
    public static float packRuptureLight(double halfNear, double glow) {
        // Clamping to 99 keeps the half-near part below 100, so it never carries into the glow
        // count above it.
        float half = (float) Math.max(0.0, Math.min(99.0, halfNear));
        // Glow is rounded to whole 1/20 steps, with negatives treated as 0. Example: halfNear 12.5
        // and glow 0.5 give 10 * 100 + 12.5 = 1012.5.
        return Math.round(Math.max(0.0, glow) * 20) * 100L + half;
    }

    public static float ruptureHalfNear(double value) {
        // Removes every whole multiple of 100 and keeps the remainder. Example: 1012.5 decodes to
        // 12.5.
        return (float) (value - Math.floor(value / 100.0) * 100.0);
    }

    /** Always an exact 1/20 step. */
    public static float ruptureGlow(double value) {
        // The count of hundreds, divided by 20. Example: floor(1012.5 / 100) = 10, so the glow is
        // 0.5.
        return (float) Math.floor(value / 100.0) / 20.0F;
    }

    /** The torus clock rides as {@code pop * 1000 + hold}. */
    public static final int AIR_TORUS_POP = 1;
    public static final int AIR_TORUS_HOLD = 6;
    public static final int AIR_TORUS_FADE = 6;
    private static final int AIR_TORUS_CLOCK_PACK = 1000;

    /**
     * Pop is raised to at least 1 and hold is kept within 0..999, so the two never overlap.
     * Example: pop 1 and hold 6 pack to 1006.
     */
    public static float packAirTorusClock(int pop, int hold) {
        return Math.max(1, pop) * AIR_TORUS_CLOCK_PACK
            + Math.max(0, Math.min(AIR_TORUS_CLOCK_PACK - 1, hold));
    }

    public static int airTorusPop(double value) {
        // Rounding first absorbs float error before the integer split. Example: 1006 decodes to
        // pop 1.
        return (int) Math.round(value) / AIR_TORUS_CLOCK_PACK;
    }

    public static int airTorusHold(double value) {
        // Example: 1006 decodes to hold 6.
        return (int) Math.round(value) % AIR_TORUS_CLOCK_PACK;
    }

    public static final int WEDGE_FEED = 2;
    public static final int WEDGE_LIFE = 4;

    public static final int RUPTURE_LINGER = 14;
    private static final int RUPTURE_LIGHT_PACK = 100;
    private static final float RUPTURE_LIGHT_STEPS = 20.0F;

    public static final float PORTAL_ELLIPSE = 1.35F;

    public static final int PORTAL_OPEN_TICKS = 8;
    public static final int PORTAL_CLOSE_TICKS = 10;

    /**
     * The window is 15% of the lifetime, capped at 8 ticks. Example: lifetime 40 gives 6, and
     * lifetime 100 gives 8.
     */
    public static float portalOpenWindow(float lifetime) {
        return Math.min(lifetime * 0.15F, PORTAL_OPEN_TICKS);
    }

    /**
     * The window is 15% of the lifetime, capped at 10 ticks. Example: lifetime 100 gives 10.
     */
    public static float portalCloseWindow(float lifetime) {
        return Math.min(lifetime * 0.15F, PORTAL_CLOSE_TICKS);
    }

    /** Portal open fraction: ramps up over the open window and down over the close window. */
    public static float portalOpen(float age, float lifetime) {
        // A non-positive lifetime leaves no span to ramp over, so the portal counts as fully open.
        if (lifetime <= 0.0F) {
            return 1.0F;
        }
        // The lower of the rise and the fall wins. Flooring each window at 1 tick avoids dividing
        // by zero on short lifetimes. Example: lifetime 40 at age 3 or age 37 gives 3 / 6 = 0.5.
        float open = Math.min(age / Math.max(1.0F, portalOpenWindow(lifetime)), (lifetime - age) / Math.max(1.0F, portalCloseWindow(lifetime)));
        return Mth.clamp(open, 0.0F, 1.0F);
    }

    public static final int NO_SECOND_COLOR = -1;

    private Kind kind = Kind.SPHERE;
    private float scale = 1.0F;
    private float secX;
    private float secY;
    private float secZ;
    private float intensity = 1.0F;
    private int color = 0xFFC53A;
    private int color2 = NO_SECOND_COLOR;
    private float yaw;
    private float pitch;
    private int ownerId = -1;
    /** Owner's sight-sphere dim, clamped to 0..1. */
    private float ownerDim = 1.0F;
    /** Z-space exemption. */
    private boolean noDepth;
    /** Ticks to hold unseen before rendering. */
    private int delay;

    /** The renderer's typed scratch home — see {@code FxMemo}. Client-only. */
    private Object drawerMemo;

    public VfxEntity(EntityType<? extends VfxEntity> type, Level level) {
        super(type, level);
    }

    /**
     * This entity's typed scratch object for its drawer, created on first use
     * and replaced whenever the stored one is not of {@code type}.
     */
    public <T> T drawerMemo(Class<T> type, Supplier<T> init) {
        // isInstance is false for null, so the first call also creates the memo.
        if (!type.isInstance(drawerMemo)) {
            drawerMemo = init.get();
        }
        return type.cast(drawerMemo);
    }

    @Override
    public void tick() {
        super.tick();
        // Portal mist and sound are local client effects, so only the portal kind on a client runs
        // them.
        if (kind == Kind.PORTAL && level().isClientSide()) {
            portalClientEffects();
        }
    }

    private void portalClientEffects() {
        // Age and lifetime are counted from the end of the delay; the local lifetime shadows the
        // field.
        float age = tickCount - delay;
        float lifetime = this.lifetime - this.delay;
        if (age < 0.0F || lifetime <= 0.0F) {
            return;
        }

        // The exhale fires once, on the first visible tick.
        if (tickCount == Math.max(1, this.delay)) {
            portalOpenExhale();
        }

        // Collapse lands where the close window starts, at least one tick after the exhale.
        // Example: delay 0 and lifetime 40 give tick 40 - 6 = 34.
        int collapseTick = this.delay + Math.max(1, Math.round(lifetime - portalCloseWindow(lifetime)));
        if (tickCount == collapseTick) {
            portalCollapseImplosion();
        }

        // Mist and drone stop once the close window begins.
        if (age < lifetime - portalCloseWindow(lifetime)) {
            emitPortalMist(age, lifetime);
            // The drone repeats every 140 ticks, starting at the first visible tick.
            if ((tickCount - Math.max(1, this.delay)) % PORTAL_DRONE_CADENCE == 0) {
                level().playLocalSound(
                    getX(), getY(), getZ(),
                    SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS,
                    Math.min(0.9F, 0.30F + 0.15F * scale),
                    0.55F + random.nextFloat() * 0.20F,
                    false);
            }
        }
    }

    private static final int PORTAL_DRONE_CADENCE = 140;

    private void emitPortalMist(float age, float lifetime) {
        float open = portalOpen(age, lifetime);
        float budget = (0.5F + scale * 0.8F) * open;
        // The integer part is always emitted and the fraction becomes the chance of one more, so
        // the average equals the budget. Example: a budget of 1.3 gives 1 particle, or 2 about 30%
        // of the time.
        int count = (int) budget + (random.nextFloat() < budget - (int) budget ? 1 : 0);
        for (int i = 0; i < count; i++) {
            Vec3 offset = portalRimOffset(open * (0.78 + 0.30 * random.nextDouble()));
            double dist = offset.length();
            double rest = scale * open * 0.72;
            // Skips points at or inside the resting radius. This also keeps dist away from zero
            // for the divisions below.
            if (dist < 0.001 || dist <= rest + 0.05) {
                continue;
            }
            double px = getX() + offset.x;
            double py = getY() + offset.y;
            double pz = getZ() + offset.z;

            // Pull speed grows with the distance outside the resting radius, clamped to
            // 0.03..0.16.
            double speed = Mth.clamp((dist - rest) * 0.10, 0.03, 0.16);
            // Points inward, with magnitude equal to speed.
            Vec3 pull = offset.scale(-speed / dist);

            float mistSize = Math.min(1.3F, 0.40F + 0.11F * scale);
            level().addParticle(new NukeFxOptions(AwakenedParticles.WARP_MIST.get(), mistSize), px, py, pz, pull.x, pull.y, pull.z);

            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.PORTAL,
                    getX(), getY(), getZ(),
                    offset.x, offset.y, offset.z);
            }

            if (random.nextInt(12) == 0) {
                level().addParticle(
                    PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0F),
                    px, py, pz,
                    pull.x * 0.5, pull.y * 0.5, pull.z * 0.5);
            }
        }
    }

    /** The opening burst: mist pushed outward from the rim. */
    private void portalOpenExhale() {
        // The count grows with scale. Example: scale 2 gives 16 puffs.
        int n = 8 + (int) (scale * 4.0F);
        float mistSize = Math.min(1.8F, 0.55F + 0.14F * scale);
        double speed = Math.min(0.30, scale * 0.10);
        for (int i = 0; i < n; i++) {
            Vec3 dir = portalRimOffset(1.0);
            double dist = dir.length();
            if (dist < 0.001) {
                continue;
            }
            Vec3 vel = dir.scale(speed / dist);
            // Puffs start 15% of the way out along the rim direction and move outward.
            level().addParticle(new NukeFxOptions(AwakenedParticles.WARP_MIST.get(), mistSize), getX() + dir.x * 0.15, getY() + dir.y * 0.15, getZ() + dir.z * 0.15, vel.x, vel.y, vel.z);
        }
    }

    private void portalCollapseImplosion() {
        int n = 10 + (int) (scale * 4.0F);
        float mistSize = Math.min(1.6F, 0.45F + 0.12F * scale);
        for (int i = 0; i < n; i++) {
            Vec3 offset = portalRimOffset(1.15);
            double dist = offset.length();
            if (dist < 0.001) {
                continue;
            }
            // Farther puffs are pulled in faster, within 0.08..0.30.
            double speed = Mth.clamp(dist * 0.10, 0.08, 0.30);
            Vec3 pull = offset.scale(-speed / dist);
            level().addParticle(new NukeFxOptions(AwakenedParticles.WARP_MIST.get(), mistSize), getX() + offset.x, getY() + offset.y, getZ() + offset.z, pull.x, pull.y, pull.z);

            if (i % 2 == 0) {
                level().addParticle(ParticleTypes.PORTAL,
                    getX(), getY(), getZ(),
                    offset.x, offset.y, offset.z);
            }
        }

        level().playLocalSound(
            getX(), getY(), getZ(),
            SoundEvents.ENDERMAN_TELEPORT, SoundSource.AMBIENT,
            0.9F, 0.4F, false);
    }

    /**
     * A world-space offset on the portal's rim ellipse at
     * {@code radiusFrac}×scale, rotated by the portal's pitch and yaw.
     */
    private Vec3 portalRimOffset(double radiusFrac) {
        // A positive secondary x stands in as the ellipse ratio; otherwise 1.35 is used.
        float ellipse = secX > 0.0F ? secX : PORTAL_ELLIPSE;
        double a = random.nextDouble() * Math.PI * 2.0;
        double r = scale * radiusFrac;
        // The disc lies in local XY, stretched vertically by the ellipse ratio, with ±0.04 of
        // depth jitter.
        Vec3 local = new Vec3(
            Math.cos(a) * r,
            Math.sin(a) * r * ellipse,
            (random.nextDouble() - 0.5) * 0.08);
        float pitchRad = pitch * ((float) Math.PI / 180.0F);
        float yawRad = yaw * ((float) Math.PI / 180.0F);
        // Pitch is applied before yaw, so it tilts the disc about its own X axis before the disc
        // is turned.
        return local.xRot(-pitchRad).yRot(yawRad);
    }

    /**
     * Owner, dim, depth exemption and delay are not set here; their setters must be called
     * separately.
     */
    public void configure(Kind kind, float scale, Vec3 secondary, int lifetime, float intensity, int color, int color2, float yaw, float pitch) {
        this.kind = kind;
        this.scale = scale;
        this.secX = (float) secondary.x;
        this.secY = (float) secondary.y;
        this.secZ = (float) secondary.z;
        this.lifetime = lifetime;
        this.intensity = intensity;
        this.color = color;
        this.color2 = color2;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Kind kind() {
        return kind;
    }

    public float scale() {
        return scale;
    }

    /**
     * Builds a new vector from the stored floats on every call.
     */
    public Vec3 secondary() {
        return new Vec3(secX, secY, secZ);
    }

    /**
     * Packs an entity id into one secondary component. The components travel as floats, which hold
     * whole numbers exactly only up to 2^24, so the id's bits are carried as the float's bits instead.
     */
    public static double idToSecondary(int id) {
        return Float.intBitsToFloat(id);
    }

    /** The entity id packed by {@link #idToSecondary}. */
    public static int idFromSecondary(double packed) {
        return Float.floatToRawIntBits((float) packed);
    }

    public int color() {
        return color;
    }

    public int color2() {
        return color2;
    }

    public float intensity() {
        return intensity;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /** The player this effect belongs to (-1 unknown). */
    public int ownerId() {
        return ownerId;
    }

    public void setOwnerDim(float ownerDim) {
        this.ownerDim = Mth.clamp(ownerDim, 0.0F, 1.0F);
    }

    public float ownerDim() {
        return ownerDim;
    }

    public void setNoDepth(boolean noDepth) {
        this.noDepth = noDepth;
    }

    public boolean noDepth() {
        return noDepth;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int delay() {
        return delay;
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // The write order must match readExtraSpawnData field for field.
        buf.writeVarInt(kind.ordinal());
        buf.writeFloat(scale);
        buf.writeFloat(secX);
        buf.writeFloat(secY);
        buf.writeFloat(secZ);
        buf.writeFloat(intensity);
        buf.writeInt(color);
        buf.writeInt(color2);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeInt(ownerId);
        buf.writeBoolean(noDepth);
        buf.writeVarInt(delay);
        buf.writeFloat(ownerDim);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // An ordinal outside Kind's range throws here.
        kind = Kind.values()[buf.readVarInt()];
        scale = buf.readFloat();
        secX = buf.readFloat();
        secY = buf.readFloat();
        secZ = buf.readFloat();
        intensity = buf.readFloat();
        color = buf.readInt();
        color2 = buf.readInt();
        yaw = buf.readFloat();
        pitch = buf.readFloat();
        ownerId = buf.readInt();
        noDepth = buf.readBoolean();
        delay = buf.readVarInt();
        ownerDim = buf.readFloat();
    }
}
