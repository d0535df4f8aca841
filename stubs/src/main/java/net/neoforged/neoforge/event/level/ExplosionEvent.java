package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's ExplosionEvent: an explosion in a level. */
public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** An explosion starts; cancelling stops it. */
    public static class Start extends ExplosionEvent implements ICancellableEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    /** The explosion is about to hit: listeners may change the blocks it affects. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;

        public Detonate(Level level, Explosion explosion, List<Entity> entities, List<BlockPos> blocks) {
            super(level, explosion);
            this.blocks = blocks;
        }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
    }
}
