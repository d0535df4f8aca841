package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

/**
 * Stand-in for net.minecraft.world.entity.LightningBolt, the host's lightning strike: on its first tick a bolt that is not
 * visual only strikes each entity within 3 blocks (EntityStruckByLightningEvent; cancel spares it): 8 s of fire and 5 damage.
 * It fades after a few ticks.
 */
public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setCause(ServerPlayer cause) {}
    public void setVisualOnly(boolean v) { visualOnly = v; }

    @Override public void tick() {
        super.tick();
        if (tickCount == 1 && !visualOnly && level() instanceof ServerLevel level) {
            for (Entity e : level.getEntities(this, getBoundingBox().inflate(3, 3, 3), Entity::isAlive)) {
                if (NeoForge.EVENT_BUS.post(new EntityStruckByLightningEvent(e, this)).isCanceled()) continue;
                e.igniteForSeconds(8);
                e.hurtServer(level, damageSources().lightningBolt(), 5f);
            }
        }
        if (tickCount > 3) discard();
    }
}
