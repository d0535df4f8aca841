package net.minecraft.world.level.entity;

/** Stand-in for net.minecraft.world.level.entity.EntityTypeTest, the host's class of that name: only what the mod calls. */
public class EntityTypeTest {
}
