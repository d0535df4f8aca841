package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.quest.QuestPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Adamantium from ore to ingot: the ore's loot table and the furnace (region x = 1200, Dev facing +z). */
class SmeltJobsTest {
    @AfterEach
    void restore() throws Exception {
        type("close", "/setblock 1210 64 2 minecraft:air", "/tp Dev 0.5 64 0.5 0 0");
        ServerPlayer dev = player("Dev");
        dev.setGameMode(GameType.SURVIVAL);
        dev.getInventory().clearContent();
        dev.level().getEntities((Entity) null, null, e -> e instanceof ItemEntity && e.getX() > 1180 && e.getX() < 1230).forEach(Entity::discard);
    }

    /**
     * Held in survival the attack key breaks the ore, whose loot table drops one raw adamantium, which Dev picks up as he
     * steps onto it (counted as the trials count what he carries); in creative it breaks at once and drops nothing.
     */
    @Test
    void brokenAdamantiumOreDropsRawAdamantiumInSurvivalOnly() throws Exception {
        ServerPlayer dev = player("Dev");
        String said = type("close", "/tp Dev 1200.5 64 0.5 0 30", "/setblock 1200 64 2 awakened:adamantium_ore", "hold key.attack", "tick 190", "release key.attack",
                "hold key.forward", "tick 5", "release key.forward");
        assertTrue(dev.level().getBlockState(new BlockPos(1200, 64, 2)).isAir(), said);
        assertEquals(1, rawAdamantium(dev), said);
        dev.setGameMode(GameType.CREATIVE);
        said = type("/setblock 1200 64 2 awakened:adamantium_ore", "key key.attack");
        assertTrue(dev.level().getBlockState(new BlockPos(1200, 64, 2)).isAir(), said);
        assertEquals(1, rawAdamantium(dev), said);
    }

    private static int rawAdamantium(ServerPlayer dev) { return QuestPlaces.countItem(dev, "awakened:raw_adamantium"); }

    /** Raw adamantium put in the furnace's input does not cook without fuel; with coal the ingot comes after the recipe's 200 ticks, screen closed. */
    @Test
    void aFurnaceWithCoalSmeltsRawAdamantiumIntoAnIngotIn200Ticks() throws Exception {
        type("close");
        player("Dev").getInventory().clearContent();
        String said = type("/tp Dev 1210.5 64 0.5 0 30", "/setblock 1210 64 2 minecraft:furnace", "/give Dev awakened:raw_adamantium",
                "/give Dev minecraft:coal", "key key.use", "slot 30", "slot 0", "tick 100");
        Container furnace = ((FurnaceBlockEntity) player("Dev").level().getBlockEntity(new BlockPos(1210, 64, 2))).items;
        assertTrue(furnace.getItem(2).isEmpty(), said);
        said = type("slot 31", "slot 1", "close", "tick 196");
        assertTrue(furnace.getItem(2).isEmpty(), said);
        said = type("tick 1");
        assertTrue(furnace.getItem(2).is(AwakenedItems.ADAMANTIUM_INGOT.get()) && furnace.getItem(0).isEmpty(), said);
    }
}
