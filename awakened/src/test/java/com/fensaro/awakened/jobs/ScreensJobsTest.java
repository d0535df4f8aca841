package com.fensaro.awakened.jobs;

import static com.fensaro.awakened.jobs.Game.player;
import static com.fensaro.awakened.jobs.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.awakened.content.item.PrismItem;
import com.fensaro.awakened.content.relic.RelicBeltItem;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.content.spider.SpiderTypeSync;
import com.fensaro.awakened.content.spider.WebGauntletsItem;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.curios.CuriosSlots;
import com.fensaro.awakened.core.relic.RelicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The mouse on a screen and the slots of container screens, as a player points, clicks and crafts. */
class ScreensJobsTest {
    /** The slots the screen listing shows holding that many of an item, e.g. "slot 31: 1 Swift Cells". */
    private static List<Integer> slotsOf(String said, String stack) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("slot (\\d+): " + Pattern.quote(stack) + "\n").matcher(said);
        while (m.find()) out.add(Integer.parseInt(m.group(1)));
        return out;
    }

    private static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void theSpiderWebWheelPicksTheWedgeThePointerIsOn() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        int cx = mc.guiWidth() / 2, cy = mc.guiHeight() / 2;
        type("close", "/awakened power give Dev spider", "/awakened mastery set Dev 0");
        // Wedges run clockwise from the top: Splat, Razor, Impact, Wall; below level 2 all but Splat are locked, and a locked pick says why.
        String below = type("hold key.awakened.secondary_ability", "tick 1", "point " + cx + " " + (cy + 60), "release key.awakened.secondary_ability", "tick 1");
        assertTrue(below.contains("[Dev] (action bar) Impact: Lv 3"), below);
        String right = type("hold key.awakened.secondary_ability", "tick 1", "point " + (cx + 60) + " " + cy, "release key.awakened.secondary_ability", "tick 1");
        assertTrue(right.contains("[Dev] (action bar) Razor: Lv 2"), right);
        assertEquals(null, mc.screen, right);
    }

    /** With the Web Gauntlets worn and mastery 3, the wedge under the pointer (Impact, below the centre) is loaded. */
    @Test
    void withGauntletsWornTheWheelLoadsTheWebTypeThePointerIsOn() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        int cx = mc.guiWidth() / 2, cy = mc.guiHeight() / 2;
        ServerPlayer dev = player("Dev");
        // The hotbar emptied for the gauntlets (whatever earlier tests left there is put back after).
        List<ItemStack> hotbar = new ArrayList<>();
        for (int i = 0; i < 9; i++) hotbar.add(dev.getInventory().removeItemNoUpdate(i));
        try {
            type("close", "/awakened power give Dev spider", "/awakened mastery set Dev 3", "/give Dev awakened:web_gauntlets");
            int slot = 0;
            while (slot < 9 && !(dev.getInventory().getItem(slot).getItem() instanceof WebGauntletsItem)) slot++;
            String worn = type("key key.hotbar." + (slot + 1), "key key.use", "key key.hotbar.1");
            assertTrue(SpiderTypeSync.hasGauntlets(dev), worn);
            String picked = type("hold key.awakened.secondary_ability", "tick 1", "point " + cx + " " + (cy + 60),
                    "release key.awakened.secondary_ability", "tick 1");
            assertEquals("impact", SpiderTypeSync.loaded(PowerService.data(dev)).key(), picked);
        } finally {
            type("/awakened mastery set Dev 0");
            var gauntlets = CuriosSlots.stacks(dev, "gauntlets");
            for (int i = 0; i < gauntlets.getSlots(); i++) gauntlets.setStackInSlot(i, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) dev.getInventory().setItem(i, hotbar.get(i));
        }
    }

    @Test
    void twoRelicsGoOntoTheBeltBySlotClicks() throws Exception {
        ServerPlayer dev = player("Dev");
        // Relics that earlier tests left are put aside; granted ones are random, so they are granted until two lie alone in their slots.
        List<ItemStack> aside = new ArrayList<>();
        for (int i = 0; i < dev.getInventory().getContainerSize(); i++) if (dev.getInventory().getItem(i).getItem() instanceof RelicItem) aside.add(dev.getInventory().removeItemNoUpdate(i));
        type("close", "/awakened power give Dev pyrokinetic", "key key.awakened.open_admin", "click Grant relic belt");
        for (int i = 0; i < 40 && singleRelics(dev) < 2; i++) type("click Grant relic");
        String granted = type("close", "key key.awakened.open_screen", "click Relics", "screen");
        if (granted.contains("Equip belt")) type("click Equip belt");
        String shown = type("click Open belt", "screen");
        int worn = RelicBeltItem.relicIds(RelicSystem.equippedBelt(dev)).size();
        List<Integer> relics = new ArrayList<>();
        for (int i = 0; i < dev.getInventory().getContainerSize(); i++) {
            ItemStack stack = dev.getInventory().getItem(i);
            if (stack.getItem() instanceof RelicItem) relics.addAll(slotsOf(shown, "1 " + stack.getHoverName().getString()));
        }
        relics = relics.stream().distinct().toList();
        assertTrue(shown.contains("screen: Relic Belt") && relics.size() >= 2, shown);
        // One picked up and put down in the first empty belt slot, the other shift-clicked over.
        String moved = type("slot " + relics.get(0), "slot " + worn, "slot " + relics.get(1) + " shift", "screen");
        assertEquals(worn + 2, RelicBeltItem.relicIds(RelicSystem.equippedBelt(dev)).size(), moved);
        // Back into the inventory, so the belt is as it was.
        String back = type("slot " + worn + " shift", "slot " + (worn + 1) + " shift", "close", "close");
        assertEquals(worn, RelicBeltItem.relicIds(RelicSystem.equippedBelt(dev)).size(), back);
        aside.forEach(dev.getInventory()::add);
    }

    /** How many relic stacks of one Dev holds. */
    private static int singleRelics(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).getItem() instanceof RelicItem && p.getInventory().getItem(i).getCount() == 1) n++;
        return n;
    }

    @Test
    void aPrismIsCraftedAtACraftingTable() throws Exception {
        type("close", "/tp Dev 500.5 64 0.5 0 0", "/setblock 500 65 2 minecraft:crafting_table");
        ServerPlayer dev = player("Dev");
        int quartz = count(dev, Items.QUARTZ), dye = count(dev, Items.RED_DYE);
        String table = type("/give Dev minecraft:quartz 8", "/give Dev minecraft:red_dye 1", "key key.use", "screen");
        assertTrue(table.contains("screen: Crafting"), table);
        List<Integer> q = slotsOf(table, "8 Quartz"), d = slotsOf(table, "1 Red Dye");
        // The quartz picked up, one put down in each place around the centre, the dye in the centre (grid slots 1-9).
        List<String> lines = new ArrayList<>(List.of("slot " + q.get(q.size() - 1)));
        for (int s : List.of(1, 2, 3, 4, 6, 7, 8, 9)) lines.add("slot " + s + " right");
        lines.addAll(List.of("slot " + d.get(d.size() - 1), "slot 5", "screen"));
        String grid = type(lines.toArray(String[]::new));
        assertTrue(grid.contains("slot 0: 1 Prism\n"), grid);
        String taken = type("slot 0 shift", "screen", "close", "/setblock 500 65 2 minecraft:air", "/tp Dev 0.5 64 0.5 0 0");
        int prism = -1;
        for (int i = 0; i < dev.getInventory().getContainerSize(); i++) if (dev.getInventory().getItem(i).getItem() instanceof PrismItem) prism = i;
        assertTrue(prism >= 0, taken);
        assertEquals(quartz, count(dev, Items.QUARTZ), taken);
        assertEquals(dye, count(dev, Items.RED_DYE), taken);
        dev.getInventory().setItem(prism, ItemStack.EMPTY);
    }
}
