/*
 * Declares the storm_caller power's quest pool: ten trials, storm_caller_1 to storm_caller_10, and
 * two goals. Each quest is one fluent Quest chain that binds the "storm_caller" power, gives one
 * objective, adds xp and a reward, and ends in register(). Only trials add mastery(). Three trials
 * carry a gate: the signature trial at 3 and both storm_airstrike trials at 7. The last goal asks
 * for storm_airstrike after goal storm_caller_11 at mastery 9.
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
 * Quest pool for STORM CALLER.
 */
public final class StormCallerQuests {
    private StormCallerQuests() {}

    /**
     * The signature, Tesla Beam, is learned at mastery 3. storm_thunderhead can come from any
     * strike; storm_airstrike only from Thunderfall (mastery 7).
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("storm_caller_1", QuestTier.I).power("storm_caller").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("storm_caller_2", QuestTier.I).power("storm_caller").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("storm_caller_3", QuestTier.I).power("storm_caller").obtain("minecraft:copper_ingot", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GLOWSTONE, 4)).register();
        // kill() takes an entity id string, here 12 drowned.
        Quest.trial("storm_caller_4", QuestTier.I).power("storm_caller").kill("minecraft:drowned", 12)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // The signature needs level 3, so this USE_SIGNATURE trial is gated there. Without the
        // gate it could count toward a power that cannot yet cast its signature.
        Quest.trial("storm_caller_5", QuestTier.II).power("storm_caller").trigger(QuestTrigger.USE_SIGNATURE, 20)
                .needsMastery(3).mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // storm_thunderhead has no gate here or in storm_caller_9, where the count goes from 5 to
        // 20.
        Quest.trial("storm_caller_6", QuestTier.II).power("storm_caller").feat("storm_thunderhead", 5)
                .mastery(115).xp(250).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Gate 7 is Thunderfall's level, for 4 storm_airstrike feats.
        Quest.trial("storm_caller_7", QuestTier.II).power("storm_caller").feat("storm_airstrike", 4)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("storm_caller_8", QuestTier.II).power("storm_caller").place("biome/minecraft:stony_peaks")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("storm_caller_9", QuestTier.III).power("storm_caller").feat("storm_thunderhead", 20)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // storm_airstrike again, with 15 against 4, and the same gate of 7.
        Quest.trial("storm_caller_10", QuestTier.III).power("storm_caller").feat("storm_airstrike", 15)
                .needsMastery(7).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("storm_caller_11", QuestTier.III).power("storm_caller").trigger(QuestTrigger.REACH_MASTERY, 9)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for 5 airstrikes after storm_caller_11. That goal's target of 9 is above the feat's
        // level of 7.
        Quest.goal("storm_caller_12", QuestTier.III).power("storm_caller").feat("storm_airstrike", 5)
                .xp(400).after("storm_caller_11").reward(QuestRewards.catalyst()).register();
    }
}
