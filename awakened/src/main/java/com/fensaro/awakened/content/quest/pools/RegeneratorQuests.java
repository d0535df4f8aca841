/*
 * Declares the regenerator power's quest pool: ten trials, regenerator_1 to regenerator_10, and
 * two goals. Each quest is one fluent Quest chain that binds the "regenerator" power, gives a
 * single objective, adds xp and a reward, and ends in register(). Only trials add mastery(). The
 * feat regen_pin_kill appears three times, and each time it sits behind level 7: twice through
 * needsMastery(7) and once in a goal that follows regenerator_11.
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
 * Quest pool for REGENERATOR.
 */
public final class RegeneratorQuests {
    private RegeneratorQuests() {}

    /**
     * regen_bleed_out and regen_bonded need no ability unlock; regen_pin_kill comes from Pin
     * (mastery 7), so its trials are gated there and its goal waits on regenerator_11.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("regenerator_1", QuestTier.I).power("regenerator").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("regenerator_2", QuestTier.I).power("regenerator").trigger(QuestTrigger.CLUTCH_SURVIVE, 6)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        // regen_bleed_out has no gate. regenerator_9 raises the count for the same feat from 5 to
        // 30.
        Quest.trial("regenerator_3", QuestTier.I).power("regenerator").feat("regen_bleed_out", 5)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // obtain() takes a namespaced item id string. This one is in the "awakened" namespace,
        // while the reward is a vanilla item.
        Quest.trial("regenerator_4", QuestTier.I).power("regenerator").obtain("awakened:raw_adamantium", 4)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // Adamantium is passed directly, but vanilla items are wrapped in () -> lambdas, because
        // QuestRewards.item takes a no-argument function.
        Quest.trial("regenerator_5", QuestTier.II).power("regenerator").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // Gate 7 matches Pin. regenerator_10 keeps the same gate for 15 pin kills.
        Quest.trial("regenerator_6", QuestTier.II).power("regenerator").feat("regen_pin_kill", 5)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // A count of 1, so a single regen_bonded event meets the objective.
        Quest.trial("regenerator_7", QuestTier.II).power("regenerator").feat("regen_bonded", 1)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("regenerator_8", QuestTier.II).power("regenerator").place("biome/minecraft:bamboo_jungle")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("regenerator_9", QuestTier.III).power("regenerator").feat("regen_bleed_out", 30)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();
        Quest.trial("regenerator_10", QuestTier.III).power("regenerator").feat("regen_pin_kill", 15)
                .needsMastery(7).mastery(175).xp(410).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // --- GOAL ---
        Quest.goal("regenerator_11", QuestTier.III).power("regenerator").trigger(QuestTrigger.REACH_MASTERY, 7)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for 5 regen_pin_kill again. Here the feat waits on goal regenerator_11
        // (REACH_MASTERY 7) through after(), since no goal calls needsMastery().
        Quest.goal("regenerator_12", QuestTier.III).power("regenerator").feat("regen_pin_kill", 5)
                .xp(400).after("regenerator_11").reward(QuestRewards.catalyst()).register();
    }
}
