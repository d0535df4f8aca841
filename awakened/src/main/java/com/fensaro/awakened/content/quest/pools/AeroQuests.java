/*
 * Registers the aerokinetic power's quest board when register() is called. Each statement starts a
 * builder with Quest.trial or Quest.goal, passing an id string and a tier, and tags it with the
 * "aerokinetic" power. It then sets one requirement (a trigger count, feat, kill, obtain or
 * place), the mastery and xp numbers and a QuestRewards reward, and ends with register(). The
 * class keeps no state of its own. The only link between quests is the after() call that makes the
 * second goal follow the first goal's id.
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
 * Authored board for the aerokinetic power: starter trials, tier II milestones, tier III trials,
 * then mastery goals.
 */
public final class AeroQuests {

    /**
     * Private constructor: the class only holds the static register() method.
     */
    private AeroQuests() {}

    public static void register() {
        // --- Starter trials ---
        Quest.trial("aerokinetic_1", QuestTier.I).power("aerokinetic")
                .trigger(QuestTrigger.USE_SIGNATURE, 10).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.FEATHER, 16)).register();
        // A count of 5 is above 1, so the reward label uses the awakened.quest.reward_item_n key
        // with the count and the item name.
        Quest.trial("aerokinetic_2", QuestTier.I).power("aerokinetic")
                .trigger(QuestTrigger.LAND_HITS, 15).mastery(55).xp(90)
                .reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("aerokinetic_3", QuestTier.I).power("aerokinetic")
                .obtain("minecraft:feather", 32).mastery(50).xp(100)
                .reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("aerokinetic_4", QuestTier.I).power("aerokinetic")
                .trigger(QuestTrigger.DEFEAT_ENEMIES, 15).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();

        // --- Tier II milestones ---
        Quest.trial("aerokinetic_5", QuestTier.II).power("aerokinetic")
                .feat("aero_deflect", 5).mastery(95).xp(190)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("aerokinetic_6", QuestTier.II).power("aerokinetic")
                .kill("minecraft:phantom", 8).mastery(110).xp(240)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("aerokinetic_7", QuestTier.II).power("aerokinetic")
                .trigger(QuestTrigger.TRAVEL_DISTANCE, 12000).mastery(100).xp(200)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // place names its target as a prefixed string, here biome/ followed by a biome id. The
        // other boards also use structure/ ids.
        Quest.trial("aerokinetic_8", QuestTier.II).power("aerokinetic")
                .place("biome/minecraft:windswept_hills").mastery(100).xp(220)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // ADAMANTIUM_INGOT is passed directly because QuestRewards.item accepts any Supplier of an
        // ItemLike. Vanilla Items constants need the () -> wrapper to fit that parameter.
        Quest.trial("aerokinetic_9", QuestTier.II).power("aerokinetic")
                .trigger(QuestTrigger.USE_SIGNATURE, 24).mastery(100).xp(210)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("aerokinetic_10", QuestTier.II).power("aerokinetic")
                .obtain("minecraft:phantom_membrane", 8).mastery(105).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // --- Mastery-gated trials ---
        Quest.trial("aerokinetic_11", QuestTier.II).power("aerokinetic")
                .feat("aero_fling_group", 3).needsMastery(7).mastery(120).xp(260)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // From here on, relic rewards use the RARE to EPIC band with favorHigh true, which biases
        // each draw toward the top of that band.
        Quest.trial("aerokinetic_12", QuestTier.III).power("aerokinetic")
                .kill("minecraft:breeze", 10).mastery(170).xp(400)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // catalyst() is an item reward of count 1. Since 1 is not above 1, its label is just the
        // item's hover name, with no count.
        Quest.trial("aerokinetic_13", QuestTier.III).power("aerokinetic")
                .feat("aero_suppress", 30).needsMastery(10).mastery(180).xp(420)
                .reward(QuestRewards.catalyst()).register();
        Quest.trial("aerokinetic_14", QuestTier.III).power("aerokinetic")
                .feat("aero_fling_group", 12).needsMastery(7).mastery(170).xp(400)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("aerokinetic_15", QuestTier.III).power("aerokinetic")
                .feat("aero_pierce", 15).needsMastery(12).mastery(180).xp(420)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // Goals: mastery 10, then mastery 12.
        Quest.goal("aerokinetic_16", QuestTier.III).power("aerokinetic")
                .trigger(QuestTrigger.REACH_MASTERY, 10).xp(360)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Goals set only xp, not mastery. The string in after("aerokinetic_16") must match the
        // earlier goal's id exactly, so renaming that id means changing it here too.
        Quest.goal("aerokinetic_17", QuestTier.III).power("aerokinetic")
                .trigger(QuestTrigger.REACH_MASTERY, 12).xp(400).after("aerokinetic_16")
                .reward(QuestRewards.catalyst()).register();
    }
}
