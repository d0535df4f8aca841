package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ModifyCustomSpawnersEvent: a level gathers its custom spawners (the level ticks them). */
public class ModifyCustomSpawnersEvent extends Event {
    private final ServerLevel level;
    private final List<CustomSpawner> spawners;

    public ModifyCustomSpawnersEvent(ServerLevel level, List<CustomSpawner> spawners) {
        this.level = level;
        this.spawners = spawners;
    }

    public ServerLevel getLevel() { return level; }
    public void addCustomSpawner(CustomSpawner spawner) { spawners.add(spawner); }
}
