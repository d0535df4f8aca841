package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.LightningBolt, the host's lightning strike (no fire, no damage here). */
public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void setCause(ServerPlayer cause) {}
    public void setVisualOnly(boolean v) {}
}
