package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/** Stand-in for net.minecraft.world.entity.projectile.Projectile, the host's projectile: keeps its owner, flies along its motion and hits what its path crosses. */
public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { this.owner = owner; }
    @Override public Entity getOwner() { return owner; }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
    }
    /**
     * One tick of flight: the path along the motion is tested against the blocks (collision boxes) and then the entities it
     * crosses (the nearest hit counts); the projectile moves to the hit, or along its path, and a hit is dealt
     * (hitTargetOrDeflectSelf). The subclass then applies its drag and gravity.
     */
    protected void flyAndHit() {
        Entity owner = getOwner();
        if (owner != null && !leftOwner) leftOwner = !owner.getBoundingBox().intersects(getBoundingBox().inflate(0.1));
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult onEntity = ProjectileUtil.getEntityHitResult(this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1), this::canHitEntity, Double.MAX_VALUE);
        if (onEntity != null) hit = onEntity;
        setPos(hit.getType() != HitResult.Type.MISS ? hit.getLocation() : to);
        if (hit.getType() != HitResult.Type.MISS && isAlive()) hitTargetOrDeflectSelf(hit);
    }
    /** A live, pickable entity other than the owner (until the shot has left it) and not riding with it. */
    protected boolean canHitEntity(Entity e) {
        Entity owner = getOwner();
        return e.isAlive() && e.isPickable() && !e.isSpectator() && (e != owner || leftOwner) && (owner == null || !owner.isPassengerOfSameVehicle(e));
    }
    /** ProjectileImpactEvent first (cancelling it stops the impact), then onHit. */
    protected void hitTargetOrDeflectSelf(HitResult hit) {
        if (!NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) onHit(hit);
    }
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
    }
    protected void onHitEntity(EntityHitResult hit) {}
    protected void onHitBlock(BlockHitResult hit) {}
}
