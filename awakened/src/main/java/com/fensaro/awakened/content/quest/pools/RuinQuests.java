/*
 * Declares the ruin power's quest pool: ten trials, ruin_1 to ruin_10, and two goals, each one
 * fluent Quest chain finished by register(). Every chain binds the "ruin" power and gives one
 * objective. Trials carry a mastery() value and goals carry none. The decay feats ruin_rot and
 * ruin_deep are never gated. ruin_slam and ruin_collapse are gated at 5 and 10, and the goal pair
 * ends on ruin_collapse.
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
 * Quest pool for RUIN.
 */
public final class RuinQuests {
    private RuinQuests() {}

    /**
     * ruin_rot and ruin_deep come from decay stacks, which every melee hit lays; ruin_slam
     * comes from Ruin Rush (mastery 5) and ruin_collapse from Ruin Collapse (mastery 10).
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("ruin_1", QuestTier.I).power("ruin").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("ruin_2", QuestTier.I).power("ruin").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // ruin_rot needs 5 here and 30 in ruin_10, with no gate either time.
        Quest.trial("ruin_3", QuestTier.I).power("ruin").feat("ruin_rot", 5)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        // MINE_BLOCKS with 400, the largest count in this pool.
        Quest.trial("ruin_4", QuestTier.I).power("ruin").trigger(QuestTrigger.MINE_BLOCKS, 400)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // ruin_deep is also ungated, but it starts at tier II rather than tier I.
        Quest.trial("ruin_5", QuestTier.II).power("ruin").feat("ruin_deep", 5)
                .mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Gate 5 is Ruin Rush's level. Keep it in step with that ability's unlock.
        Quest.trial("ruin_6", QuestTier.II).power("ruin").feat("ruin_slam", 6)
                .needsMastery(5).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // place() uses the structure/ prefix here. Other trials in this pool use biome/.
        Quest.trial("ruin_7", QuestTier.II).power("ruin").place("structure/minecraft:trail_ruins")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("ruin_8", QuestTier.II).power("ruin").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // Gate 10 matches goal ruin_11's REACH_MASTERY target.
        Quest.trial("ruin_9", QuestTier.III).power("ruin").feat("ruin_collapse", 3)
                .needsMastery(10).mastery(175).xp(410).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Adamantium-free catalyst reward for the ungated 30-rot trial, which closes the trial
        // list.
        Quest.trial("ruin_10", QuestTier.III).power("ruin").feat("ruin_rot", 30)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("ruin_11", QuestTier.III).power("ruin").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for one ruin_collapse, linked through after() to ruin_11. Renaming that id means
        // editing this string.
        Quest.goal("ruin_12", QuestTier.III).power("ruin").feat("ruin_collapse", 1)
                .xp(400).after("ruin_11").reward(QuestRewards.catalyst()).register();
    }
}
