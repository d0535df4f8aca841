/*
 * Registers the hydrokinetic power's quests: thirteen trials and two goals. Each is one chain on
 * Quest.trial or Quest.goal that sets the power string, one objective, the reward numbers and a
 * reward, and then ends in register(). Trial values rise with tier: mastery 50–60 and xp 90–120 at
 * tier I, 100–120 and 210–260 at tier II, and 150–180 and 360–420 at tier III. The second goal
 * refers to the first by its id through after().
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
 * Quest pool for HYDROKINETIC.
 */
public final class HydrokineticQuests {
    /**
     * The private constructor leaves the static register method as the class's only entry point.
     */
    private HydrokineticQuests() {}

    /**
     * Each call builds all fifteen chains again and passes each one to register(). What a repeated
     * call does depends on Quest.register.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("hydrokinetic_1", QuestTier.I).power("hydrokinetic").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.WATER_BUCKET, 2)).register();
        Quest.trial("hydrokinetic_2", QuestTier.I).power("hydrokinetic").trigger(QuestTrigger.DEFEAT_ENEMIES, 18)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("hydrokinetic_3", QuestTier.I).power("hydrokinetic").trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 8)).register();
        Quest.trial("hydrokinetic_6", QuestTier.I).power("hydrokinetic").obtain("awakened:water_canteen", 1)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.PRISMARINE_SHARD, 4)).register();
        // Tier II trials here pay relicBand(COMMON, RARE, false) or an item, and tier III trials
        // pay relicBand(RARE, EPIC, true) or a catalyst.
        Quest.trial("hydrokinetic_4", QuestTier.II).power("hydrokinetic").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // AwakenedItems.ADAMANTIUM_INGOT goes to QuestRewards.item as it is, without the () ->
        // wrapper used for vanilla Items, so its type already matches what item accepts.
        Quest.trial("hydrokinetic_7", QuestTier.II).power("hydrokinetic").trigger(QuestTrigger.USE_SIGNATURE, 24)
                .mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("hydrokinetic_8", QuestTier.II).power("hydrokinetic").kill("minecraft:skeleton", 25)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // place() takes a prefixed key, biome/ here and structure/ at hydrokinetic_12. kill() and
        // obtain() take namespaced ids such as minecraft:guardian.
        Quest.trial("hydrokinetic_9", QuestTier.II).power("hydrokinetic").place("biome/minecraft:warm_ocean")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        Quest.trial("hydrokinetic_10", QuestTier.II).power("hydrokinetic").feat("hydro_skewer", 4)
                .mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // needsMastery(7) is a number separate from mastery(120), and no other chain in this pool
        // sets it.
        Quest.trial("hydrokinetic_11", QuestTier.II).power("hydrokinetic").feat("hydro_drown_hold", 5)
                .needsMastery(7).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("hydrokinetic_12", QuestTier.III).power("hydrokinetic").place("structure/minecraft:monument")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("hydrokinetic_13", QuestTier.III).power("hydrokinetic").kill("minecraft:guardian", 15)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // The hydro_skewer feat from hydrokinetic_10 returns here at tier III with a count of 15
        // instead of 4.
        Quest.trial("hydrokinetic_14", QuestTier.III).power("hydrokinetic").feat("hydro_skewer", 15)
                .mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("hydrokinetic_5", QuestTier.III).power("hydrokinetic").trigger(QuestTrigger.REACH_MASTERY, 9)
                .xp(350).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Goals set xp but call no mastery(). The argument to after() repeats the literal id of
        // the REACH_MASTERY 9 goal above, so renaming either id means changing the other to keep
        // them equal.
        Quest.goal("hydrokinetic_15", QuestTier.III).power("hydrokinetic").feat("hydro_wave_rout", 3)
                .xp(400).after("hydrokinetic_5")
                .reward(QuestRewards.catalyst()).register();
    }
}
