/*
 * Registers the "velocity" power's quests as fluent Quest chains. The chains are grouped by tier
 * I, II, III rather than by the numeric suffix of their ids, so velocity_6 and velocity_7 sit
 * among tier I. Besides QuestTrigger counters, obtain, kill and place, several chains use feat(id,
 * count) with a velocity-specific feat id, and every feat trial also calls needsMastery. The two
 * goal chains come last, and the final one is linked to the other through after.
 */
package com.fensaro.awakened.content.quest.pools;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.quest.QuestRewards;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestTier;
import com.fensaro.awakened.core.quest.QuestTrigger;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/** Velocity power quests. */
public final class VelocityQuests {
	private VelocityQuests() {}

	public static void register() {
		Quest.trial("velocity_1", QuestTier.I)
				.power("velocity")
				.trigger(QuestTrigger.TRAVEL_DISTANCE, 5000)
				.mastery(60)
				.xp(120)
				.reward(QuestRewards.item(() -> Items.EMERALD, 3))
				.register();

		Quest.trial("velocity_2", QuestTier.I)
				.power("velocity")
				.trigger(QuestTrigger.DEFEAT_ENEMIES, 15)
				.mastery(60)
				.xp(120)
				.reward(QuestRewards.item(() -> Items.EXPERIENCE_BOTTLE, 4))
				.register();

		Quest.trial("velocity_6", QuestTier.I)
				.power("velocity")
				.obtain("minecraft:cooked_beef", 64)
				.mastery(50)
				.xp(100)
				.reward(QuestRewards.item(() -> Items.GOLDEN_CARROT, 6))
				.register();

		// The feat id velocity_redline_10 appears here with a count of 3 and again in velocity_10
		// with 12, and both chains require needsMastery 8.
		Quest.trial("velocity_7", QuestTier.I)
				.power("velocity")
				.feat("velocity_redline_10", 3)
				.needsMastery(8)
				.mastery(65)
				.xp(130)
				.reward(QuestRewards.item(() -> Items.IRON_INGOT, 5))
				.register();

		Quest.trial("velocity_3", QuestTier.II)
				.power("velocity")
				.trigger(QuestTrigger.TRAVEL_DISTANCE, 25000)
				.mastery(110)
				.xp(240)
				.reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false))
				.register();

		Quest.trial("velocity_4", QuestTier.II)
				.power("velocity")
				.trigger(QuestTrigger.LAND_HITS, 40)
				.needsMastery(5)
				.mastery(105)
				.xp(220)
				.reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false))
				.register();

		Quest.trial("velocity_8", QuestTier.II)
				.power("velocity")
				.kill("minecraft:pillager", 15)
				.mastery(110)
				.xp(240)
				.reward(QuestRewards.relicBand(Rarity.COMMON, Rarity.RARE, false))
				.register();

		Quest.trial("velocity_9", QuestTier.II)
				.power("velocity")
				.place("biome/minecraft:savanna")
				.mastery(100)
				.xp(220)
				.reward(QuestRewards.item(() -> Items.DIAMOND, 3))
				.register();

		Quest.trial("velocity_10", QuestTier.II)
				.power("velocity")
				.feat("velocity_redline_10", 12)
				.needsMastery(8)
				.mastery(115)
				.xp(250)
				.reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2))
				.register();

		// velocity_full_bolt is reused by velocity_14 with a count of 30 and a catalyst reward,
		// and both chains require needsMastery 5.
		Quest.trial("velocity_11", QuestTier.II)
				.power("velocity")
				.feat("velocity_full_bolt", 8)
				.needsMastery(5)
				.mastery(120)
				.xp(260)
				.reward(QuestRewards.item(AwakenedItems.ADAMANTIUM_INGOT, 2))
				.register();

		Quest.trial("velocity_12", QuestTier.III)
				.power("velocity")
				.kill("minecraft:breeze", 10)
				.mastery(170)
				.xp(400)
				.reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true))
				.register();

		Quest.trial("velocity_13", QuestTier.III)
				.power("velocity")
				.place("structure/minecraft:ancient_city")
				.mastery(150)
				.xp(360)
				.reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true))
				.register();

		Quest.trial("velocity_14", QuestTier.III)
				.power("velocity")
				.feat("velocity_full_bolt", 30)
				.needsMastery(5)
				.mastery(180)
				.xp(420)
				.reward(QuestRewards.catalyst())
				.register();

		// This chain requires needsMastery 9, the same number velocity_5 uses as its REACH_MASTERY
		// target.
		Quest.trial("velocity_15", QuestTier.III)
				.power("velocity")
				.feat("velocity_tunnel_300", 12)
				.needsMastery(9)
				.mastery(175)
				.xp(420)
				.reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true))
				.register();

		// Like the other goals, this one sets no mastery value. Its REACH_MASTERY count of 9 is
		// one above the 8 used by the teleporter goal.
		Quest.goal("velocity_5", QuestTier.III)
				.power("velocity")
				.trigger(QuestTrigger.REACH_MASTERY, 9)
				.xp(350)
				.reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true))
				.register();

		// after refers to velocity_5 only by its id string, so renaming that quest means updating
		// this string as well. The feat count of 1 is the smallest target in the file.
		Quest.goal("velocity_16", QuestTier.III)
				.power("velocity")
				.feat("velocity_tunnel_300", 1)
				.xp(300)
				.after("velocity_5")
				.reward(QuestRewards.relicBand(Rarity.RARE, Rarity.EPIC, true))
				.register();
	}
}
