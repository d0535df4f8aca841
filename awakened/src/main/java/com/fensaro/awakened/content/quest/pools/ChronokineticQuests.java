/*
 * Registers the chronokinetic power's quest board. Each statement chains a Quest.trial or
 * Quest.goal builder for the "chronokinetic" power with one requirement, mastery and xp amounts
 * and a QuestRewards reward, then calls register(). The id suffixes do not follow the board's
 * layout. The after() call on the last goal is the only link between quests.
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
 * Authored board for the chronokinetic power: starter trials, tier II reps and stasis feats,
 * tier III trials, then goals.
 */
public final class ChronokineticQuests {

    /**
     * Private constructor: the class is only a holder for register().
     */
    private ChronokineticQuests() {}

    public static void register() {
        // --- Starter trials ---
        Quest.trial("chronokinetic_1", QuestTier.I).power("chronokinetic")
                .trigger(QuestTrigger.DEFEAT_ENEMIES, 15).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();

        // Ids are plain strings and need not match their position. chronokinetic_6 and 7 sit with
        // the starters, while 4 and 5 are the goals at the end.
        Quest.trial("chronokinetic_6", QuestTier.I).power("chronokinetic")
                .obtain("minecraft:clock", 2).mastery(50).xp(100)
                .reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 6)).register();
        Quest.trial("chronokinetic_7", QuestTier.I).power("chronokinetic")
                .trigger(QuestTrigger.LAND_HITS, 20).needsMastery(5).mastery(65).xp(130)
                .reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6)).register();

        // This trial is tier II although it is listed before the tier II header. Its reward is two
        // adamantium ingots taken from the registry supplier.
        Quest.trial("chronokinetic_8", QuestTier.II).power("chronokinetic")
                .kill("minecraft:skeleton", 20).mastery(105).xp(230)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // --- Tier II reps ---
        Quest.trial("chronokinetic_2", QuestTier.II).power("chronokinetic")
                .trigger(QuestTrigger.CLUTCH_SURVIVE, 6).needsMastery(3).mastery(95).xp(190)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("chronokinetic_3", QuestTier.II).power("chronokinetic")
                .trigger(QuestTrigger.LAND_HITS, 50).needsMastery(5).mastery(105).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("chronokinetic_9", QuestTier.II).power("chronokinetic")
                .kill("minecraft:vex", 12).mastery(110).xp(240)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("chronokinetic_10", QuestTier.II).power("chronokinetic")
                .place("biome/minecraft:old_growth_pine_taiga").mastery(100).xp(220)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();

        Quest.trial("chronokinetic_11", QuestTier.II).power("chronokinetic")
                .feat("chrono_stasis_kill", 6).needsMastery(5).mastery(120).xp(260)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // kill takes a namespaced entity id string and a count. Here a single kill of an
        // awakened:arbiter meets the requirement.
        Quest.trial("chronokinetic_12", QuestTier.III).power("chronokinetic")
                .kill("awakened:arbiter", 1).mastery(175).xp(410)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The structure/ prefix makes this place requirement name a structure id rather than a
        // biome.
        Quest.trial("chronokinetic_13", QuestTier.III).power("chronokinetic")
                .place("structure/minecraft:trail_ruins").mastery(150).xp(360)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // --- Tier III stasis feats ---
        Quest.trial("chronokinetic_14", QuestTier.III).power("chronokinetic")
                .feat("chrono_stasis_kill", 20).needsMastery(5).mastery(180).xp(420)
                .reward(QuestRewards.catalyst()).register();
        // The chrono_stopped_execution feat counts 6 here and 1 for the second goal. This trial
        // also needs mastery 10.
        Quest.trial("chronokinetic_15", QuestTier.III).power("chronokinetic")
                .feat("chrono_stopped_execution", 6).needsMastery(10).mastery(175).xp(420)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // Goals: mastery 10, then a first stopped execution.
        Quest.goal("chronokinetic_4", QuestTier.III).power("chronokinetic")
                .trigger(QuestTrigger.REACH_MASTERY, 10).xp(350)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // after("chronokinetic_4") must name the first goal's exact id. This goal's requirement is
        // a feat count, not the REACH_MASTERY trigger.
        Quest.goal("chronokinetic_5", QuestTier.III).power("chronokinetic")
                .feat("chrono_stopped_execution", 1).xp(300).after("chronokinetic_4")
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
