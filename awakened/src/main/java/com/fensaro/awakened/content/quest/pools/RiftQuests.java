/*
 * Declares the quest pool for the power keyed "pocket": ten trials, rift_1 to rift_10, and two
 * goals. Every chain passes the POWER constant to power(), so this key needs changing in one place
 * only. Each fluent Quest chain gives one objective, adds xp and a reward, and ends in register().
 * Only trials add mastery(). The two gated feat trials use levels 6 and 11, and the goal pair
 * hinges on 11.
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
 * Quest pool for RIFT.
 */
public final class RiftQuests {
    /** The power key differs from the quest id prefix "rift". */
    private static final String POWER = "pocket";

    /**
     * Private and empty, so no instance is made; the static register() is the only entry point.
     */
    private RiftQuests() {}

    /**
     * rift_exile needs only the Rift itself; rift_dropped_out comes from Recursive Drop (mastery 6)
     * and rift_domain_seal from Domain Expansion (mastery 11), the level of the first goal.
     */
    public static void register() {
        // --- TRIAL ---
        Quest.trial("rift_1", QuestTier.I).power(POWER).trigger(QuestTrigger.LAND_HITS, 25)
                .mastery(55).xp(90).reward(QuestRewards.item(() -> Items.IRON_INGOT, 5)).register();
        Quest.trial("rift_2", QuestTier.I).power(POWER).trigger(QuestTrigger.USE_SIGNATURE, 10)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4)).register();
        Quest.trial("rift_3", QuestTier.I).power(POWER).obtain("minecraft:ender_pearl", 16)
                .mastery(50).xp(100).reward(QuestRewards.item(() -> Items.GOLDEN_APPLE, 1)).register();
        Quest.trial("rift_4", QuestTier.I).power(POWER).trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
                .mastery(60).xp(120).reward(QuestRewards.item(() -> Items.GOLD_INGOT, 6)).register();
        // The first feat trial in this pool and the only ungated one. rift_6 and rift_10 carry
        // gates 6 and 11.
        Quest.trial("rift_5", QuestTier.II).power(POWER).feat("rift_exile", 5)
                .mastery(110).xp(240).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        Quest.trial("rift_6", QuestTier.II).power(POWER).feat("rift_dropped_out", 4)
                .needsMastery(6).mastery(120).xp(260).reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false)).register();
        // kill() takes an entity id string and a count, here 10 endermen.
        Quest.trial("rift_7", QuestTier.II).power(POWER).kill("minecraft:enderman", 10)
                .mastery(115).xp(250).reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2)).register();
        // place() takes a kind prefix followed by a namespaced id. The pools use biome/,
        // structure/ and dimension/, and here the prefix is structure/.
        Quest.trial("rift_8", QuestTier.II).power(POWER).place("structure/minecraft:ruined_portal")
                .mastery(100).xp(220).reward(QuestRewards.item(() -> Items.DIAMOND, 3)).register();
        // A tier III trial with no gate, for 8 shulker kills.
        Quest.trial("rift_9", QuestTier.III).power(POWER).kill("minecraft:shulker", 8)
                .mastery(170).xp(400).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // Gate 11 is the same level goal rift_11 targets, so this trial and both goals depend on
        // one value.
        Quest.trial("rift_10", QuestTier.III).power(POWER).feat("rift_domain_seal", 3)
                .needsMastery(11).mastery(180).xp(420).reward(QuestRewards.catalyst()).register();

        // --- GOAL ---
        Quest.goal("rift_11", QuestTier.III).power(POWER).trigger(QuestTrigger.REACH_MASTERY, 11)
                .xp(360).reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true)).register();
        // One rift_domain_seal, after rift_11. after() takes that goal's plain id string, not the
        // POWER key.
        Quest.goal("rift_12", QuestTier.III).power(POWER).feat("rift_domain_seal", 1)
                .xp(400).after("rift_11").reward(QuestRewards.catalyst()).register();
    }
}
