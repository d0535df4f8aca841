/*
 * Builds the list of crafting recipes to show: a fixed set of shaped recipes for the mod's own
 * items, followed by whatever the relic recipe list supplies. Shaped entries pair a result with
 * pattern rows and a character-to-ingredient map. Two hand-built entries show relic upgrading and
 * armor plating using custom-named stacks. Every call rebuilds all entries and calls get() on item
 * holders, so it must run only after those items are registered.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.relic.RelicCraftRecipes;
import com.fensaro.awakened.core.power.CraftRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** The common crafting recipes: the framework's own items plus the relic recipes. */
public final class CommonRecipes {
    private CommonRecipes() {
    }

    /** The framework recipes followed by the relic recipes. */
    public static List<CraftRecipe> list() {
        // The framework list is copied into an ArrayList because List.of returns an immutable
        // list, and addAll on it would throw. As a result, framework entries always come first.
        List<CraftRecipe> all = new ArrayList<>(framework());
        all.addAll(RelicCraftRecipes.list());
        return all;
    }

    private static List<CraftRecipe> framework() {
        // The catalyst tiers form a chain: from the focused tier up, each recipe takes the
        // previous tier as an ingredient, so a perfect catalyst needs every lower tier crafted
        // first. Map.of throws on a repeated key, so each pattern letter may appear only once per
        // map.
        return List.of(
                CraftRecipe.shaped(AwakenedItems.CATALYST.get(), List.of("GAG", "GPG", " A "),
                        Map.of('G', Items.GOLD_INGOT, 'A', Items.AMETHYST_SHARD, 'P', Items.ENDER_PEARL)),
                CraftRecipe.shaped(AwakenedItems.FOCUSED_CATALYST.get(), List.of("SBS", "BCB", "SBS"),
                        Map.of('S', Items.BLAZE_ROD, 'B', Items.DIAMOND, 'C', AwakenedItems.CATALYST.get())),
                CraftRecipe.shaped(AwakenedItems.HONED_CATALYST.get(), List.of("SBS", "BCB", "SBS"),
                        Map.of('S', Items.ENDER_EYE, 'B', Items.DIAMOND, 'C', AwakenedItems.FOCUSED_CATALYST.get())),
                CraftRecipe.shaped(AwakenedItems.REFINED_CATALYST.get(), List.of("SBS", "BCB", "SBS"),
                        Map.of('S', Items.ECHO_SHARD, 'B', Items.DIAMOND, 'C', AwakenedItems.HONED_CATALYST.get())),
                CraftRecipe.shaped(AwakenedItems.PRECISE_CATALYST.get(), List.of("ANA", "ACA", "ANA"),
                        Map.of('A', AwakenedItems.ADAMANTIUM_INGOT.get(), 'N', Items.NETHERITE_INGOT,
                                'C', AwakenedItems.REFINED_CATALYST.get())),
                CraftRecipe.shaped(AwakenedItems.PERFECT_CATALYST.get(),
                        List.of("ESE", "EPE", "EOE"),
                        Map.of('E', Items.ENDER_EYE, 'S', Items.NETHER_STAR,
                                'P', AwakenedItems.PRECISE_CATALYST.get(), 'O', AwakenedItems.CORDON_CORE.get())),
                CraftRecipe.shaped(AwakenedItems.TRACKER.get(), List.of("RAR", "ACA", "RAR"),
                        Map.of('R', Items.REDSTONE, 'A', Items.AMETHYST_SHARD, 'C', Items.COMPASS)),
                CraftRecipe.shaped(AwakenedItems.RELIC_BELT.get(), List.of("LLL", "LAL"),
                        Map.of('L', Items.LEATHER, 'A', Items.AMETHYST_SHARD)),
                CraftRecipe.shaped(AwakenedItems.CORDON_SPEAR.get(), List.of("C", "S", "S"),
                        Map.of('C', AwakenedItems.CORDON_CORE.get(), 'S', Items.STICK)),
                CraftRecipe.shaped(AwakenedItems.SIEGE_ALTAR.get(), List.of("GAG", "ACA", "GAG"),
                        Map.of('G', Items.GLOWSTONE, 'A', Items.AMETHYST_BLOCK, 'C', Items.CRYING_OBSIDIAN)),
                CraftRecipe.shaped(AwakenedItems.CHALLENGE_POST.get(), List.of("EIE", "IBI", "PIP"),
                        Map.of('E', Items.ECHO_SHARD, 'I', Items.IRON_INGOT,
                                'B', Items.AMETHYST_BLOCK, 'P', Items.POLISHED_BLACKSTONE)),
                relicUpgrade(),
                armorPlating());
    }

    /** Display recipe: four named relics in a 2x2 grid make one upgraded relic. */
    private static CraftRecipe relicUpgrade() {
        // The same stack object fills all four inputs, so changing the stack in one slot would
        // change it in every slot.
        ItemStack in = namedRelic("awakened.screen.recipe_relic_in");
        ItemStack out = namedRelic("awakened.screen.recipe_relic_out");
        return new CraftRecipe(out, 2, 2,
                java.util.List.of(in, in, in, in), net.minecraft.world.item.ItemStack.EMPTY, 0);
    }

    /**
     * This uses the plain relic item, so only the custom name tells the input apart from the
     * output.
     */
    private static ItemStack namedRelic(String key) {
        return named(new ItemStack(AwakenedItems.RELIC.get()), key);
    }

    /** Display recipe: a named chestplate ringed by eight adamantium ingots. */
    private static CraftRecipe armorPlating() {
        // One adamantium stack is shared by all eight ring positions. In a row-major 3x3 list,
        // index 4 is the centre, which is where the chestplate sits.
        ItemStack adamantium = new ItemStack(AwakenedItems.ADAMANTIUM_INGOT.get());
        ItemStack in = namedArmor("awakened.screen.recipe_plating_in");
        ItemStack out = namedArmor("awakened.screen.recipe_plating_out");
        return new CraftRecipe(out, 3, 3, java.util.List.of(
                adamantium, adamantium, adamantium, adamantium, in, adamantium, adamantium, adamantium, adamantium),
                net.minecraft.world.item.ItemStack.EMPTY, 0);
    }

    /** Gives the stack a translatable custom name. */
    private static ItemStack named(ItemStack stand, String key) {
        // The name is set on the stack passed in, and that same object is returned, so each caller
        // must build a fresh stack first.
        stand.set(DataComponents.CUSTOM_NAME, Component.translatable(key));
        return stand;
    }

    /** A named iron chestplate. */
    private static ItemStack namedArmor(String key) {
        return named(new ItemStack(Items.IRON_CHESTPLATE), key);
    }
}
