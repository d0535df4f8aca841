/*
 * Declares the scaler power's quest pool: ten trials, scaler_1 to scaler_10, and two goals. Each
 * quest is one fluent Quest chain that binds the "scaler" power, gives one objective, adds xp and
 * a reward, and ends in register(). Only trials add mastery(). The one feat, scaler_stomp_crowd,
 * is gated at 6 in both trials. The goal that asks for it waits on scaler_11 at mastery 9, which
 * is above 6.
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
 * Quest pool for SCALER.
 */
public final class ScalerQuests {
    private ScalerQuests() {}

    /**
     * scaler_stomp_crowd comes from Hitch Stomp, learned at mastery 6; the first goal asks for
     * mastery 9, where Scale Ray is learned.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("scaler_1", QuestTier.I).power("scaler").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("scaler_2", QuestTier.I).power("scaler").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("scaler_3", QuestTier.I).power("scaler").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // An obtain count of 1, so a single jar in the "awakened" namespace is enough. The reward
        // is 8 slime balls.
        Quest.trial("scaler_4", QuestTier.I).power("scaler").obtain("awakened:containment_jar", 1)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.SLIME_BALL, 8)).register();
        // Gate 6 is Hitch Stomp's level. scaler_10 uses the same gate for 12 stomps.
        Quest.trial("scaler_5", QuestTier.II).power("scaler").feat("scaler_stomp_crowd", 3)
                .needsMastery(6).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // TRAVEL_DISTANCE with 6000, in whatever unit that trigger counts.
        Quest.trial("scaler_6", QuestTier.II).power("scaler").trigger(QuestTrigger.TRAVEL_DISTANCE, 6000)
                .mastery(100).xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // QuestRewards.item takes a no-argument function; AwakenedItems.ADAMANTIUM_INGOT goes in
        // directly, and vanilla items go in as lambdas.
        Quest.trial("scaler_7", QuestTier.II).power("scaler").kill("minecraft:ravager", 3)
                .mastery(110).xp(240).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("scaler_8", QuestTier.II).power("scaler").place("biome/minecraft:old_growth_spruce_taiga")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // A tier III place trial, with the structure/ prefix and no gate.
        Quest.trial("scaler_9", QuestTier.III).power("scaler").place("structure/minecraft:mansion")
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Same feat as scaler_5 at four times the count, 12 against 3, under the same gate.
        Quest.trial("scaler_10", QuestTier.III).power("scaler").feat("scaler_stomp_crowd", 12)
                .needsMastery(6).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("scaler_11", QuestTier.III).power("scaler").trigger(QuestTrigger.REACH_MASTERY, 9)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Asks for 5 stomps after scaler_11. That goal's target of 9 already clears the feat's
        // level of 6.
        Quest.goal("scaler_12", QuestTier.III).power("scaler").feat("scaler_stomp_crowd", 5)
                .xp(400).after("scaler_11").reward(QuestRewards.catalyst()).register();
    }
}
