package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Stand-in for net.minecraft.world.level.Explosion: an explosion, the entity that set it off, and, on the server, its plain
 * blast: ExplosionEvent.Start (cancel stops it), then the blocks in reach it can break (where griefing allows) and the entities
 * within twice its radius go through ExplosionEvent.Detonate, then each entity left is hurt and pushed and each block left broken.
 */
public class Explosion {
    private final Entity directSource;
    private final Vec3 center;
    private final float radius;

    public Explosion(Entity directSource, Vec3 center, float radius) {
        this.directSource = directSource;
        this.center = center;
        this.radius = radius;
    }

    public Entity getDirectSourceEntity() {
        return directSource;
    }

    /** Blows up in the level; {@code breakBlocks} when the interaction may change blocks. */
    void explode(ServerLevel level, boolean breakBlocks) {
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this)).isCanceled()) return;
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (BlockPos p : breakBlocks ? BlockPos.betweenClosed(BlockPos.containing(center).offset(-r, -r, -r), BlockPos.containing(center).offset(r, r, r)) : List.<BlockPos>of()) {
            BlockState s = level.getBlockState(p);
            // The blast weakens by 0.75 a block; it breaks a block whose resistance it still beats.
            double power = radius - 0.75 * Math.sqrt(p.getCenter().distanceToSqr(center));
            if (!s.isAir() && s.getDestroySpeed(level, p) >= 0 && power > (s.getExplosionResistance() + 0.3f) * 0.3f) blocks.add(p.immutable());
        }
        double reach = radius * 2;
        List<Entity> entities = level.getEntities(directSource, new AABB(center, center).inflate(reach + 1),
                e -> Math.sqrt(e.distanceToSqr(center)) <= reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities, blocks));
        for (Entity e : entities) {
            double impact = 1 - Math.sqrt(e.distanceToSqr(center)) / reach;
            e.hurtServer(level, level.damageSources().explosion(directSource, directSource), (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
            Vec3 away = e.position().subtract(center);
            if (away.lengthSqr() > 1e-6) e.push(away.normalize().scale(impact));
            e.hurtMarked = true;
        }
        for (BlockPos p : blocks) level.destroyBlock(p, true, directSource);
    }
}
