package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.EvokerFangs, the host's evoker fangs: keep their caster and warm-up, and bite when they snap. */
public class EvokerFangs extends Entity implements TraceableEntity {
    private LivingEntity owner;
    private int warmupDelay;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelay = warmupDelay;
        this.owner = owner;
        setYRot(yRot * (180f / (float) Math.PI));
        setPos(x, y, z);
    }

    /** After the warm-up the fangs rise and, as they snap shut (8 ticks on), bite each living thing standing on them; they sink 20 ticks after rising. */
    @Override public void tick() {
        super.tick();
        if (--warmupDelay == -8 && level() instanceof ServerLevel level) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0, 0.2))) bite(level, e);
        }
        if (warmupDelay < -20) discard();
    }

    /** 6 magic damage from the fangs (credited to the caster), sparing the caster and its allies. */
    private void bite(ServerLevel level, LivingEntity e) {
        if (!e.isAlive() || e.isInvulnerable() || e == owner || owner != null && owner.isAlliedTo(e)) return;
        e.hurtServer(level, owner == null ? damageSources().magic() : damageSources().indirectMagic(this, owner), 6f);
    }
    @Override public LivingEntity getOwner() { return owner; }
}
