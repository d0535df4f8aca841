/*
 * Implements a thrown water lance that flies under gravity and drag, hits living things along each
 * tick's path, and sticks in blocks, where it lingers and then disappears. The server decides
 * everything that matters. launch syncs the initial velocity, gravity and game time so that a
 * client copy can replay the flight it missed in catchUp. land sets the stuck flag and hit face,
 * and clients react to them in onSyncedDataUpdated. Each tick either advances the flight (clip
 * past leaves, strike, then land or spent) or runs tickStuck. The style byte packs charge, the wet
 * flag and the arm choice, and it scales every effect.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HydroLance extends Projectile {
    /**
     * The flag bits sit above the four charge bits packed by style(), so charge values 0..15 never
     * overlap them.
     */
    public static final int STYLE_WET = 1 << 4;
    public static final int STYLE_LEFT_ARM = 1 << 5;
    /**
     * land moves the lance back by this distance along its facing, and contact() moves forward by
     * the same amount, so the point meets the wall.
     */
    public static final float STUCK_BACKOFF = 0.3f;
    /**
     * Ticks a stuck lance remains, and also the span over which drained() rises from 0 to 1.
     */
    public static final int LINGER_TICKS = 16;

    /**
     * Written once at launch; clients read the charge and flags from it for particles and drain
     * length.
     */
    private static final EntityDataAccessor<Byte> DATA_STYLE = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.BYTE);
    /**
     * Only land() sets this to true; clients switch to stuck behaviour when it arrives.
     */
    private static final EntityDataAccessor<Boolean> DATA_STUCK = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.BOOLEAN);
    /**
     * Gravity, launch velocity and launch game time are synced so catchUp can replay the same
     * per-tick update the server ran.
     */
    private static final EntityDataAccessor<Float> DATA_GRAVITY = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_X = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Y = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LAUNCH_Z = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LAUNCH_TIME = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.INT);
    /** Face the lance is stuck in; -1 while it is still in flight */
    private static final EntityDataAccessor<Byte> DATA_FACE = SynchedEntityData.defineId(HydroLance.class, EntityDataSerializers.BYTE);

    /** Base length of the drain line below the point. */
    private static final double DRAIN_TAP = 1.2;
    /** Extra drain length at full charge. */
    private static final double DRAIN_FULL_EXTRA = 0.8;
    private static final int DRAIN_REACH_TICKS = 6;

    /** Per-tick velocity drag. */
    private static final double DRAG = 0.995;
    /** Distance a lance may travel before it is discarded. */
    public static final double RANGE = 128.0;
    /** Most ticks a client replays when catching up to the launch. */
    private static final int MAX_CATCH_UP = 200;

    /**
     * The combat values are set only by launch and are never synced; only the server's strike
     * reads them.
     */
    private float damage;
    private double knock;
    /**
     * Entities this lance may still hit; strike decrements it per hit, and at zero the server tick
     * calls spent.
     */
    private int pierce;
    /**
     * Distance budget, reduced by each tick's step length on the server; the lance is discarded
     * once it reaches zero.
     */
    private double remaining = RANGE;
    /**
     * Entity ids already struck, so a target that overlaps several tick segments is hit only once.
     */
    private final Set<Integer> hit = new HashSet<>();
    /**
     * Running count, across the whole flight, of struck entities that Foes.counts accepted;
     * skewerPaid makes the feat at three pay only once.
     */
    private int speared;
    private boolean skewerPaid;

    /** Linger countdown; -1 while flying. */
    private int linger = -1;
    /** Where the point hit the wall. */
    private Vec3 landedAt;
    /** Client tick count when the stuck flag arrived; {@code < 0} while flying */
    private int stuckAt = -1;
    /** Client copy hit a wall and stopped before the server's stuck flag arrived. */
    private boolean clientStopped;
    /** Flight ticks skipped by catch-up */
    private int ageOffset;
    /**
     * Cached drop from the point to the block below, measured by drainLength; negative means not
     * yet measured.
     */
    private float drainDrop = -1f;

    /**
     * Leaves pierce at 0 unless launch fills it in, so a lance built only through this constructor
     * strikes nothing and the server tick treats it as spent.
     */
    public HydroLance(EntityType<? extends HydroLance> type, Level level) {
        super(type, level);
    }

    /** Spawns a lance; the launch velocity and time are synced so clients can replay the flight. */
    public static HydroLance launch(ServerPlayer owner, Vec3 from, Vec3 velocity,
                                    double gravity, float damage, double knock, int pierce, int style) {
        var lance = new HydroLance(AwakenedEntities.HYDRO_LANCE.get(), owner.level());
        lance.setOwner(owner);
        lance.setPos(from.x, from.y, from.z);
        lance.setDeltaMovement(velocity);
        // Aims the rotation along the velocity before the previous rotation is copied below.
        lance.face(velocity);
        // Start without interpolating from a zero rotation
        lance.yRotO = lance.getYRot();
        lance.xRotO = lance.getXRot();
        lance.damage = damage;
        lance.knock = knock;
        lance.pierce = pierce;
        // All synced fields are set before addFreshEntity, so a client's first copy already
        // carries them.
        lance.entityData.set(DATA_STYLE, (byte) style);
        lance.entityData.set(DATA_GRAVITY, (float) gravity);
        lance.entityData.set(DATA_LAUNCH_X, (float) velocity.x);
        lance.entityData.set(DATA_LAUNCH_Y, (float) velocity.y);
        lance.entityData.set(DATA_LAUNCH_Z, (float) velocity.z);
        // Stored as an int; catchUp casts the client's game time the same way before subtracting.
        lance.entityData.set(DATA_LAUNCH_TIME, (int) owner.level().getGameTime());
        owner.level().addFreshEntity(lance);
        return lance;
    }

    /** Pack a charge (0..1), the wet flag and arm choice into one wire byte. */
    public static int style(float charge, boolean wet, boolean leftArm) {
        // Quantizes the charge to 16 steps: charge 0.5 gives round(7.5) = 8, and the clamp keeps
        // out-of-range charges within 0..15.
        int q = Mth.clamp(Math.round(charge * 15f), 0, 15);
        // For example, charge 1, wet, right arm gives 15 | 16 = 31; the highest possible value,
        // 63, fits the byte cast in launch.
        return q | (wet ? STYLE_WET : 0) | (leftArm ? STYLE_LEFT_ARM : 0);
    }

    /** Charge 0..1 stored in the low four bits of the style. */
    public static float charge(int style) {
        // Reads only the low four bits, so the flags never affect the charge; 8 maps back to 8/15
        // ≈ 0.533.
        return (style & 15) / 15f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // DATA_FACE starts at -1, so wallFace reads null until land writes a real face.
        builder.define(DATA_STYLE, (byte) 0);
        builder.define(DATA_STUCK, false);
        builder.define(DATA_GRAVITY, 0.02f);
        builder.define(DATA_LAUNCH_X, 0f);
        builder.define(DATA_LAUNCH_Y, 0f);
        builder.define(DATA_LAUNCH_Z, 0f);
        builder.define(DATA_LAUNCH_TIME, 0);
        builder.define(DATA_FACE, (byte) -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only client copies react; the server writes these values itself.
        if (!level().isClientSide()) return;
        // Any of the four launch fields arriving triggers catchUp. tickCount <= 1 limits this to a
        // freshly spawned copy, and repeated calls recompute from the same synced values.
        if (DATA_LAUNCH_X.equals(key) || DATA_LAUNCH_Y.equals(key)
                || DATA_LAUNCH_Z.equals(key) || DATA_LAUNCH_TIME.equals(key)) {
            // A freshly spawned client copy replays the flight since launch
            if (!isStuck() && tickCount <= 1) catchUp();
        } else if (DATA_STUCK.equals(key) && isStuck() && stuckAt < 0) {
            // The server's flag replaces the client's own stop. stuckAt records the arrival tick
            // as the start of drained(), and the stuckAt < 0 check makes this run once.
            clientStopped = false;
            stuckAt = tickCount;
            setDeltaMovement(Vec3.ZERO);
        }
    }

    /** Advance the launch velocity by the ticks elapsed since the server launched the lance. */
    private void catchUp() {
        // Clamps to 0..MAX_CATCH_UP so a clock mismatch can't go negative and a long lag can't
        // loop endlessly. For example, launch at 1000 and client time 1004 run four
        // gravity-then-drag steps, the same order tick uses.
        int elapsed = Mth.clamp((int) level().getGameTime() - entityData.get(DATA_LAUNCH_TIME), 0, MAX_CATCH_UP);
        double g = entityData.get(DATA_GRAVITY);
        Vec3 v = new Vec3(entityData.get(DATA_LAUNCH_X), entityData.get(DATA_LAUNCH_Y), entityData.get(DATA_LAUNCH_Z));
        for (int i = 0; i < elapsed; i++) v = v.add(0, -g, 0).scale(DRAG);
        setDeltaMovement(v);
        // For example, 4 elapsed ticks give ageOffset 3, while 0 or 1 give 0.
        ageOffset = Math.max(0, elapsed - 1);
    }

    /** Flight age for rendering, including the ticks skipped by catch-up (see {@link #ageOffset}). */
    public float flightAge(float partialTick) {
        return tickCount + ageOffset + partialTick;
    }

    public int style() {
        return entityData.get(DATA_STYLE);
    }

    public boolean isStuck() {
        return entityData.get(DATA_STUCK);
    }

    /** Horizontal face it's stuck in, else {@code null}. */
    public Direction wallFace() {
        // Returns null both for -1 and for UP or DOWN faces, so lances in floors or ceilings get
        // no drain line and no wall particles.
        int id = entityData.get(DATA_FACE);
        Direction face = id < 0 ? null : Direction.from3DDataValue(id);
        return face != null && face.getAxis().isHorizontal() ? face : null;
    }

    /** Position of the lance's point. */
    public Vec3 contact(float partialTick) {
        // Steps STUCK_BACKOFF forward along the facing, undoing land's pull-back, so once stuck
        // this is the exact hit point.
        return getPosition(partialTick).add(Vec3.directionFromRotation(getXRot(), getYRot()).scale(STUCK_BACKOFF));
    }

    /**
     * Length of the drain line below the point, capped by the distance down to the nearest block.
     * The drop is measured once and cached.
     */
    public float drainLength() {
        Direction face = wallFace();
        if (face == null) return 0f;
        // Charge 1 gives 1.2 + 0.8 = 2.0 blocks; charge 0 gives 1.2.
        double reach = DRAIN_TAP + charge(style()) * DRAIN_FULL_EXTRA;
        if (drainDrop < 0f) {
            // Nudged 0.08 out along the face normal so the downward ray runs in front of the wall,
            // not inside the block.
            Vec3 from = contact(1f).add(face.getStepX() * 0.08, 0, face.getStepZ() * 0.08);
            BlockHitResult down = level().clip(new ClipContext(from, from.add(0, -reach, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Stores the measured gap on a hit, or else the full reach. The min below caps the
            // line: a floor 0.7 below with reach 2.0 gives 0.7.
            drainDrop = (float) (down.getType() == HitResult.Type.BLOCK ? from.y - down.getLocation().y : reach);
        }
        return (float) Math.min(reach, drainDrop);
    }

    /** Drain progress 0..1 since the lance stuck; {@code 0} while it is still flying. */
    public float drained(float partialTick) {
        if (stuckAt < 0) return 0f;
        // For example, 8 ticks after stuckAt with partialTick 0 gives 8/16 = 0.5; it holds at 1
        // after LINGER_TICKS.
        return Mth.clamp((tickCount - stuckAt + partialTick) / LINGER_TICKS, 0f, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        // clientStopped keeps a client copy that already hit the wall still until the server's
        // stuck flag arrives.
        if (isStuck() || clientStopped) {
            tickStuck();
            return;
        }
        var level = level();
        // Gravity first, then drag, matching catchUp's replay; the new velocity is used for this
        // tick's move.
        Vec3 vel = getDeltaMovement().add(0, -entityData.get(DATA_GRAVITY), 0).scale(DRAG);
        double step = vel.length();
        var server = level instanceof ServerLevel s ? s : null;
        // Only the server removes lances, when the speed is near zero or the range is used up;
        // client copies go when the server's removal reaches them.
        if (server != null && (step <= 1.0e-4 || remaining <= 0)) {
            discard();
            return;
        }

        Vec3 pos = position();
        // Unit direction, falling back to +Z when the step is too small to normalize.
        Vec3 dir = step > 1.0e-6 ? vel.scale(1 / step) : new Vec3(0, 0, 1);
        Vec3 next = pos.add(vel);
        // Removed below the build floor or when the next position lies in a chunk that isn't
        // ticking entities.
        if (server != null && (next.y < level.getMinY()
                // Don't fly into chunks that aren't ticking entities
                || !server.isPositionEntityTicking(BlockPos.containing(next)))) {
            discard();
            return;
        }

        // Leaves are passed through. A wall hit shortens this tick's move to the hit point before
        // strike, so entities beyond the wall are not reached.
        BlockHitResult clip = clipPastLeaves(level, pos, next, dir);
        boolean wall = clip.getType() == HitResult.Type.BLOCK;
        if (wall) next = clip.getLocation();

        // Entity strikes are decided on the server only
        if (server != null && getOwner() instanceof ServerPlayer owner) strike(server, owner, pos, next, dir);

        // Position, velocity and facing update on both sides, so the client copy follows the
        // server's path.
        setPos(next.x, next.y, next.z);
        setDeltaMovement(vel);
        face(vel);

        if (server == null) {
            // Client copy stops at the wall and waits for the server's stuck flag
            if (wall) {
                // The client only stops here; the stuck pose, face and linger all come from the
                // server's land.
                clientStopped = true;
                setDeltaMovement(Vec3.ZERO);
            } else {
                spray(dir);
            }
            return;
        }
        // A wall landing takes priority over running out of pierces. spent is checked before
        // range, so a lance whose last pierce just hit still splashes.
        remaining -= step;
        if (wall) land(server, next, clip.getDirection());
        else if (pierce <= 0) spent(server, next, dir);
        else if (remaining <= 0) discard();
    }

    /** Trailing splash particles; wet lances add bubbles. */
    private void spray(Vec3 dir) {
        Level level = level();
        // The trail grows with charge, from 1.7 to 2.4. Splashes land 60–100% of it behind the
        // lance; wet bubbles can land anywhere along it every other tick.
        double len = 1.7 + charge(style()) * 0.7;
        int n = 1 + random.nextInt(2);
        for (int i = 0; i < n; i++) {
            Vec3 p = position().subtract(dir.scale(len * (0.6 + 0.4 * random.nextDouble())));
            level.addParticle(ParticleTypes.SPLASH, p.x, p.y, p.z, 0, 0, 0);
        }
        if ((style() & STYLE_WET) != 0 && tickCount % 2 == 0) {
            Vec3 p = position().subtract(dir.scale(len * random.nextDouble()));
            level.addParticle(ParticleTypes.BUBBLE_POP, p.x, p.y, p.z, 0, 0, 0);
        }
    }

    private void tickStuck() {
        // The server counts linger down and discards the lance; clients only draw particles.
        if (level() instanceof ServerLevel server) {
            // The puddle forms a few ticks after landing
            if (linger == LINGER_TICKS - DRAIN_REACH_TICKS) drainPuddle(server);
            // Post-decrement: starting from 16, the lance stays for 17 stuck ticks. The puddle
            // check matches at 10, which is the seventh stuck tick.
            if (linger-- <= 0) discard();
            return;
        }
        if (random.nextInt(3) == 0) {
            // Places drips 0.4 to 1.4 behind the point along the facing, on the shaft that sticks
            // out of the wall.
            Vec3 back = Vec3.directionFromRotation(getXRot(), getYRot()).scale(-0.4 - random.nextDouble());
            Vec3 p = position().add(back);
            level().addParticle(ParticleTypes.DRIPPING_WATER, p.x, p.y, p.z, 0, 0, 0);
        }
        // Water running down the wall below the point
        Direction wall = wallFace();
        if (wall != null && random.nextInt(2) == 0) {
            Vec3 p = contact(1f).add(wall.getStepX() * 0.08, -0.05, wall.getStepZ() * 0.08);
            level().addParticle(ParticleTypes.FALLING_WATER, p.x, p.y, p.z, 0, 0, 0);
        }
    }

    /** Puts a puddle on the ground below a lance stuck in a wall. */
    private void drainPuddle(ServerLevel level) {
        Direction wall = wallFace();
        // landedAt is set only by land on the server, and floor or ceiling faces read as null, so
        // only wall lances leave this puddle.
        if (wall == null || landedAt == null) return;
        float charge = charge(style());
        Vec3 from = landedAt.add(wall.getStepX() * 0.08, 0, wall.getStepZ() * 0.08);
        // Reaches 0.3 further than drainLength's line; charge 1 gives 2.3.
        double reach = DRAIN_TAP + charge * DRAIN_FULL_EXTRA + 0.3;
        BlockHitResult down = level.clip(new ClipContext(from, from.add(0, -reach, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Only a hit on the top face of a block gets a puddle.
        if (down.getType() != HitResult.Type.BLOCK || down.getDirection() != Direction.UP) return;
        boolean wet = (style() & STYLE_WET) != 0;
        // The puddle sits 0.25 out from the wall and 0.01 above the ground.
        Vec3 at = down.getLocation().add(wall.getStepX() * 0.25, 0.01, wall.getStepZ() * 0.25);
        HydroFx.puddle(level, at, new Vec3(0, 1, 0), 0.4 + charge * 0.3, 22, wet);
        Fx.burst(level, ParticleTypes.SPLASH, at, 5, 0.2, 0.05);
    }

    // === Linear strikes ===================================================

    /** Hits every living thing along the segment, nearest first, once each, up to the pierce count. */
    private void strike(ServerLevel level, ServerPlayer owner, Vec3 pos, Vec3 next, Vec3 dir) {
        // A lance with no pierces left strikes nothing more.
        if (pierce <= 0) return;
        // The box around the tick's segment is padded so that near-miss entities become
        // candidates; the exact test follows.
        var search = new AABB(pos, next).inflate(0.6);
        var along = new ArrayList<LivingEntity>();
        for (var e : level.getEntitiesOfClass(LivingEntity.class, search, c ->
                c != owner && c.isAlive() && !hit.contains(c.getId()) && Harm.allowed(owner, c))) {
            // Keeps only entities whose enlarged box the segment actually crosses.
            if (e.getBoundingBox().inflate(0.3).clip(pos, next).isPresent()) along.add(e);
        }
        // Sorted nearest first, so a limited pierce hits the front targets: pierce 1 with two
        // targets in line hits only the closer one.
        along.sort(Comparator.comparingDouble(e -> e.distanceToSqr(pos)));

        boolean wet = (style() & STYLE_WET) != 0;
        float charge = charge(style());
        boolean foeStruck = false;
        for (var e : along) {
            if (pierce <= 0) break;
            Hydro.hit(owner, e, damage);
            e.knockback(knock, -dir.x, -dir.z);
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            HydroFx.splash(level, at, dir.scale(-1), 0.35 + charge * 0.3, wet);
            HydroFx.impactRing(level, at.add(dir.scale(0.5)), dir, 0.5 + charge * 0.4, wet);
            HydroFx.droplets(level, at, 20, 0.45, wet);
            HydroFx.sound(level, at, SoundEvents.GENERIC_SPLASH, 0.7f, 0.9f);
            // Only a full charge (a stored 15 of 15) reaches this.
            if (charge >= 0.99f) Fx.shake(level, at, 6, 0.06f, 0, 3);

            // Heard only by the owner as hit feedback, pitched lower for wet lances.
            Fx.soundOnlyFor(owner, owner.getEyePosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.6f, wet ? 0.9f : 1.25f);

            hit.add(e.getId());
            // Every struck entity uses up a pierce, but only those Foes.counts accepts count
            // toward mastery and the skewer feat.
            if (Foes.counts(owner, e)) {
                speared++;
                foeStruck = true;
            }
            pierce--;
        }
        // Awards mastery at most once per tick, however many foes this segment hit.
        if (foeStruck) MasterySystem.award(owner, MasteryReason.HIT);
        if (!skewerPaid && speared >= 3) {
            QuestSystem.feat(owner, "hydro_skewer");
            skewerPaid = true;
        }
    }

    private void land(ServerLevel level, Vec3 at, Direction face) {
        // The unit normal of the hit face orients the splash, ring and puddle.
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        float charge = charge(style());
        boolean wet = (style() & STYLE_WET) != 0;
        HydroFx.splash(level, at, normal, 0.45 + charge * 0.45, wet);
        HydroFx.impactRing(level, at.add(normal.scale(0.03)), normal, 0.8 + charge * 0.9, wet);
        // Landing on top of a block leaves a puddle
        if (face == Direction.UP) HydroFx.puddle(level, at.add(0, 0.01, 0), normal, 0.55 + charge * 0.5, 26, wet);
        HydroFx.sound(level, at, SoundEvents.TRIDENT_HIT_GROUND, 0.5f, 1.4f);
        // Pull the lance back so its point sits at the hit location
        Vec3 back = at.subtract(Vec3.directionFromRotation(getXRot(), getYRot()).scale(STUCK_BACKOFF));
        setPos(back.x, back.y, back.z);
        landShake(level, at, charge);
        setDeltaMovement(Vec3.ZERO);
        // Starts the countdown that tickStuck runs down and that drainPuddle waits on.
        linger = LINGER_TICKS;
        // Holds the wall hit point before the pull-back; drainPuddle casts down from here.
        landedAt = at;
        // These two synced writes make clients stop, start drained() and draw the wall drain.
        entityData.set(DATA_FACE, (byte) face.get3DDataValue());
        entityData.set(DATA_STUCK, true);
    }

    /** Screen shake on impact for lances charged above half. */
    private static void landShake(ServerLevel level, Vec3 at, float charge) {
        // Of the sixteen charge steps, only 8/15 and above pass the strict > 0.5.
        if (charge > 0.5f) Fx.shake(level, at, 10, 0.05f + 0.1f * charge, 0, 6);
    }

    /** A lance that has used up its pierces splashes and disappears. */
    private void spent(ServerLevel level, Vec3 at, Vec3 dir) {
        boolean wet = (style() & STYLE_WET) != 0;
        float charge = charge(style());
        // Splashes back toward where the lance came from.
        HydroFx.splash(level, at, dir.scale(-1), 0.4 + charge * 0.4, wet);
        landShake(level, at, charge);
        discard();
    }

    private void face(Vec3 v) {
        // Yaw is atan2(-x, z) and pitch is atan2(-y, horizontal). Velocity (0, 0, 1) gives yaw 0
        // and pitch 0; straight down gives pitch 90.
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // A near-zero vector keeps the previous rotation instead of snapping to yaw 0.
        if (h < 1.0e-6 && Math.abs(v.y) < 1.0e-6) return;
        setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(-v.y, h)));
    }

    /** First block hit that isn't leaves; leaves are stepped through, up to eight times. */
    private BlockHitResult clipPastLeaves(Level level, Vec3 from, Vec3 to, Vec3 dir) {
        Vec3 start = from;
        // Each leaf hit restarts the clip 0.05 past it along dir; after eight leaf hits in a row
        // the move counts as a miss that reaches the target point.
        for (int i = 0; i < 8; i++) {
            BlockHitResult hit = level.clip(new ClipContext(start, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.BLOCK
                    || !level.getBlockState(hit.getBlockPos()).is(BlockTags.LEAVES)) return hit;
            start = hit.getLocation().add(dir.scale(0.05));
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    // === Plumbing =========================================================

    @Override
    public boolean isPickable() {
        // Excluded from pick rays, so it can't be targeted or interacted with.
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        // Flowing fluid doesn't push it, so its path stays the one catchUp replays.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Never changes dimension through portals.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not written to saves, so a lance does not persist across unload or restart.
        return false;
    }
}
