/*
 * Declares the spider power's quest pool: ten trials, spider_1 to spider_10, and two goals. Each
 * quest is one fluent Quest chain that binds the "spider" power, gives one objective, adds xp and
 * a reward, and ends in register(). Only trials add mastery(). The two feats are gated at 3 and 7.
 * The goal milestones at 5 and 10 fall on either side of the later gate, so the feats play no part
 * in the goals.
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
 * Quest pool for SPIDER.
 */
public final class SpiderQuests {
    private SpiderQuests() {}

    /**
     * web_full_wrap comes from Web Shot (mastery 3) and web_momentum_strike from Web Strike
     * (mastery 7). after() names spider_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("spider_1", QuestTier.I).power("spider").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // TRAVEL_DISTANCE with 3000, in whatever unit that trigger counts, and no gate.
        Quest.trial("spider_2", QuestTier.I).power("spider").trigger(QuestTrigger.TRAVEL_DISTANCE, 3000)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // obtain() takes a namespaced item id, here 32 vanilla string.
        Quest.trial("spider_3", QuestTier.I).power("spider").obtain("minecraft:string", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("spider_4", QuestTier.I).power("spider").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // Gate 3 is Web Shot's level, for 5 web_full_wrap feats. No other quest here uses this
        // feat.
        Quest.trial("spider_5", QuestTier.II).power("spider").feat("web_full_wrap", 5)
                .needsMastery(3).mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Gate 7 is Web Strike's level. spider_10 keeps it for 20 strikes.
        Quest.trial("spider_6", QuestTier.II).power("spider").feat("web_momentum_strike", 6)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // USE_SIGNATURE with 24 and no gate. The adamantium reward is passed directly, while
        // vanilla items are wrapped in lambdas.
        Quest.trial("spider_7", QuestTier.II).power("spider").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("spider_8", QuestTier.II).power("spider").place("structure/minecraft:mineshaft")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // A tier III place trial using the structure/ prefix.
        Quest.trial("spider_9", QuestTier.III).power("spider").place("structure/minecraft:ancient_city")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Same feat as spider_6, raised from 6 to 20, under the same gate of 7.
        Quest.trial("spider_10", QuestTier.III).power("spider").feat("web_momentum_strike", 20)
                .needsMastery(7).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("spider_11", QuestTier.II).power("spider").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Milestone 10 is linked to spider_11's milestone 5 by after(). The first milestone lies
        // between the feat gates 3 and 7.
        Quest.goal("spider_12", QuestTier.III).power("spider").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("spider_11").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
