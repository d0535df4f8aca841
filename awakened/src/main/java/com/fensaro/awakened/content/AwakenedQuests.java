/*
 * Loads every quest pool into QuestRegistry in one fixed sequence. The registry is told that
 * registration is starting, and then the universal pool and each power's pool add their quests. As
 * with the power list, each pool is named by hand, so a new pool does nothing until it is called
 * here.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.quest.pools.AeroQuests;
import com.fensaro.awakened.content.quest.pools.BrawlerQuests;
import com.fensaro.awakened.content.quest.pools.ChronokineticQuests;
import com.fensaro.awakened.content.quest.pools.CommandQuests;
import com.fensaro.awakened.content.quest.pools.CryokineticQuests;
import com.fensaro.awakened.content.quest.pools.EarthQuests;
import com.fensaro.awakened.content.quest.pools.ExosavantQuests;
import com.fensaro.awakened.content.quest.pools.GammaQuests;
import com.fensaro.awakened.content.quest.pools.GravitonQuests;
import com.fensaro.awakened.content.quest.pools.HydrokineticQuests;
import com.fensaro.awakened.content.quest.pools.KineticQuests;
import com.fensaro.awakened.content.quest.pools.LimitlessQuests;
import com.fensaro.awakened.content.quest.pools.NuclearQuests;
import com.fensaro.awakened.content.quest.pools.PhytokineticQuests;
import com.fensaro.awakened.content.quest.pools.PyrokineticQuests;
import com.fensaro.awakened.content.quest.pools.ReaperQuests;
import com.fensaro.awakened.content.quest.pools.RegeneratorQuests;
import com.fensaro.awakened.content.quest.pools.RiftQuests;
import com.fensaro.awakened.content.quest.pools.RuinQuests;
import com.fensaro.awakened.content.quest.pools.ScalerQuests;
import com.fensaro.awakened.content.quest.pools.ShadowQuests;
import com.fensaro.awakened.content.quest.pools.SpiderQuests;
import com.fensaro.awakened.content.quest.pools.StormCallerQuests;
import com.fensaro.awakened.content.quest.pools.SummoningQuests;
import com.fensaro.awakened.content.quest.pools.SunQuests;
import com.fensaro.awakened.content.quest.pools.TeleporterQuests;
import com.fensaro.awakened.content.quest.pools.UniversalQuests;
import com.fensaro.awakened.content.quest.pools.VelocityQuests;
import com.fensaro.awakened.core.quest.QuestRegistry;

/**
 * Binds every quest pool to {@link QuestRegistry}.
 */
public final class AwakenedQuests {

	/**
	 * Not instantiable; only the static entry point is used.
	 */
	private AwakenedQuests() {
	}

	/**
	 * Runs the whole quest load. Each pool's static register call adds to the registry opened just
	 * above, in the order listed, so the registry receives the pools in this sequence.
	 */
	public static void registerAll() {
		// Must stay ahead of every pool call, so that whatever state beginRegistration sets up is
		// in place before the first pool adds anything.
		QuestRegistry.beginRegistration();

		// The universal pool goes first, ahead of the power-specific pools, and it is the only
		// pool here not named after a power.
		UniversalQuests.register();
		RegeneratorQuests.register();
		PyrokineticQuests.register();
		CryokineticQuests.register();
		StormCallerQuests.register();
		TeleporterQuests.register();
		VelocityQuests.register();
		KineticQuests.register();
		GravitonQuests.register();
		ChronokineticQuests.register();
		ShadowQuests.register();
		SunQuests.register();
		SummoningQuests.register();
		HydrokineticQuests.register();
		RiftQuests.register();
		NuclearQuests.register();
		ScalerQuests.register();
		SpiderQuests.register();
		ReaperQuests.register();
		EarthQuests.register();
		ExosavantQuests.register();
		GammaQuests.register();
		PhytokineticQuests.register();
		AeroQuests.register();
		BrawlerQuests.register();
		CommandQuests.register();
		RuinQuests.register();
		LimitlessQuests.register();
	}
}
