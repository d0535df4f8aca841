/*
 * Declares the summoning power's quest pool: ten trials, summoning_1 to summoning_10, and two
 * goals. Each quest is one fluent Quest chain that binds the "summoning" power, sets one
 * objective, adds xp and a reward, and ends in register(). Only trials add mastery(). Four feats
 * appear, summon_minion_held, summon_host_kill, summon_apex_raise and summon_pilot_kill.
 * summon_pilot_kill is the only one behind a gate, at 10, which is also goal summoning_11's
 * target.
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
 * Quest pool for SUMMONING.
 */
public final class SummoningQuests {
    private SummoningQuests() {}

    /**
     * Only summon_pilot_kill needs an unlock: Possess, at mastery 10, the level of the first goal.
     * after() names summoning_11 by its id string.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("summoning_1", QuestTier.I).power("summoning").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // DEFEAT_ENEMIES with 15, ungated, with an iron reward. Unlike the other pools here, this
        // one does not open with LAND_HITS.
        Quest.trial("summoning_2", QuestTier.I).power("summoning").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // 3 summon_minion_held feats at tier I, with no gate.
        Quest.trial("summoning_3", QuestTier.I).power("summoning").feat("summon_minion_held", 3)
                .mastery(55).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("summoning_4", QuestTier.I).power("summoning").obtain("minecraft:rotten_flesh", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // 10 summon_host_kill feats at tier II, also ungated.
        Quest.trial("summoning_5", QuestTier.II).power("summoning").feat("summon_host_kill", 10)
                .mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // LAND_HITS with 60, placed at tier II.
        Quest.trial("summoning_6", QuestTier.II).power("summoning").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("summoning_7", QuestTier.II).power("summoning").kill("minecraft:witch", 8)
                .mastery(110).xp(240).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // place() uses the dimension/ prefix here rather than biome/ or structure/.
        Quest.trial("summoning_8", QuestTier.II).power("summoning").place("dimension/minecraft:the_nether")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // A tier III feat trial with no gate: 3 summon_apex_raise.
        Quest.trial("summoning_9", QuestTier.III).power("summoning").feat("summon_apex_raise", 3)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Gate 10 matches goal summoning_11's REACH_MASTERY target.
        Quest.trial("summoning_10", QuestTier.III).power("summoning").feat("summon_pilot_kill", 15)
                .needsMastery(10).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("summoning_11", QuestTier.III).power("summoning").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for 3 pilot kills, fewer than the trial's 15, after summoning_11. That goal reaches
        // the same level the feat needs.
        Quest.goal("summoning_12", QuestTier.III).power("summoning").feat("summon_pilot_kill", 3)
                .xp(400).after("summoning_11").reward(QuestRewards.catalyst()).register();
    }
}
