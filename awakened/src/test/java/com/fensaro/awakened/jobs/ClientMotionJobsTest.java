package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.client.SpiderSwingController;
import com.fensaro.awakened.content.spider.WebWingsAbility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client moves its own player and the server's follows (region x = 800). */
class ClientMotionJobsTest {
    @AfterEach
    void restore() throws Exception {
        // First, so a strike still under way in region x = 2400 loses its target and ends.
        player("Dev").level().getEntities((Entity) null, new AABB(2400, 40, -40, 2550, 120, 80), e -> !(e instanceof Player)).forEach(Entity::discard);
        type("/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 2");
        player("Dev").level().getEntities((Entity) null, new AABB(780, 40, -40, 830, 120, 80), e -> !(e instanceof Player)).forEach(Entity::discard);
    }

    /** Gravity Well's flight is computed on the client (GravityWellClient); the server's Dev arrives at the well nine blocks ahead. */
    @Test
    void gravityWellCarriesDevToTheWell() throws Exception {
        type("close", "/tp Dev 800.5 64 0.5 0 10", "/awakened power give Dev graviton", "/awakened mastery set Dev 100", "key key.awakened.slot_2", "tick 2");
        String said = type("key key.awakened.activate", "tick 20");
        assertTrue(player("Dev").getZ() > 8, "at z " + player("Dev").getZ() + ": " + said);
    }

    /** Web Strike's lunge is the client's (SpiderSwingController): Dev reaches a skeleton three blocks ahead and the server hears of the hit. */
    @Test
    void webStrikeLungesAtASkeletonThreeBlocksAheadAndHurtsIt() throws Exception {
        type("close", "/tp Dev 810.5 64 0.5 0 0", "/awakened power give Dev spider", "/awakened mastery set Dev 100", "key key.awakened.slot_4",
                "/summon minecraft:skeleton 810.5 64 3.5", "tick 2");
        Mob skeleton = player("Dev").level().getEntitiesOfClass(Mob.class, new AABB(809, 60, 2, 812, 70, 5), e -> e.getType() == EntityType.SKELETON).get(0);
        skeleton.setNoAi(true);
        String said = type("key key.awakened.activate", "tick 10");
        assertTrue(skeleton.getHealth() < skeleton.getMaxHealth(), "skeleton at " + skeleton.getHealth() + ", Dev at z " + player("Dev").getZ() + ": " + said);
    }

    /** A Web Strike made while gliding on Web Wings ends the glide, on the client and on the server (region x = 2400). */
    @Test
    void webStrikeFromAGlideEndsTheGlide() throws Exception {
        type("close", "/tp Dev 2400.5 64 0.5 0 0", "/awakened power give Dev spider", "/awakened mastery set Dev 100",
                "/summon minecraft:skeleton 2400.5 64 9.5", "key key.awakened.slot_5", "key key.awakened.activate", "tick 2");
        Mob skeleton = player("Dev").level().getEntitiesOfClass(Mob.class, new AABB(2399, 60, 8, 2402, 70, 11), e -> e.getType() == EntityType.SKELETON).get(0);
        skeleton.setNoAi(true);
        String said = type("key key.jump", "tick 3", "key key.jump", "tick 1");
        assertTrue(SpiderSwingController.gliding() && WebWingsAbility.isGliding(player("Dev")), "not gliding: " + said);
        said = type("key key.awakened.slot_4", "tick 1", "key key.awakened.activate");
        boolean gliding = SpiderSwingController.gliding() || WebWingsAbility.isGliding(player("Dev"));
        said += type("tick 10");
        assertFalse(gliding, "still gliding as the strike starts: " + said);
        assertTrue(skeleton.getHealth() < skeleton.getMaxHealth(), "skeleton at " + skeleton.getHealth() + ", Dev at z " + player("Dev").getZ() + ": " + said);
    }
}
