package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType, the host's kind of brain memory. */
public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>("roar_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<BlockPos> DISTURBANCE_LOCATION = new MemoryModuleType<>("disturbance_location");
    public static final MemoryModuleType<Unit> DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
    public static final MemoryModuleType<Unit> SNIFF_COOLDOWN = new MemoryModuleType<>("sniff_cooldown");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }
    /**
     * Gives the bare name, such as attack_target; the game's gives its registry key with its
     * namespace.
     */
    @Override public String toString() { return name; }
}
