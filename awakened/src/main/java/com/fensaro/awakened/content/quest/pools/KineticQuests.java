/*
 * Registers the kinetic charger power's quests: fourteen trials and two goals. Each is a
 * Quest.trial or Quest.goal chain that names the power, sets one objective, the reward numbers and
 * a reward, and then calls register(). All sixteen chains take the power string from one shared
 * constant, while the quest ids use the shorter kinetic_ prefix. Here the id suffixes run in
 * registration order, from kinetic_1 to kinetic_16.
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
 * Quest pool for KINETIC CHARGER.
 */
public final class KineticQuests {
    /**
     * This is the power key for every chain in register(). It differs from both the class name and
     * the kinetic_ id prefix, so changing it moves all sixteen quests to another power string at
     * once.
     */
    private static final String POWER = "kinetic_charger";

    /**
     * The private constructor leaves the static register method as the only entry point.
     */
    private KineticQuests() {}

    public static void register() {
        // --- TRIAL ---
        Quest.trial("kinetic_1", QuestTier.I).power(POWER).trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("kinetic_2", QuestTier.I).power(POWER).trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("kinetic_3", QuestTier.I).power(POWER).obtain("minecraft:dirt", 64)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6)).register();
        // TRAVEL_DISTANCE takes 3000 as its count, the largest trigger count in this pool. The
        // unit of that count is not set in this file.
        Quest.trial("kinetic_4", QuestTier.I).power(POWER).trigger(QuestTrigger.TRAVEL_DISTANCE, 3000)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EMERALD, 3)).register();
        Quest.trial("kinetic_5", QuestTier.II).power(POWER).trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("kinetic_6", QuestTier.II).power(POWER).trigger(QuestTrigger.USE_SIGNATURE, 24)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("kinetic_7", QuestTier.II).power(POWER).kill("minecraft:pillager", 15)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("kinetic_8", QuestTier.II).power(POWER).place("biome/minecraft:savanna")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("kinetic_9", QuestTier.II).power(POWER).feat("kinetic_full_hurl", 8)
                .mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // kinetic_rupture_launch appears three times: a count of 3 with needsMastery(7) here, 8
        // with needsMastery(7) at kinetic_14, and 1 in the last goal, which has no needsMastery
        // call.
        Quest.trial("kinetic_10", QuestTier.II).power(POWER).feat("kinetic_rupture_launch", 3)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("kinetic_11", QuestTier.III).power(POWER).kill("minecraft:breeze", 10)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("kinetic_12", QuestTier.III).power(POWER).place("structure/minecraft:ancient_city")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // kinetic_full_hurl returns from kinetic_9 with 30 instead of 8, and this trial pays a
        // catalyst rather than a relic band.
        Quest.trial("kinetic_13", QuestTier.III).power(POWER).feat("kinetic_full_hurl", 30)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();
        Quest.trial("kinetic_14", QuestTier.III).power(POWER).feat("kinetic_rupture_launch", 8)
                .needsMastery(7).mastery(175).xp(420).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();

        // --- GOAL ---
        Quest.goal("kinetic_15", QuestTier.III).power(POWER).trigger(QuestTrigger.REACH_MASTERY, 9)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // kinetic_16 passes the literal id kinetic_15 to after(), and that goal's trigger is
        // REACH_MASTERY with 9. Neither goal sets a mastery() amount.
        Quest.goal("kinetic_16", QuestTier.III).power(POWER).feat("kinetic_rupture_launch", 1)
                .xp(300).after("kinetic_15")
                .reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
