/*
 * Holds a Level, where NeoForge's events hold the wider LevelAccessor.
 */
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's LevelEvent: a level is loaded, unloaded or saved. */
public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }

    public static class Save extends LevelEvent {
        public Save(Level level) { super(level); }
    }
}
