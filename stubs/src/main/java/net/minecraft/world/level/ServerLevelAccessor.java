package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Stand-in for net.minecraft.world.level.ServerLevelAccessor, the host's interface of that name: only what the mod calls. */
public interface ServerLevelAccessor {
    ServerLevel getLevel();

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

    int getHeight(Heightmap.Types type, int x, int z);
}
