package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * The shaped crafting recipes for relic items shown in the Recipes tab.
 *
 * <p>The relic tier picks both the metal and the binder, so requirements ramp with the relic; the
 * core item sets each recipe apart.
 */
public final class RelicCraftRecipes {

    /** Metal in the corners, binder on the edges, core in the centre. */
    private static final List<String> PATTERN = List.of("TBT", "BCB", "TBT");

    /** Corner metal per tier. */
    private static final Map<Rarity, Item> TIER_METAL = Map.of(
            Rarity.COMMON, Items.IRON_INGOT,
            Rarity.UNCOMMON, Items.GOLD_INGOT,
            Rarity.RARE, Items.DIAMOND);

    /** Edge binder per tier, so the rarest lines reach for echo shards. */
    private static final Map<Rarity, Item> BINDER = Map.of(
            Rarity.COMMON, Items.AMETHYST_SHARD,
            Rarity.UNCOMMON, Items.AMETHYST_SHARD,
            Rarity.RARE, Items.ECHO_SHARD);

    /** One craftable relic, its core item, and the tier its recipe was generated for. */
    private record Craftable(String relicId, Item core, Rarity bakedRarity) {}

    /** The relics that can be crafted. */
    private static final List<Craftable> CRAFTABLE = List.of(
            new Craftable("iron_charm", Items.GLISTERING_MELON_SLICE, Rarity.COMMON),
            new Craftable("swift_cells", Items.SUGAR, Rarity.COMMON),
            new Craftable("warding_plate", Items.GLISTERING_MELON_SLICE, Rarity.UNCOMMON),
            new Craftable("kinetic_band", Items.GHAST_TEAR, Rarity.UNCOMMON),
            new Craftable("focus_lens", Items.BLAZE_POWDER, Rarity.UNCOMMON),
            new Craftable("stamina_matrix", Items.SUGAR, Rarity.RARE),
            new Craftable("flux_conduit", Items.GHAST_TEAR, Rarity.RARE));

    /**
     * Static holder only.
     */
    private RelicCraftRecipes() {}

    public static List<CraftRecipe> list() {
        // Recipe order follows CRAFTABLE order. Lines that are skipped leave no gap.
        List<CraftRecipe> recipes = new ArrayList<>(CRAFTABLE.size());
        for (Craftable craftable : CRAFTABLE) {
            RelicItem result = RelicItems.item(craftable.relicId());
            Relic relic = RelicRegistry.get(craftable.relicId());
            // A relic with no per-relic item or no registry entry is dropped without logging,
            // unlike a tier mismatch.
            if (result == null || relic == null) {
                continue;
            }
            // The materials are fixed to the tier the recipe was generated for; if the relic's
            // rarity has since changed, drop the line rather than show a mismatched recipe.
            if (relic.rarity() != craftable.bakedRarity()) {
                Awakened.LOGGER.error("Relic '{}' is {} but its recipe was generated for {}; hiding it "
                        + "from the Recipes tab", craftable.relicId(), relic.rarity(), craftable.bakedRarity());
                continue;
            }
            // Both maps cover COMMON to RARE only. Any other baked tier gets null here, and the
            // line is skipped below. For example, a COMMON relic needs 4 iron ingots, 4 amethyst
            // shards and 1 core.
            Item metal = TIER_METAL.get(craftable.bakedRarity());
            Item binder = BINDER.get(craftable.bakedRarity());
            if (metal != null && binder != null) {
                // Relics of the same tier must not share a core. Otherwise two recipes would have
                // the same grid. A shared core works only across tiers, as with sugar for COMMON
                // and RARE.
                recipes.add(CraftRecipe.shaped(result, PATTERN,
                        Map.of('T', metal, 'B', binder, 'C', craftable.core())));
            }
        }
        return recipes;
    }
}
