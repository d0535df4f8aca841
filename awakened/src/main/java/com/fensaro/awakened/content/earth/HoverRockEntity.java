/*
 * Rocks are created parked by spawn at an anchor point and launched later by launch, which sets
 * their damage, velocity and a synced flag. Each tick advances the tumble angle on both sides;
 * only the server then moves the rock. A parked rock bobs around its anchor until it crumbles. A
 * launched rock steps by hand: a block clip first, then an entity search along the clipped
 * segment. impact applies damage and can spawn splinter rocks of the same class, and spawn data
 * carries owner, block id and size to clients.
 */
package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A chunk of earth torn from the ground. It first hangs where it was raised, bobbing and slowly turning, until its
 * owner {@linkplain #launch launches} it; then it flies in an arc and bursts on the first creature or block it meets:
 * the struck creature takes the full hit, everything around takes the material's splash, and gravel throws
 * splinters. Unlaunched rocks crumble after a while. Never saved.
 */
public final class HoverRockEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Synced so clients know which tumble speed to use; false from defineSynchedData until launch
     * sets it.
     */
    private static final EntityDataAccessor<Boolean> DATA_LAUNCHED =
            SynchedEntityData.defineId(HoverRockEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * PARKED_LIFE is compared with tickCount, counted from spawn, while FLIGHT_LIFE counts
     * flightTicks, which launch resets.
     */
    private static final int PARKED_LIFE = 200;
    private static final int FLIGHT_LIFE = 60;
    /**
     * Applied in fly after each free step: velocity is scaled by DRAG, then GRAVITY is subtracted
     * from y.
     */
    private static final double GRAVITY = 0.03;
    private static final double DRAG = 0.99;
    /**
     * Degrees added to spin per tick, on server and client alike.
     */
    private static final float SPIN_PARKED = 3.0F;
    private static final float SPIN_FLYING = 22.0F;

    /**
     * Null only when spawn data said there was no owner; candidates with this UUID are never hit.
     */
    private UUID ownerId;
    /**
     * Raw block registry id, sent to clients and read back by RockThrowAbility to rebuild the
     * material.
     */
    private int blockId;
    private float size = 1.0F;
    /** Server only. */
    private EarthMaterial material = EarthMaterial.STONE;
    private Vec3 anchor = Vec3.ZERO;
    private float damage;
    /**
     * Set only on pellets made by impact, so their own bursts skip the splash, pellet and spike
     * stage and cannot cascade.
     */
    private boolean splinter;
    private int flightTicks;
    private float spin;
    private float spinO;

    public HoverRockEntity(EntityType<? extends HoverRockEntity> type, Level level) {
        super(type, level);
        // Movement is computed in fly and by direct setPos, so vanilla physics and gravity stay
        // off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Raises a parked rock of {@code material} at {@code at}. */
    static HoverRockEntity spawn(ServerLevel level, ServerPlayer owner, Vec3 at, EarthMaterial material, float size) {
        HoverRockEntity e = new HoverRockEntity(AwakenedEntities.HOVER_ROCK.get(), level);
        e.ownerId = owner.getUUID();
        e.material = material;
        e.blockId = BuiltInRegistries.BLOCK.getId(material.state().getBlock());
        e.size = size;
        e.anchor = at;
        // Positioned before addFreshEntity so the entity enters the level at the anchor.
        e.setPos(at.x, at.y, at.z);
        level.addFreshEntity(e);
        return e;
    }

    /** Sends the rock off at {@code velocity}; {@code damage} is what a direct hit deals. */
    void launch(Vec3 velocity, float damage) {
        this.damage = damage;
        this.flightTicks = 0;
        setDeltaMovement(velocity);
        entityData.set(DATA_LAUNCHED, true);
    }

    public boolean launched() { return entityData.get(DATA_LAUNCHED); }
    public UUID ownerId() { return ownerId; }
    public int blockId() { return blockId; }
    public float size() { return size; }

    /** Tumble angle in degrees at a render-interpolated tick. */
    public float renderSpin(float partialTick) {
        return Mth.lerp(partialTick, spinO, spin);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LAUNCHED, false);
    }

    @Override
    public void tick() {
        super.tick();
        // The previous angle is kept before advancing so renderSpin can blend the last two ticks.
        spinO = spin;
        spin += launched() ? SPIN_FLYING : SPIN_PARKED;
        // Clients only tumble; position comes from the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        if (!launched()) {
            if (tickCount >= PARKED_LIFE) {
                crumble(level);
            } else {
                // Bob of ±0.08 blocks; with 0.15 rad per tick one cycle takes about 42 ticks.
                setPos(anchor.x, anchor.y + Math.sin(tickCount * 0.15) * 0.08, anchor.z);
            }
            return;
        }
        // Pre-increment: a flying rock crumbles on its 61st flight tick.
        if (++flightTicks > FLIGHT_LIFE) {
            crumble(level);
            return;
        }
        fly(level);
    }

    private void fly(ServerLevel level) {
        Vec3 from = position();
        Vec3 vel = getDeltaMovement();
        Vec3 to = from.add(vel);
        // Blocks are clipped first so the entity search stops at a wall instead of reaching
        // through it.
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        }
        ServerPlayer owner = owner(level);
        // The box is stretched along the velocity and widened by half the rock size; the owner's
        // vehicle and targets Harm.allowed rejects are skipped, except that with the owner offline
        // only the owner UUID is excluded.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(this, from, to,
                getBoundingBox().expandTowards(vel).inflate(size * 0.5), e -> e instanceof LivingEntity l && l.isAlive()
                        && !e.getUUID().equals(ownerId) && (owner == null || e != owner.getVehicle() && Harm.allowed(owner, e)),
                from.distanceToSqr(to) + 1.0);
        // An entity on the clipped segment takes precedence over the block behind it.
        if (hit != null && hit.getEntity() instanceof LivingEntity struck) {
            impact(level, owner, hit.getLocation(), struck);
        } else if (block.getType() != HitResult.Type.MISS) {
            impact(level, owner, to, null);
        } else {
            // Free flight: for example velocity (0.5, 0, 0) becomes (0.495, -0.03, 0) for the next
            // tick.
            setPos(to.x, to.y, to.z);
            setDeltaMovement(vel.scale(DRAG).add(0.0, -GRAVITY, 0.0));
        }
    }

    /** The burst: full hit on {@code struck}, splash around, splinters for gravel, a spike for stone. */
    private void impact(ServerLevel level, ServerPlayer owner, Vec3 at, LivingEntity struck) {
        // With the owner offline the rock itself is credited with the damage.
        Entity credit = owner != null ? owner : this;
        DamageSource source = Dmg.by(credit, DamageTypes.FALLING_BLOCK);
        Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize();
        if (struck != null) {
            Dmg.hurt(struck, level, source, damage);
            struck.push(push.x * material.knockback(), 0.25, push.z * material.knockback());
            // Marks the velocity change so it is sent to the struck entity's client.
            struck.hurtMarked = true;
            material.stagger(struck);
        }
        if (!splinter) {
            // The material's splash scales with this rock's damage relative to the base: base 8,
            // splash 4 and scaled damage 10 give 5.
            float splash = damage * material.aoeDamage() / material.damage();
            // The box is moved to the impact point and grown by the radius; the filter then trims
            // it to a true sphere.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().move(at.subtract(position())).inflate(material.aoeRadius()),
                    e -> e != struck && e.isAlive() && !e.getUUID().equals(ownerId)
                            && e.distanceToSqr(at) <= material.aoeRadius() * material.aoeRadius()
                            && (owner == null || e != owner.getVehicle() && Harm.allowed(owner, e)))) {
                Dmg.hurt(e, level, source, splash);
                material.stagger(e);
            }
            // Pellets need an owner because spawn takes a ServerPlayer.
            if (owner != null) {
                for (int i = 0; i < material.pellets(); i++) {
                    // Evenly spaced angles; four pellets fly out at 0, 90, 180 and 270 degrees.
                    double a = Math.PI * 2 * i / material.pellets();
                    HoverRockEntity s = spawn(level, owner, at.add(0.0, 0.3, 0.0), material, 0.3F);
                    s.splinter = true;
                    // Splinters carry the splash amount as their direct-hit damage and go 0.6 out
                    // and 0.35 up.
                    s.launch(new Vec3(Math.cos(a) * 0.6, 0.35, Math.sin(a) * 0.6), splash);
                    EarthFx.rockFling(level, at, material);
                }
            }
            // The spike only rises when the burst hit a block, not a creature.
            if (struck == null && material.kind() == EarthMaterial.STONE) {
                StoneConstructEntity.spawn(level, at, material.state().getBlock(), 0.6F, 1.2F, 30,
                        random.nextFloat() * 90.0F, false);
                EarthFx.rockStamp(level, at, material);
            }
        }
        EarthFx.rockImpact(level, at, material);
        EarthFx.materialImpact(level, at, material);
        // Discarded after every effect, so a rock bursts once.
        discard();
    }

    private void crumble(ServerLevel level) {
        EarthFx.rockCrumble(level, position(), material);
        discard();
    }

    private ServerPlayer owner(ServerLevel level) {
        return ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // A presence flag precedes the optional UUID; readSpawnData must read the same fields in
        // the same order.
        buf.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buf.writeUUID(ownerId);
        }
        buf.writeVarInt(blockId);
        buf.writeFloat(size);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        ownerId = buf.readBoolean() ? buf.readUUID() : null;
        blockId = buf.readVarInt();
        size = buf.readFloat();
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
}
