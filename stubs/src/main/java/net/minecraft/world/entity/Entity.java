/*
 * Keeps position, motion, rotation, riding, tags and removal in plain fields, with a simplified
 * tick and block collision, and differs from the host's Entity where noted below.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Stand-in for net.minecraft.world.entity.Entity, the host's class of that name: keeps position, motion, rotation, riding, tags and removal. */
public class Entity implements IAttachmentHolder {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    protected final RandomSource random = RandomSource.create();
    private Level level;
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 motion = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround, noGravity, sprinting, shiftKey, invulnerable, invisible, customNameVisible;
    private int fireTicks, ticksFrozen;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private Pose pose = Pose.STANDING;
    private EntityDimensions resized;
    private Collection<ItemEntity> capturedDrops;
    public int tickCount, invulnerableTime;
    public boolean hurtMarked, noPhysics, hasImpulse, horizontalCollision, verticalCollision, verticalCollisionBelow;
    public double xo, yo, zo, xOld, yOld, zOld, fallDistance;
    public float yRotO, xRotO;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder data = new SynchedEntityData.Builder();
        defineSynchedData(data);
        entityData = data.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    protected void readAdditionalSaveData(ValueInput in) {}
    protected void addAdditionalSaveData(ValueOutput out) {}
    /** The entity's saved data without its type id: its UUID and rotation, then its own data. */
    public void saveWithoutId(ValueOutput out) {
        out.store("UUID", UUIDUtil.CODEC, uuid);
        out.putFloat("YRot", yRot);
        out.putFloat("XRot", xRot);
        addAdditionalSaveData(out);
    }
    /** Reads back what saveWithoutId wrote. */
    public void load(ValueInput in) {
        in.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        setYRot(in.getFloatOr("YRot", yRot));
        setXRot(in.getFloatOr("XRot", xRot));
        readAdditionalSaveData(in);
    }
    public ProblemReporter.PathElement problemPath() { return uuid::toString; }
    public HolderLookup.Provider registryAccess() { return level.registryAccess(); }

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public RandomSource getRandom() { return random; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /**
     * Unlike the host's Entity, whose tick runs baseTick, this tick never calls baseTick (empty
     * here) and itself counts down the fire and invulnerability timers.
     */
    public void tick() {
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
        if (fireTicks > 0) fireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
    }
    public void baseTick() {}
    /** Whether this side moves the entity: the server its own entities, the client only its local player. */
    public boolean isControlledByLocalInstance() { return !level.isClientSide(); }

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public double getEyeY() { return y + getEyeHeight(); }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPosLegacy() { return BlockPos.containing(x, y - 0.2, z); }
    public Vec3 getPosition(float pt) { return new Vec3(xo + (x - xo) * pt, yo + (y - yo) * pt, zo + (z - zo) * pt); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public void setOldPosAndRot() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); setYRot(yRot); setXRot(xRot); setOldPosAndRot();
    }
    public void snapTo(Vec3 p) { snapTo(p.x, p.y, p.z); }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    /**
     * Moves by the given amount, stopped block by block at the solid blocks in the way (their collision boxes), then
     * sets the collision flags and onGround, builds or lands the fall, and stops the motion along a blocked axis.
     */
    public void move(MoverType type, Vec3 by) {
        if (noPhysics) { setPos(x + by.x, y + by.y, z + by.z); return; }
        // The MoverType is ignored, there is no step-up onto low blocks, and each block shape
        // counts as its whole bounding box; the host also clips along the larger of x and z first,
        // while this always clips x before z.
        Vec3 done = collide(by);
        setPos(x + done.x, y + done.y, z + done.z);
        boolean hitX = Math.abs(done.x - by.x) > 1e-7, hitZ = Math.abs(done.z - by.z) > 1e-7;
        horizontalCollision = hitX || hitZ;
        verticalCollision = Math.abs(done.y - by.y) > 1e-7;
        verticalCollisionBelow = verticalCollision && by.y < 0;
        setOnGround(verticalCollisionBelow);
        BlockPos on = getOnPosLegacy();
        checkFallDamage(done.y, onGround, level.getBlockState(on), on);
        if (hitX || hitZ) motion = new Vec3(hitX ? 0 : motion.x, motion.y, hitZ ? 0 : motion.z);
        if (verticalCollision) motion = new Vec3(motion.x, 0, motion.z);
    }
    /**
     * The relative set and resetCamera are ignored here, so every coordinate and angle is taken as
     * absolute, unlike the host, which adds the relative ones to the current values.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> rel, float yRot, float xRot, boolean resetCamera) {
        if (level != this.level && !changeLevel(level)) return false;
        snapTo(x, y, z, yRot, xRot);
        return true;
    }
    public Entity teleport(TeleportTransition t) {
        teleportTo(t.newLevel(), t.position().x, t.position().y, t.position().z, t.relatives(), t.yRot(), t.xRot(), false);
        setDeltaMovement(t.deltaMovement());
        t.postTeleportTransition().onTransition(this);
        return this;
    }
    /** Moves to another level, as a dimension change does: leaves this one, joins that one (a cancelled join keeps it here); a player's change is posted. */
    private boolean changeLevel(ServerLevel to) {
        Level from = level;
        from.leave(this, true);
        if (!to.addFreshEntity(this)) {
            level = from;
            from.addFreshEntity(this);
            return false;
        }
        if (this instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, from.dimension(), to.dimension()));
        return true;
    }
    public static Vec3 collideBoundingBox(Entity e, Vec3 move, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> solid = new ArrayList<>();
        for (VoxelShape s : shapes) if (!s.isEmpty()) solid.add(s.bounds());
        if (level != null) solid.addAll(level.blockBoxes(box.expandTowards(move)));
        return collide(box, move, solid);
    }
    /** The movement left once the solid blocks around stop it: up/down first, then along x and z. */
    protected Vec3 collide(Vec3 by) { return by.lengthSqr() == 0 ? by : collideBoundingBox(this, by, getBoundingBox(), level, List.of()); }
    private static Vec3 collide(AABB box, Vec3 by, List<AABB> solid) {
        double dy = by.y, dx = by.x, dz = by.z;
        for (AABB s : solid) dy = clip(dy, box.minY, box.maxY, s.minY, s.maxY, overlaps(box.minX, box.maxX, s.minX, s.maxX) && overlaps(box.minZ, box.maxZ, s.minZ, s.maxZ));
        box = box.move(0, dy, 0);
        for (AABB s : solid) dx = clip(dx, box.minX, box.maxX, s.minX, s.maxX, overlaps(box.minY, box.maxY, s.minY, s.maxY) && overlaps(box.minZ, box.maxZ, s.minZ, s.maxZ));
        box = box.move(dx, 0, 0);
        for (AABB s : solid) dz = clip(dz, box.minZ, box.maxZ, s.minZ, s.maxZ, overlaps(box.minY, box.maxY, s.minY, s.maxY) && overlaps(box.minX, box.maxX, s.minX, s.maxX));
        return new Vec3(dx, dy, dz);
    }
    private static boolean overlaps(double min, double max, double sMin, double sMax) { return max > sMin + 1e-7 && min < sMax - 1e-7; }
    /** How far a box spanning min..max gets along one axis before the solid box sMin..sMax stops it. */
    private static double clip(double d, double min, double max, double sMin, double sMax, boolean across) {
        if (!across) return d;
        if (d > 0 && max <= sMin + 1e-7) return Math.min(d, sMin - max);
        if (d < 0 && min >= sMax - 1e-7) return Math.max(d, sMax - min);
        return d;
    }
    /** The fall builds while going down and lands on the ground (causeFallDamage with the whole distance fallen). */
    protected void checkFallDamage(double dy, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        if (dy < 0) fallDistance -= dy;
        if (onGround) {
            if (fallDistance > 0 && level instanceof ServerLevel) causeFallDamage(fallDistance, 1f, damageSources().fall());
            resetFallDistance();
        }
    }
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }
    /** Adds the input, turned by the yaw (x left, z forward) and scaled to the given speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1e-7) return;
        Vec3 v = (len > 1 ? input.normalize() : input).scale(speed);
        double s = Math.sin(Math.toRadians(yRot)), c = Math.cos(Math.toRadians(yRot));
        motion = motion.add(v.x * c - v.z * s, v.y, v.z * c + v.x * s);
    }
    /** A passenger's tick: its own tick, then its vehicle places it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }
    /** Seats the passenger on top of this entity. */
    public void positionRider(Entity passenger) { passenger.setPos(x, y + getBbHeight() * 0.75, z); }
    public HitResult pick(double range, float pt, boolean fluids) {
        Vec3 eye = getEyePosition(pt);
        return level.clip(new ClipContext(eye, eye.add(getViewVector(pt).scale(range)), ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getDeltaMovement() { return motion; }
    public void setDeltaMovement(Vec3 v) { motion = v; }
    public void setDeltaMovement(double x, double y, double z) { motion = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { motion = motion.add(x, y, z); hasImpulse = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public Vec3 getKnownMovement() { return motion; }
    public double getGravity() { return noGravity ? 0 : getDefaultGravity(); }
    protected double getDefaultGravity() { return 0; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public void resetFallDistance() { fallDistance = 0; }
    public InterpolationHandler getInterpolation() { return null; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    public float getViewYRot(float pt) { return pt == 1f ? yRot : yRotO + (yRot - yRotO) * pt; }
    public float getViewXRot(float pt) { return pt == 1f ? xRot : xRotO + (xRot - xRotO) * pt; }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float pt) { return calculateViewVector(getViewXRot(pt), getViewYRot(pt)); }
    public Vec3 getUpVector(float pt) { return calculateViewVector(getViewXRot(pt) - 90f, getViewYRot(pt)); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public Direction getDirection() {
        return switch (Math.floorMod(Math.round(yRot / 90f), 4)) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
    }

    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.scalable(0.6f, 1.8f) : type.getDimensions(); }
    public float getBbWidth() { return dimensions().width(); }
    public float getBbHeight() { return dimensions().height(); }
    public float getEyeHeight() { return dimensions().eyeHeight(); }
    /** The size for the pose, as EntityEvent.Size last changed it (at the last refresh). */
    private EntityDimensions dimensions() { return resized != null ? resized : getDimensions(pose); }
    public void refreshDimensions() {
        EntityDimensions size = getDimensions(pose), posted = NeoForge.EVENT_BUS.post(new EntityEvent.Size(this, pose, size)).getNewSize();
        resized = posted.equals(size) ? null : posted;
    }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getEyePosition(float pt) { return getPosition(pt).add(0, getEyeHeight(), 0); }
    public AABB getBoundingBox() { return dimensions().makeBoundingBox(position()); }
    public float getPickRadius() { return 0; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { if (this.pose != pose) { this.pose = pose; refreshDimensions(); } }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isAlive() { return removalReason == null; }
    /** NeoForge's multipart hooks: an entity made of part hitboxes overrides both. */
    public boolean isMultipartEntity() { return false; }
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) {
        boolean was = removalReason == null;
        removalReason = reason; stopRiding(); onRemovedFromLevel();
        if (was && level != null) level.leave(this, false);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void onRemovedFromLevel() {}
    /**
     * Plays nothing here; the host's Entity plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    /**
     * Always true here; the host compares the distance with one scaled from the bounding box size.
     */
    public boolean shouldRenderAtSqrDistance(double distSqr) { return true; }
    public boolean is(Entity other) { return this == other; }
    public boolean isAddedToLevel() { return level != null && removalReason == null; }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    protected boolean isInvulnerableToBase(DamageSource source) { return isRemoved() || invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isPickable() { return false; }
    /** What a player touching it does to it (the host's player calls it from its aiStep): nothing, unless the entity says. */
    public void playerTouch(Player player) {}
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean isPushedByFluid() { return true; }
    /**
     * Always true here; the host's Entity refuses dead entities and, unless the argument allows
     * them, passengers.
     */
    public boolean canUsePortal(boolean passengers) { return true; }
    public boolean shouldBeSaved() { return removalReason == null; }
    public boolean fireImmune() { return type != null && type.fireImmune(); }
    public boolean isAlliedTo(Entity other) { return false; }
    /**
     * Always 0 here; the host gives the fluid height measured during its tick.
     */
    public double getFluidHeight(TagKey<Fluid> fluid) { return 0; }
    public boolean isEyeInFluid(TagKey<Fluid> fluid) { return fluidAt(getEyeY(), fluid); }

    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isShiftKeyDown() { return shiftKey; }
    public void setShiftKeyDown(boolean v) { shiftKey = v; }
    /**
     * Follows the shift key here, while the host's answer comes from the crouching pose.
     */
    public boolean isCrouching() { return shiftKey; }
    /**
     * Always false here; the host reads a synced swimming flag.
     */
    public boolean isSwimming() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    /**
     * Only the invisible flag counts here; the host also makes it visible to spectators and to
     * teammates who see friendly invisibles.
     */
    public boolean isInvisibleTo(Player p) { return invisible; }
    /**
     * Checks only the fluid in the block at the feet; the host's Entity uses a flag its tick sets
     * from water touching the whole box.
     */
    public boolean isInWater() { return fluidAt(y, FluidTags.WATER); }
    public boolean isUnderWater() { return isEyeInFluid(FluidTags.WATER); }
    public boolean isInLava() { return fluidAt(y, FluidTags.LAVA); }
    private boolean fluidAt(double atY, TagKey<Fluid> fluid) { return level != null && level.getFluidState(BlockPos.containing(x, atY, z)).is(fluid); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }

    public int getRemainingFireTicks() { return fireTicks; }
    public void setRemainingFireTicks(int t) { fireTicks = t; }
    public void igniteForSeconds(float s) { fireTicks = Math.max(fireTicks, (int) (s * 20)); }
    public void clearFire() { fireTicks = 0; }
    public boolean isOnFire() { return fireTicks > 0 && !fireImmune(); }
    public void setSharedFlagOnFire(boolean v) {}
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { ticksFrozen = t; }
    public int getTicksRequiredToFreeze() { return 140; }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean shouldShowName() { return customNameVisible; }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        return dropped(new ItemEntity(level, x, y, z, stack));
    }
    /** A dropped item comes into the level, or into the captured drops while a capture is set. */
    protected ItemEntity dropped(ItemEntity e) {
        if (capturedDrops != null) capturedDrops.add(e);
        else level.addFreshEntity(e);
        return e;
    }
    /** NeoForge's drop capture: while a collection is set, items the entity drops go into it instead of the level; returns the one set before. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> into) { Collection<ItemEntity> was = capturedDrops; capturedDrops = into; return was; }
    public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) { return spawnAtLocation(level, new ItemStack(item)); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getControllingPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean shouldRiderSit() { return true; }
    /**
     * Neither force nor events changes anything here: there are no ride or passenger-capacity
     * checks and no mount event, unlike the host.
     */
    public boolean startRiding(Entity v, boolean force, boolean events) {
        if (v == this || v == vehicle) return false;
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    public boolean startRiding(Entity v) { return startRiding(v, false, true); }
    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }
    public List<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) { out.add(p); out.addAll(p.getIndirectPassengers()); }
        return out;
    }
    public boolean hasIndirectPassenger(Entity e) { return getIndirectPassengers().contains(e); }
    public boolean isPassengerOfSameVehicle(Entity e) { return vehicle != null && getRootVehicle() == e.getRootVehicle(); }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }
}
