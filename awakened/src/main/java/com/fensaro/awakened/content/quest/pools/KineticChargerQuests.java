/*
 * Registers the Kinetic Charger quest set, building each quest with the Quest builder and ending
 * with register(). Trials give a tier, the power id, one requirement, a mastery amount, xp and a
 * reward. A requirement is a trigger count, an item to obtain, a mob to kill, a place to reach, or
 * a named feat. Mastery amounts rise by tier: 50–60 in Tier I, 100–120 in Tier II and 150–180 in
 * Tier III. The two goals at the end set no mastery amount.
 */
package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/** Kinetic Charger quests. Tiers I–III. */
public final class KineticChargerQuests {
    private KineticChargerQuests() {}

    /**
     * Quests are grouped by tier rather than by id number, so ids 5 and 16 come last. Vanilla
     * reward items are passed as lambdas, while the ingot reward passes
     * AwakenedItems.ADAMANTIUM_INGOT itself.
     */
    public static void register() {
        // Tier I
        Quest.trial("kinetic_charger_1", QuestTier.I).power("kinetic_charger")
                .trigger(QuestTrigger.LAND_HITS, 25).mastery(55).xp(90)
                .reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("kinetic_charger_2", QuestTier.I).power("kinetic_charger")
                .trigger(QuestTrigger.DEFEAT_ENEMIES, 15).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        // obtain names its item by its string id, followed by the count to gather.
        Quest.trial("kinetic_charger_6", QuestTier.I).power("kinetic_charger")
                .obtain("minecraft:dirt", 64).mastery(50).xp(100)
                .reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6)).register();
        Quest.trial("kinetic_charger_7", QuestTier.I).power("kinetic_charger")
                .trigger(QuestTrigger.TRAVEL_DISTANCE, 3000).mastery(60).xp(120)
                .reward(QuestRewards.item(() -> Items.EMERALD, 3)).register();
        // Tier II
        Quest.trial("kinetic_charger_3", QuestTier.II).power("kinetic_charger")
                .trigger(QuestTrigger.LAND_HITS, 60).mastery(105).xp(220)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("kinetic_charger_4", QuestTier.II).power("kinetic_charger")
                .trigger(QuestTrigger.USE_SIGNATURE, 24).mastery(100).xp(210)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("kinetic_charger_8", QuestTier.II).power("kinetic_charger")
                .kill("minecraft:pillager", 15).mastery(110).xp(240)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Places are strings with a kind prefix: this one uses "biome/", and kinetic_charger_13
        // uses "structure/".
        Quest.trial("kinetic_charger_9", QuestTier.II).power("kinetic_charger")
                .place("biome/minecraft:savanna").mastery(100).xp(220)
                .reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // Skills — full-charge hurl, counterblast
        Quest.trial("kinetic_charger_10", QuestTier.II).power("kinetic_charger")
                .feat("kinetic_full_hurl", 8).mastery(120).xp(260)
                .reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Only this trial and kinetic_charger_15 call needsMastery, with 7 and 9 respectively.
        Quest.trial("kinetic_charger_11", QuestTier.II).power("kinetic_charger")
                .feat("kinetic_counterblast", 5).needsMastery(7).mastery(120).xp(260)
                .reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // Tier III
        Quest.trial("kinetic_charger_12", QuestTier.III).power("kinetic_charger")
                .kill("minecraft:breeze", 10).mastery(170).xp(400)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("kinetic_charger_13", QuestTier.III).power("kinetic_charger")
                .place("structure/minecraft:ancient_city").mastery(150).xp(360)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Same feat as kinetic_charger_10, with the count raised from 8 to 30. It is the only
        // quest in the set whose reward is a catalyst.
        Quest.trial("kinetic_charger_14", QuestTier.III).power("kinetic_charger")
                .feat("kinetic_full_hurl", 30).mastery(180).xp(420)
                .reward(QuestRewards.catalyst()).register();
        Quest.trial("kinetic_charger_15", QuestTier.III).power("kinetic_charger")
                .feat("kinetic_primed_kill", 12).needsMastery(9).mastery(175).xp(420)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // Completes when the trigger reports mastery 9. kinetic_charger_16 then names this id in
        // after(), so its single primed kill can only follow this goal.
        Quest.goal("kinetic_charger_5", QuestTier.III).power("kinetic_charger")
                .trigger(QuestTrigger.REACH_MASTERY, 9).xp(350)
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Final goal: a primed kill, unlocked after reaching mastery 9
        Quest.goal("kinetic_charger_16", QuestTier.III).power("kinetic_charger")
                .feat("kinetic_primed_kill", 1).xp(300).after("kinetic_charger_5")
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
