package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * A temporary solid column: a pillar or spike of one block type that others collide with and stand on, gone after its
 * lifetime. {@link #collider} makes an invisible one (air) that only blocks movement. Size, block and yaw travel in
 * the spawn data; the renderer grows it in and melts it away. With a trail, debris falls from its base while it
 * rises and sinks.
 */
public final class StoneConstructEntity extends AbstractFxEntity {
    /** Ticks at the start that count as rising, for the trail. */
    private static final int RISE_TICKS = 6;

    private int blockId;
    private float width = 1.0F;
    private float height = 1.0F;
    private float yawDeg;
    private boolean trail;

    public StoneConstructEntity(EntityType<? extends StoneConstructEntity> type, Level level) {
        super(type, level);
    }

    /** A visible column with a debris trail. */
    public static StoneConstructEntity spawn(ServerLevel level, Vec3 feet, Block block, float width, float height,
                                             int lifetime, float yawDeg) {
        return spawn(level, feet, block, width, height, lifetime, yawDeg, true);
    }

    public static StoneConstructEntity spawn(ServerLevel level, Vec3 feet, Block block, float width, float height,
                                             int lifetime, float yawDeg, boolean trail) {
        StoneConstructEntity e = new StoneConstructEntity(AwakenedEntities.STONE_CONSTRUCT.get(), level);
        e.blockId = BuiltInRegistries.BLOCK.getId(block);
        e.width = width;
        e.height = height;
        e.yawDeg = yawDeg;
        e.trail = trail;
        e.lifetime = lifetime;
        e.setPos(feet.x, feet.y, feet.z);
        e.refreshDimensions();
        level.addFreshEntity(e);
        return e;
    }

    /** An invisible, untrailed column that only blocks movement. */
    public static StoneConstructEntity collider(ServerLevel level, Vec3 feet, float width, float height, int lifetime) {
        return spawn(level, feet, Blocks.AIR, width, height, lifetime, 0.0F, false);
    }

    public int blockId() { return blockId; }
    public float width() { return width; }
    public float height() { return height; }
    public float yawDeg() { return yawDeg; }

    @Override
    public void tick() {
        super.tick();
        if (trail && level() instanceof ServerLevel sl && tickCount % 2 == 0
                && (tickCount < RISE_TICKS || tickCount >= lifetime * 4 / 5)) {
            Block block = BuiltInRegistries.BLOCK.byId(blockId);
            Fx.burst(sl, new BlockParticleOption(ParticleTypes.BLOCK, block.defaultBlockState()),
                    position().add(0.0, 0.2, 0.0), 4, width * 0.5, 0.05);
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.fixed(width, height);
    }

    /** Solid to everything, like a block. */
    @Override
    public boolean canBeCollidedWith(Entity other) {
        return true;
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(blockId);
        buf.writeFloat(width);
        buf.writeFloat(height);
        buf.writeFloat(yawDeg);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        blockId = buf.readVarInt();
        width = buf.readFloat();
        height = buf.readFloat();
        yawDeg = buf.readFloat();
        refreshDimensions();
    }
}
