/*
 * Builds the limitless power's quest pool with the same fluent chain per quest as the other pools:
 * id and tier, the "limitless" power, one objective, gates, mastery, XP and reward, then
 * register(). Unlike the simpler trials, some trials add gates: needsToggle requires a named
 * toggle and needsMastery a mastery level. The two goals are linked through after(). Nothing here
 * is stored, so only the moment register() is called matters.
 */
package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Limitless quest pool — the trials and goals offered to the limitless power.
 */
public final class LimitlessQuests {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private LimitlessQuests() {}

    /**
     * Quests exist only once this runs. They reach the quest system in the order written, grouped
     * by the tier banner comments.
     */
    public static void register() {
        // ============================================================ TIER 1
        Quest.trial("limitless_1", QuestTier.I)
                .power("limitless").trigger(QuestTrigger.LAND_HITS, 25).mastery(55)
                .xp(90).reward(QuestRewards.item(() -> Items.ENDER_PEARL, 8)).register();

        // clutch survivals with the infinity toggle on
        Quest.trial("limitless_2", QuestTier.I)
                .power("limitless").trigger(QuestTrigger.CLUTCH_SURVIVE, 6).needsToggle("limitless_infinity").mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();

        Quest.trial("limitless_3", QuestTier.I)
                .power("limitless").obtain("minecraft:lapis_lazuli", 32).mastery(50)
                .xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();

        Quest.trial("limitless_4", QuestTier.I)
                .power("limitless").kill("minecraft:zombie", 15).mastery(60)
                .xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 8)).register();

        // ============================================================ TIER 2
        Quest.trial("limitless_5", QuestTier.II)
                .power("limitless").trigger(QuestTrigger.USE_SIGNATURE, 24).mastery(100)
                .xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();

        // The LAND_HITS count rises from 25 in tier I (limitless_1) to 60 here in tier II, the
        // same pair the hydrokinetic pool uses.
        Quest.trial("limitless_6", QuestTier.II)
                .power("limitless").trigger(QuestTrigger.LAND_HITS, 60).mastery(105)
                .xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        Quest.trial("limitless_7", QuestTier.II)
                .power("limitless").kill("minecraft:skeleton", 15).mastery(110)
                .xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        Quest.trial("limitless_8", QuestTier.II)
                .power("limitless").kill("minecraft:enderman", 10).mastery(115)
                .xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // Place keys carry a "biome/" or "structure/" prefix before the registry id, as with the
        // ancient city in tier III.
        Quest.trial("limitless_9", QuestTier.II)
                .power("limitless").place("biome/minecraft:cherry_grove").mastery(100)
                .xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();

        // red combo feat — needs mastery level 2
        Quest.trial("limitless_10", QuestTier.II)
                .power("limitless").feat("limitless_red_combo", 5).needsMastery(2).mastery(115)
                .xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // purple crowd feat — needs mastery level 5
        Quest.trial("limitless_11", QuestTier.II)
                .power("limitless").feat("limitless_purple_crowd", 4).needsMastery(5).mastery(120)
                .xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // ============================================================ TIER 3 (high mastery)
        Quest.trial("limitless_12", QuestTier.III)
                .power("limitless").place("structure/minecraft:ancient_city").mastery(150)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // The tier III feat trials reuse the tier II feat ids with higher counts: purple crowd
        // goes from 4 to 10 and red combo from 5 to 20. They repeat the same needsMastery gates, 5
        // and 2, so changing a gate means changing it in both places.
        Quest.trial("limitless_13", QuestTier.III)
                .power("limitless").feat("limitless_purple_crowd", 10).needsMastery(5).mastery(175)
                .xp(410).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        Quest.trial("limitless_14", QuestTier.III)
                .power("limitless").feat("limitless_red_combo", 20).needsMastery(2).mastery(180)
                .xp(420).reward(QuestRewards.catalyst()).register();

        // ============================================================ Goals
        Quest.goal("limitless_15", QuestTier.II)
                .power("limitless").trigger(QuestTrigger.REACH_MASTERY, 5).xp(200)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // limitless_16 names limitless_15 in after(), so the goals form a chain: REACH_MASTERY 5
        // first, then REACH_MASTERY 10. Renaming limitless_15 requires updating this string too.
        Quest.goal("limitless_16", QuestTier.III)
                .power("limitless").trigger(QuestTrigger.REACH_MASTERY, 10).xp(360).after("limitless_15")
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
