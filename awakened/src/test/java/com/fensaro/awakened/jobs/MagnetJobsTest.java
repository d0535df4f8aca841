package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import com.fensaro.awakened.core.quest.QuestPlaces;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A thrown stack comes back: walked onto after its pickup delay, or pulled by the Kinetic Charger's magnet (on by default). Dev works at x = 1500, facing +z. */
class MagnetJobsTest {
    @AfterEach
    void restore() throws Exception {
        ServerPlayer dev = player("Dev");
        type("release key.forward", "key key.hotbar.1", "/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 2");
        dev.level().getEntities((Entity) null, null, e -> !(e instanceof ServerPlayer) && e.getX() > 1490 && e.getX() < 1510).forEach(Entity::discard);
        dev.getInventory().clearContent();
    }

    /** The thrown dirt lands ahead of Dev, his: powerless he gets it by walking onto it once the delay is over; a Kinetic Charger's magnet brings it back at once. */
    @Test
    void aThrownStackIsWalkedOntoAfterItsDelayOrPulledBackByTheMagnet() throws Exception {
        type("close");
        ServerPlayer dev = player("Dev");
        dev.getInventory().clearContent();
        String said = type("/tp Dev 1500.5 64 0.5 0 0", "key key.hotbar.1", "/give Dev minecraft:dirt", "key key.drop", "tick 60");
        List<Entity> thrown = dev.level().getEntities((Entity) null, null, e -> e instanceof ItemEntity && e.getX() > 1490 && e.getX() < 1510);
        assertEquals(1, thrown.size(), said);
        assertSame(dev, ((ItemEntity) thrown.get(0)).getOwner(), said);
        assertEquals(0, QuestPlaces.countItem(dev, "minecraft:dirt"), "lies at z " + thrown.get(0).getZ() + ": " + said);
        said = type("hold key.forward", "tick 5", "release key.forward", "tick 2");
        assertEquals(1, QuestPlaces.countItem(dev, "minecraft:dirt"), "Dev at z " + dev.getZ() + ": " + said);
        said = type("/awakened power give Dev kinetic_charger", "key key.drop", "tick 20");
        assertEquals(1, QuestPlaces.countItem(dev, "minecraft:dirt"), said);
    }
}
