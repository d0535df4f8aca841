/*
 * Declares the mod's sound events as holders that a NeoForge deferred register fills in later.
 * Each static field asks the shared register for an entry while the class initializes. It does so
 * through one of two helpers: one builds a variable-range event, and the other builds a
 * fixed-range event with a hearing distance in blocks. Nothing reaches the game registry until
 * register(IEventBus) attaches the register to the mod bus. A holder only resolves to its event
 * after that registry is populated.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.core.AwId;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every custom {@link SoundEvent} the mod registers. Each entry maps a {@code sounds.json} key
 * under the {@code awakened} namespace to a registered event.
 */
public final class AwakenedSounds {
	/**
	 * This field must stay declared before every holder field. Static fields initialize top to
	 * bottom and each one calls SOUNDS.register, so moving this below them would leave it null
	 * during that initialization. Every name must be unique within this register.
	 */
	private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
			Registries.SOUND_EVENT, "awakened"
	);

	// Music

	/** Sentinel battle music. */
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_BATTLE = SOUNDS.register(
			"music.sentinel_battle",
			() -> SoundEvent.createVariableRangeEvent(AwId.of("music.sentinel_battle"))
	);

	// Pyrokinesis - the flame beam's loops, transitions and hit cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_LOOP = sound("pyro.flame_beam.loop");
	/**
	 * The flame beam cues all use the variable-range helper, so how far they carry follows their
	 * playback volume. Under vanilla rules such an event at volume 1 is heard about 16 blocks
	 * away, and at volume 3 about 48.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_FULL = sound("pyro.flame_beam.full");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_BLUE = sound("pyro.flame_beam.blue");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_IGNITE = sound("pyro.flame_beam.ignite");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_SHUTDOWN = sound("pyro.flame_beam.shutdown");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_SPUTTER = sound("pyro.flame_beam.sputter");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_IMPACT = sound("pyro.flame_beam.impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_CRACKLE = sound("pyro.flame_beam.crackle");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_GOUT = sound("pyro.flame_beam.gout");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLAME_BEAM_THROB = sound("pyro.flame_beam.throb");

	// Arbiter - gavel, chains, seal and court cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_GAVEL_CRACK = sound("arbiter.gavel.crack", 64);
	/**
	 * The rattle and the kneel drone carry by volume. The crack, shatter, collapse and toll keep a
	 * fixed 64 or 40 blocks, however loud they play.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_CHAIN_RATTLE = sound("arbiter.chain.rattle");
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_SEAL_SHATTER = sound("arbiter.seal.shatter", 40);
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_COURT_COLLAPSE = sound("arbiter.court.collapse", 64);
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_KNEEL_DRONE = sound("arbiter.court.kneel");
	public static final DeferredHolder<SoundEvent, SoundEvent> ARBITER_RISE_TOLL = sound("arbiter.rise.toll", 64);

	// Stormcaller - Tesla.
	public static final DeferredHolder<SoundEvent, SoundEvent> TESLA_CRACKLE = sound("stormcaller.tesla.crackle");
	public static final DeferredHolder<SoundEvent, SoundEvent> TESLA_BUZZ = sound("stormcaller.tesla.buzz");
	public static final DeferredHolder<SoundEvent, SoundEvent> TESLA_SNAP = sound("stormcaller.tesla.snap");
	public static final DeferredHolder<SoundEvent, SoundEvent> TESLA_IGNITE = sound("stormcaller.tesla.ignite");
	public static final DeferredHolder<SoundEvent, SoundEvent> TESLA_FIZZLE = sound("stormcaller.tesla.fizzle");

	// Graviton - event horizon.
	public static final DeferredHolder<SoundEvent, SoundEvent> HORIZON_RUMBLE = sound("graviton.horizon.rumble", 96);
	/**
	 * Fixed ranges climb across the horizon cues, from 96 for the rumble and whine to 128 for the
	 * open and 160 for the collapse. A fixed range is not raised by playing the sound louder.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HORIZON_WHINE = sound("graviton.horizon.whine", 96);
	public static final DeferredHolder<SoundEvent, SoundEvent> HORIZON_OPEN = sound("graviton.horizon.open", 128);
	public static final DeferredHolder<SoundEvent, SoundEvent> HORIZON_COLLAPSE = sound("graviton.horizon.collapse", 160);
	// Dense cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_PLANT = sound("graviton.dense.plant", 24);
	/**
	 * Dense cues without a range argument carry by volume. The plant, release and rumble hold
	 * fixed distances of 24 or 48 blocks.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_LOAD = sound("graviton.dense.load");
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_ABSORB = sound("graviton.dense.absorb");
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_RELEASE = sound("graviton.dense.release", 48);
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_RUMBLE = sound("graviton.dense.rumble", 48);
	public static final DeferredHolder<SoundEvent, SoundEvent> DENSE_PUFF = sound("graviton.dense.puff");
	// Well cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> WELL_OPEN = sound("graviton.well.open", 48);
	public static final DeferredHolder<SoundEvent, SoundEvent> WELL_SNAP = sound("graviton.well.snap", 48);
	public static final DeferredHolder<SoundEvent, SoundEvent> WELL_HUM = sound("graviton.well.hum", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> WELL_RUSH = sound("graviton.well.rush");
	// Hand cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_GRIP = sound("graviton.hand.grip", 32);
	/**
	 * The hand cues and the pull share a fixed 32-block range. The sheet release and stone creak
	 * fall back to volume-based range.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_BEND = sound("graviton.hand.bend", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_YANK = sound("graviton.hand.yank", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_SHOVE = sound("graviton.hand.shove", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_CRUSH = sound("graviton.hand.crush", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> HAND_LAUNCH = sound("graviton.hand.launch", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> PULL = sound("graviton.pull", 32);
	public static final DeferredHolder<SoundEvent, SoundEvent> SHEET_RELEASE = sound("graviton.sheet.release");
	public static final DeferredHolder<SoundEvent, SoundEvent> STONE_CREAK = sound("graviton.stone.creak");
	// Mass cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> MASS_HEAVIER = sound("graviton.mass.heavier");
	public static final DeferredHolder<SoundEvent, SoundEvent> MASS_LIGHTER = sound("graviton.mass.lighter");
	public static final DeferredHolder<SoundEvent, SoundEvent> MASS_RESET = sound("graviton.mass.reset");
	public static final DeferredHolder<SoundEvent, SoundEvent> MASS_LAND = sound("graviton.mass.land", 32);
	// Weightless cues.
	public static final DeferredHolder<SoundEvent, SoundEvent> WEIGHTLESS_CAST = sound("graviton.weightless.cast", 24);
	public static final DeferredHolder<SoundEvent, SoundEvent> WEIGHTLESS_ZONE = sound("graviton.weightless.zone", 24);
	public static final DeferredHolder<SoundEvent, SoundEvent> WEIGHTLESS_DROP = sound("graviton.weightless.drop", 40);
	public static final DeferredHolder<SoundEvent, SoundEvent> AWAKEN = sound("graviton.awaken", 32);

	// Ruin.
	public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_RUMBLE = sound("ruin.rumble", 96);
	public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_GROAN = sound("ruin.groan");
	public static final DeferredHolder<SoundEvent, SoundEvent> RUIN_GRIND = sound("ruin.grind");

	/**
	 * The private constructor keeps this holder class from being instantiated. All access goes
	 * through its static fields and register.
	 */
	private AwakenedSounds() {
	}

	/** Registers one variable-range event (resource {@code awakened:<name>}). */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		// The supplier runs when the register fires during sound-event registration, not here, so
		// the returned holder stays unbound until then. The same name string feeds both the
		// registry entry and AwId.of for the event's location.
		return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AwId.of(name)));
	}

	/** Same, with a fixed hearing range. */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name, float range) {
		// The range parameter is a float, so the integer literals at the call sites widen to it;
		// for example, 64 becomes 64.0.
		return SOUNDS.register(name, () -> SoundEvent.createFixedRangeEvent(AwId.of(name), range));
	}

	/** Registers the whole set onto the mod bus. */
	public static void register(IEventBus modEventBus) {
		// Call this during mod construction, before the registry events run. Until then no holder
		// in this class is bound, and asking one for its value fails.
		SOUNDS.register(modEventBus);
	}
}
