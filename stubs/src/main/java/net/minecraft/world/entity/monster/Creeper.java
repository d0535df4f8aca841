package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.Creeper, the host's creeper: keeps its fuse and explodes when it has burnt down. */
public class Creeper extends Monster {
    private int swell, oldSwell, swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    @Override public void tick() {
        oldSwell = swell; swell = Math.max(0, Math.min(30, swell + (ignited ? 1 : swellDir)));
        if (swell >= 30 && isAlive() && level() instanceof ServerLevel level) {
            explode(level);
            return;
        }
        super.tick();
    }
    /** The fuse has burnt down: a mob's blast of radius 3 where it stands, and the creeper is gone. */
    private void explode(ServerLevel level) {
        level.explode(this, getX(), getY(), getZ(), 3f, Level.ExplosionInteraction.MOB);
        discard();
    }
    public void setSwellDir(int dir) { swellDir = dir; }
    public void ignite() { ignited = true; }
    public float getSwelling(float pt) { return (oldSwell + (swell - oldSwell) * pt) / 28f; }
}
