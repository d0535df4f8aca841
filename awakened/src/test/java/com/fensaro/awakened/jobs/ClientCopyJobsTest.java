package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.core.voidview.VoidZones;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client's copies carry the spawn data of their entities, and the hotbar draws the item decorators (region x = 900). */
class ClientCopyJobsTest {
    /** Dev's inventory before a test that empties it. */
    private final List<ItemStack> carried = new ArrayList<>();

    /** Screen closed, the crafting table gone, Dev back in place (out of the void, which ends), powerless, with what he carried; what the tests summoned in the region is gone. */
    @AfterEach
    void restore() throws Exception {
        type("close", "/setblock 900 64 2 minecraft:air", "/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 50");
        Inventory inventory = player("Dev").getInventory();
        for (int i = 0; i < carried.size(); i++) inventory.setItem(i, carried.get(i));
        player("Dev").level().getEntities((Entity) null, new AABB(880, 40, -30, 930, 120, 30), e -> !(e instanceof Player)).forEach(Entity::discard);
    }

    /** The client copy of the parked rock knows its owner, so Dev's punch is claimed and throws the rock into the skeleton ahead. */
    @Test
    void aPunchThrowsTheParkedRockIntoASkeleton() throws Exception {
        type("close", "/tp Dev 900.5 64 0.5 0 0", "/awakened power give Dev geokinetic", "/awakened mastery set Dev 30", "key key.awakened.slot_1",
                "tick 3", "key key.awakened.activate", "tick 5", "/summon minecraft:skeleton 900.5 64 6.5", "tick 2");
        LivingEntity skeleton = (LivingEntity) player("Dev").level().getEntities((Entity) null, new AABB(899, 63, 5, 902, 66, 8),
                e -> e instanceof LivingEntity && !(e instanceof Player)).get(0);
        String said = type("key key.attack", "tick 20");
        assertTrue(skeleton.getHealth() < 20, "skeleton health " + skeleton.getHealth() + ": " + said);
    }

    /** Infinite Void's anchor reaches the client with its cast tick and radius: the intro letterbox shows and the client's zone holds Dev. */
    @Test
    void infiniteVoidShowsItsIntroAndItsZoneHoldsDev() throws Exception {
        type("close", "/tp Dev 910.5 64 0.5 0 0", "/awakened power give Dev limitless", "/awakened mastery set Dev 100", "key key.awakened.slot_5", "tick 3");
        String said = type("key key.awakened.activate", "tick 25", "hud");
        assertTrue(said.contains("hud awakened:limitless_void_intro: Infinite Void"), said);
        assertTrue(VoidZones.inside(Minecraft.getInstance().player), said);
    }

    /** An iron chestplate plated once at the crafting table shows the plating bar (one segment of three) on the hotbar. */
    @Test
    void aPlatedChestplateShowsThePlatingBarOnTheHotbar() throws Exception {
        type("close", "/tp Dev 900.5 64 0.5 0 40", "/setblock 900 64 2 minecraft:crafting_table");
        Inventory inventory = player("Dev").getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) carried.add(inventory.removeItemNoUpdate(i));
        type("/give Dev minecraft:iron_chestplate", "/give Dev awakened:adamantium_ingot 8", "key key.use", "slot 37", "slot 5", "slot 38");
        for (int slot : new int[] {1, 2, 3, 4, 6, 7, 8, 9}) type("slot " + slot + " right");
        String said = type("slot 0", "slot 37", "close", "tick 2", "hud");
        assertTrue(said.contains("hud minecraft:hotbar: bar 0.33 | item minecraft:iron_chestplate"), said);
    }
}
