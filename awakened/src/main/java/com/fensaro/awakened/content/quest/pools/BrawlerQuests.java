/*
 * Registers the brawler power's quest board. Each chained statement builds one trial or goal for
 * the "brawler" power, gives it a single requirement, its mastery and xp amounts and a
 * QuestRewards reward, then calls register(). Several feat trials are gated by a needsMastery
 * call. The second goal is tied to the first through after(), which names the first goal's id.
 */
package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Authored board for the brawler power: starter trials, parry and counter feats at tier II, the
 * harder parry and unchained feats at tier III, then goals.
 */
public final class BrawlerQuests {

    /**
     * Private constructor: the class exists only for its static register() method.
     */
    private BrawlerQuests() {}

    public static void register() {
        // --- Starter trials ---
        Quest.trial("brawler_1", QuestTier.I).power("brawler")
                .trigger(QuestTrigger.USE_SIGNATURE, 10).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // The 25 gold-less hits here compare with the 150 needed for brawler_8 at tier II. Both
        // use the LAND_HITS trigger with different counts.
        Quest.trial("brawler_2", QuestTier.I).power("brawler")
                .trigger(QuestTrigger.LAND_HITS, 25).mastery(55).xp(100)
                .reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        Quest.trial("brawler_3", QuestTier.I).power("brawler")
                .obtain("minecraft:leather", 16).mastery(50).xp(90)
                .reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("brawler_4", QuestTier.I).power("brawler")
                .trigger(QuestTrigger.DEFEAT_ENEMIES, 15).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.EMERALD, 4)).register();

        // --- Tier II: parries and counters ---
        Quest.trial("brawler_5", QuestTier.II).power("brawler")
                .needsMastery(10).feat("brawler_parry", 5).mastery(95).xp(190)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("brawler_6", QuestTier.II).power("brawler")
                .needsMastery(10).feat("brawler_parry_shot", 5).mastery(100).xp(200)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("brawler_7", QuestTier.II).power("brawler")
                .trigger(QuestTrigger.USE_SIGNATURE, 60).mastery(110).xp(230)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 2)).register();
        Quest.trial("brawler_8", QuestTier.II).power("brawler")
                .trigger(QuestTrigger.LAND_HITS, 150).mastery(105).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("brawler_9", QuestTier.II).power("brawler")
                .kill("minecraft:vindicator", 8).mastery(115).xp(240)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();

        // This tier II trial pays a fixed stack of 3 diamonds instead of a relic roll. The label
        // therefore reads through the counted reward_item_n key.
        Quest.trial("brawler_10", QuestTier.II).power("brawler")
                .needsMastery(10).feat("brawler_counter_shape", 5).mastery(120).xp(260)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();

        // --- Tier III ---
        Quest.trial("brawler_11", QuestTier.III).power("brawler")
                .needsMastery(10).feat("brawler_parry", 40).mastery(150).xp(360)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("brawler_12", QuestTier.III).power("brawler")
                .needsMastery(10).feat("brawler_parry_blast", 10).mastery(160).xp(380)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The brawler_unchained feat is used twice: a count of 5 for this trial and a count of 1
        // for the second goal.
        Quest.trial("brawler_13", QuestTier.III).power("brawler")
                .feat("brawler_unchained", 5).mastery(175).xp(410)
                .reward(QuestRewards.catalyst()).register();

        // Goals: mastery 10, then a first unchained feat.
        Quest.goal("brawler_goal_1", QuestTier.III).power("brawler")
                .trigger(QuestTrigger.REACH_MASTERY, 10).xp(320)
                .reward(QuestRewards.catalyst()).register();
        // The string in after("brawler_goal_1") must equal the first goal's id. This goal then
        // needs one brawler_unchained feat, not a trigger, and sets only xp.
        Quest.goal("brawler_goal_2", QuestTier.III).power("brawler")
                .after("brawler_goal_1").feat("brawler_unchained", 1).xp(400)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
