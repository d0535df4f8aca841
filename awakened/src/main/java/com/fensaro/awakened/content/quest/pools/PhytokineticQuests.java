/*
 * Registers the phytokinetic power's quests: thirteen trials and two goals. Each is a Quest.trial
 * or Quest.goal chain that repeats the literal "phytokinetic", sets one objective, the reward
 * numbers and a reward, and then calls register(). The id suffixes follow registration order.
 * Three trials add a needsMastery value, and the second goal points to the first through after().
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
 * Quest pool for PHYTOKINETIC.
 */
public final class PhytokineticQuests {
    /**
     * The private constructor leaves the static register method as the only entry point.
     */
    private PhytokineticQuests() {}

    public static void register() {
        // --- TRIAL ---
        Quest.trial("phytokinetic_1", QuestTier.I).power("phytokinetic").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.BONE_MEAL, 16)).register();
        Quest.trial("phytokinetic_2", QuestTier.I).power("phytokinetic").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // obtain asks for 32 bone meal, while phytokinetic_1 above pays 16 as its reward. The
        // first names the item by id string and the second by the Items constant.
        Quest.trial("phytokinetic_3", QuestTier.I).power("phytokinetic").obtain("minecraft:bone_meal", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.MOSS_BLOCK, 8)).register();
        Quest.trial("phytokinetic_4", QuestTier.I).power("phytokinetic").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .needsMastery(3).mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        // CLUTCH_SURVIVE takes a count of 6. This trial has the lowest tier II mastery and xp in
        // the pool: 95 and 190.
        Quest.trial("phytokinetic_5", QuestTier.II).power("phytokinetic").trigger(QuestTrigger.CLUTCH_SURVIVE, 6)
                .needsMastery(5).mastery(95).xp(190).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("phytokinetic_6", QuestTier.II).power("phytokinetic").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .needsMastery(3).mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("phytokinetic_7", QuestTier.II).power("phytokinetic").kill("minecraft:bogged", 20)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("phytokinetic_8", QuestTier.II).power("phytokinetic").place("biome/minecraft:sunflower_plains")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("phytokinetic_9", QuestTier.II).power("phytokinetic").feat("phyto_root_kill", 5)
                .mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("phytokinetic_10", QuestTier.II).power("phytokinetic").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // kill() takes ids in the awakened: namespace as well as minecraft: ones, and here it
        // needs one archevoker.
        Quest.trial("phytokinetic_11", QuestTier.III).power("phytokinetic").kill("awakened:archevoker", 1)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("phytokinetic_12", QuestTier.III).power("phytokinetic").place("structure/minecraft:jungle_pyramid")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // phyto_root_kill returns from phytokinetic_9 with 25 instead of 5, and this trial pays a
        // catalyst.
        Quest.trial("phytokinetic_13", QuestTier.III).power("phytokinetic").feat("phyto_root_kill", 25)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("phytokinetic_14", QuestTier.III).power("phytokinetic").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Neither goal calls mastery(). phytokinetic_15 passes the literal id of the REACH_MASTERY
        // 10 goal above to after(), and its feat phyto_cradle_save is used by no trial in this
        // pool.
        Quest.goal("phytokinetic_15", QuestTier.III).power("phytokinetic").feat("phyto_cradle_save", 3)
                .xp(400).after("phytokinetic_14")
                .reward(QuestRewards.catalyst()).register();
    }
}
