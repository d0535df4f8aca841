package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.content.AwakenedRecipes;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Four of the same relic into one relic one tier up. The result id is rolled deterministically
 * from the consumed relic and the next tier, so the preview the result slot shows and the
 * stack the craft delivers are the same relic.
 */
public class RelicUpgradeRecipe extends CustomRecipe {

    /**
     * This counts filled slots, not items. A slot holding several relics still counts once.
     */
    private static final int REQUIRED = 4;

    public RelicUpgradeRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // matches and assemble both go through the same deterministic upgradeId, so the preview
        // always equals the delivered stack.
        return upgradeId(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        String upgrade = upgradeId(input);
        return upgrade == null ? ItemStack.EMPTY : RelicItem.of(upgrade);
    }

    @Override
    public RecipeSerializer<? extends CustomRecipe> getSerializer() {
        return AwakenedRecipes.RELIC_UPGRADE.get();
    }

    /**
     * The next-tier relic id when {@code input} holds exactly {@link #REQUIRED} relics with the
     * same id below EPIC tier, else {@code null}. Empty slots are ignored; any other filled slot
     * voids the match.
     */
    private static String upgradeId(CraftingInput input) {
        String fromId = matchedRelicId(input);
        if (fromId == null) {
            return null;
        }
        Relic from = RelicRegistry.get(fromId);
        if (from == null) {
            return null;
        }
        Rarity next = nextRarity(from.rarity());
        if (next == null) {
            return null;
        }
        return rollUpgrade(from, next);
    }

    /** The shared relic id when exactly {@link #REQUIRED} filled slots hold relics with the same id. */
    private static String matchedRelicId(CraftingInput input) {
        String id = null;
        int occupied = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            occupied++;
            // Bails out at the fifth filled slot, or at any non-relic item, without scanning
            // further.
            if (occupied > REQUIRED || !(stack.getItem() instanceof RelicItem)) {
                return null;
            }
            // Per-relic and conduit stacks with the same id can be mixed.
            String stackId = RelicItem.relicId(stack);
            if (stackId == null) {
                return null;
            }
            if (id == null) {
                id = stackId;
            } else if (!id.equals(stackId)) {
                return null;
            }
        }
        // Fewer than four filled slots also yield null.
        return occupied == REQUIRED ? id : null;
    }

    /** The rarity one step above {@code rarity}; EPIC is the top and has none. */
    private static Rarity nextRarity(Rarity rarity) {
        // The switch expression must cover every Rarity constant.
        return switch (rarity) {
            case COMMON -> Rarity.UNCOMMON;
            case UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            case EPIC -> null;
        };
    }

    /**
     * Seeded pick from the non-signature relics of the next tier. A universal relic prefers
     * universal candidates; any other prefers universal or same-power candidates. Falls back to
     * the whole tier when nothing is preferred.
     */
    private static String rollUpgrade(Relic from, Rarity next) {
        List<String> preferred = new ArrayList<>();
        List<String> any = new ArrayList<>();
        for (Relic candidate : RelicRegistry.all()) {
            // Signature relics are never produced by an upgrade.
            if (candidate.rarity() != next || candidate.isSignature()) {
                continue;
            }
            any.add(candidate.id());
            // A universal relic stays universal. A powered one may move to a universal relic or to
            // one of its own power.
            boolean sameScope = from.isUniversal()
                    ? candidate.isUniversal()
                    : candidate.isUniversal() || from.powerId().equals(candidate.powerId());
            if (sameScope) {
                preferred.add(candidate.id());
            }
        }
        List<String> pool = preferred.isEmpty() ? any : preferred;
        if (pool.isEmpty()) {
            // An empty next tier yields null, so the recipe does not match at all.
            return null;
        }
        // String.hashCode is fixed by the language, and multiplying by 31L widens to long before
        // the ordinal is added. For example, a hash of 100 going to UNCOMMON gives seed 3101.
        RandomSource random = RandomSource.create(from.id().hashCode() * 31L + next.ordinal());
        // The pick is an index, so it stays reproducible only while the pool keeps the same order.
        return pool.get(random.nextInt(pool.size()));
    }
}
