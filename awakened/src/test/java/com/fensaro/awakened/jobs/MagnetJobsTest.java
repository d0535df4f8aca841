package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Kinetic Charger's passive magnet (on by default), by keys. Dev works at x = 1500, facing +z. */
class MagnetJobsTest {
    @AfterEach
    void restore() throws Exception {
        ServerPlayer dev = player("Dev");
        dev.level().getEntities((Entity) null, null, e -> !(e instanceof ServerPlayer) && e.getX() > 1490 && e.getX() < 1510).forEach(Entity::discard);
        dev.getInventory().clearContent();
        type("key key.hotbar.1", "/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 2");
    }

    /** The stack Dev throws is his (its owner), so his magnet may pull it back at once, before another player's may be. */
    @Test
    void theStackAKineticChargerThrowsIsHisForTheMagnet() throws Exception {
        type("close");
        ServerPlayer dev = player("Dev");
        dev.getInventory().clearContent();
        String said = type("/tp Dev 1500.5 64 0.5 0 0", "/awakened power give Dev kinetic_charger", "key key.hotbar.1", "/give Dev minecraft:dirt", "key key.drop");
        List<Entity> thrown = dev.level().getEntities((Entity) null, null, e -> e instanceof ItemEntity && e.getX() > 1490 && e.getX() < 1510);
        assertEquals(1, thrown.size(), said);
        assertSame(dev, ((ItemEntity) thrown.get(0)).getOwner(), said);
    }
}
