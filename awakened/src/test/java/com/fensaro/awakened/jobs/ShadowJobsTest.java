package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.quest.QuestPlaces;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Shadow power's aimed hold and its bound blade, in the region at x = 3000..3150, Dev facing +z. */
class ShadowJobsTest {
    @AfterEach
    void restore() throws Exception {
        ServerPlayer dev = player("Dev");
        type("close", "/setblock 3100 64 2 minecraft:air");
        for (int x = 2999; x <= 3001; x++) for (int y = 64; y <= 66; y++) type("/setblock " + x + " " + y + " 3 minecraft:air");
        type("/tp Dev 0.5 64 0.5 0 0", "/awakened power take Dev", "tick 2");
        dev.level().getEntities((Entity) null, null, e -> !(e instanceof ServerPlayer) && e.getX() > 2990 && e.getX() < 3160).forEach(Entity::discard);
        dev.getInventory().clearContent();
    }

    /** A stone wall stands between Dev and the zombie he aims at: Shadow Squeeze finds no target and leaves it on the ground. */
    @Test
    void shadowSqueezeDoesNotSeizeAZombieBehindAWall() throws Exception {
        type("close", "/tp Dev 3000.5 64 0.5 0 0", "/awakened power give Dev shadow", "/awakened mastery set Dev 30", "key key.awakened.slot_2",
                "/summon minecraft:zombie 3000.5 64 6.5", "tick 2");
        for (int x = 2999; x <= 3001; x++) for (int y = 64; y <= 66; y++) type("/setblock " + x + " " + y + " 3 minecraft:stone");
        Zombie zombie = player("Dev").level().getEntitiesOfClass(Zombie.class, new AABB(2998, 60, 4, 3003, 70, 9)).get(0);
        zombie.setNoAi(true);
        String said = type("key key.awakened.activate", "tick 2");
        assertEquals(64, zombie.getY(), 0.01, said);
    }

    /** Every inventory slot full, Dev puts his Shadow Blade into a furnace: it cannot bounce home, so it stays there rather than vanish. */
    @Test
    void aShadowBladePutInAFurnaceWithAFullInventoryIsKept() throws Exception {
        type("close");
        ServerPlayer dev = player("Dev");
        dev.getInventory().clearContent();
        type("/setblock 3100 64 2 minecraft:furnace", "/tp Dev 3100.5 64 0.5 0 30", "key key.hotbar.1", "/give Dev awakened:shadow_blade");
        String[] fill = new String[35];
        Arrays.fill(fill, "/give Dev minecraft:dirt 64");
        type(fill);
        // The blade is picked up from hotbar slot 1, that slot filled again, and the blade put into the furnace's input.
        String said = type("key key.use", "slot 30", "/give Dev minecraft:dirt 64", "slot 0", "tick 2", "screen");
        int blades = QuestPlaces.countItem(dev, "awakened:shadow_blade") + dev.containerMenu.getCarried().getCount()
                + (dev.containerMenu.slots.get(0).getItem().is(AwakenedItems.SHADOW_BLADE.get()) ? 1 : 0);
        assertEquals(1, blades, said);
    }
}
