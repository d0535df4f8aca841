package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Gamma's Thunderclap, cast by the ability key (region x = 3400, Dev facing +z). */
class GammaJobsTest {
    /** Gamma's mastery back to 0, Dev powerless and back in place; what the test summoned in the region is gone. */
    @AfterEach
    void restore() throws Exception {
        type("/awakened mastery set Dev 0", "/awakened power take Dev", "/tp Dev 0.5 64 0.5 0 0", "tick 2");
        player("Dev").level().getEntities((Entity) null, new AABB(3390, 40, -30, 3600, 120, 30), e -> !(e instanceof Player)).forEach(Entity::discard);
    }

    /** Without rage Thunderclap reaches 6 blocks; mastery 30 scales that by 1.6, so a still zombie 8 blocks ahead is hit. */
    @Test
    void masteryWidensThunderclapsReach() throws Exception {
        type("close", "/tp Dev 3400.5 64 0.5 0 0", "/awakened power give Dev gamma", "/awakened mastery set Dev 30", "/summon minecraft:zombie 3400.5 64 8.5");
        Mob zombie = player("Dev").level().getEntitiesOfClass(Mob.class, new AABB(3399, 60, 6, 3402, 70, 10), e -> e.getType() == EntityType.ZOMBIE).get(0);
        zombie.setNoAi(true);
        String said = type("key key.awakened.activate", "tick 10");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "zombie at " + zombie.getHealth() + ", z " + zombie.getZ() + ": " + said);
    }
}
