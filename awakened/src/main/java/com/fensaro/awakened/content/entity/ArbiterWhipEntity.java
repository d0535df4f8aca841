package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.earth.StoneConstructEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The arbiter's chain: either a travelling whip that arcs to its aim point, a driven chain
 *  positioned by its owner, or a ROOT chain that rises from the ground, stands, and sinks.
 *  Server-authoritative position; the client lerps between tracked ticks, or follows a rider. */
public final class ArbiterWhipEntity extends Entity {
    /** Ticks the whip takes to fly from its launch point to its aim point. */
    public static final int TRAVEL_TICKS = 6;
    /** How long the struck end lingers at the aim point before it is discarded. */
    public static final int LINGER_TICKS = 14;
    /**
     * Peak lift at mid-flight, where sin(π/2) = 1. At launch and at arrival the lift is about
     * zero.
     */
    private static final double ARC_HEIGHT = 3.2;

    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(ArbiterWhipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_CHAIN_MODE =
            SynchedEntityData.defineId(ArbiterWhipEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_RIDE_ID =
            SynchedEntityData.defineId(ArbiterWhipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ROOT_STAND =
            SynchedEntityData.defineId(ArbiterWhipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SCRIPT =
            SynchedEntityData.defineId(ArbiterWhipEntity.class, EntityDataSerializers.INT);
    /** The driven-chain modes: from the yoke end, or ground-end-first. */
    public static final byte CHAIN_FROM_YOKE = 0;
    public static final byte CHAIN_FROM_GROUND = 1;
    public static final byte CHAIN_PENDULUM = 2;
    public static final byte CHAIN_REEL = 3;
    public static final byte CHAIN_SWEEP_HIGH = 4;

    /** ROOT stage lengths in ticks. */
    public static final int ROOT_RISE_TICKS = 4;
    public static final int ROOT_BREACH_TICKS = 2;
    public static final int ROOT_LINGER_TICKS = 12;
    public static final int ROOT_SINK_TICKS = 6;
    public static final int ROOT_SETTLE_TICKS = 3;
    /** Depth the root rises from, and the seated height above the burst point. */
    private static final double ROOT_DEPTH = 2.2;
    private static final double ROOT_HEIGHT = 2.9;
    /** How far past the seated height the burst heaves before it settles. */
    private static final double ROOT_OVERSHOOT = 0.45;
    /** A driven chain older than this is discarded rather than left stranded. */
    private static final int DRIVEN_MAX_LIFE = 400;
    /** Seat of a ridden chain: the rider's height times this (0.55 ≈ midriff). */
    public static final double RIDE_HEIGHT = 0.55;

    private Vec3 from = Vec3.ZERO;
    private Vec3 to = Vec3.ZERO;
    /** Client-side position history for render interpolation. */
    private Vec3 clientPrev;
    private Vec3 clientNow;
    private boolean driven;
    /** A ROOT chain: born below the burst point, rising to seated, standing, sinking. */
    private boolean root;
    /**
     * -1 means no early sink. sinkStart and sinkFromY live only on the server.
     */
    private int sinkStart = -1;
    private double sinkFromY;
    /** Solid roots grow a real collider so the standing root blocks movement. */
    private boolean solidRoot;
    /** The collider; dropped as soon as the root sinks or is removed. */
    private StoneConstructEntity collider;

    public ArbiterWhipEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With no physics and no gravity, every setPos lands exactly where it is placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Launch a travelling whip from {@code from} to {@code to}. */
    public void launch(ArbiterEntity owner, Vec3 from, Vec3 to) {
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.from = from;
        this.to = to;
        this.setPos(from);
    }

    /** Bind a driven chain to its owner: no travel, the owner positions it. */
    public void bindDriven(ArbiterEntity owner, Vec3 start, byte chainMode) {
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.entityData.set(DATA_CHAIN_MODE, chainMode);
        this.driven = true;
        this.setPos(start);
    }

    /** ROOT bars: a chain rising from {@code ROOT_DEPTH} below {@code burstPoint} to
     *  {@code ROOT_HEIGHT} above it, standing for {@code standTicks} before sinking.
     *  {@code solid} grows a collider at the seat. */
    public void launchRoot(ArbiterEntity owner, Vec3 burstPoint, int standTicks, boolean solid) {
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        this.entityData.set(DATA_CHAIN_MODE, CHAIN_FROM_GROUND);
        this.entityData.set(DATA_ROOT_STAND, standTicks);
        this.root = true;
        this.solidRoot = solid;
        this.from = burstPoint.add(0, -ROOT_DEPTH, 0);
        this.to = burstPoint.add(0, ROOT_HEIGHT, 0);
        this.setPos(from);
    }

    public int rootStandTicks() {
        return this.entityData.get(DATA_ROOT_STAND);
    }

    /** A root whose stand outlasts the default linger and that is not yet sinking. */
    public boolean isStandingRoot() {
        // The synced default stand equals ROOT_LINGER_TICKS, so a root left at the default never
        // counts as standing.
        return chainMode() == CHAIN_FROM_GROUND && rootStandTicks() > ROOT_LINGER_TICKS && !isSinkingRoot();
    }

    /** True once a root has been told to sink or its stand has run out. */
    public boolean isSinkingRoot() {
        // sinkStart is server-only, so on the client only the time test can be true.
        return chainMode() == CHAIN_FROM_GROUND && (sinkStart >= 0 || tickCount > ROOT_RISE_TICKS + rootStandTicks());
    }

    /** The chain mode the renderer uses (CHAIN_*). */
    public byte chainMode() {
        return this.entityData.get(DATA_CHAIN_MODE);
    }

    /** The driven chain's script duration, never below one tick. */
    public int scriptTicks() {
        return Math.max(1, this.entityData.get(DATA_SCRIPT));
    }

    public void setScriptTicks(int ticks) {
        this.entityData.set(DATA_SCRIPT, ticks);
    }

    /** Attach the chain to a rider: its render position follows the rider. */
    public void rideOn(Entity rider) {
        this.entityData.set(DATA_RIDE_ID, rider.getId());
    }

    private Entity rider() {
        int id = this.entityData.get(DATA_RIDE_ID);
        // -1, the synced default, means the chain is not ridden.
        return id < 0 ? null : level().getEntity(id);
    }

    /** The chain's position for rendering: a ridden chain follows its rider's current
     *  frame; other chains lerp between the tracked server ticks. */
    public Vec3 renderPosition(float partialTick) {
        Entity rider = rider();
        if (rider != null) {
            return rider.getPosition(partialTick).add(0, rider.getBbHeight() * RIDE_HEIGHT, 0);
        }
        // Falls back to the raw position until two client ticks have recorded history.
        return clientPrev != null && clientNow != null
                ? clientPrev.lerp(clientNow, partialTick)
                : position();
    }

    public ArbiterEntity owner() {
        return level().getEntity(this.entityData.get(DATA_OWNER_ID)) instanceof ArbiterEntity arbiter
                ? arbiter
                : null;
    }

    @Override
    public void tick() {
        super.tick();
        // The client only records position history. All movement is server-side.
        if (level().isClientSide()) {
            clientPrev = clientNow;
            clientNow = position();
            return;
        }
        // Roots outlive a dead owner; every chain is discarded once its lifetime runs out.
        int maxLife = driven ? DRIVEN_MAX_LIFE
                : root ? ROOT_RISE_TICKS + rootStandTicks() + ROOT_SINK_TICKS
                : TRAVEL_TICKS + LINGER_TICKS;
        ArbiterEntity owner = owner();
        // An owner missing from the level discards every chain. An owner that is dead but still
        // present discards everything except roots.
        if (owner == null || !owner.isAlive() && !root || tickCount > maxLife) {
            discard();
            return;
        }
        if (driven) {
            return; // the owner sets the position
        }
        if (root) {
            tickRoot();
            return;
        }
        // After the travel ticks the whip stays at its aim point until its linger runs out.
        if (tickCount <= TRAVEL_TICKS) {
            float t = tickCount / (float) TRAVEL_TICKS;
            Vec3 p = from.add(to.subtract(from).scale(t));
            setPos(p.x, p.y + Mth.sin(t * Mth.PI) * ARC_HEIGHT, p.z);
        }
    }

    /** Rise from depth to the surface, heave past the seated height, settle back to it,
     *  stand, then sink back to depth and discard. */
    private void tickRoot() {
        // to sits ROOT_HEIGHT above the burst point, so this is the burst point's height.
        double surface = to.y - ROOT_HEIGHT;
        double peak = to.y + ROOT_OVERSHOOT;
        int t = tickCount;
        int stand = rootStandTicks();
        if (sinkStart >= 0) {
            sink(t, sinkStart, sinkFromY);
        } else if (t <= ROOT_BREACH_TICKS) {
            // Ticks 1–2 rise linearly from depth to the surface.
            setPos(from.x, Mth.lerp(t / (double) ROOT_BREACH_TICKS, from.y, surface), from.z);
        } else if (t <= ROOT_RISE_TICKS) {
            // Ticks 3–4 rise with easing to ROOT_OVERSHOOT above the seat.
            double k = easeOutCubic((t - ROOT_BREACH_TICKS) / (double) (ROOT_RISE_TICKS - ROOT_BREACH_TICKS));
            setPos(from.x, Mth.lerp(k, surface, peak), from.z);
        } else if (t <= ROOT_RISE_TICKS + ROOT_SETTLE_TICKS) {
            // Ticks 5–7 ease back down to the seat. The settle branch wins over sinking, so a
            // stand shorter than 3 ticks starts its sink partway through.
            double k = easeOutCubic((t - ROOT_RISE_TICKS) / (double) ROOT_SETTLE_TICKS);
            setPos(from.x, Mth.lerp(k, peak, to.y), from.z);
        } else if (t > ROOT_RISE_TICKS + stand) {
            sink(t, ROOT_RISE_TICKS + stand, to.y);
            return;
        }
        tryHarden(t);
    }

    /** Solid roots grow their collider from the first tick after the rise, unless a living
     *  entity stands inside the shaft. */
    private void tryHarden(int t) {
        if (!solidRoot || collider != null || sinkStart >= 0
                || !(level() instanceof ServerLevel server)) {
            return;
        }
        // First attempt is on tick 5. A blocked attempt is retried on every later tick until the
        // root sinks.
        if (t < ROOT_RISE_TICKS + 1) {
            return;
        }
        // Width 0.45 and height 3.2 match the collider created below.
        float halfWidth = 0.45f / 2;
        Vec3 feet = new Vec3(from.x, to.y - ROOT_HEIGHT, from.z);
        AABB box = new AABB(
                feet.x - halfWidth, feet.y, feet.z - halfWidth,
                feet.x + halfWidth, feet.y + 3.2f, feet.z + halfWidth);
        if (!server.getEntities(this, box, entity -> entity instanceof LivingEntity
                && entity.isAlive() && !entity.isSpectator()).isEmpty()) {
            return; // don't seal anyone inside the collider
        }
        // Lifetime is stand + sink + 20 spare ticks. dropCollider removes it sooner.
        collider = StoneConstructEntity.collider(
                server, feet, 0.45f, 3.2f, rootStandTicks() + ROOT_SINK_TICKS + 20);
    }

    private void dropCollider() {
        if (collider != null) {
            collider.discard();
            collider = null;
        }
    }

    private void sink(int t, int since, double topY) {
        dropCollider();
        // Sounds only on the first sink tick, and only if the root's top is still above the
        // surface.
        if (t == since + 1 && topY > to.y - ROOT_HEIGHT) {
            Fx.sound(level(), position(), SoundEvents.CHAIN_STEP,
                    SoundSource.HOSTILE, 1.0f, 0.6f);
        }
        // Squared k eases the sink in. Example: halfway through a 6-tick sink it has covered a
        // quarter of the drop.
        double k = Math.min(1.0, (t - since) / (double) ROOT_SINK_TICKS);
        setPos(from.x, Mth.lerp(k * k, topY, from.y), from.z);
        if (k >= 1.0) {
            discard();
        }
    }

    /** Start sinking a root early from its current height. */
    public void sinkRoot() {
        // The client has no sinkStart state, so early sinks are started only on the server.
        if (!root || sinkStart >= 0 || level().isClientSide()) {
            return;
        }
        // A root already past its stand is sinking on its own; leave it alone.
        if (tickCount > ROOT_RISE_TICKS + rootStandTicks()) {
            return;
        }
        sinkStart = tickCount;
        // Sinking starts from the current height, so a root cut off mid-rise goes down from where
        // it is.
        sinkFromY = getY();
        dropCollider();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Any removal, not only a sink, takes the collider with it.
        dropCollider();
        super.remove(reason);
    }

    private static double easeOutCubic(double t) {
        double u = 1.0 - Mth.clamp(t, 0.0, 1.0);
        return 1.0 - u * u * u;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Chains are never written to disk, which is why the save methods are empty.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_CHAIN_MODE, CHAIN_FROM_YOKE);
        builder.define(DATA_RIDE_ID, -1);
        builder.define(DATA_SCRIPT, 4);
        // Matches ROOT_LINGER_TICKS.
        builder.define(DATA_ROOT_STAND, 12);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}
}
