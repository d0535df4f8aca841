package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.monster.warden.Warden, the host's warden: keeps anger per entity. */
public class Warden extends Monster {
    private final Map<Entity, Integer> anger = new HashMap<>();

    public Warden(EntityType<? extends Monster> type, Level level) { super(type, level); }

    /**
     * Does nothing here; the game's gives nearby players darkness.
     */
    public static void applyDarknessAround(ServerLevel level, Vec3 pos, Entity source, int radius) {}
    /**
     * No cap and no sound; the game's limits anger to 150.
     */
    public void increaseAngerAt(Entity e, int amount, boolean sound) { anger.merge(e, amount, Integer::sum); }
    public void clearAnger(Entity e) { anger.remove(e); }
    public AngerLevel getAngerLevel() { return AngerLevel.byAnger(anger.values().stream().mapToInt(i -> i).max().orElse(0)); }
    public Optional<LivingEntity> getEntityAngryAt() {
        return anger.entrySet().stream().filter(e -> e.getKey() instanceof LivingEntity).max(Map.Entry.comparingByValue()).map(e -> (LivingEntity) e.getKey());
    }
}
