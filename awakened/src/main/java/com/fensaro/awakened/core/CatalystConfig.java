/*
 * Builds one ModConfigSpec from a single static builder. The global Catalyst switches and costs
 * are defined first. Each of the five Tier constants then adds its own picks and xpCost entries
 * under "catalyst.<id>", and only after that is SPEC built. Java runs static initialisers top to
 * bottom, so any new value or Tier must be declared above SPEC to land in the spec. Every accessor
 * reads through orDefault, which returns a hard-coded fallback until SPEC is loaded.
 * setBankProgress hands its write to AwakenedConfigs.
 */
package com.fensaro.awakened.core;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tunable config for the Catalyst (random ability) rolls. Every read is safe before the config loads:
 * it then returns a built-in default, so the Catalyst still works against these defaults.
 */
public final class CatalystConfig {
	private CatalystConfig() {}

	private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

	public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
			.comment("Players can use the Catalyst.")
			.define("catalyst.enabled", true);

	public static final ModConfigSpec.BooleanValue FOCUSED_ENABLED = BUILDER
			.comment("Players can use the Focused, Honed, Refined, Precise and Perfect Catalysts.")
			.define("catalyst.focusedEnabled", true);

	/**
	 * Accepted range is 0 to 100; the default 1.0 leaves drop counts unchanged.
	 */
	public static final ModConfigSpec.DoubleValue DROP_MULTIPLIER = BUILDER
			.comment("Multiplier on Catalysts from chests, boss drops and powered NPCs. 0 = none.")
			.defineInRange("catalyst.dropMultiplier", 1.0, 0, 100);

	public static final ModConfigSpec.IntValue XP_COST = BUILDER
			.comment("Experience levels the Catalyst costs. 0 = free.")
			.defineInRange("catalyst.xpCost", 0, 0, 1000);

	public static final ModConfigSpec.IntValue COOLDOWN_SECONDS = BUILDER
			.comment("Seconds a player waits between Catalyst uses. 0 = no wait.")
			.defineInRange("catalyst.cooldownSeconds", 0, 0, 86400);

	public static final ModConfigSpec.BooleanValue BANK_PROGRESS = BUILDER
			.comment("Players keep each power's mastery and Trial progress when they switch powers.")
			.define("catalyst.bankProgress", true);

	/** One Catalyst tier: how many powers a player picks before its roll, and what it costs to use (both config). */
	public static final class Tier {
		private final ModConfigSpec.IntValue picks, xpCost;
		private final int defaultPicks, defaultXpCost;

		/**
		 * Registers two entries on the shared BUILDER as a side effect, so a Tier must be
		 * constructed before SPEC is built. The constructor arguments serve both as the spec
		 * defaults and as the fallbacks that picks() and xpCost() return before loading.
		 */
		private Tier(String id, int picks, int xpCost) {
			defaultPicks = picks;
			defaultXpCost = xpCost;
			// Capitalises the first letter of id for the comment text, so "focused" becomes
			// "Focused Catalyst"; charAt(0) needs a non-empty id.
			String name = Character.toUpperCase(id.charAt(0)) + id.substring(1) + " Catalyst";
			this.picks = BUILDER.comment("Powers a player picks for the " + name + " before it rolls one of them.")
					.defineInRange("catalyst." + id + ".picks", picks, 1, 256);
			this.xpCost = BUILDER.comment("Experience levels the " + name + " costs. 0 = free.")
					.defineInRange("catalyst." + id + ".xpCost", xpCost, 0, 1000);
		}

		/** How many powers a player picks for this tier. */
		public int picks() {
			return orDefault(picks, defaultPicks);
		}

		/** Experience levels this tier of the Catalyst costs. */
		public int xpCost() {
			return orDefault(xpCost, defaultXpCost);
		}
	}

	/**
	 * Default picks fall from 12 to 1 as the tier rises, and every tier defaults to costing 0
	 * levels.
	 */
	public static final Tier FOCUSED = new Tier("focused", 12, 0);
	public static final Tier HONED = new Tier("honed", 8, 0);
	public static final Tier REFINED = new Tier("refined", 5, 0);
	public static final Tier PRECISE = new Tier("precise", 3, 0);
	public static final Tier PERFECT = new Tier("perfect", 1, 0);

	/**
	 * Must stay after every define call above; entries are only in the spec if they were added
	 * before build().
	 */
	public static final ModConfigSpec SPEC = BUILDER.build();

	/**
	 * These fallbacks copy the define defaults by hand. If one side changes and the other does
	 * not, reads before and after loading will disagree.
	 */
	public static int xpCost() { return orDefault(XP_COST, 0); }
	public static int cooldownSeconds() { return orDefault(COOLDOWN_SECONDS, 0); }

	public static boolean enabled() { return orDefault(ENABLED, true); }
	public static boolean focusedEnabled() { return orDefault(FOCUSED_ENABLED, true); }
	public static double dropMultiplier() { return orDefault(DROP_MULTIPLIER, 1.0D); }
	public static boolean bankProgress() { return orDefault(BANK_PROGRESS, true); }

	/** Writes the bank-progress setting to config. */
	public static AwakenedConfigs.Saved setBankProgress(MinecraftServer server, boolean on) {
		return AwakenedConfigs.write(BANK_PROGRESS, on, server);
	}

	// Before the config loads, fall back to the default instead of reading it.
	private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
		// isLoaded() is false until the config file has been read, so calls during early startup
		// get the fallback instead of calling value.get().
		return SPEC.isLoaded() ? value.get() : fallback;
	}
}
