/*
 * tickServer ignores hasTimeLeft and runs every queued task, and isDedicatedServer is fixed false,
 * whereas the game's dedicated server answers true.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for net.minecraft.server.MinecraftServer: keeps its players, levels (the first added is the overworld),
 * tick count, queued work (run on the next tick), recipes and command dispatcher; the world folder is ./world.
 */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipes = new RecipeManager();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RecipeManager getRecipeManager() { return recipes; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return false; }
    public Path getWorldPath(LevelResource resource) { return Path.of("world", resource.id()); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void addLevel(ResourceKey<Level> key, ServerLevel level) { levels.put(key, level); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.isEmpty() ? null : levels.values().iterator().next(); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Advances the tick count, then runs the queued work. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        Runnable task;
        while ((task = poll()) != null) task.run();
    }

    private synchronized Runnable poll() { return tasks.poll(); }
}
