/*
 * Registers one instance of each power with PowerRegistry, then records migrations so ids from old
 * saves map to current ones. All of it happens in the single static registerAll call, and the
 * class holds no state of its own.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.aero.AeroPower;
import com.fensaro.awakened.content.brawler.BrawlerPower;
import com.fensaro.awakened.content.chronokinetic.ChronokineticPower;
import com.fensaro.awakened.content.command.CommandPower;
import com.fensaro.awakened.content.cryokinetic.CryokineticPower;
import com.fensaro.awakened.content.earth.EarthPower;
import com.fensaro.awakened.content.exosavant.ExosavantPower;
import com.fensaro.awakened.content.gamma.GammaPower;
import com.fensaro.awakened.content.graviton.GravitonPower;
import com.fensaro.awakened.content.hydro.HydrokineticPower;
import com.fensaro.awakened.content.kineticcharger.KineticChargerPower;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.content.nuclear.NuclearPower;
import com.fensaro.awakened.content.phytokinetic.PhytokineticPower;
import com.fensaro.awakened.content.pocket.RiftPower;
import com.fensaro.awakened.content.pyrokinetic.PyrokineticPower;
import com.fensaro.awakened.content.reaper.ReaperPower;
import com.fensaro.awakened.content.regenerator.RegeneratorPower;
import com.fensaro.awakened.content.ruin.RuinPower;
import com.fensaro.awakened.content.scaler.ScalerPower;
import com.fensaro.awakened.content.shadow.ShadowPower;
import com.fensaro.awakened.content.spider.SpiderPower;
import com.fensaro.awakened.content.stormcaller.StormCallerPower;
import com.fensaro.awakened.content.summoning.SummoningPower;
import com.fensaro.awakened.content.sun.SunPower;
import com.fensaro.awakened.content.teleporter.TeleporterPower;
import com.fensaro.awakened.content.velocity.VelocityPower;
import com.fensaro.awakened.core.power.PowerMigrations;
import com.fensaro.awakened.core.power.PowerRegistry;

/**
 * Binds every power implementation to {@link PowerRegistry}.
 */
public final class AwakenedPowers {

	/**
	 * Private and empty so the class is used only through its static method.
	 */
	private AwakenedPowers() {
	}

	/**
	 * Builds a fresh instance of every power on each call and passes it straight to the registry.
	 * Calling this twice would hand the registry a second set, and PowerRegistry, not this class,
	 * decides how repeats are treated. The power registrations come first and the id migrations
	 * last.
	 */
	public static void registerAll() {
		// The list order is the order in which PowerRegistry receives the powers. Nothing finds
		// powers automatically, so a new power takes effect only once its own line is added here.
		PowerRegistry.register(new TeleporterPower());
		PowerRegistry.register(new StormCallerPower());
		PowerRegistry.register(new PyrokineticPower());
		PowerRegistry.register(new RegeneratorPower());
		PowerRegistry.register(new CryokineticPower());
		PowerRegistry.register(new GravitonPower());
		PowerRegistry.register(new ChronokineticPower());
		PowerRegistry.register(new HydrokineticPower());
		PowerRegistry.register(new RiftPower());
		PowerRegistry.register(new NuclearPower());
		PowerRegistry.register(new ShadowPower());
		PowerRegistry.register(new SummoningPower());
		PowerRegistry.register(new SunPower());
		PowerRegistry.register(new ScalerPower());
		PowerRegistry.register(new SpiderPower());
		PowerRegistry.register(new ReaperPower());
		PowerRegistry.register(new EarthPower());
		PowerRegistry.register(new ExosavantPower());
		PowerRegistry.register(new GammaPower());
		PowerRegistry.register(new PhytokineticPower());
		PowerRegistry.register(new AeroPower());
		PowerRegistry.register(new BrawlerPower());
		PowerRegistry.register(new VelocityPower());
		PowerRegistry.register(new CommandPower());
		PowerRegistry.register(new KineticChargerPower());
		PowerRegistry.register(new RuinPower());
		// LimitlessPower is registered last, just before the migrations that point its old ids at
		// it.
		PowerRegistry.register(new LimitlessPower());

		// "gojo" is the limitless power's old id; keep saves that use it resolving.
		PowerMigrations.rename("gojo", "limitless");

		// Old limitless toggle ids map onto their current toggles.
		PowerMigrations.renameToggle("gojo_infinity", LimitlessPower.INFINITY);
		// Toggle targets come from LimitlessPower constants rather than literals, so renaming a
		// toggle there carries through to this mapping.
		PowerMigrations.renameToggle("gojo_six_eyes", LimitlessPower.SIX_EYES);
	}
}
