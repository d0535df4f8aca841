/*
 * Registers the pyrokinetic power's quests: fourteen trials and two goals. Each is a Quest.trial
 * or Quest.goal chain that repeats the literal "pyrokinetic", sets one objective, the reward
 * numbers and a reward, and ends in register(). Trials are grouped by tier, and the id suffixes do
 * not follow that grouping. The goals form a two-step mastery chain: a tier II goal at
 * REACH_MASTERY 5, then a tier III goal at 10 that names the first through after().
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
 * Quest pool for PYROKINETIC.
 */
public final class PyrokineticQuests {
    /**
     * The private constructor leaves the static register method as the only entry point.
     */
    private PyrokineticQuests() {}

    public static void register() {
        // --- TRIAL ---
        Quest.trial("pyrokinetic_1", QuestTier.I).power("pyrokinetic").trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.COAL, 16)).register();
        Quest.trial("pyrokinetic_2", QuestTier.I).power("pyrokinetic").trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        // obtain asks for 32 coal while pyrokinetic_1 pays 16 coal. The id string minecraft:coal
        // and Items.COAL name the same vanilla item.
        Quest.trial("pyrokinetic_6", QuestTier.I).power("pyrokinetic").obtain("minecraft:coal", 32)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.LAVA_BUCKET, 1)).register();
        // A kill objective already at tier I: ten minecraft:creeper, paid with two TNT.
        Quest.trial("pyrokinetic_7", QuestTier.I).power("pyrokinetic").kill("minecraft:creeper", 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.TNT, 2)).register();
        Quest.trial("pyrokinetic_3", QuestTier.II).power("pyrokinetic").trigger(QuestTrigger.LAND_HITS, 60)
                .mastery(105).xp(220).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Tier II trials carry mastery 95–120 and xp 200–260. needsMastery(3) is set here, on
        // pyrokinetic_10 and on pyrokinetic_14.
        Quest.trial("pyrokinetic_4", QuestTier.II).power("pyrokinetic").trigger(QuestTrigger.USE_SIGNATURE, 20)
                .needsMastery(3).mastery(100).xp(210).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        Quest.trial("pyrokinetic_8", QuestTier.II).power("pyrokinetic").kill("awakened:suppressor", 8)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("pyrokinetic_9", QuestTier.II).power("pyrokinetic").place("biome/minecraft:basalt_deltas")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // This trial is registered ahead of pyrokinetic_10. AwakenedItems.RAW_ADAMANTIUM goes to
        // item() without a lambda, like ADAMANTIUM_INGOT.
        Quest.trial("pyrokinetic_11", QuestTier.II).power("pyrokinetic").obtain("minecraft:blaze_rod", 4)
                .mastery(95).xp(200).reward(QuestRewards.item(AwakenedItems.RAW_ADAMANTIUM, 3)).register();
        Quest.trial("pyrokinetic_10", QuestTier.II).power("pyrokinetic").feat("pyro_full_burn", 6)
                .needsMastery(3).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // Tier III trials carry mastery 150–180 and xp 360–420. This mansion trial sets more (170,
        // 400) than the bastion trial after it (150, 360).
        Quest.trial("pyrokinetic_12", QuestTier.III).power("pyrokinetic").place("structure/minecraft:mansion")
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        Quest.trial("pyrokinetic_13", QuestTier.III).power("pyrokinetic").place("structure/minecraft:bastion_remnant")
                .mastery(150).xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // needsMastery(10) is the highest gate in this pool, where the other gated trials use 3.
        Quest.trial("pyrokinetic_16", QuestTier.III).power("pyrokinetic").feat("pyro_backdraft_blast", 6)
                .needsMastery(10).mastery(175).xp(410).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // pyro_full_burn returns from pyrokinetic_10 with 20 instead of 6, and both trials carry
        // needsMastery(3).
        Quest.trial("pyrokinetic_14", QuestTier.III).power("pyrokinetic").feat("pyro_full_burn", 20)
                .needsMastery(3).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("pyrokinetic_15", QuestTier.II).power("pyrokinetic").trigger(QuestTrigger.REACH_MASTERY, 5)
                .xp(200).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // pyrokinetic_15 is the only tier II goal in these pools, at REACH_MASTERY 5 with xp 200.
        // pyrokinetic_5 then needs mastery 10 and passes the literal id pyrokinetic_15 to after(),
        // so both ids have to change together.
        Quest.goal("pyrokinetic_5", QuestTier.III).power("pyrokinetic").trigger(QuestTrigger.REACH_MASTERY, 10)
                .xp(360).after("pyrokinetic_15").reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
    }
}
