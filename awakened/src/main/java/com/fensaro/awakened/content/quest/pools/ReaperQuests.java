/*
 * Declares the reaper power's quest pool: ten trials, reaper_1 to reaper_10, and two goals, each
 * built as one fluent Quest chain finished by register(). Every chain binds the "reaper" power and
 * gives exactly one objective: a trigger count, a feat count, an item to obtain, an entity to kill
 * or a place to reach. Only trials add a mastery() value. Rewards go from vanilla item stacks at
 * tier I, through items or relicBand(COMMON, RARE, false) at tier II, to relicBand(RARE, EPIC,
 * true) or catalyst() at tier III.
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
 * Quest pool for REAPER.
 */
public final class ReaperQuests {
    private ReaperQuests() {}

    /**
     * reaper_drain comes from Soul Tether (mastery 5); the signature, Death Mark, is learned at
     * mastery 10, the level of the second goal.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("reaper_1", QuestTier.I).power("reaper").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // DEFEAT_ENEMIES with a count of 18 and no gate. This pool's signature trial appears only
        // at reaper_9.
        Quest.trial("reaper_2", QuestTier.I).power("reaper").trigger(QuestTrigger.DEFEAT_ENEMIES, 18)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("reaper_3", QuestTier.I).power("reaper").obtain("minecraft:bone", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("reaper_4", QuestTier.I).power("reaper").trigger(QuestTrigger.SURVIVE_NIGHTS, 2)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // Gate 5 is Soul Tether's level. reaper_10 repeats it for 20 drains, and goal reaper_11
        // targets the same level.
        Quest.trial("reaper_5", QuestTier.II).power("reaper").feat("reaper_drain", 5)
                .needsMastery(5).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("reaper_6", QuestTier.II).power("reaper").kill("minecraft:wither_skeleton", 10)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("reaper_7", QuestTier.II).power("reaper").place("biome/minecraft:soul_sand_valley")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // LAND_HITS again, with 60 against reaper_1's 25, which moves it to tier II.
        Quest.trial("reaper_8", QuestTier.II).power("reaper").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // This is the pool's only USE_SIGNATURE trial. It is gated at 10, the same level that goal
        // reaper_12 targets.
        Quest.trial("reaper_9", QuestTier.III).power("reaper").trigger(QuestTrigger.USE_SIGNATURE, 20)
                .needsMastery(10).mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("reaper_10", QuestTier.III).power("reaper").feat("reaper_drain", 20)
                .needsMastery(5).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("reaper_11", QuestTier.II).power("reaper").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Both goals are REACH_MASTERY milestones with no feat. This one lists reaper_11 in
        // after(), which pairs the milestones at 5 and 10.
        Quest.goal("reaper_12", QuestTier.III).power("reaper").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("reaper_11").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
